/*
 * Robolectric tests of remote assistance: a camera row's remote icon opens a screen that, after
 * confirmation and a phone number, texts the camera a start command, and a service later texts the
 * matching end command three hours on. Pending end commands are kept as a JSON array string in the
 * main shared preferences, read back by pending(). The service's timers run on the paused main
 * looper, so later() advances that clock to fire them. Robolectric records a started service
 * without creating it, so tests create it themselves from the recorded intent.
 */
package com.nornevo.atc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Notification;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.time.Duration;

public class RemoteAssistantTest extends AppTest {
    /**
     * 3 × 60 × 60 × 1000 = 10,800,000 milliseconds.
     */
    private static final long THREE_HOURS = 3 * 60 * 60 * 1000L;
    private String gate;

    @Before
    public void storeCamera() {
        saveCode(ATCApplication.APP_CODE_7);
        gate = camera(ATCApplication.CAMERA_MODEL_ATC_535, "Gate", "0509876543");
    }

    /** The remote icon on the camera's row; returns the remote assistant screen. */
    private RemoteAssistantActivity remoteIcon(MainActivity main) {
        // Only one camera is stored, so row 0 is Gate, and the opened screen carries its id as an
        // extra.
        click(((ListView) main.findViewById(R.id.lvMainCameras)).getChildAt(0).findViewById(R.id.imgItemUserRemoteSupport));
        RemoteAssistantActivity remote = next(main);
        assertEquals(gate, remote.getIntent().getStringExtra(RemoteAssistantActivity.CAMERA_ID));
        return remote;
    }

    /** The phone creates the service that the app started. */
    private RemoteAssistantService createStartedService() {
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(RemoteAssistantService.class.getName(), started.getComponent().getClassName());
        // Builds the service with the intent the app used, then runs create and startCommand
        // (flags 0, start id 1).
        return Robolectric.buildService(RemoteAssistantService.class, started).create().startCommand(0, 1).get();
    }

    /** Confirms on the remote button and enters the number. */
    private static void sendNumber(RemoteAssistantActivity remote, String number) {
        click(remote, R.id.imgRemoteButton);
        // The confirmation and the number popup come one after the other, so dialog() is read
        // again for the newest one.
        click(dialog(), R.id.btnPopupRemoteOK);
        Dialog popup = dialog();
        type(popup, R.id.etPopupEnterParams1, number);
        click(popup, R.id.imgPopupEnterParamsSave);
    }

    private JSONArray pending() throws Exception {
        // Defaults to "[]" so an empty array results when nothing was ever stored.
        return new JSONArray(app.getMainSP().getString(RemoteAssistantService.SP_JSON_ARRAY_REMOTE_CAMERAS, "[]"));
    }

    private static void later(Duration time) {
        // idleFor moves the paused main looper's clock forward and runs every task that falls due
        // in that span.
        shadowOf(Looper.getMainLooper()).idleFor(time);
    }

    @Test
    public void startTextNowAndEndTextThreeHoursLater() throws Exception {
        MainActivity main = list();
        RemoteAssistantActivity remote = remoteIcon(main);
        click(remote, R.id.imgRemoteButton);
        Dialog confirmation = dialog();
        // Cancel, and on the next try a tap on the rlPopup area, both close the confirmation
        // without sending anything.
        click(confirmation, R.id.btnPopupRemoteCancel);
        assertFalse(confirmation.isShowing());
        click(remote, R.id.imgRemoteButton);
        click(dialog(), R.id.rlPopup);
        assertFalse(dialog().isShowing());

        // the service isn't running yet: the app starts it and the user confirms again
        click(remote, R.id.imgRemoteButton);
        // With no service running, OK only shows the error toast and starts the service, so the
        // user must confirm again.
        click(dialog(), R.id.btnPopupRemoteOK);
        assertToast(remote, R.string.error);
        RemoteAssistantService service = createStartedService();
        shadowOf(app).getNextStartedService();

        click(remote, R.id.imgRemoteButton);
        click(dialog(), R.id.btnPopupRemoteOK);
        // Saving an empty number is refused with a toast and no SMS goes out.
        click(dialog(), R.id.imgPopupEnterParamsSave);
        assertToast(remote, R.string.command_fill_parameter);
        assertNull(sms());
        // Taken before sending, this gives the lower bound for the cancel time; the upper bound
        // uses the time read after sending.
        long sentAt = System.currentTimeMillis();
        type(dialog(), R.id.etPopupEnterParams1, "0501234567");
        click(dialog(), R.id.imgPopupEnterParamsSave);

        // sms() shows the destination, then the body: the camera's start command followed by the
        // number and '#'.
        assertEquals("0509876543: #140#1#0501234567#", sms());
        assertToast(remote, R.string.command_sent_successfully);
        assertTrue(remote.isFinishing());
        JSONObject entry = pending().getJSONObject(0);
        assertEquals(gate, entry.getString("CAMERA_ID"));
        long cancelAt = entry.getLong(RemoteAssistantService.SP_JSON_TIME_TO_CANCEL);
        assertTrue(cancelAt >= sentAt + THREE_HOURS && cancelAt <= System.currentTimeMillis() + THREE_HOURS);
        // The service runs in the foreground with an ongoing notification that uses the app icon.
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals(R.drawable.atc_icon, notification.getSmallIcon().getResId());
        assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);

