/*
 * Receives FCM data messages, stores each one and, when the app is in the background, posts it as
 * a notification. onMessageReceived parses the payload into a Message and clears stored messages
 * when the sender's user profile id differs from the saved one. It then inserts the message and
 * passes the fields to sendNotification. sendNotification posts through CarNotificationManager
 * with a car extender when the saved user details mark Android Auto as enabled; otherwise it posts
 * through the system NotificationManager and plays a short ringtone. JavaScript calls execute,
 * whose setAutoStatus action writes the flag that sendNotification reads.
 */
package com.plugin.sasauto;

import static android.app.PendingIntent.FLAG_IMMUTABLE;
import static android.app.PendingIntent.FLAG_UPDATE_CURRENT;
import static android.content.Context.NOTIFICATION_SERVICE;
import static android.media.AudioAttributes.CONTENT_TYPE_SONIFICATION;
import static android.media.AudioAttributes.USAGE_NOTIFICATION;
import static com.plugin.sasauto.SasCarAppUtil.NOTIFICATION_PAYLOAD_AGENCY;
import static com.plugin.sasauto.SasCarAppUtil.NOTIFICATION_PAYLOAD_ALERT_TYPE;
import static com.plugin.sasauto.SasCarAppUtil.NOTIFICATION_PAYLOAD_DESTINATION_LATITUDE;
import static com.plugin.sasauto.SasCarAppUtil.NOTIFICATION_PAYLOAD_DESTINATION_LONGITUDE;
import static com.plugin.sasauto.SasCarAppUtil.NOTIFICATION_PAYLOAD_EVENT_ID;
import static com.plugin.sasauto.SasCarAppUtil.NOTIFICATION_PAYLOAD_GOOGLE_MSG_ID;
import static com.plugin.sasauto.SasCarAppUtil.NOTIFICATION_PAYLOAD_MESSAGE_INPUT_TIMESTAMP;
import static com.plugin.sasauto.SasCarAppUtil.NOTIFICATION_PAYLOAD_MESSAGING_TEXT;
import static com.plugin.sasauto.SasCarAppUtil.NOTIFICATION_PAYLOAD_PAGING_NAME;
import static com.plugin.sasauto.SasCarAppUtil.NOTIFICATION_PAYLOAD_SOUND;
import static com.plugin.sasauto.SasCarAppUtil.NOTIFICATION_PAYLOAD_TITLE;
import static com.plugin.sasauto.SasCarAppUtil.NOTIFICATION_USER_PROFILE_ID;
import static com.plugin.sasauto.SasCarAppUtil.refactorNonEmergency;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.AudioAttributes;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.car.app.CarContext;
import androidx.car.app.model.CarColor;
import androidx.car.app.notification.CarAppExtender;
import androidx.car.app.notification.CarNotificationManager;
import androidx.car.app.notification.CarPendingIntent;
import androidx.core.app.NotificationChannelCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import au.gov.vic.emv.sas.MainActivity;
import au.gov.vic.emv.sas.R;

import com.google.firebase.messaging.RemoteMessage;
import com.plugin.sasauto.database.Message;
import com.plugin.sasauto.database.MessageDBHelper;
import com.plugin.sasauto.database.UserDetails;

import java.util.Calendar;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.firebase.FirebasePlugin;
import org.json.JSONArray;
import org.json.JSONException;

public class SasFcmNotificationReceiverPlugin extends CordovaPlugin {
    static final String TAG = "SasFcmNotificationReceiverPlugin";
    /**
     * Set to the most recently initialized plugin in initialize; null until then.
     */
    public static SasFcmNotificationReceiverPlugin instance = null;

    protected static void handleError(String errorMsg) {
        Log.e(TAG, errorMsg);
    }

    protected static void handleException(String description, Exception exception) {
        String msg = description + ": " + exception.toString();
        handleError(msg);
    }

