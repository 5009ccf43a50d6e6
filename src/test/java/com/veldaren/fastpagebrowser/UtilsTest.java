/*
 * Calls Utils' static helpers directly on the Robolectric app. These cover URL parsing, the email
 * intent, parameter strings built from stored preferences, recursive directory delete, and favicon
 * and placeholder bitmaps. Each expected value is fixed by the inputs given here.
 */
package com.veldaren.fastpagebrowser;

import static com.veldaren.fastpagebrowser.Launch.*;
import static org.junit.Assert.*;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.veldaren.fastpagebrowser.utils.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.net.URLDecoder;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

    @Test
    public void urlHelpers() {
        assertEquals("https://www.example.com", Utils.getDomainName("https://www.example.com/a/b"));
        assertEquals("example.com", Utils.getDomainName("http://www.example.com/a"));
        assertEquals("not a url", Utils.getDomainName("not a url"));
        assertEquals("https://", Utils.getProtocol("https://example.com/a"));
        assertArrayEquals(new String[]{"https://a", "http://b"}, Utils.getArray("https://a|$|SEPARATOR|$|http://b"));
    }

    @Test
    public void emailIntentCarriesTheCcAsAList() {
        Intent email = Utils.newEmailIntent(app(), "to@example.org", "subject", "body", "cc@example.org");
        assertArrayEquals(new String[]{"cc@example.org"}, email.getStringArrayExtra(Intent.EXTRA_CC));
    }

    @Test
    public void paramsCarryTheStoredUser() throws Exception {
        prefs().edit().putString("key_uuid", "u1").putString("key_userclass", "20260801").putString("pbid", "42").commit();
        // The value is URL-encoded, hence the decode before comparing. Its keys map key_uuid,
        // key_userclass, the fixed product id, pbid and the second argument.
        assertEquals("{\"u\":\"u1\",\"uc\":\"20260801\",\"pdid\":\"10000\",\"pbid\":\"42\",\"ss\":\"home\"}",
                URLDecoder.decode(Utils.getTypeParam(app(), "home"), "UTF-8"));
        assertTrue(Utils.getEventParams(app()).startsWith("?uuid=u1&userclass=20260801&pubid=42&productid=10000&"));
        // The boolean switches the leading "?" to "&" so the string can be appended to a URL that
        // already has parameters.
        assertTrue(Utils.getEventParams(app(), true).startsWith("&uuid=u1&"));
    }

    @Test
    public void deleteDirRemovesATree() throws Exception {
        File dir = new File(app().getCacheDir(), "tree");
        assertTrue(new File(dir, "sub").mkdirs() && new File(dir, "sub/file").createNewFile());
        assertTrue(Utils.deleteDir(dir));
        assertFalse(dir.exists());
        // A null directory gives false rather than throwing.
        assertFalse(Utils.deleteDir(null));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void bitmaps() {
        Bitmap favicon = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
        favicon.eraseColor(Color.RED);
        Bitmap padded = Utils.padFavicon(favicon);
        int padding = Utils.convertDpToPixels(4);
        // The padding is split between both sides. If 4 dp were 4 px, the bitmap would be 14 wide,
        // the red 10×10 would sit at 2..11, (7, 7) would be red and (0, 0) would stay transparent.
        assertEquals(10 + padding, padded.getWidth());
        assertEquals(Color.RED, padded.getPixel(padding / 2 + 5, padding / 2 + 5));
        assertEquals(Color.TRANSPARENT, padded.getPixel(0, 0));

        Resources res = app().getResources();
        Bitmap dark = Utils.getWebpageBitmap(res, true);
        // A second dark call gives the very same object, so the result is cached.
        assertSame(dark, Utils.getWebpageBitmap(res, true));
        assertNotEquals(dark.getPixel(12, 12), Utils.getWebpageBitmap(res, false).getPixel(12, 12));
    }
}
