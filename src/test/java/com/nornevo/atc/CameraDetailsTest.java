/*
 * Checks the camera details screen by moving through the app as a user would. Adding a camera
 * picks a model from a popup, checks the required fields in turn and saves the camera under the
 * next id. Editing rewrites only the name and phone. The contacts icon opens a popup whose list
 * fills after the tap returns, so the helpers poll and drain the main looper. Each test first
 * stores its state with saveCode and camera and only then navigates with list, because the screens
 * read that stored state when they open. Contacts come from a provider registered at the contacts
 * authority, and SlowContacts holds each query on latches so a second tap can land while the first
 * load is still running.
 */
package com.nornevo.atc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import phone.ContactsProvider;

public class CameraDetailsTest extends AppTest {

    /**
     * Reads a row's text by view id and returns it as a String. This fails with ClassCastException
     * if the id is not a TextView.
     */
    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static EditText field(CameraDetailsActivity details, int id) {
        return (EditText) details.findViewById(id);
    }

    /** The contacts popup's list, once its loader has filled it. */
    private static ListView loaded(Dialog popup) throws InterruptedException {
        // Polls at most 100 times, 50 ms apart, which is about 5 seconds, for the search field to
        // become visible; the tests take that as the sign the load has finished. Each pass drains
        // the main looper so that results posted from the load get delivered. If the time runs
        // out, the loop simply ends and the progress bar check below fails instead of hanging.
        for (int wait = 0; popup.findViewById(R.id.etPopupContacts).getVisibility() != View.VISIBLE && wait < 100; wait++) {
            Thread.sleep(50);
            idle();
        }
        assertEquals(View.GONE, popup.findViewById(R.id.includeProgressBar).getVisibility());
        return (ListView) popup.findViewById(R.id.lvPopup);
    }

    /** Contacts whose queries wait until the test lets them go on. */
    public static class SlowContacts extends ContactsProvider {
        /**
         * Both latches are static with a count of 1. Every instance shares them, and a single
         * countDown opens each one for good.
         */
        static final CountDownLatch queried = new CountDownLatch(1), release = new CountDownLatch(1);

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            // Signals the waiting test that a query has begun before this call blocks.
            queried.countDown();
            try {
                // Waits at most 5 seconds. The return value of await is not checked, so after a
                // timeout the query goes ahead anyway.
                release.await(5, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            // Hands off to the base provider, so the rows returned are the contacts the test
            // added.
            return super.query(uri, projection, selection, selectionArgs, sortOrder);
        }
    }

    /** The details of the list's first camera. */
    private CameraDetailsActivity edit() {
        // list() goes from the launcher through login to the camera list. Row 0 is the first
        // stored camera, and next() opens the screen that the row click started.
        MainActivity main = list();
        clickRow((ListView) main.findViewById(R.id.lvMainCameras), 0);
        return next(main);
    }

    private CameraDetailsActivity add(MainActivity main) {
        // The plus icon starts the details screen without a camera id, so it opens in add mode.
        click(main, R.id.imgUpperTabRightPlus);
        return next(main);
    }

