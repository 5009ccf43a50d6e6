/*
 * Static helpers for the browser's activities: downloads, email intents, dialogs and toasts, URL
 * and domain parsing, cache cleanup, favicon and page-icon bitmaps, and analytics requests. The
 * trackEvent overloads funnel into one method that builds a GET query from stored preferences and
 * device data and fires it asynchronously; trackSearch and getEventParams build the same fields on
 * their own. The "key_uuid" and "key_userclass" preferences are shared state: trackEvent and
 * trackSearch create them together on first use, while getTypeParam and getEventParams only read
 * them and insert whatever they hold. All methods are static and the class cannot be instantiated.
 */
package com.veldaren.fastpagebrowser.utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.webkit.URLUtil;
import android.widget.Toast;

import com.google.firebase.iid.FirebaseInstanceId;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;
import com.veldaren.fastpagebrowser.R;
import com.veldaren.fastpagebrowser.activity.BrowserApp;
import com.veldaren.fastpagebrowser.download.DownloadHandler;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.util.TextUtils;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

import org.apache.http.conn.util.InetAddressUtils;

/**
 * Utility methods.
 */
public final class Utils {

    /**
     * Page icons decoded from resources on first request and then kept for the life of the
     * process, one per theme.
     */
    private static Bitmap mWebIconDark;
    private static Bitmap mWebIconLight;

    /**
     * Private so the class is used only through its static methods.
     */
    private Utils() {}

    /**
     * The guessed filename is used only for the log line; DownloadHandler receives the URL, user
     * agent and content disposition, with null passed for the MIME type.
     */
    public static void downloadFile(Activity activity, String url, String userAgent, String contentDisposition, boolean isIncognito) {
        String filename = URLUtil.guessFileName(url, null, null);
        DownloadHandler.onDownloadStart(activity, url, userAgent, contentDisposition, null, isIncognito);
        Log.i("fastpage", "Downloading" + filename);
    }

