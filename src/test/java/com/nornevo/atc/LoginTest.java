/*
 * Checks the login screen opened from the launcher. A valid code is stored and opens the camera
 * list. An empty or wrong code shows a toast and keeps the screen open. A stored valid code goes
 * straight to the list with the splash flag set. A stored code that is no longer valid clears the
 * code, the cameras and the selection. The get-code button opens a web page.
 */
package com.nornevo.atc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import org.junit.Test;

public class LoginTest extends AppTest {

    private LoginActivity login() {
        // The launcher screen opens login as its next screen.
        return next(launch());
    }

    private static void logIn(LoginActivity login, String code) {
        ((EditText) login.findViewById(R.id.etLoginCode)).setText(code);
        click(login, R.id.imgLoginStart);
    }

    /** Login opened the camera list, with or without the splash, and finished. */
    private static void assertOpensTheList(LoginActivity login, boolean splash) {
        Intent main = shadowOf(login).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        // The default passed is !splash, so a missing extra fails whichever value was expected.
        assertEquals(splash, main.getBooleanExtra(LoginActivity.IS_SHOW_SPLASH, !splash));
        assertTrue(login.isFinishing());
    }

    @Test
    public void aValidCodeIsSavedAndOpensTheList() {
        LoginActivity login = login();
        logIn(login, ATCApplication.APP_CODE_1);

        // The code is stored in the main preferences under SP_USER_APP_CODE.
        assertEquals(ATCApplication.APP_CODE_1, app.getMainSP().getString(ATCApplication.SP_USER_APP_CODE, null));
        assertOpensTheList(login, false);
    }

    @Test
    public void anEmptyOrWrongCodeShowsItsMessageAndStays() {
        LoginActivity login = login();
        logIn(login, "");
        assertToast(login, R.string.login_no_code);
        logIn(login, "atc00000");
        assertToast(login, R.string.login_wrong_code);

        assertNull(shadowOf(login).getNextStartedActivity());
        assertFalse(login.isFinishing());
        // After the failed attempts the stored code is still the empty string.
        assertEquals("", app.getUserAppCodeFromSP());
    }

    @Test
    public void aSavedValidCodeGoesStraightToTheListWithTheSplash() {
        saveCode(ATCApplication.APP_CODE_7);
        LoginActivity login = login();

        assertOpensTheList(login, true);
    }

    @Test
    public void aSavedCodeNoLongerValidClearsCodeCamerasAndSelection() {
        saveCode(ATCApplication.APP_CODE_7);
        selected(ATCApplication.CAMERA_MODEL_ATC_535, "Gate", "0501234567");
        // Writes an invalid code straight into the preferences, bypassing saveCode.
        app.getMainSP().edit().putString(ATCApplication.SP_USER_APP_CODE, "atc00000").apply();
        LoginActivity login = login();

        assertEquals("", app.getUserAppCodeFromSP());
        assertEquals(0, app.getJsArrUserCameras().length());
        // The selection set still exists under its key, but it is empty.
        assertTrue(app.getMainSP().getStringSet("userSelectedCameras", null).isEmpty());
        assertFalse(login.isFinishing());
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void getCodeOpensTheContactPage() {
        LoginActivity login = login();
        click(login, R.id.imgLoginGetCode);

        Intent page = shadowOf(login).getNextStartedActivity();
        // The button starts a view intent for a fixed page.
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertEquals("http://vendor.example/atc-contact-us/", page.getDataString());
    }
}