    @Test
    public void addChoosesAModelAndSavesWithANewId() throws Exception {
        // With this code the models popup offers exactly three models, and their order is checked
        // below.
        saveCode(ATCApplication.APP_CODE_1);
        MainActivity main = list();
        CameraDetailsActivity details = add(main);
        Dialog models = dialog();
        ListView list = (ListView) models.findViewById(R.id.lvPopup);
        assertEquals(3, list.getChildCount());
        assertEquals("ATC 500", text(list.getChildAt(0), R.id.tvItemPopupCameraModel));
        assertEquals("ATC 880HD", text(list.getChildAt(1), R.id.tvItemPopupCameraModel));
        assertEquals("ATC 982_983", text(list.getChildAt(2), R.id.tvItemPopupCameraModel));
        ImageView image = (ImageView) list.getChildAt(2).findViewById(R.id.imgItemPopupCamera);
        // getCreatedFromResId shows which drawable resource the row's image was built from.
        assertEquals(R.drawable.atc_982_atc_983, shadowOf(image.getDrawable()).getCreatedFromResId());

        // Choosing a row closes the popup and shows that model's name on the screen.
        clickRow(list, 2);
        assertFalse(models.isShowing());
        assertEquals("ATC 982_983", ((TextView) details.findViewById(R.id.tvCameraDetailsCameraModel)).getText().toString());

        // each required field in turn
        click(details, R.id.imgCameraDetailsSave);
        // Saving with an empty name puts the required-field error on the name and focuses it. The
        // phone is checked only once the name passes.
        assertEquals(details.getString(R.string.error_field_required), field(details, R.id.etCameraDetailsCameraName).getError());
        assertTrue(field(details, R.id.etCameraDetailsCameraName).isFocused());
        field(details, R.id.etCameraDetailsCameraName).setText("Field");
        click(details, R.id.imgCameraDetailsSave);
        assertNull(field(details, R.id.etCameraDetailsCameraName).getError());
        assertEquals(details.getString(R.string.error_field_required), field(details, R.id.etCameraDetailsCameraPhone).getError());
        // Nothing has been stored while validation still fails.
        assertEquals(0, app.getJsArrUserCameras().length());

        field(details, R.id.etCameraDetailsCameraPhone).setText("0501234567");
        click(details, R.id.imgCameraDetailsSave);
        assertTrue(details.isFinishing());
        // The first saved camera gets id "1" because the store is empty at the start. The stored
        // JSON copies every field except name and phone from the chosen model. The exact text is
        // compared, so any change in the stored key order breaks this assertion.
        JSONObject saved = app.getUserCameraByCameraId("1");
        assertEquals("{\"CAMERA_ID\":1,\"APP_CODE\":\"atc19764\",\"CAMERA_COMMANDS_CODE\":\"4\",\"CAMERA_MODEL\":\"ATC 982_983\","
                + "\"CAMERA_IMAGE\":\"atc_982_atc_983\",\"CAMERA_NAME\":\"Field\",\"CAMERA_PHONE\":\"0501234567\","
                + "\"CAMERA_START_REMOTE_COMMAND\":\"#mg982k#0318#\",\"CAMERA_END_REMOTE_COMMAND\":\"\"}", saved.toString());

        // Pausing and resuming the list screen makes it show the camera just saved in its first
        // row.
        resume(main);
        ListView cameras = (ListView) main.findViewById(R.id.lvMainCameras);
        assertEquals("Field", text(cameras.getChildAt(0), R.id.tvItemUserCameraName));

        // the next camera takes the next id
        CameraDetailsActivity second = add(main);
        // The second camera takes row 0 of the models popup and is stored under id "2".
        clickRow((ListView) dialog().findViewById(R.id.lvPopup), 0);
        field(second, R.id.etCameraDetailsCameraName).setText("Barn");
        field(second, R.id.etCameraDetailsCameraPhone).setText("0507654321");
        click(second, R.id.imgCameraDetailsSave);
        assertEquals("ATC 500", app.getUserCameraByCameraId("2").getString("CAMERA_MODEL"));
    }

    @Test
    public void backOnTheModelsPopupClosesTheScreen() {
        saveCode(ATCApplication.APP_CODE_7);
        CameraDetailsActivity details = add(list());
        Dialog models = dialog();
        assertEquals(3, ((ListView) models.findViewById(R.id.lvPopup)).getChildCount());
        // The back key goes to the models popup itself. The test expects both the popup to close
        // and the whole details screen to finish.
        models.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));

