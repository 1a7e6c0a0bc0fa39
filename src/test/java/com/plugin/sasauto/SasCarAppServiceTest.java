/*
 * Exercises the car path end to end. A data message received in the background with the Auto flag
 * on posts a notification, and the test reads its CarAppExtender. The content intent becomes the
 * intent the host would deliver to SasCarAppService, and a session opened with it shows a
 * PaneTemplate. carContext records the car-app intents that Navigate starts, and screen() reads
 * the top of its screen stack, so opening and pushing must both go through that context.
 */
package com.plugin.sasauto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import androidx.car.app.CarContext;
import androidx.car.app.OnDoneCallback;
import androidx.car.app.Session;
import androidx.car.app.model.Action;
import androidx.car.app.model.PaneTemplate;
import androidx.car.app.notification.CarAppExtender;
import androidx.car.app.testing.SessionController;
import androidx.car.app.testing.TestCarContext;
import androidx.car.app.testing.TestScreenManager;
import androidx.lifecycle.Lifecycle;

import java.util.Arrays;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import au.gov.vic.emv.sas.MainActivity;

@RunWith(RobolectricTestRunner.class)
public class SasCarAppServiceTest {
    /**
     * JUnit makes a new test instance per test, so each test starts with an empty screen stack and
     * no recorded startCarApp intents.
     */
    private final TestCarContext carContext = TestCarContext.createCarContext(RuntimeEnvironment.getApplication());

    /** With Android Auto on and the app in the background, receives a message and returns its car extender. */
    private static CarAppExtender carNotification(String... extra) {
        final ActivityController<MainActivity> app = TestApp.start();
        TestApp.exec(app.get(), "setAutoStatus", "[true]");
        // Pausing puts the app in the background, so receive posts the notification and returns
        // true.
        app.pause();
        assertTrue(TestApp.receive(extra));
        return new CarAppExtender(TestApp.notifications().get(0));
    }

    /** The intent with which the host opens the car app when the car notification is tapped. */
    private static Intent tap(CarAppExtender extender) {
        // The content intent is a broadcast whose extra names the car app service to start;
        // checking it ensures that taps open SasCarAppService.
        final Intent broadcast = shadowOf(extender.getContentIntent()).getSavedIntent();
        final ComponentName service = broadcast.getParcelableExtra("androidx.car.app.notification.COMPONENT_EXTRA_KEY");
        assertEquals(new ComponentName(RuntimeEnvironment.getApplication(), SasCarAppService.class), service);
        return new Intent(broadcast).setComponent(service);
    }

    private PaneTemplate open(Session session, Intent intent) {
        // Reaching CREATED makes the session call onCreateScreen with the intent and push the
        // screen that screen() then reads.
        new SessionController(session, carContext, intent).moveToState(Lifecycle.State.CREATED);
        return screen();
    }

    private PaneTemplate screen() {
        return (PaneTemplate) carContext.getCarService(TestScreenManager.class).getTop().onGetTemplate();
    }

    @Test
    public void carNotificationCarriesTheMessage() {
        final CarAppExtender extender = carNotification();
        assertEquals("NON-EMERGENCY TEST", extender.getContentTitle());
        assertEquals("Smoke reported near the station", extender.getContentText());
        assertNotNull(extender.getLargeIcon());
        assertEquals(1, extender.getActions().size());
        assertEquals("Navigate", extender.getActions().get(0).title);
        final Intent intent = tap(extender);
        assertEquals("Smoke reported near the station", intent.getStringExtra("messageText"));
        assertEquals("-37.8", intent.getStringExtra("DestinationLatitude"));
        // The raw payload timestamp 3/7/2024 09:05:00 PM arrives reformatted as 21:05:00
        // 07-03-2024.
        assertEquals("21:05:00 07-03-2024", intent.getStringExtra("messageInputTimeStamp"));
    }

    @Test
    public void carScreenShowsTheMessageAndNavigates() {
        final PaneTemplate template = open(new SasCarAppService().onCreateSession(), tap(carNotification()));
        assertEquals("NON-EMERGENCY TEST", template.getTitle().toString());
        // The message is short enough for one part, so the rows are that part followed by the
        // timestamp.
        assertEquals(Arrays.asList("Smoke reported near the station", "21:05:00 07-03-2024"),
                template.getPane().getRows().stream().map(row -> row.getTitle().toString()).collect(Collectors.toList()));
        assertNotNull(template.getPane().getImage());

        final Action navigate = template.getPane().getActions().get(0);
        assertEquals("Navigate", navigate.getTitle().toString());
        navigate.getOnClickDelegate().sendClick(new OnDoneCallback() {
        });
        // The click reaches the listener through the main looper, so the looper must be idled
        // before startCarApp intents are read.
        shadowOf(Looper.getMainLooper()).idle();
        final Intent started = carContext.getStartCarAppIntents().get(0);
        assertEquals(CarContext.ACTION_NAVIGATE, started.getAction());
        // The latitude and longitude strings pass through unchanged, joined by a comma and a
        // space.
        assertEquals("geo:-37.8, 144.9", started.getDataString());
    }

    @Test
    public void withoutBothCoordinatesThereIsNoNavigateAction() {
        // A null longitude leaves only one coordinate, so neither the notification nor the car
        // screen offers Navigate.
        final CarAppExtender extender = carNotification("DestinationLongitude", null);
        assertTrue(extender.getActions().isEmpty());
        assertTrue(open(new SasCarAppService().onCreateSession(), tap(extender)).getPane().getActions().isEmpty());
    }

    @Test
    public void newerTappedMessageReplacesTheCarScreen() {
        final Intent first = tap(carNotification());
        final Session session = new SasCarAppService().onCreateSession();
        open(session, first);
        // Only the title changes, so the assertion shows that the pushed screen, not the first
        // one, is on top.
        session.onNewIntent(new Intent(first).putExtra("title", "NEWER MESSAGE"));
        assertEquals("NEWER MESSAGE", screen().getTitle().toString());
    }
}
