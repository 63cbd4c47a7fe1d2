/*
 * Robolectric tests of the main camera list: before each test the app code and three cameras are
 * stored, then each test opens the list screen, drives its rows, popups and buttons, and checks
 * both what is drawn and what the app stored. Selection lives in the string set that
 * storedSelection reads from the main shared preferences, so tests check a row's check-mark
 * drawable and that set together. Per the tests, only Barn starts selected; gate and Alarm start
 * unselected.
 */
package com.nornevo.atc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;

import java.util.Set;

public class MainListTest extends AppTest {
    /**
     * Ids returned by the store helpers, used to look cameras up in the stored selection and
     * camera records.
     */
    private String gate, barn, alarm;

    @Before
    public void storeCameras() {
        saveCode(ATCApplication.APP_CODE_7);
        gate = camera(ATCApplication.CAMERA_MODEL_ATC_535, "gate", "0501111111");
        barn = selected(ATCApplication.CAMERA_MODEL_ATC_565, "Barn", "0502222222");
        alarm = camera(ATCApplication.CAMERA_MODEL_ATC_ALARM, "Alarm", "0503333333");
    }

    private static ListView cameras(MainActivity main) {
        return (ListView) main.findViewById(R.id.lvMainCameras);
    }

    /**
     * getChildAt counts the list's current child views, so row indexes equal adapter positions
     * only while no row has scrolled off; three rows fit.
     */
    private static String name(ListView list, int row) {
        return ((TextView) list.getChildAt(row).findViewById(R.id.tvItemUserCameraName)).getText().toString();
    }

    private static int mark(ListView list, int row) {
        ImageView check = (ImageView) list.getChildAt(row).findViewById(R.id.imgItemUserSelected);
        // The shadow reports the resource id the drawable was built from, so marks are compared as
        // R.drawable ids rather than as images.
        return shadowOf(check.getDrawable()).getCreatedFromResId();
    }

    private Set<String> storedSelection() {
        // Returns null if the key was never written, so a later contains call would throw rather
        // than answer false.
        return app.getMainSP().getStringSet("userSelectedCameras", null);
    }

    @Test
    public void theListShowsTheCamerasByNameWithImageAndMark() {
        ListView list = cameras(list());

        // Rows come as Alarm, Barn, gate, not in the insertion order gate, Barn, Alarm.
        assertEquals(3, list.getChildCount());
        assertEquals("Alarm", name(list, 0));
        assertEquals("Barn", name(list, 1));
        assertEquals("gate", name(list, 2));
        assertEquals(R.drawable.check_no_v, mark(list, 0));
        assertEquals(R.drawable.check_v, mark(list, 1));
        // The row image follows the camera model: the ATC alarm model shows atc_alarm.
        ImageView model = (ImageView) list.getChildAt(0).findViewById(R.id.imgItemUserCamera);
        assertEquals(R.drawable.atc_alarm, shadowOf(model.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void tappingTheMarkSelectsOrDeselects() {
        MainActivity main = list();
        // Row 2 is gate, unselected at start, so the tap adds its id to the stored set and swaps
        // its mark to check_v.
        click(cameras(main).getChildAt(2).findViewById(R.id.imgItemUserSelected));
        assertTrue(storedSelection().contains(gate));
        assertEquals(R.drawable.check_v, mark(cameras(main), 2));

        // Row 1 is Barn, selected at start, so the same tap removes it and shows check_no_v.
        click(cameras(main).getChildAt(1).findViewById(R.id.imgItemUserSelected));
        assertFalse(storedSelection().contains(barn));
        assertEquals(R.drawable.check_no_v, mark(cameras(main), 1));
    }

    @Test
    public void aLongPressOffersDelete() {
        MainActivity main = list();
        ListView list = cameras(main);
        // The long-click listener is called directly for position 1, which is Barn.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(1), 1, 0);
        Dialog popup = dialog();
        // Tapping the popup's rlPopup area closes it without deleting, so all three cameras
        // remain.
        click(popup, R.id.rlPopup);
        assertFalse(popup.isShowing());
        assertEquals(3, app.getJsArrUserCameras().length());

        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(1), 1, 0);
        click(dialog(), R.id.viewPopupDelete);
        // A deleted camera looks up as an empty JSON object; deleting also drops it from the
        // stored selection and from the adapter.
        assertEquals("{}", app.getUserCameraByCameraId(barn).toString());
        assertFalse(storedSelection().contains(barn));
        assertEquals(2, cameras(main).getAdapter().getCount());
    }

    @Test
    public void theSendButtonNeedsOneCommandsCode() {
        // With Barn deselected nothing is selected, so sending only shows the at-least-one-camera
        // toast.
        app.removeUserSelectedCamera(barn);
        MainActivity main = list();
        click(main, R.id.imgMainSendCommands);
        assertToast(main, R.string.main_must_select_at_least_1_camera);

        // Barn and Alarm are now selected; their models don't share a command set, so sending is
        // refused and no screen starts.
        click(cameras(main).getChildAt(1).findViewById(R.id.imgItemUserSelected));
        click(cameras(main).getChildAt(0).findViewById(R.id.imgItemUserSelected));
        click(main, R.id.imgMainSendCommands);
        assertToast(main, R.string.main_must_select_cameras_with_same_commands);
        assertNull(shadowOf(main).getNextStartedActivity());

        // Alarm is deselected and gate selected, leaving Barn and gate, which pass the check; the
        // app then holds 12 commands.
        click(cameras(main).getChildAt(0).findViewById(R.id.imgItemUserSelected));
        click(cameras(main).getChildAt(2).findViewById(R.id.imgItemUserSelected));
        click(main, R.id.imgMainSendCommands);
        assertEquals(CommandsActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertEquals(12, app.getAppCommands().size());
    }

    @Test
    public void infoHandsOnEmailWebPageAndDialler() {
        MainActivity main = list();
        click(main, R.id.imgUpperTabRightDeleteInfo);
        InfoActivity info = next(main);
        click(info, R.id.imgInfoContactUsEmail);
        Intent chooser = shadowOf(info).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The email intent travels inside the chooser as EXTRA_INTENT, and the address is the
        // mailto URI's scheme-specific part.
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, email.getAction());
        assertEquals("mailto", email.getData().getScheme());
        assertEquals("info@vendor.example", email.getData().getSchemeSpecificPart());

        click(info, R.id.imgInfoContactUsWebPage);
        Intent page = shadowOf(info).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertEquals("http://vendor.example/", page.getDataString());

        // ACTION_DIAL opens the dialler with the number filled in rather than calling it.
        click(info, R.id.imgInfoContactUsPhone);
        Intent dial = shadowOf(info).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:0500000000", dial.getDataString());
    }
}