        assertFalse(models.isShowing());
        assertTrue(details.isFinishing());
    }

    @Test
    public void editChangesOnlyNameAndPhone() throws Exception {
        saveCode(ATCApplication.APP_CODE_7);
        // Stores the camera directly instead of through the screen. The JSON snapshot is kept to
        // compare against after the edit.
        String id = camera(ATCApplication.CAMERA_MODEL_ATC_565, "Gate", "0501111111");
        String before = app.getUserCameraByCameraId(id).toString();
        CameraDetailsActivity details = edit();
        // The edit screen gets the camera's id through its intent under EDIT_CAMERA_ID.
        assertEquals(id, details.getIntent().getStringExtra(CameraDetailsActivity.EDIT_CAMERA_ID));
        assertEquals("ATC 565", ((TextView) details.findViewById(R.id.tvCameraDetailsCameraModel)).getText().toString());
        ImageView image = (ImageView) details.findViewById(R.id.imgCameraDetailsCamera);
        assertEquals(R.drawable.atc_565, shadowOf(image.getDrawable()).getCreatedFromResId());
        assertEquals("Gate", field(details, R.id.etCameraDetailsCameraName).getText().toString());
        assertEquals("0501111111", field(details, R.id.etCameraDetailsCameraPhone).getText().toString());

        field(details, R.id.etCameraDetailsCameraName).setText("Back gate");
        field(details, R.id.etCameraDetailsCameraPhone).setText("0509999999");
        click(details, R.id.imgCameraDetailsSave);

        assertTrue(details.isFinishing());
        assertEquals(1, app.getJsArrUserCameras().length());
        // Only the name and phone may change, and the count stays at 1, so editing rewrites the
        // record in place rather than adding one.
        assertEquals(before.replace("Gate", "Back gate").replace("0501111111", "0509999999"), app.getUserCameraByCameraId(id).toString());
    }

    @Test
    public void contactsFillThePhone() throws Exception {
        // Registers the provider under ContactsContract.AUTHORITY so that the app's contact
        // queries reach it.
        ContactsProvider contacts = Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
        contacts.addContact("Moshe", null, "0502222222");
        // A contact with two numbers gives two rows, and the contact without a phone gives none.
        // That is how the four contacts become four rows.
        contacts.addContact("Dana", null, "0501111111", "0541111111");
        contacts.addContact("No phone", null);
        contacts.addContact("Mira", new byte[]{1}, "0503333333");
        saveCode(ATCApplication.APP_CODE_7);
        camera(ATCApplication.CAMERA_MODEL_ATC_535, "Gate", "0500000000");
        CameraDetailsActivity details = edit();

        details.findViewById(R.id.imgCameraDetailsContacts).performClick();
        Dialog popup = dialog();
        // The progress bar shows as soon as the popup opens, before any contact arrives.
        assertEquals(View.VISIBLE, popup.findViewById(R.id.includeProgressBar).getVisibility());
        ListView list = loaded(popup);
        assertEquals(4, list.getChildCount());
        // Rows come out sorted by name, and a contact with two numbers gets one row for each
        // number.
        assertEquals("Dana 0501111111", text(list.getChildAt(0), R.id.tvItemContactName) + " " + text(list.getChildAt(0), R.id.tvItemContactPhoneNumber));
        assertEquals("Dana 0541111111", text(list.getChildAt(1), R.id.tvItemContactName) + " " + text(list.getChildAt(1), R.id.tvItemContactPhoneNumber));
        assertEquals("Mira", text(list.getChildAt(2), R.id.tvItemContactName));
        assertEquals("Moshe", text(list.getChildAt(3), R.id.tvItemContactName));

        ((EditText) popup.findViewById(R.id.etPopupContacts)).setText("Mo");
        // Typing sets the filter text, and draining the looper lets the filtered result reach the
        // list. Only one name matches "Mo".
        idle();
        assertEquals(1, list.getChildCount());
        // Tapping a contact copies its number into the phone field and closes the popup.
        clickRow(list, 0);
        assertEquals("0502222222", field(details, R.id.etCameraDetailsCameraPhone).getText().toString());
        assertFalse(popup.isShowing());
    }

    @Test
    public void aSecondContactsTapWaitsForTheFirstLoad() throws Exception {
        // The queries of this provider block until the test counts down release.
        SlowContacts contacts = Robolectric.setupContentProvider(SlowContacts.class, ContactsContract.AUTHORITY);
        contacts.addContact("Dana", null, "0501111111");
        contacts.addContact("Moshe", null, "0502222222");
        saveCode(ATCApplication.APP_CODE_7);
        camera(ATCApplication.CAMERA_MODEL_ATC_535, "Gate", "0500000000");
        CameraDetailsActivity details = edit();
        View icon = details.findViewById(R.id.imgCameraDetailsContacts);

        icon.performClick();
        // The second tap waits until the first tap's query has started. That way it lands while
        // the first load is still blocked.
        assertTrue(SlowContacts.queried.await(5, TimeUnit.SECONDS));
        icon.performClick();
        Dialog second = dialog();
        // About 200 ms of looper draining gives any posted result a chance to arrive before the
        // visibility check.
        for (int wait = 0; wait < 10; wait++) {
            Thread.sleep(20);
            idle();
        }
        // not bound to the list that the first tap is still filling
        assertEquals(View.VISIBLE, second.findViewById(R.id.includeProgressBar).getVisibility());

        // Releasing the latch lets the blocked query finish. The second popup then fills with
        // exactly the two contacts, with no duplicate rows.
        SlowContacts.release.countDown();
        ListView list = loaded(second);
        assertEquals(2, list.getChildCount());
        assertEquals("Moshe", text(list.getChildAt(1), R.id.tvItemContactName));
    }
}
