package com.veldaren.fastpagebrowser.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.veldaren.fastpagebrowser.R;
import com.veldaren.fastpagebrowser.utils.DefaultBrowser;

/**
 * Tells how to make the app the default browser, then takes the user to the system's setting.
 */
public class DefaultTutorialActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_default_tutorial);
        // Utils.trackEvent reads this flag to suffix app_set_default with _tutorial.
        DefaultBrowser.setTutorialShown(this, true);
        findViewById(R.id.tutorial_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DefaultBrowser.makePrefered(DefaultTutorialActivity.this);
                // MainActivity gets its result and checkDefault reports success or failure.
                finish();
            }
        });
    }
}