    /**
     * Returns false when the app is in the foreground and true once a notification has been
     * posted. In both cases the message is already stored.
     */
    public static boolean onMessageReceived(RemoteMessage remoteMessage, Context context) {
        final Random rand = new Random();

        // Extract data from message
        Map<String, String> data = remoteMessage.getData();
        String title = data.get(NOTIFICATION_PAYLOAD_TITLE);
        String messageText = data.get(NOTIFICATION_PAYLOAD_MESSAGING_TEXT);
        String DestinationLatitudeContent = data.get(NOTIFICATION_PAYLOAD_DESTINATION_LATITUDE);
        String DestinationLongitudeContent = data.get(NOTIFICATION_PAYLOAD_DESTINATION_LONGITUDE);
        String sound = data.get(NOTIFICATION_PAYLOAD_SOUND);
        String pagingName = data.get(NOTIFICATION_PAYLOAD_PAGING_NAME);
        String alertType = data.get(NOTIFICATION_PAYLOAD_ALERT_TYPE);
        // alertType must be exactly Emergency, NonEmergency or Admin. Any other value, or a
        // missing one, makes valueOf throw before anything is stored.
        SasCarAppUtil.MessageType messageType = SasCarAppUtil.MessageType.valueOf(alertType);
        String eventId = data.get(NOTIFICATION_PAYLOAD_EVENT_ID);
        String userId = data.get(NOTIFICATION_USER_PROFILE_ID);
        // Already converted to display form here. A missing or unparseable payload time becomes
        // the current time.
        String messageInputTimestamp = SasCarAppUtil.getFormattedDate(data.get(NOTIFICATION_PAYLOAD_MESSAGE_INPUT_TIMESTAMP));


        // A random value from 0 up to 10000000. It serves as the database row id, the notification
        // id and the PendingIntent request codes.
        int id = rand.nextInt(10000000);

        // An empty title is turned into "NULL" here, whereas refactorNonEmergency on its own would
        // leave it empty.
        title = refactorNonEmergency((title == null || title.isEmpty()) ? "NULL" : title);
        String agency = data.get(NOTIFICATION_PAYLOAD_AGENCY);
        // checkDataInEnumAgency matches case-sensitively, so only upper-case codes pass and
        // upper-casing leaves them unchanged. "CFA" maps to CFA, while "cfa" maps to NULL.
        SasCarAppUtil.EnumAgency agencyEnum = (agency == null || agency.isEmpty()) ? SasCarAppUtil.EnumAgency.NULL : SasCarAppUtil.checkDataInEnumAgency(agency) ? SasCarAppUtil.EnumAgency.valueOf(agency.toUpperCase(Locale.ROOT)) : SasCarAppUtil.EnumAgency.NULL;
//        check if messageDB has same userId as received data then go ahead else delete all messages from db and move ahead

        final MessageDBHelper messageDBHelper = MessageDBHelper.getMessageDbHelper(context.getApplicationContext());
        // No saved profile id means nothing is deleted. The comparison ignores case, and a null
        // incoming userId never matches a saved id, so old messages are deleted.
        if (messageDBHelper.getUserProfileIdFromPref() != null && !messageDBHelper.getUserProfileIdFromPref().equalsIgnoreCase(userId)) {
            messageDBHelper.deleteOldMessages();
        }
        // Saved after the check, so the next message is compared against this sender.
        messageDBHelper.saveUserDataToPref(userId);

//        insert message to db
        final Message message = new Message();
        message.id = id;
        message.title = title;
        message.messageBody = messageText;
        message.latitude = DestinationLatitudeContent;
        message.longitude = DestinationLongitudeContent;
        message.agency = agencyEnum.name();
        message.eventId = eventId;
        // Time of receipt in milliseconds, separate from messageInputTime, which is the formatted
        // time carried in the payload.
        message.time = Calendar.getInstance().getTime().getTime();
        message.messageInputTime = messageInputTimestamp;
        message.user = userId;
        message.messageType = messageType.name();
        messageDBHelper.insertMessage(message);


        // In the foreground no system notification is posted; the stored message is all that
        // remains of it.
        if (!FirebasePlugin.inBackground()) {
            return false;
        }


        // The channel id is the default id with the sound name appended, for example
        // "channel_default_01" plus "siren". Each sound value therefore gets its own channel,
        // because the app cannot change a channel's sound after the channel exists.
        sendNotification(title, messageText, id, context, DestinationLatitudeContent,
                DestinationLongitudeContent, SasCarAppUtil.hasCoordinates(DestinationLatitudeContent, DestinationLongitudeContent), sound, agencyEnum
                , pagingName, messageType, eventId, messageInputTimestamp, SasCarAppUtil.NOTIFICATION_CHANNEL_ID_DEFAULT + sound);

        return true;
    }

    private static void sendNotification(final CharSequence title, final CharSequence messageText, final int id
            , Context context, final String DestinationLatitudeContent, final String DestinationLongitudeContent
            , final Boolean LatitudeLongitudeAvailable
            , final String sound
            , final SasCarAppUtil.EnumAgency agencyEnum
            , final String pagingName
            , final SasCarAppUtil.MessageType messageType
            , final String eventId
            , final String messageInputTimeStamp
            // default channel id
            , final String channelID) {

//        Create new Channel

        AudioAttributes.Builder audioAttributes = new AudioAttributes.Builder();
        audioAttributes.setContentType(CONTENT_TYPE_SONIFICATION);
        audioAttributes.setUsage(USAGE_NOTIFICATION);

        Uri soundToApply = null;
        if (sound != null && !sound.isEmpty() && !sound.equals("off"))
            soundToApply = Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + context.getPackageName() + "/raw/" + sound);

