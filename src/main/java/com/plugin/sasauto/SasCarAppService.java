/*
 * Turns the intent of a tapped car notification into a car screen. Each session builds a
 * MessageScreen for the intent that opens it and pushes another screen for each later intent, so
 * the newest message sits on top of the ScreenManager stack. The screen reads only the intent's
 * payload extras: the message text split into rows, the input timestamp, an agency icon, the
 * title, and the destination coordinates that decide whether a Navigate action appears.
 */
package com.plugin.sasauto;

import static com.plugin.sasauto.SasCarAppUtil.NOTIFICATION_PAYLOAD_AGENCY;
import static com.plugin.sasauto.SasCarAppUtil.NOTIFICATION_PAYLOAD_DESTINATION_LATITUDE;
import static com.plugin.sasauto.SasCarAppUtil.NOTIFICATION_PAYLOAD_DESTINATION_LONGITUDE;
import static com.plugin.sasauto.SasCarAppUtil.NOTIFICATION_PAYLOAD_MESSAGE_INPUT_TIMESTAMP;
import static com.plugin.sasauto.SasCarAppUtil.NOTIFICATION_PAYLOAD_MESSAGING_TEXT;
import static com.plugin.sasauto.SasCarAppUtil.NOTIFICATION_PAYLOAD_TITLE;

import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.car.app.CarAppService;
import androidx.car.app.CarContext;
import androidx.car.app.Screen;
import androidx.car.app.ScreenManager;
import androidx.car.app.Session;
import androidx.car.app.model.Action;
import androidx.car.app.model.CarIcon;
import androidx.car.app.model.Pane;
import androidx.car.app.model.PaneTemplate;
import androidx.car.app.model.Row;
import androidx.car.app.model.Template;
import androidx.car.app.validation.HostValidator;
import androidx.core.graphics.drawable.IconCompat;

import au.gov.vic.emv.sas.R;

/**
 * Android Auto app that shows the message of a tapped car notification on the car screen.
 */
public class SasCarAppService extends CarAppService {

    @NonNull
    @Override
    public HostValidator createHostValidator() {
        return HostValidator.ALLOW_ALL_HOSTS_VALIDATOR;
    }

    @NonNull
    @Override
    public Session onCreateSession() {
        return new Session() {
            @NonNull
            @Override
            public Screen onCreateScreen(@NonNull Intent intent) {
                // The intent that started the session becomes the first screen.
                return new MessageScreen(getCarContext(), intent);
            }

            @Override
            public void onNewIntent(@NonNull Intent intent) {
                // A later tap pushes a new screen over the current one instead of changing it, so
                // the top screen always reflects the latest intent.
                getCarContext().getCarService(ScreenManager.class).push(new MessageScreen(getCarContext(), intent));
            }
        };
    }

    /**
     * The message that the intent carries, with a Navigate action when both coordinates came.
     */
    static class MessageScreen extends Screen {
        /**
         * The screen's only state; onGetTemplate rebuilds the whole template from it each time the
         * host asks.
         */
        private final Intent intent;

        MessageScreen(CarContext carContext, Intent intent) {
            super(carContext);
            this.intent = intent;
        }

        @NonNull
        @Override
        public Template onGetTemplate() {
            final Pane.Builder pane = new Pane.Builder();
            // getParts splits the text into parts, each shown as its own row in order; a short
            // text stays one row.
            for (final String part : SasCarAppUtil.getParts(intent.getStringExtra(NOTIFICATION_PAYLOAD_MESSAGING_TEXT))) {
                pane.addRow(new Row.Builder().setTitle(part).build());
            }
            // The timestamp extra is shown as it arrives, already formatted (for example 21:05:00
            // 07-03-2024), as the last row.
            pane.addRow(new Row.Builder().setTitle(intent.getStringExtra(NOTIFICATION_PAYLOAD_MESSAGE_INPUT_TIMESTAMP)).build());
            pane.setImage(new CarIcon.Builder(IconCompat.createWithBitmap(
                    SasCarAppUtil.getBitmapIcon(getCarContext(), intent.getStringExtra(NOTIFICATION_PAYLOAD_AGENCY)))).build());

            // The coordinates stay strings and reach getNavigationIntent unchanged, giving for
            // example geo:-37.8, 144.9; when either is missing, hasCoordinates fails and the pane
            // has no action.
            final String latitude = intent.getStringExtra(NOTIFICATION_PAYLOAD_DESTINATION_LATITUDE);
            final String longitude = intent.getStringExtra(NOTIFICATION_PAYLOAD_DESTINATION_LONGITUDE);
            if (SasCarAppUtil.hasCoordinates(latitude, longitude)) {
                pane.addAction(new Action.Builder()
                        .setTitle(getCarContext().getString(R.string.car_navigate_action))
                        .setOnClickListener(() -> getCarContext().startCarApp(
                                SasFcmNotificationReceiverPlugin.getNavigationIntent(latitude, longitude)))
                        .build());
            }
            return new PaneTemplate.Builder(pane.build())
                    .setTitle(intent.getStringExtra(NOTIFICATION_PAYLOAD_TITLE))
                    .build();
        }
    }
}