    /**
     * Builds an ACTION_SEND intent whose "message/rfc822" type limits the chooser to apps that
     * handle mail; the address and cc are each wrapped in a one-element array, even when null.
     */
    public static Intent newEmailIntent(Context context, String address,
                                        String subject, String body, String cc) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{address});
        intent.putExtra(Intent.EXTRA_TEXT, body);
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_CC, new String[]{cc});
        intent.setType("message/rfc822");
        return intent;
    }

    /**
     * Shows a dialog with one OK button whose listener does nothing, because pressing a button
     * already closes an AlertDialog; setCancelable(true) also lets Back close it.
     */
    public static void createInformativeDialog(Context context, String title, String text) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title);
        builder.setMessage(text)
                .setCancelable(true)
                .setPositiveButton(context.getResources().getString(R.string.action_ok),
                        new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface dialog, final int id) {
                            }
                        }
                );
        AlertDialog alert = builder.create();
        alert.show();
    }

    public static void showToast(Context context, String text) {
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }

    /**
     * Uses the system display metrics rather than a Context and adds 0.5 before truncating, so the
     * result rounds to nearest: 4 dp at density 2.625 gives 10.5 + 0.5 = 11 px.
     */
    public static int convertDpToPixels(final int dp) {
        final DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
        return (int) ((dp * metrics.density) + .5f);
    }

    public static String getDomainName(String url) {
        boolean is_ssl = url.startsWith("https://");

        int index = url.indexOf('/', 8);
        if (index != -1) {
            url = url.substring(0, index);
        }

        URI uri = null;
        try {
            uri = new URI(url);
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }

        String domain = null;
        if (uri != null) {
            domain =  uri.getHost();
        }

        if (domain == null || domain.isEmpty()) {
            domain = url;
        } else if (is_ssl) {
            domain = "https://" + domain;
        } else if (domain.startsWith("www.")) {
            domain = domain.substring(4);
        }
        return domain;
    }

    public static String getProtocol(String url) {
        return url.substring(0, url.indexOf('/') + 2);
    }

    /**
     * The argument is a regex with every pipe and dollar escaped, so the string is split on that
     * literal marker; as with String.split, trailing empty pieces are dropped.
     */
    public static String[] getArray(String str) {
        final String separator = "\\|\\$\\|SEPARATOR\\|\\$\\|";
        return str.split(separator);
    }

    /**
     * Deletes the app cache directory along with its contents; any exception during deletion is
     * caught and ignored, so callers get no report of failure.
     */
    public static void trimCache(Context context) {
        try {
            File dir = context.getCacheDir();
            if (dir != null && dir.isDirectory()) {
                deleteDir(dir);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Depth-first: each child is deleted before its parent, and the first failing child stops the
     * walk and returns false, leaving the remaining entries in place. A plain file skips the loop
     * and is deleted directly.
     */
    public static boolean deleteDir(File dir) {
        if (dir != null && dir.isDirectory()) {
            String[] children = dir.list();
            for (String aChildren : children) {
                boolean success = deleteDir(new File(dir, aChildren));
                if (!success) {
                    return false;
                }
            }
        }
        // The directory is now empty so delete it
        return dir != null && dir.delete();
    }

    /**
     * Grows the bitmap by 4 dp in each dimension and draws the original offset by half of that on
     * a transparent ARGB_8888 canvas. With an odd padding, such as 11 px, the offset is 5, leaving
     * 5 px at the top and left and 6 px at the bottom and right.
     */
    public static Bitmap padFavicon(Bitmap favicon) {
        int padding = Utils.convertDpToPixels(4);
        Bitmap paddedFavicon = Bitmap.createBitmap(
                favicon.getWidth() + padding, favicon.getHeight() + padding, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(paddedFavicon);
        canvas.drawARGB(0, 0, 0, 0);
        canvas.drawBitmap(favicon, padding / 2, padding / 2, new Paint(Paint.FILTER_BITMAP_FLAG));
        return paddedFavicon;
    }

    @SuppressLint("SimpleDateFormat")
    public static File createImageFile() throws IOException {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        // File.createTempFile inserts random characters between this prefix and the ".jpg" suffix,
        // so two calls in the same second still get distinct names; it throws IOException when the
        // Pictures directory cannot be written.
        String imageFileName = "JPEG_" + timeStamp + "_";
        File storageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        return File.createTempFile(imageFileName, ".jpg", storageDir);
    }

    /**
     * Returns a shared cached bitmap, decoding it only on the first call for each theme; the
     * dark-theme cache holds R.drawable.ic_webpage_light and the light-theme cache holds
     * R.drawable.ic_webpage_dark.
     */
    public static Bitmap getWebpageBitmap(Resources res, boolean darkTheme) {
        if (darkTheme) {
            if (mWebIconDark == null) {
                mWebIconDark = BitmapFactory.decodeResource(res, R.drawable.ic_webpage_light);
            }
            return mWebIconDark;
        } else {
            if (mWebIconLight == null) {
                mWebIconLight = BitmapFactory.decodeResource(res, R.drawable.ic_webpage_dark);
            }
            return mWebIconLight;
        }
    }

    /**
     * Sends one analytics event as an asynchronous GET and returns without waiting for the
     * response. Before building the request it checks whether this app has newly become the
     * default browser and, if so, first reports an "app_set_default" event.
     */
    public static void trackEvent(String event, Context context, String eventSource, Map<String, String> params, boolean includeBrowserCheck) {
        Log.d("debug", "in track event");
        BrowserApp app = (BrowserApp) context.getApplicationContext();
        if (DefaultBrowser.isDefaultBrowser(app) && DefaultBrowser.hasDefaultChanged(app)) {
            // The stored default state is updated before the nested trackEvent call, which goes
            // through this same check again and relies on that updated state.
            DefaultBrowser.setCurrentDefault(app, true);
            String src = DefaultBrowser.getLastDefaultAttemptSource(app);
            if (DefaultBrowser.hasTutorialShown(context)) {
                src += "_tutorial";
            } else {
                src += "_os";
            }
            // The source gets "_tutorial" or "_os" appended depending on whether the tutorial was
            // shown, so a last-attempt source of "menu" is reported as "menu_tutorial" or
            // "menu_os".
            trackEvent("app_set_default", app, src, true);
        }
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        String storedUUID = sharedPrefs.getString("key_uuid", null);
        String userClass = sharedPrefs.getString("key_userclass", null);
        String strversionName = "1.4.9";
        String strOS_API_Level = Integer.toString(android.os.Build.VERSION.SDK_INT);
        String strDevice = URLEncoder.encode(Build.DEVICE);
        String strModel = URLEncoder.encode(Build.MODEL);
        String strProduct = URLEncoder.encode(Build.PRODUCT);
        final int height = context.getResources().getDisplayMetrics().heightPixels;
        final int width = context.getResources().getDisplayMetrics().widthPixels;
        String strScreenHeight = Integer.toString(height);
        String strScreenWidth = Integer.toString(width);

        // Both identifiers are regenerated and saved together when either one is missing, so they
        // always stay a pair. The UUID loses its dashes and becomes 32 hex characters; the user
        // class is the current UTC date as yyyyMMdd, with month and day zero-padded (March 7
        // becomes "0307"). commit() writes synchronously, so the values are stored before the
        // request is built.
        if (storedUUID == null || storedUUID.isEmpty() || userClass == null || userClass.isEmpty()) {
            UUID uuid = java.util.UUID.randomUUID();
            storedUUID = uuid.toString().replaceAll("-", "");
            Log.d("debug", storedUUID);
            Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            int year = cal.get(Calendar.YEAR);
            int month = cal.get(Calendar.MONTH) + 1;
            int day = cal.get(Calendar.DAY_OF_MONTH);
            userClass = String.format(Locale.US, "%d%02d%02d", year, month, day);
            SharedPreferences.Editor editor = sharedPrefs.edit();
            editor.putString("key_uuid", storedUUID);
            editor.putString("key_userclass", userClass);
            editor.commit();
        }
        Log.d("debug", storedUUID);

        // The event name and eventSource are appended as given, while device fields were
        // URL-encoded above and extra parameter values are encoded below.
        String strTrackingURL = "https://events.tracking.example/app/browser/event?"
                + "uuid=" + storedUUID
                + "&userclass=" + userClass
                + "&pubid=" + getPublisherId(context)
                + "&productid=" + getProductId()
                + "&event=" + event
                + "&appname=" + "FastPageBrowser"
                + "&src=" + "FastPageBrowser"
                + "&appversion=" + strversionName
                + "&OS_API_Level=" + strOS_API_Level
                + "&Device=" + strDevice
                + "&deviceModel=" + strModel
                + "&deviceProduct=" + strProduct
                + "&screenWidth=" + strScreenWidth
                + "&screenHeight=" + strScreenHeight;

        // When requested, the label of the current default browser is added in UTF-8 encoded form;
        // "not_found" is sent when there is no default, when the encoded label is empty or when
        // encoding throws. The Firebase token is added only in this branch.
        if (includeBrowserCheck) {
            ResolveInfo defaultApp = DefaultBrowser.getDefaultResolveInfo(app);
            if (defaultApp != null) {
                String name =  String.valueOf(defaultApp.loadLabel(context.getPackageManager()));

                String encodedName = null;
                try {
                    encodedName = URLEncoder.encode(name, "UTF-8");

                    if (encodedName != null && !TextUtils.isEmpty(encodedName)) {
                        strTrackingURL += "&currentbrowser=" + encodedName;
                    } else {
                        strTrackingURL += "&currentbrowser=" + "not_found";
                    }
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                    strTrackingURL += "&currentbrowser=" + "not_found";
                }
            } else {
                strTrackingURL += "&currentbrowser=" + "not_found";
            }

            strTrackingURL += "&fbtoken=" + FirebaseInstanceId.getInstance().getToken();
        }

        if (eventSource != null) {
            strTrackingURL += "&eventsource=" + eventSource;
        }

        // Extra parameters follow the map's own key order; each value is UTF-8 encoded while keys
        // are appended unchanged, and a pair whose encoding fails is left out rather than stopping
        // the loop.
        if (params != null && params.size() != 0) {
            StringBuilder builder = new StringBuilder(strTrackingURL);

            List<String> keys = new ArrayList<>(params.keySet());
            for (int i = 0; i < keys.size(); i++) {
               String key = keys.get(i);

               final String val = params.get(key);
               try {

                   builder.append("&").append(key).append("=").append(URLEncoder.encode(val, "UTF-8"));
               } catch (UnsupportedEncodingException e) {
                   e.printStackTrace();
               }
            }

            strTrackingURL = builder.toString();
        }

        Log.d("trackevent", strTrackingURL);
        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams rp = new RequestParams();

        // The response body is logged on success and failures are ignored, so callers cannot tell
        // whether the event reached the server.
        client.get(strTrackingURL, rp, new TextHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, String res) {
                Log.d("debug", res);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String res, Throwable t) {
            }
        });

    }


    /**
     * Convenience overloads that fill in null extra parameters, then a null event source, then no
     * browser check.
     */
    public static void trackEvent(String event, Context context, String eventSource, boolean includeBrowserCheck) {
        trackEvent(event, context, eventSource, null, includeBrowserCheck);
    }

    public static void trackEvent(String event, Context context, boolean includeBrowserCheck) {
        trackEvent(event, context, null, includeBrowserCheck);
    }

    public static void trackEvent(String event, Context context) {
        trackEvent(event, context, false);
    }

    /**
     * Builds its own query rather than calling trackEvent, so it never runs the default-browser
     * check; it creates the stored identifiers the same way and adds the local IPv4 address and
     * the URL-encoded search keywords.
     */
    public static void trackSearch(String keywords, String source, Context context) {
        Log.d("debug", "in track search");
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        String storedUUID = sharedPrefs.getString("key_uuid", null);
        String userClass = sharedPrefs.getString("key_userclass", null);
        String strversionName = "1.4.9";
        String strOS_API_Level = Integer.toString(android.os.Build.VERSION.SDK_INT);
        String strDevice = URLEncoder.encode(Build.DEVICE);
        String strModel = URLEncoder.encode(Build.MODEL);
        String strProduct = URLEncoder.encode(Build.PRODUCT);
        final int height = context.getResources().getDisplayMetrics().heightPixels;
        final int width = context.getResources().getDisplayMetrics().widthPixels;
        String strScreenHeight = Integer.toString(height);
        String strScreenWidth = Integer.toString(width);

        if (storedUUID == null || storedUUID.isEmpty() || userClass == null || userClass.isEmpty()) {
            UUID uuid = java.util.UUID.randomUUID();
            storedUUID = uuid.toString().replaceAll("-", "");
            Log.d("debug", storedUUID);
            Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            int year = cal.get(Calendar.YEAR);
            int month = cal.get(Calendar.MONTH) + 1;
            int day = cal.get(Calendar.DAY_OF_MONTH);
            userClass = String.format(Locale.US, "%d%02d%02d", year, month, day);
            SharedPreferences.Editor editor = sharedPrefs.edit();
            editor.putString("key_uuid", storedUUID);
            editor.putString("key_userclass", userClass);
            editor.commit();
        }

        String ip = getLocalIpv4Address();
        String strTrackingURL = "https://events.tracking.example/app/browser/event?"
                + "uuid=" + storedUUID
                + "&event=" + "Search"
                + "&remoteIp=" + ip
                + "&appname=" + "FastPageBrowser"
                + "&src=" + "FastPageBrowser"
                + "&pubid=" + getPublisherId(context)
                + "&productid=" + getProductId()
                + "&userclass=" + userClass
                + "&searchTerm=" + URLEncoder.encode(keywords)
                + "&appversion=" + strversionName
                + "&OS_API_Level=" + strOS_API_Level
                + "&Device=" + strDevice
                + "&deviceModel=" + strModel
                + "&deviceProduct=" + strProduct
                + "&screenWidth=" + strScreenWidth
                + "&screenHeight=" + strScreenHeight;

        // The search source is appended without encoding and left out entirely when null.
        if (source != null) {
            strTrackingURL += "&searchType=" + source;
        }

        Log.d("debug", strTrackingURL);
        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams rp = new RequestParams();

        client.get(strTrackingURL, rp, new TextHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, String res) {
                Log.d("debug", res);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String res, Throwable t) {
                Log.d("debug", "FAIL!");
            }
        });

    }

    /**
     * Reads the "pbid" preference and falls back to an empty string, so the pubid parameter is
     * always present even when empty.
     */
    public static String getPublisherId(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        return sp.getString("pbid", "");
    }

    public static String getLocalIpv4Address() {
        try {
            List<NetworkInterface> nilist = Collections.list(NetworkInterface.getNetworkInterfaces());
            if (nilist.size() > 0) {
                for (NetworkInterface ni : nilist) {
                    List<InetAddress> ialist = Collections.list(ni.getInetAddresses());
                    if (ialist.size()>0) {
                        for (InetAddress address : ialist){
                            if (!address.isLoopbackAddress() && InetAddressUtils.isIPv4Address(address.getHostAddress())) {
                                return address.getHostAddress();
                            }
                        }
                    }
                }
            }

        } catch (SocketException ex){

        }
        return "0.0.0.0";
    }

    /**
     * Builds a JSON-shaped string by concatenation with no escaping and then URL-encodes the whole
     * of it. The identifiers are only read here, so if trackEvent or trackSearch has not yet
     * created them the values appear as the text null.
     */
    public static String getTypeParam(Context ctx, String ss) {
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        String uuid = sharedPrefs.getString("key_uuid", null);
        String userClass = sharedPrefs.getString("key_userclass", null);
        String value = "{\"u\":\"" + uuid + "\",\"uc\":\"" + userClass + "\",\"pdid\":\"" + getProductId() + "\",\"pbid\":\"" + getPublisherId(ctx) + "\",\"ss\":\"" + ss + "\"}";
        return URLEncoder.encode(value);
    }

    public static String getEventParams(Context context) {
        return getEventParams(context, false);
    }

    /**
     * The flag picks the leading character: "?" starts a new query string and "&" continues an
     * existing one. The fields match trackEvent's base set without the event name, and identifiers
     * are not created here, so a missing one is sent as "null".
     */
    public static String getEventParams(Context context, boolean and) {
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        String storedUUID = sharedPrefs.getString("key_uuid", null);
        String userClass = sharedPrefs.getString("key_userclass", null);
        String strversionName = "1.4.9";
        String strOS_API_Level = Integer.toString(android.os.Build.VERSION.SDK_INT);
        String strDevice = URLEncoder.encode(Build.DEVICE);
        String strModel = URLEncoder.encode(Build.MODEL);
        String strProduct = URLEncoder.encode(Build.PRODUCT);
        final int height = context.getResources().getDisplayMetrics().heightPixels;
        final int width = context.getResources().getDisplayMetrics().widthPixels;
        String strScreenHeight = Integer.toString(height);
        String strScreenWidth = Integer.toString(width);

        String strParams = and ? "&" : "?";
        strParams += "uuid=" + storedUUID
                + "&userclass=" + userClass
                + "&pubid=" + getPublisherId(context)
                + "&productid=" + getProductId()
                + "&appname=" + "FastPageBrowser"
                + "&src=" + "FastPageBrowser"
                + "&appversion=" + strversionName
                + "&OS_API_Level=" + strOS_API_Level
                + "&Device=" + strDevice
                + "&deviceModel=" + strModel
                + "&deviceProduct=" + strProduct
                + "&screenWidth=" + strScreenWidth
                + "&screenHeight=" + strScreenHeight;

        return strParams;
    }

    /**
     * The switch is on a fixed literal, so it always takes the "FastPageBrowser" case and returns
     * 10000; the -1 default is reached only if no case matches.
     */
    public static int getProductId() {
        int productId = -1;

        switch ("FastPageBrowser") {
            case "CosmoBrowser":
                productId = 10010;
                break;
            case "CometBrowser":
                productId = 10020;
                break;
            case "RocketLauncher":
                productId = 10030;
                break;
            case "FastPageBrowser":
                productId = 10000;
                break;
        }

        return productId;
    }
}
