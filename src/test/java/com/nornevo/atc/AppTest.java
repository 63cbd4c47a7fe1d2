package com.nornevo.atc;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.telephony.SmsManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

/** Drives the app from the manifest's launcher, as the user does on the phone. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    ATCApplication app;
    private final Map<Activity, ActivityController<?>> controllers = new HashMap<>();

    @Before
    public void setUpApp() {
        app = (ATCApplication) RuntimeEnvironment.getApplication();
        // the phone's SmsManager outlives a test
        shadowOf(SmsManager.getDefault()).clearLastSentTextMessageParams();
    }

    /** The launcher's screen, with the permissions allowed before. */
    Activity launch() {
        shadowOf(app).grantPermissions(Manifest.permission.SEND_SMS, Manifest.permission.READ_CONTACTS);
        return start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
    }

    /** The camera list, reached from the start with the saved app code. */
    MainActivity list() {
        return next(next(launch()));
    }

    <T extends Activity> T start(Intent intent) {
        try {
            @SuppressWarnings("unchecked")
            Class<T> screen = (Class<T>) Class.forName(intent.getComponent().getClassName());
            ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
            controllers.put(controller.get(), controller);
            idle();
            return controller.get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** The user comes back to this screen. */
    void resume(Activity activity) {
        controllers.get(activity).pause().resume();
        idle();
    }

    /** The user leaves this screen. */
    void leave(Activity activity) {
        controllers.get(activity).pause().stop().destroy();
        idle();
    }

    /** The screen that the given one opened. */
    <T extends Activity> T next(Activity from) {
        return start(shadowOf(from).getNextStartedActivity());
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void click(View view) {
        view.performClick();
        idle();
    }

    static void click(Activity activity, int id) {
        click(activity.findViewById(id));
    }

    static void click(Dialog dialog, int id) {
        click(dialog.findViewById(id));
    }

    static void type(Dialog dialog, int id, String text) {
        ((TextView) dialog.findViewById(id)).setText(text);
    }

    static void clickRow(ListView list, int position) {
        list.performItemClick(list.getChildAt(position), position, 0);
        idle();
    }

    static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** The last text sent, as "phone: text", or null. */
    static String sms() {
        ShadowSmsManager.TextSmsParams sent = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
        return sent == null ? null : sent.getDestinationAddress() + ": " + sent.getText();
    }

    /** Saves the app code, as a login before this start did. */
    void saveCode(String appCode) {
        app.setUserAppCodeFromSP(appCode);
    }

    /** Stores a camera of the saved code's model and returns its id. */
    String camera(String model, String name, String phone) {
        for (Camera c : app.getCamerasArrByAppCode()) {
            if (c.cameraModel.equals(model)) {
                int id = app.generateNextCameraID();
                app.addCameraToSP(new Camera(id, c.appCode, c.cameraCommandsCode, c.cameraModel, c.cameraImage, name, phone, c.cameraStartRemoteCommand, c.cameraEndRemoteCommand));
                return String.valueOf(id);
            }
        }
        throw new AssertionError("no model " + model);
    }

    /** Stores a camera and selects it. */
    String selected(String model, String name, String phone) {
        String id = camera(model, name, phone);
        app.getUserSelectedCameras();
        app.addUserSelectedCamera(id);
        return id;
    }

    static void assertToast(Activity activity, int resId) {
        assertEquals(activity.getString(resId), toast());
    }
}