        // After two hours the last SMS is still the start one; at three hours the end command goes
        // out, the pending array empties and the service stops itself.
        later(Duration.ofHours(2));
        assertEquals("0509876543: #140#1#0501234567#", sms());
        later(Duration.ofHours(1));
        assertEquals("0509876543: #140#0#0501234567#", sms());
        assertEquals(0, pending().length());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void aSecondRunOnTheSameCameraSendsOnlyTheNewNumber() throws Exception {
        MainActivity main = list();
        RemoteAssistantActivity remote = remoteIcon(main);
        createStartedService();
        sendNumber(remote, "0501111111");
        // A second run while the first is pending texts only the new number; the camera's stored
        // start command keeps no number, and both end commands stay pending, the newer at index 1.
        sendNumber(remoteIcon(main), "0502222222");

        assertEquals("0509876543: #140#1#0502222222#", sms());
        assertEquals("#140#1#", app.getUserCameraByCameraId(gate).getString(Camera.CAMERA_START_REMOTE_COMMAND));
        assertEquals(2, pending().length());
        assertEquals("#140#0#0502222222#", pending().getJSONObject(1).getString(Camera.CAMERA_END_REMOTE_COMMAND));
    }

    @Test
    public void leavingWithNothingPendingStopsTheService() {
        RemoteAssistantActivity remote = remoteIcon(list());
        RemoteAssistantService service = createStartedService();
        // Leaving the screen with nothing pending stops the service and clears the app's reference
        // to it.
        leave(remote);

        assertTrue(shadowOf(service).isStoppedBySelf());
        assertNull(app.getRemoteService());
    }

    @Test
    public void aServiceCreatedAgainRebuildsItsTimers() throws Exception {
        JSONArray pending = new JSONArray();
        long now = System.currentTimeMillis();
        for (String number : new String[]{"0501111111", "0502222222"}) {
            // Each entry copies the camera's stored JSON and adds its own end command and cancel
            // time; the number ending in 1 is one second overdue, the other is due in one hour.
            JSONObject entry = new JSONObject(app.getUserCameraByCameraId(gate).toString());
            entry.put(Camera.CAMERA_END_REMOTE_COMMAND, "#140#0#" + number + "#");
            entry.put(RemoteAssistantService.SP_JSON_TIME_TO_CANCEL, number.endsWith("1") ? now - 1000 : now + 60 * 60 * 1000L);
            pending.put(entry);
        }
        app.getMainSP().edit().putString(RemoteAssistantService.SP_JSON_ARRAY_REMOTE_CAMERAS, pending.toString()).apply();

        // Only create is run, with no start command: the service rebuilds from the stored array,
        // sends the overdue end command at once and removes it.
        RemoteAssistantService service = Robolectric.buildService(RemoteAssistantService.class).create().get();
        assertEquals("0509876543: #140#0#0501111111#", sms());
        assertEquals(1, pending().length());

        later(Duration.ofHours(1));
        assertEquals("0509876543: #140#0#0502222222#", sms());
        assertEquals(0, pending().length());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }
}
