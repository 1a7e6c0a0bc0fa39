/*
 * Drives the plugin through TestApp as the app's hosts do, and checks its effects on the database,
 * the notification manager and the log. db() returns the helper for the current test application,
 * so each test sees its own database, and storedMessages counts rows of the messages table.
 * Whether a message is posted depends on the activity state: a started activity stays in the
 * foreground until pause() is called.
 */
package com.plugin.sasauto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.database.DatabaseUtils;

import au.gov.vic.emv.sas.MainActivity;

import com.plugin.sasauto.database.MessageDBHelper;

import org.apache.cordova.CallbackContext;
import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class SasFcmNotificationReceiverPluginTest {

    private static MessageDBHelper db() {
        return MessageDBHelper.getMessageDbHelper(RuntimeEnvironment.getApplication());
    }

    private static long storedMessages() {
        return DatabaseUtils.queryNumEntries(db().getReadableDatabase(), "messages");
    }

    @Test
    public void appStartLoadsThePlugin() {
        final MainActivity activity = TestApp.start().get();
        // The PluginManager's instance for TAG must be the same object as the static instance,
        // which shows that the plugin was created at start-up.
        assertSame(TestApp.pluginManager(activity).getPlugin(SasFcmNotificationReceiverPlugin.TAG),
                SasFcmNotificationReceiverPlugin.instance);
    }

    @Test
    public void foregroundMessageIsStoredAndNotPosted() {
        TestApp.start();
        // In the foreground, receive returns false: the message is stored but nothing is posted.
        assertFalse(TestApp.receive());
        assertEquals(1, storedMessages());
        assertTrue(TestApp.notifications().isEmpty());
    }

    @Test
    public void anotherUserProfileClearsStoredMessages() {
        TestApp.start();
        TestApp.receive();
        TestApp.receive();
        assertEquals(2, storedMessages());
        // Two messages for user1, then one for user2: the earlier rows are deleted before the new
        // message is stored, leaving 1.
        TestApp.receive("userProfileId", "user2");
        assertEquals(1, storedMessages());
    }

    @Test
    public void backgroundMessagePostsPhoneNotification() {
        TestApp.start().pause();
        assertTrue(TestApp.receive());
        final Notification notification = TestApp.notifications().get(0);
        assertEquals("NON-EMERGENCY TEST", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Smoke reported near the station", notification.extras.getString(Notification.EXTRA_TEXT));
        // The channel id ends with the payload's sound value, siren.
        assertEquals("channel_default_01siren", notification.getChannelId());
        final Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        // Tapping opens MainActivity with the displayed title and the raw agency and alert type as
        // extras.
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("NON-EMERGENCY TEST", tap.getStringExtra("title"));
        assertEquals("CFA", tap.getStringExtra("agency"));
        assertEquals("NonEmergency", tap.getStringExtra("alertType"));
        // Posting does not skip storage; the message is saved just as in the foreground.
        assertEquals(1, storedMessages());
    }

    @Test
    public void setAutoStatusInsertsThenUpdatesTheFlag() {
        final MainActivity activity = TestApp.start().get();
        // The first call finds no row and inserts one; the second updates it, and getUserDetails
        // reads the flag back as a string.
        TestApp.exec(activity, "setAutoStatus", "[false]");
        assertEquals("false", db().getUserDetails().isAutoEnabled);
        TestApp.exec(activity, "setAutoStatus", "[true]");
        assertEquals("true", db().getUserDetails().isAutoEnabled);
    }

    @Test
    public void sasPluginLogsLogsItsText() {
        // The arguments travel as JSON array text, as cordova.exec sends them.
        TestApp.exec(TestApp.start().get(), "sasPluginLogs", "[\"hello from js\"]");
        assertTrue(ShadowLog.getLogsForTag(SasFcmNotificationReceiverPlugin.TAG).stream()
                .anyMatch(log -> log.msg.contains("hello from js")));
    }

    @Test
    public void otherActionClearsTheDatabase() {
        final MainActivity activity = TestApp.start().get();
        TestApp.receive();
        TestApp.exec(activity, "setAutoStatus", "[true]");
        TestApp.exec(activity, "clearDatabase", "[]");
        // Both tables end empty: there are no messages, and with no flag row, getUserDetails
        // returns null.
        assertEquals(0, storedMessages());
        assertNull(db().getUserDetails());
    }

    @Test
    public void executeReportsHandledActions() throws Exception {
        final MainActivity activity = TestApp.start().get();
        final SasFcmNotificationReceiverPlugin plugin =
                (SasFcmNotificationReceiverPlugin) TestApp.pluginManager(activity).getPlugin(SasFcmNotificationReceiverPlugin.TAG);
        // Called directly rather than through exec, so that its boolean result can be checked.
        assertTrue(plugin.execute("sasPluginLogs", new JSONArray("[\"x\"]"), new CallbackContext("callback", null)));
    }
}
