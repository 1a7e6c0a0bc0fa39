package org.apache.cordova.firebase;

import org.apache.cordova.CordovaPlugin;

/**
 * Stand-in for the Firebase Cordova plugin, whose Java source is not served. It keeps only the
 * state that inBackground() reports: the app is in the background until it first resumes, and
 * again after each pause. config.xml loads it at start-up so that the PluginManager hands it
 * the activity's pause and resume.
 */
public class FirebasePlugin extends CordovaPlugin {
    private static boolean inBackground = true;

    public static boolean inBackground() {
        return inBackground;
    }

    @Override
    public void onPause(boolean multitasking) {
        inBackground = true;
    }

    @Override
    public void onResume(boolean multitasking) {
        inBackground = false;
    }
}
