package com.plugin.sasauto;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;
import android.view.ViewGroup;

import au.gov.vic.emv.sas.MainActivity;

import com.google.firebase.messaging.RemoteMessage;

import java.util.List;

import org.apache.cordova.CordovaWebViewEngine;
import org.apache.cordova.PluginManager;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Drives the app as its hosts do: MainActivity with its Cordova web view, the app's FCM service
 * and the phone's notification manager.
 */
final class TestApp {
    private TestApp() {
    }

    static ActivityController<MainActivity> start() {
        // setup() runs through resume, so FirebasePlugin reports the foreground.
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    static PluginManager pluginManager(MainActivity activity) {
        final ViewGroup content = activity.findViewById(android.R.id.content);
        // Cordova's engine view is the first child of the content view, and the cast fails
        // otherwise.
        return ((CordovaWebViewEngine.EngineView) content.getChildAt(0)).getCordovaWebView().getPluginManager();
    }

    /** Calls the plugin as cordova.exec from the app's JavaScript does. */
    static void exec(MainActivity activity, String action, String rawArgs) {
        // rawArgs is a JSON array string, e.g. "[true]".
        pluginManager(activity).exec(SasFcmNotificationReceiverPlugin.TAG, action, "callback", rawArgs);
    }

    /** A data message; each pair of extra arguments sets a key, or removes it when the value is null. */
    static boolean receive(String... extra) {
        final Bundle data = new Bundle();
        data.putString("title", "NonEmergency test");
        data.putString("messageText", "Smoke reported near the station");
        data.putString("alertType", "NonEmergency");
        data.putString("agency", "CFA");
        data.putString("userProfileId", "user1");
        data.putString("messageInputTimeStamp", "3/7/2024 09:05:00 PM");
        data.putString("sound", "siren");
        data.putString("DestinationLatitude", "-37.8");
        data.putString("DestinationLongitude", "144.9");
        for (int i = 0; i < extra.length; i += 2) {
            // extra must have an even length. A null value is stored as null, which getString
            // reads like a missing key.
            data.putString(extra[i], extra[i + 1]);
        }
        // This calls the plugin's handler directly. It returns true only when a notification was
        // posted.
        return SasFcmNotificationReceiverPlugin.onMessageReceived(new RemoteMessage(data), RuntimeEnvironment.getApplication());
    }

    static List<Notification> notifications() {
        final NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(manager).getAllNotifications();
    }
}
