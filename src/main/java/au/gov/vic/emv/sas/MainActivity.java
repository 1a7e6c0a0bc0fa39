package au.gov.vic.emv.sas;

import android.os.Bundle;

import org.apache.cordova.CordovaActivity;

/**
 * The app's Cordova activity: it loads the start page that config.xml names.
 */
public class MainActivity extends CordovaActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // super.onCreate reads config.xml and sets launchUrl, so it must run first.
        loadUrl(launchUrl);
    }
}
