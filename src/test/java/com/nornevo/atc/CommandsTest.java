/*
 * Checks how SMS commands reach a selected camera. The quick buttons on the commands screen each
 * send a fixed text. The other-commands list holds plain commands that are confirmed and then
 * sent, commands that ask for typed parameters checked by their validate type, choice commands
 * picked from a spinner, clock commands that append the current date or time, and custom commands
 * the user adds. Each test sets its state with saveCode and selected and then navigates with
 * list(). sms() reports only the latest text as "phone: text", so each assertion checks the most
 * recent send. The helpers tap, choose, enter and confirm all act on the latest dialog, so they
 * must be called in the order the screen opens its popups.
 */
package com.nornevo.atc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class CommandsTest extends AppTest {
    /**
     * Every test camera uses this phone, so each expected sms() value starts with it.
     */
    private static final String PHONE = "0501234567";

    /** The commands screen for one selected camera of the model, after logging in with the code. */
    private CommandsActivity commands(String appCode, String model) {
        saveCode(appCode);
        // Clears earlier selections by iterating over a copy, so removing does not change the
        // collection being walked. The commands screen then targets only the camera selected next.
        for (String id : new ArrayList<>(app.getUserSelectedCameras())) app.removeUserSelectedCamera(id);
        selected(model, "Camera", PHONE);
        // list() launches again from the launcher, so each call to commands() builds a fresh chain
        // of screens.
        MainActivity main = list();
        click(main, R.id.imgMainSendCommands);
        return next(main);
    }

    private AdvancedCommandsActivity advanced(String appCode, String model) {
        CommandsActivity commands = commands(appCode, model);
        // The other-commands icon opens the advanced list from the commands screen.
        click(commands, R.id.imgCommandsOtherCommands);
        return next(commands);
    }

    private static List<String> names(AdvancedCommandsActivity advanced) {
        ListView list = (ListView) advanced.findViewById(R.id.lvAdvancedCommands);
        List<String> names = new ArrayList<>();
        // Builds each row with the adapter's getView instead of getChildAt. This also counts rows
        // that were never laid out as children.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            names.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.tvItemAdvancedCommandName)).getText().toString());
        }
        return names;
    }

    /** Taps the row of the command with this name. */
    private static void tap(AdvancedCommandsActivity advanced, int nameId) {
        // Looks up the row by its resource string, so the check follows whatever text the
        // resources hold.
        tap(advanced, advanced.getString(nameId));
    }

    private static void tap(AdvancedCommandsActivity advanced, String name) {
        ListView list = (ListView) advanced.findViewById(R.id.lvAdvancedCommands);
        // The name must be in the list; indexOf returns -1 otherwise.
        int position = names(advanced).indexOf(name);
        // Clicks a row view built fresh for that position, with item id 0.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, 0);
        idle();
    }

    /** Chooses an option of the choice popup and saves. */
    private static void choose(AdvancedCommandsActivity advanced, int optionId) {
        Dialog popup = dialog();
        Spinner options = (Spinner) popup.findViewById(R.id.spinnerChooseCommand);
        // Selects the option whose text matches. If more than one matches, the last one wins; if
        // none matches, the spinner's selection stays as it was.
        for (int i = 0; i < options.getCount(); i++) {
            if (advanced.getString(optionId).equals(options.getItemAtPosition(i))) options.setSelection(i);
        }
        click(popup, R.id.imgPopupChooseCommandSave);
    }

    /** Enters the parameters and saves. */
    private static void enter(String first, String second) {
        Dialog popup = dialog();
        // Both fields are filled every time. Commands that take one parameter get an empty second
        // one.
        type(popup, R.id.etPopupEnterParams1, first);
        type(popup, R.id.etPopupEnterParams2, second);
        click(popup, R.id.imgPopupEnterParamsSave);
    }

    private static String confirm() {
        // Reads the confirmation text before pressing OK, because OK closes the dialog. The text
        // is returned for the caller to check.
        String text = ((TextView) dialog().findViewById(R.id.tvPopupConfirmation)).getText().toString();
        click(dialog(), R.id.imgPopupConfirmationOK);
        return text;
    }

    @Test
    public void quickCommandsSendTheCodesText() {
        CommandsActivity commands = commands(ATCApplication.APP_CODE_1, ATCApplication.CAMERA_MODEL_ATC_880HD);
        // Each quick button sends its own fixed text for this code and model, and a toast reports
        // success.
        click(commands, R.id.imgCommandsTurnOnCamera);
        assertEquals(PHONE + ": #E#CP#S8#FH#B1#V10#T#L8H#PL#I30S#ME#EI100#ZON#HOFF#", sms());
        assertToast(commands, R.string.command_sent_successfully);
        click(commands, R.id.imgCommandsTurnOffCamera);
        assertEquals(PHONE + ": #E#CP#S8#FH#B1#V10#T#L8H#PO#I30S#ME#EI100#ZON#HOFF#", sms());
        click(commands, R.id.imgCommandsCaptureAndSave);
        assertEquals(PHONE + ": #T#", sms());
    }

    @Test
    public void anAlarmCameraHasNoQuickCommands() {
        // With this model, neither quick button sends anything, and the toast says the command is
        // not available.
        CommandsActivity commands = commands(ATCApplication.APP_CODE_7, ATCApplication.CAMERA_MODEL_ATC_ALARM);
        click(commands, R.id.imgCommandsTurnOnCamera);
        click(commands, R.id.imgCommandsCaptureAndSave);
        assertNull(sms());
        assertToast(commands, R.string.command_not_available);
    }

    @Test
    public void otherCommandsListsTheCodesCommandsInOrder() {
        AdvancedCommandsActivity advanced = advanced(ATCApplication.APP_CODE_7, ATCApplication.CAMERA_MODEL_ATC_535);
        List<String> expected = new ArrayList<>();
        // For this code and model, exactly these twelve built-in commands appear, in this order.
        // Custom commands go after them, at index 12 and on.
        for (int id : new int[]{R.string.command_name_send_mode, R.string.command_name_send_via, R.string.command_name_change_send_to,
                R.string.command_name_add_number, R.string.command_name_delete_number, R.string.command_name_add_email,
                R.string.command_name_remove_email, R.string.command_name_change_camera_mode, R.string.command_name_wireless,
                R.string.command_name_sync_clock, R.string.command_name_flash_range, R.string.command_name_get_cam_location}) {
            expected.add(advanced.getString(id));
        }
        assertEquals(expected, names(advanced));
    }

    @Test
    public void aPlainCommandIsConfirmedThenSent() {
        AdvancedCommandsActivity advanced = advanced(ATCApplication.APP_CODE_7, ATCApplication.CAMERA_MODEL_ATC_535);
        tap(advanced, R.string.command_name_get_cam_location);
        Dialog confirmation = dialog();
        // The confirmation reads the fixed prompt followed by the command's name in single quotes.
        assertEquals(advanced.getString(R.string.popup_confirmation_send_command) + " 'Get camera location'",
                ((TextView) confirmation.findViewById(R.id.tvPopupConfirmation)).getText().toString());
        // Cancel closes the dialog and sends nothing. The second tap then goes through to sending.
        click(confirmation, R.id.imgPopupConfirmationCancel);
        assertFalse(confirmation.isShowing());
        assertNull(sms());

        tap(advanced, R.string.command_name_get_cam_location);
        confirm();
        assertEquals(PHONE + ": #510#", sms());
        assertToast(advanced, R.string.command_sent_successfully);
    }

    @Test
    public void aParameterIsAskedCheckedAndAdded() {
        AdvancedCommandsActivity advanced = advanced(ATCApplication.APP_CODE_1, ATCApplication.CAMERA_MODEL_ATC_982_983);
        tap(advanced, R.string.command_name_change_photo_burst);
        Dialog popup = dialog();
        // The parameter field's hint tells the user what to enter.
        assertEquals(advanced.getString(R.string.command_enter_num_photos),
                ((TextView) popup.findViewById(R.id.etPopupEnterParams1)).getHint().toString());
        // An empty parameter gives the fill message. A value outside the range gives the fix
        // message and leaves the popup open.
        enter("", "");
        assertToast(advanced, R.string.command_fill_parameter);
        enter("7", "");
        assertToast(advanced, R.string.command_fix_parameter);
        assertTrue(popup.isShowing());

        // A valid value closes the popup and leads to the confirmation. The parameter is put into
        // the sent text.
        enter("3", "");
        assertFalse(popup.isShowing());
        assertEquals(advanced.getString(R.string.popup_confirmation_send_command) + " 'Change photo burst'", confirm());
        assertEquals(PHONE + ": #E#B#3#", sms());
    }

    /** Each validate type's bounds, on the commands and options that ask for it. */
    @Test
    public void parametersAreCheckedByTheirValidateType() {
        AdvancedCommandsActivity advanced = advanced(ATCApplication.APP_CODE_1, ATCApplication.CAMERA_MODEL_ATC_982_983);
        tap(advanced, R.string.command_name_set_admin_pass); // 4 digits
        // A letter fails the four-digit check, and so do three digits.
        enter("12a", "");
        assertToast(advanced, R.string.command_fix_parameter);
        enter("123", "");
        assertToast(advanced, R.string.command_fix_parameter);
        enter("1234", "");
        confirm();
        assertEquals(PHONE + ": #P#1234#", sms());

        tap(advanced, R.string.command_name_change_photo_burst); // 1 to 6
        // Zero is below the one-to-six range.
        enter("0", "");
        assertToast(advanced, R.string.command_fix_parameter);

        tap(advanced, R.string.command_name_send_mode);
        choose(advanced, R.string.command_name_send_instant); // 0 to 99
        // -1 is below zero, and 99 is the top of the range and is accepted.
        enter("-1", "");
        assertToast(advanced, R.string.command_fix_parameter);
        enter("99", "");
        confirm();
        assertEquals(PHONE + ": #E#EI#99#", sms());

        tap(advanced, R.string.command_name_change_work_hours);
        choose(advanced, R.string.command_on); // start and end time
        // A missing end time gives the fill message, not the fix message.
        enter("08:00", "");
        assertToast(advanced, R.string.command_fill_parameter);
        // A one-digit hour and an hour of 24 both fail the time check.
        enter("8:00", "18:00");
        assertToast(advanced, R.string.command_fix_parameter);
        enter("08:00", "24:00");
        assertToast(advanced, R.string.command_fix_parameter);

        tap(advanced, R.string.command_name_send_mode);
        choose(advanced, R.string.command_name_send_daily); // HH:MM
        // Minute 60 is rejected. sms() still holds the text sent earlier in this test, which is
        // why it is not null here, and the check confirms the rejected value was never sent.
        enter("23:60", "");
        assertToast(advanced, R.string.command_fix_parameter);
        assertFalse(sms().endsWith("23:60#"));

        // A new screen chain opens for another code and model, which follow their own rules.
        advanced = advanced(ATCApplication.APP_CODE_7, ATCApplication.CAMERA_MODEL_ATC_535);
        tap(advanced, R.string.command_name_send_mode);
        choose(advanced, R.string.command_name_send_instant); // 0 to 99, padded
        // A single-digit 7 goes out as "07", padded to two digits.
        enter("7", "");
        confirm();
        assertEquals(PHONE + ": #100#I#07#", sms());

        advanced = advanced(ATCApplication.APP_CODE_7, ATCApplication.CAMERA_MODEL_ATC_ALARM);
        tap(advanced, R.string.command_name_adjust_volume); // 0 to 5
        // 6 is above the zero-to-five range, and 5 is accepted.
        enter("6", "");
        assertToast(advanced, R.string.command_fix_parameter);
        enter("5", "");
        confirm();
        assertEquals(PHONE + ": #0000#060#5#", sms());

        advanced = advanced(ATCApplication.APP_CODE_4, ATCApplication.CAMERA_MODEL_SPY);
        tap(advanced, R.string.command_name_retrieve_picture_max);
        choose(advanced, R.string.command_name_send_manual); // 0 to 100, padded
        // 101 is above 100. 100 is accepted and sent as typed.
        enter("101", "");
        assertToast(advanced, R.string.command_fix_parameter);
        enter("100", "");
        confirm();
        assertEquals(PHONE + ": *180#100#", sms());
    }

    @Test
    public void aChoiceCommandSendsTheChosenOption() {
        AdvancedCommandsActivity advanced = advanced(ATCApplication.APP_CODE_1, ATCApplication.CAMERA_MODEL_ATC_982_983);
        tap(advanced, R.string.command_name_change_camera_mode);
        choose(advanced, R.string.command_name_change_camera_mode_video);
        // A choice command's confirmation names the command and then the chosen option, joined by
        // " - ".
        assertEquals(advanced.getString(R.string.popup_confirmation_send_command) + " 'Change camera mode - Change camera mode video'", confirm());
        assertEquals(PHONE + ": #E#CV#", sms());

        tap(advanced, R.string.command_name_send_mode);
        // This option also needs a value, so the choice popup is followed by a parameter popup.
        choose(advanced, R.string.command_name_send_daily);
        enter("08:30", "");
        confirm();
        assertEquals(PHONE + ": #E#ED#08:30#", sms());

        tap(advanced, R.string.command_name_change_work_hours);
        choose(advanced, R.string.command_on);
        // Choosing "on" shows the second parameter field for the end time.
        assertEquals(View.VISIBLE, dialog().findViewById(R.id.etPopupEnterParams2).getVisibility());
        enter("08:00", "18:00");
        confirm();
        assertEquals(PHONE + ": #E#HON#08:00-18:00#", sms());
    }

    @Test
    public void clockCommandsAddTheCurrentDateAndTime() {
        String today = new SimpleDateFormat("yyyyMMdd").format(new Date());
        AdvancedCommandsActivity advanced = advanced(ATCApplication.APP_CODE_7, ATCApplication.CAMERA_MODEL_ATC_535);
        tap(advanced, R.string.command_name_sync_clock);
        confirm();
        // The regex rewrites today's yyyyMMdd as year#month#day and then expects three two-digit
        // fields after it.
        assertTrue(sms(), sms().matches(PHONE + ": #330#" + today.replaceAll("(....)(..)(..)", "$1#$2#$3") + "#\\d\\d#\\d\\d#\\d\\d#"));

        advanced = advanced(ATCApplication.APP_CODE_4, ATCApplication.CAMERA_MODEL_SPY);
        tap(advanced, R.string.command_name_set_clock);
        confirm();
        // Here the date stays in one piece and is followed by six more digits.
        assertTrue(sms(), sms().matches(PHONE + ": \\*205#" + today + "\\d{6}#"));

        advanced = advanced(ATCApplication.APP_CODE_1, ATCApplication.CAMERA_MODEL_ATC_982_983);
        tap(advanced, R.string.command_name_change_date_time);
        confirm();
        // This model gets only hours and minutes.
        assertTrue(sms(), sms().matches(PHONE + ": #E#T#\\d\\d:\\d\\d#"));
    }

    @Test
    public void customCommandsAreSavedListedAndSent() {
        AdvancedCommandsActivity advanced = advanced(ATCApplication.APP_CODE_7, ATCApplication.CAMERA_MODEL_ATC_535);
        // The plus icon opens the new-command popup. If either the name or the text is empty, the
        // please-fill toast shows and the popup stays open.
        click(advanced, R.id.imgUpperTabRightPlus);
        Dialog popup = dialog();
        type(popup, R.id.etPopupNewCommandName, "Night mode");
        click(popup, R.id.imgPopupNewCommandSave);
        assertToast(advanced, R.string.please_fill_all_params);
        type(popup, R.id.etPopupNewCommandName, "");
        type(popup, R.id.etPopupNewCommandInit, "#600#N#");
        click(popup, R.id.imgPopupNewCommandSave);
        assertToast(advanced, R.string.please_fill_all_params);
        type(popup, R.id.etPopupNewCommandName, "Night mode");
        click(popup, R.id.imgPopupNewCommandSave);

        assertFalse(popup.isShowing());
        // The custom command lands at index 12, right after the twelve built-in ones.
        assertEquals("Night mode", names(advanced).get(12));
        tap(advanced, "Night mode");
        confirm();
        assertEquals(PHONE + ": #600#N#", sms());

        // started again, the list is built anew from what was saved
        MainActivity main = list();
        click(main, R.id.imgMainSendCommands);
        CommandsActivity commands = next(main);
        click(commands, R.id.imgCommandsOtherCommands);
        assertEquals("Night mode", names(next(commands)).get(12));
    }
}
