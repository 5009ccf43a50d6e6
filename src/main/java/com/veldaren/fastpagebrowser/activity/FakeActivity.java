package com.veldaren.fastpagebrowser.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Enabled only for a moment by DefaultBrowser.setDefLauncher, so that the system forgets the
 * default browser. Should it be started, it hands its intent on to MainActivity.
 */
public class FakeActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        startActivity(new Intent(getIntent()).setClass(this, MainActivity.class));
        finish();
    }
}