        // For example, sound "siren" gives the channel name "Channel_siren".
        String channelName = SasCarAppUtil.NOTIFICATION_CHANNEL_NAME_PREFIX + "_" + sound;
        // Built with high importance, but only the Android Auto branch registers it. The other
        // branch creates its own channel under the same id.
        NotificationChannelCompat.Builder notificationChannel = new NotificationChannelCompat.Builder(channelID, NotificationManagerCompat.IMPORTANCE_HIGH).setName(channelName);
        // "off" in any case silences this channel. Any other value, including null, passes the
        // resource URI, which may itself be null.
        if (sound == null || !sound.equalsIgnoreCase("off")) {
            notificationChannel.setSound(soundToApply, audioAttributes.build());
        } else {
            notificationChannel.setSound(null, null);
        }
        NotificationChannelCompat notificationChannelCompat = notificationChannel.build();

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelID);

        builder.setOngoing(false);
        builder.setAutoCancel(true);
        builder.setSmallIcon(R.drawable.notification_icon);
        builder.setContentTitle(title)
                .setContentText(messageText)
                .setSound(soundToApply)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(messageText));


        // Opened when the phone notification is tapped. eventId fills both the event id and the
        // Google message id extras.
        Intent intent = new Intent(context, MainActivity.class).putExtra(NOTIFICATION_PAYLOAD_EVENT_ID, eventId)
                .putExtra(NOTIFICATION_PAYLOAD_GOOGLE_MSG_ID, eventId)
                .putExtra(NOTIFICATION_PAYLOAD_TITLE, title)
                .putExtra(NOTIFICATION_PAYLOAD_MESSAGING_TEXT, messageText)
                .putExtra(NOTIFICATION_PAYLOAD_ALERT_TYPE, messageType.name())
                .putExtra(NOTIFICATION_PAYLOAD_PAGING_NAME, pagingName)
                .putExtra(NOTIFICATION_PAYLOAD_AGENCY, agencyEnum.name());

        // PendingIntents that differ only in extras are treated as the same intent. Using id as
        // the request code keeps each notification's extras separate.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, id, intent, FLAG_IMMUTABLE);
        builder.setContentIntent(pendingIntent);
        final MessageDBHelper messageDBHelper = MessageDBHelper.getMessageDbHelper(context.getApplicationContext());
        final UserDetails userDetails = messageDBHelper.getUserDetails();
        // The stored flag is a string, compared ignoring case with "true"; execute's setAutoStatus
        // action writes it.
        if (userDetails != null && userDetails.isAutoEnabled != null && userDetails.isAutoEnabled.equalsIgnoreCase("true")) {
            // Android Auto notification
            final CarNotificationManager notificationManager = CarNotificationManager.from(context);
            notificationManager.createNotificationChannel(notificationChannelCompat);
            final CarAppExtender.Builder carExtender =
                    new CarAppExtender.Builder();
            // The car notification's tap action starts SasCarAppService with the coordinates and
            // message fields as extras.
            final Intent carAppIntent = new Intent(context, SasCarAppService.class);
            carAppIntent.putExtra(NOTIFICATION_PAYLOAD_DESTINATION_LATITUDE, DestinationLatitudeContent)
                    .putExtra(NOTIFICATION_PAYLOAD_DESTINATION_LONGITUDE, DestinationLongitudeContent)
                    .putExtra(NOTIFICATION_PAYLOAD_TITLE, title)
                    .putExtra(NOTIFICATION_PAYLOAD_MESSAGING_TEXT, messageText)
                    .putExtra(NOTIFICATION_PAYLOAD_AGENCY, agencyEnum.name())
                    .putExtra(NOTIFICATION_PAYLOAD_MESSAGE_INPUT_TIMESTAMP, messageInputTimeStamp)
                    .putExtra(NOTIFICATION_PAYLOAD_ALERT_TYPE, messageType.name());

            carExtender.setContentTitle(title)
                    .setContentText(messageText)
                    .setContentIntent(CarPendingIntent.getCarApp(context, id, carAppIntent, FLAG_UPDATE_CURRENT))
                    .setColor(CarColor.PRIMARY)
                    .setSmallIcon(R.mipmap.ic_launcher);

            // Here AV uses the victoria drawable rather than the AV logo that getBitmapIcon picks.
            // DYNAMIC and NULL fall through to the EMV logo.
            switch (agencyEnum) {
                case AV:
                    carExtender.setLargeIcon(
                            BitmapFactory.decodeResource(context.getResources(), R.drawable.victoria));
                    break;
                case CFA:
                    carExtender.setLargeIcon(
                            BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_logo_cfa));
                    break;
                case SES:
                    carExtender.setLargeIcon(
                            BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_logo_ses));
                    break;
                default:
                    carExtender.setLargeIcon(
                            BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_logo_emv));
            }
            // The value comes from hasCoordinates, so it is never null when unboxed.
            if (LatitudeLongitudeAvailable) {
                carExtender.addAction(
                        R.drawable.ic_navigation,
                        context.getString(R.string.car_navigate_action),
                        getPendingIntentForNavigation(context, DestinationLatitudeContent, DestinationLongitudeContent));
            }
            // The car extender must be applied before notify, which takes the builder rather than
            // a built Notification.
            builder.extend(carExtender.build());
            notificationManager.notify(id, builder);
        } else {
            final NotificationManager notificationManager = (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);
            // Channels exist only from Android O onward. On older versions no channel is created
            // before notifying.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel notificationChannelNotifier = new NotificationChannel(channelID, channelName, NotificationManager.IMPORTANCE_DEFAULT);
                notificationChannelNotifier.setSound(soundToApply, audioAttributes.build());
                notificationManager.createNotificationChannel(notificationChannelNotifier);
                builder.setChannelId(channelID);
            }
            notificationManager.notify(id, builder.build());

            // The ringtone is played by hand and stopped after 2000 ms, on top of any channel
            // sound, when the sound's URI gives one.
            Ringtone r = soundToApply == null ? null : RingtoneManager.getRingtone(context, soundToApply);
            if (r != null) {
                r.play();

                // stop the sound after two seconds
                TimerTask task = new TimerTask() {
                    @Override
                    public void run() {
                        // Runs on the Timer's own thread after the delay.
                        r.stop();
                    }
                };

                Timer timer = new Timer();
                timer.schedule(task, 2000L);
            }
        }

    }

    /**
     * Wraps getNavigationIntent as a car-app PendingIntent for the Navigate action, using the
     * intent's hash code as the request code.
     */
    private static PendingIntent getPendingIntentForNavigation(final Context context, final String DestinationLatitudeContent, final String DestinationLongitudeContent) {
        Intent intent = getNavigationIntent(DestinationLatitudeContent, DestinationLongitudeContent);
        return CarPendingIntent.getCarApp(context, intent.hashCode(), intent, 0);
    }

    /**
     * The navigation intent for the coordinates, also started by the car screen's Navigate action.
     */
    static Intent getNavigationIntent(final String DestinationLatitudeContent, final String DestinationLongitudeContent) {
        // Coordinates are joined with a comma and a space, so latitude -37.8 and longitude 144.9
        // give "geo:-37.8, 144.9".
        return new Intent(CarContext.ACTION_NAVIGATE)
                .setData(Uri.parse("geo:" + DestinationLatitudeContent + ", " + DestinationLongitudeContent));
    }

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        final MessageDBHelper messageDBHelper = MessageDBHelper.getMessageDbHelper(getActivity());
        // args[0] is a boolean. The stored string "true" or "false" is updated only when it
        // differs from that boolean, and a new row is inserted when there are no details or no
        // flag yet.
        if (action.equals("setAutoStatus")) {
            final UserDetails userDetails = messageDBHelper.getUserDetails();
            if (userDetails != null && userDetails.isAutoEnabled != null) {
                if (!userDetails.isAutoEnabled.equals(String.valueOf(args.getBoolean(0)))) {
                    // update in db
                    messageDBHelper.updateAutoStatus(args.getBoolean(0));
                }
            } else {
                final UserDetails caredetails = new UserDetails();
                caredetails.isAutoEnabled = String.valueOf(args.getBoolean(0));
                messageDBHelper.insertAutoStatus(caredetails);
            }
        } else if (action.equals("sasPluginLogs")) {
            // Logs the JavaScript message at error level under this plugin's tag.
            Log.e(TAG, "SAS FCM PLUGIN Logger : " + args.getString(0));
        } else {
            // Any action name not matched above clears the database.
            messageDBHelper.clearDatabase();
        }
        // Every action is handled above.
        return true;
    }

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        try {
            // Stored before super.initialize, so the field is set even if that call fails.
            instance = this;

            this.webView = webView;

        } catch (Exception e) {
            handleException("Initializing plugin", e);
        }

        super.initialize(cordova, webView);
    }

    /**
     * Relies on the cordova field being set during plugin initialization.
     */
    private Activity getActivity() {
        return this.cordova.getActivity();
    }
}
