/*
 * Robolectric tests of the first start: the manifest's launch intent opens MainnActivity, which
 * requests SMS sending and contacts reading in one request. Each test answers that request by
 * calling onRequestPermissionsResult itself with chosen grant results, then checks which screen,
 * if any, was started.
 */
package com.nornevo.atc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

public class StartTest extends AppTest {
    /**
     * Order matters: answer passes its two results in this same order.
     */
    private static final String[] PERMISSIONS = {Manifest.permission.SEND_SMS, Manifest.permission.READ_CONTACTS};

    /** The first start: the launcher is MainnActivity, and it asks both permissions. */
    private Activity firstStart() {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(MainnActivity.class.getName(), launch.getComponent().getClassName());
        Activity first = start(launch);
        assertArrayEquals(PERMISSIONS, shadowOf(first).getLastRequestedPermission().requestedPermissions);
        return first;
    }

    private static void answer(Activity first, int sendSms, int readContacts) {
        // Reuses the request code of the last request so the activity recognises the answer as its
        // own.
        first.onRequestPermissionsResult(shadowOf(first).getLastRequestedPermission().requestCode, PERMISSIONS, new int[]{sendSms, readContacts});
    }

    @Test
    public void allowingThePermissionsOpensLogin() {
        Activity first = firstStart();
        // Granting in the shadow as well keeps the app's permission state in line with the granted
        // answer.
        shadowOf(app).grantPermissions(PERMISSIONS);
        answer(first, PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED);

        assertEquals("Permission granted", toast());
        ShadowActivity.IntentForResult login = shadowOf(first).getNextStartedActivityForResult();
        assertEquals(LoginActivity.class.getName(), login.intent.getComponent().getClassName());
        // Login is started for a result with request code 1.
        assertEquals(1, login.requestCode);
    }

    @Test
    public void refusingOneShowsTheMessageAndOpensNothing() {
        Activity first = firstStart();
        answer(first, PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED);

        assertToast(first, R.string.msg);
        // only the phone's permission request was started
        for (Intent started; (started = shadowOf(first).getNextStartedActivity()) != null; ) {
            assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, started.getAction());
        }
    }
}
