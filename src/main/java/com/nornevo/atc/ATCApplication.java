/*
 * Holds app-wide state for an app that drives remote devices by sending SMS text commands, and
 * keeps that state in one private SharedPreferences file. init opens the preferences, reloads the
 * saved user cameras and builds the camera templates for the stored app code. initCommands then
 * builds the command list for the first selected camera's commands code. Commands that offer
 * choices keep their name/command rows in listOfCommands and refer to them by position. The stored
 * app code, the selected camera ids and a saved camera with that id must all exist before
 * initCommands can produce anything. getAppCommands and getJsArrUserCameras run init lazily when
 * their data is missing or empty.
 */
package com.nornevo.atc;

import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.provider.ContactsContract;
import android.telephony.SmsManager;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Application subclass, so one instance lives for the whole process and every screen that reaches
 * it shares the same lists, counters and preferences handle.
 */
public class ATCApplication extends Application {
    /**
     * Name of the single preferences file that holds all persisted state, opened with
     * MODE_PRIVATE.
     */
    public static final String ATC_SP = "ATC_SP";
    /**
     * Keys inside each custom-command JSON object; getCustomCommandsJsonArrFromSP and initCommands
     * read the same two keys back.
     */
    public static final String SP_CUSTOM_COMMAND_NAME = "SP_CUSTOM_COMMAND_NAME";
    public static final String SP_CUSTOM_COMMAND_INIT = "SP_CUSTOM_COMMAND_INIT";
    /**
     * Key under which the custom commands are kept as one JSON array string.
     */
    public static final String SP_CUSTOM_COMMANDS_JSON_ARR = "SP_CUSTOM_COMMANDS_JSON_ARR";
    /**
     * Key of the counter that generateNextCameraID increments; it holds the last id handed out.
     */
    public static final String SP_USER_CAMERAS_INDEX = "SP_USER_CAMERAS_INDEX";
    /**
     * Key under which the whole user camera list is stored as one JSON array string, rewritten in
     * full on every save.
     */
    public static final String SP_USER_CAMERAS = "SP_USER_CAMERAS";

    /**
     * Model names shown for each camera template, each paired with the image name passed to the
     * Camera built in initCamerasArr.
     */
    public static final String CAMERA_MODEL_ATC_500 = "ATC 500";
    private static final String ATC_500_IMAGE = "atc_500";
    public static final String CAMERA_MODEL_ATC_880HD = "ATC 880HD";
    private static final String ATC_880HD_IMAGE = "atc_880hd";
    public static final String CAMERA_MODEL_ATC_982_983 = "ATC 982_983";
    private static final String ATC_982_983_IMAGE = "atc_982_atc_983";
    public static final String CAMERA_MODEL_ATC_535 = "ATC 535";
    private static final String ATC_535_IMAGE = "atc_535";
    public static final String CAMERA_MODEL_ATC_565 = "ATC 565";
    private static final String ATC_565_IMAGE = "atc_565";
    public static final String CAMERA_MODEL_ATC_ALARM = "ATC ALARM";
    private static final String ATC_ALARM_IMAGE = "atc_alarm";
    public static final String CAMERA_MODEL_SPY = "ATC";
    private static final String ATC_SPY_IMAGE = "spy";

    /**
     * Commands codes stored as CAMERA_COMMANDS_CODE in each saved camera; initCommands switches on
     * the stored string to choose which built-in command set to build.
     */
    public static final String CAMERAS_COMMANDS_CODE_SPROMIZE = "1";
    public static final String CAMERAS_COMMANDS_CODE_UV = "2";
    public static final String CAMERAS_COMMANDS_CODE_ATC_880HD = "3";
    public static final String CAMERAS_COMMANDS_CODE_ATC_982 = "4";
    public static final String CAMERAS_COMMANDS_CODE_ATC_983 = "5";
    public static final String CAMERAS_COMMANDS_CODE_ALARM = "6";

    /**
     * Key of the stored app code; initCamerasArr compares it against the codes below in groups of
     * three to choose the camera templates.
     */
    public static final String SP_USER_APP_CODE = "SP_USER_APP_CODE";
    public static final String APP_CODE_1 = "atc19764";
    public static final String APP_CODE_2 = "atc15783";
    public static final String APP_CODE_3 = "atc17432";
    public static final String APP_CODE_4 = "atc79243";
    public static final String APP_CODE_5 = "atc71649";
    public static final String APP_CODE_6 = "atc72437";
    public static final String APP_CODE_7 = "atc39158";
    public static final String APP_CODE_8 = "atc32746";
    public static final String APP_CODE_9 = "atc31729";

    private Service remoteService;
    /**
     * Filled by init, which appends without clearing, so each extra init call adds the nine codes
     * again.
     */
    private List<String> appCodes = new ArrayList<>();
    /**
     * Built by initCommands and extended by addUserCustomCommandSP; each Command's id is its
     * position in this list.
     */
    private List<Command> appCommands = new ArrayList<>();
    /**
     * Reset to 0 only in initCommands, so ids restart with each rebuild and match list positions.
     */
    private int commandIndex = 0; // our guide to the list appCommands
    /**
     * Not reset by initCommands; while listOfCommands is not replaced it equals
     * listOfCommands.size(), so each table is inserted at the end.
     */
    private int listOfCommandIndex = 0; // using for set and editor listOfCommands
    private ArrayList<ItemContacts> allContacts; // holds all contact number
    /**
     * Camera ids as strings, persisted as a string set under "userSelectedCameras", so their order
     * is not kept across restarts.
     */
    private List<String> userSelectedCameras = new ArrayList<>(); // holds the ids of the user selected cameras
    /**
     * Camera templates for the current app code; null until init or setUserAppCodeFromSP runs
     * initCamerasArr.
     */
    private List<Camera> camerasArr;
    /**
     * Choice tables for commands with sub-commands: each entry is rows of {display name, command
     * string}, and a Command holds the position of its table.
     */
    private List<String[][]> listOfCommands = new ArrayList<>();
    private SharedPreferences mainSP;

    /**
     * In-memory copy of the saved cameras, one JSON object per camera with the keys written in
     * addCameraToSP; it is changed in place and then written back whole.
     */
    private JSONArray jsArrUserCameras;

    public boolean enableErrorRestart = false;
    /**
     * Validation type ids passed to parameterised commands; the values are identifiers rather than
     * an ordered range.
     */
    public static final int VALIDATE_NUMBERS_1_6 = 1;// number between 1 to 6
    public static final int VALIDATE_NUMBERS_0_100_ADD_ZERO_BEFORE_IF_1_NUMBER = 9;// number between 0 to 100 and add zero before if it has 1 digit
    public static final int VALIDATE_NUMBERS_HOURS_MINUTES_2_LETTERS_MAX = 7;// hours and minutes. format: 00-23//00-59
    public static final int VALIDATE_NUMBERS_0_5 = 8;// number between 0 to 5
    public static final int VALIDATE_NUMBERS_0_99 = 4;// number between 0 to 99
    public static final int VALIDATE_NUMBERS_0_99_ADD_ZERO_BEFORE_IF_1_NUMBER = 5;// number between 0 to 99 and add zero before if it has 1 digit
    public static final int VALIDATE_START_TIME_AND_END_TIME = 6;// start time and end time
    public static final int VALIDATE_LETTERS_4_NUMBERS = 0;// letters and numbers, 4 chars
    public static final int VALIDATE_NONE = -1;// none

    /**
     * Order matters: the saved cameras are loaded before the templates are built, and
     * initCamerasArr reads the app code from the preferences opened here.
     */
    public void init(){
        mainSP = getApplicationContext().getSharedPreferences(ATC_SP, Context.MODE_PRIVATE);
        initJsArrUserCameras();
        appCodes.add(APP_CODE_1);
        appCodes.add(APP_CODE_2);
        appCodes.add(APP_CODE_3);
        appCodes.add(APP_CODE_4);
        appCodes.add(APP_CODE_5);
        appCodes.add(APP_CODE_6);
        appCodes.add(APP_CODE_7);
        appCodes.add(APP_CODE_8);
        appCodes.add(APP_CODE_9);
        initCamerasArr();
    }

    /**
     * Replaces the in-memory array with the stored text parsed again, defaulting to "[]" when the
     * key is absent. If the stored text is not valid JSON it falls back to an empty array, and the
     * next save overwrites the stored text with that array.
     */
    public void initJsArrUserCameras(){
        try {
            jsArrUserCameras = new JSONArray(getMainSP().getString(SP_USER_CAMERAS,  new JSONArray().toString()));
        }catch (JSONException e){
            jsArrUserCameras = new JSONArray();
            e.printStackTrace();
        }
    }

    /**
     * Rebuilds the templates from scratch for the stored app code. The first group of three codes
     * gives three templates, the second group gives one and the third group gives three. Any other
     * value, including "" when no code is stored, leaves the list empty. Each template is tagged
     * with the current code so that getCamerasArrByAppCode matches it.
     */
    private void initCamerasArr(){
        camerasArr = new ArrayList<>();
        if (getUserAppCodeFromSP().equals(APP_CODE_1) || getUserAppCodeFromSP().equals(APP_CODE_2) || getUserAppCodeFromSP().equals(APP_CODE_3)){
            camerasArr.add(new Camera(getUserAppCodeFromSP(), CAMERAS_COMMANDS_CODE_ATC_983, CAMERA_MODEL_ATC_500, ATC_500_IMAGE, "#sg880#(0318)#", ""));
            camerasArr.add(new Camera(getUserAppCodeFromSP(), CAMERAS_COMMANDS_CODE_ATC_880HD, CAMERA_MODEL_ATC_880HD, ATC_880HD_IMAGE, "#sg880#(0318)#", ""));
            camerasArr.add(new Camera(getUserAppCodeFromSP(), CAMERAS_COMMANDS_CODE_ATC_982, CAMERA_MODEL_ATC_982_983, ATC_982_983_IMAGE, "#mg982k#0318#", ""));
        }else if (getUserAppCodeFromSP().equals(APP_CODE_4) || getUserAppCodeFromSP().equals(APP_CODE_5) || getUserAppCodeFromSP().equals(APP_CODE_6)) {
            camerasArr.add(new Camera(getUserAppCodeFromSP(), CAMERAS_COMMANDS_CODE_SPROMIZE, CAMERA_MODEL_SPY, ATC_SPY_IMAGE, "*100#", "*101#"));
        }else if (getUserAppCodeFromSP().equals(APP_CODE_7) || getUserAppCodeFromSP().equals(APP_CODE_8) || getUserAppCodeFromSP().equals(APP_CODE_9)){
            camerasArr.add(new Camera(getUserAppCodeFromSP(), CAMERAS_COMMANDS_CODE_UV, CAMERA_MODEL_ATC_535, ATC_535_IMAGE, "#140#1#", "#140#0#"));
            camerasArr.add(new Camera(getUserAppCodeFromSP(), CAMERAS_COMMANDS_CODE_UV, CAMERA_MODEL_ATC_565, ATC_565_IMAGE, "#140#1#", "#140#0#"));
            camerasArr.add(new Camera(getUserAppCodeFromSP(), CAMERAS_COMMANDS_CODE_ALARM, CAMERA_MODEL_ATC_ALARM, ATC_ALARM_IMAGE, "#0000#020#", "#0000#021#"));
        }
    }

    /**
     * Rebuilds appCommands for the first selected camera: it reads that camera's commands code,
     * adds the built-in set for it, then appends the stored custom commands. When the guard below
     * fails the list stays empty, and getAppCommands then runs init and initCommands again on its
     * next call.
     */
    public void initCommands(){
        appCommands = new ArrayList<>();
        commandIndex = 0;
        String commandsCode = null;
        // get(0) throws when nothing is selected, getString throws when no saved camera has that
        // id, because an empty JSONObject comes back, and parseInt throws on a non-numeric id. The
        // broad catch turns each of these into a null commandsCode.
        try {
            commandsCode = getUserCameraByCameraId(getUserSelectedCameras().get(0)).getString("CAMERA_COMMANDS_CODE");
        }catch (Exception e){
            e.printStackTrace();
        }
        // All three must hold: a stored app code, at least one selected camera and a commands
        // code. Without these neither built-in nor custom commands are added.
        if (!getUserAppCodeFromSP().equals("") && getUserSelectedCameras().size() > 0 && commandsCode != null) {
            // A code that matches no case adds no built-ins, but the custom commands after the
            // switch are still appended.
            switch (commandsCode) {
                case CAMERAS_COMMANDS_CODE_SPROMIZE:
                    Log.d("Command Code", "1");
                    // Five-argument form: command string, parameter code, parameter prompt and
                    // validation type; phone and email entries pass "" as the parameter code.
                    addCommand(getString(R.string.command_name_add_number), "*100#", "", getString(R.string.command_phone_number), ATCApplication.VALIDATE_NONE);
                    addCommand(getString(R.string.command_name_delete_number), "*101#", "", getString(R.string.command_phone_number), ATCApplication.VALIDATE_NONE);
                    addCommand(getString(R.string.command_name_add_email), "*110#", "", getString(R.string.command_email), ATCApplication.VALIDATE_NONE);
                    addCommand(getString(R.string.command_name_remove_email), "*111#", "", getString(R.string.command_email), ATCApplication.VALIDATE_NONE);
                    // Each choice is a display name followed by its command string. For example,
                    // this call stores a 2x2 table at position p of listOfCommands and adds a
                    // Command that refers to p.
                    addCommandWithSubCommands(getString(R.string.command_name_send_via), getString(R.string.command_name_send_via_sms), "*120#0#", getString(R.string.command_name_send_via_internet), "*120#1#");
                    addCommandWithSubCommands(getString(R.string.command_name_retrieve_picture_mode), getString(R.string.command_name_send_receive_mode_phone_only), "*130#0#", getString(R.string.command_name_send_receive_mode_email_only), "*130#1#", getString(R.string.command_name_send_receive_mode_phone_and_email), "*130#2#");
                    addCommandWithSubCommands(getString(R.string.command_name_send_mode), getString(R.string.command_name_send_mode_instant), "*140#0#", getString(R.string.command_name_send_mode_daily), "*140#1#", getString(R.string.command_name_send_mode_off), "*140#2#");
                    addCommandWithSubCommands(getString(R.string.command_name_work_mode), getString(R.string.command_name_work_mode_photo), "*200#0#", getString(R.string.command_name_work_mode_video), "*200#1#", getString(R.string.command_name_work_mode_videos_photo), "*200#2#");
                    addCommandWithSubCommands(getString(R.string.command_name_internet_sent_image_size), getString(R.string.command_name_low_640x480), "*190#0#", getString(R.string.command_name_normal), "*190#1#", getString(R.string.command_name_original), "*190#2#");
                    addCommandWithSubCommands(getString(R.string.command_name_change_pir), getString(R.string.command_name_change_pir_off), "*202#3#", getString(R.string.command_name_change_pir_high), "*202#0#", getString(R.string.command_name_change_pir_normal), "*202#1#", getString(R.string.command_name_change_pir_low), "*202#2#");
                    addCommandWithSubCommands(getString(R.string.command_name_status_response), getString(R.string.command_name_on), "*209#1#", getString(R.string.command_name_off), "*209#0#");
                    addCommand(getString(R.string.command_name_set_clock), "*205#");
                    addCommand(getString(R.string.command_name_status), "*160#");
                    addCommand(getString(R.string.command_name_signal), "*150#");
                    addCommand(getString(R.string.command_name_batterystatus), "*201#");
                    addCommand(getString(R.string.command_name_formatsdcard), "*204#");
                    addCommandWithSubCommands(getString(R.string.command_name_retrieve_picture_max), getString(R.string.command_name_retrieve_picture_no_limit), "*180#999#", getString(R.string.command_name_send_manual), "*180#", getString(R.string.command_name_retrieve_picture_clear_counter), "*180#");
                    break;
                case CAMERAS_COMMANDS_CODE_UV:
                    Log.d("Command Code", "2");
                    addCommandWithSubCommands(getString(R.string.command_name_send_mode), getString(R.string.command_name_send_off), "#100#I#OFF#", getString(R.string.command_name_send_instant), "#100#I#", getString(R.string.command_name_send_daily), "#100#I#");
                    addCommandWithSubCommands(getString(R.string.command_name_send_via), getString(R.string.command_name_send_via_sms), "#101#MMS#", getString(R.string.command_name_send_via_gprs), "#101#GPRS#");
                    addCommandWithSubCommands(getString(R.string.command_name_change_send_to), getString(R.string.command_name_change_send_to_phone), "#102#PHONE#", getString(R.string.command_name_change_send_to_email), "#102#EMAIL#", getString(R.string.command_name_change_send_to_both), "#102#BOTH#");
                    addCommand(getString(R.string.command_name_add_number), "#140#1#", "", getString(R.string.command_phone_number), ATCApplication.VALIDATE_NONE);
                    addCommand(getString(R.string.command_name_delete_number), "#140#0#", "", getString(R.string.command_phone_number), ATCApplication.VALIDATE_NONE);
                    addCommand(getString(R.string.command_name_add_email), "#141#1#", "", getString(R.string.command_email), ATCApplication.VALIDATE_NONE);
                    addCommand(getString(R.string.command_name_remove_email), "#141#0#", "", getString(R.string.command_email), ATCApplication.VALIDATE_NONE);
                    addCommandWithSubCommands(getString(R.string.command_name_change_camera_mode), getString(R.string.command_name_change_camera_mode_photo), "#310#P#", getString(R.string.command_name_change_camera_mode_video), "#310#V#");
                    addCommandWithSubCommands(getString(R.string.command_name_wireless), getString(R.string.command_turn_on), "#200#ON#", getString(R.string.command_turn_off), "#200#OFF#");
                    addCommand(getString(R.string.command_name_sync_clock), "#330#");
                    addCommandWithSubCommands(getString(R.string.command_name_flash_range), getString(R.string.command_name_flash_range_6), "#331#6M#", getString(R.string.command_name_flash_range_12), "#331#12M#");
                    addCommand(getString(R.string.command_name_get_cam_location), "#510#");
                    break;
                case CAMERAS_COMMANDS_CODE_ATC_880HD:
                    Log.d("Command Code", "3");
                    addCommand(getString(R.string.command_name_set_super_user), "#SG880#0318#", "", getString(R.string.command_phone_number), ATCApplication.VALIDATE_NONE);
                    addCommand(getString(R.string.command_name_set_normal_users_phone_number), "#N#", "", getString(R.string.command_phone_number), ATCApplication.VALIDATE_NONE);
                    addCommand(getString(R.string.command_name_set_receive_email_address), "#R#", "", getString(R.string.command_email), ATCApplication.VALIDATE_NONE);
                    addCommand(getString(R.string.command_name_get_on_spot_photo_email), "#T#E#");
                    addCommand(getString(R.string.command_name_check_camera_settings), "#L#");
                    addCommand(getString(R.string.command_name_factory_defaults), "#E#CP#S30#FH#B1#V60#T#L10M#PN#I30S#HON08:30-20:30");
                    addCommand(getString(R.string.command_name_format_card), "#F#");
                    addCommand(getString(R.string.command_name_set_admin_pass), "#P#", "", getString(R.string.command_password_4_digits), VALIDATE_LETTERS_4_NUMBERS);
                    addCommandWithSubCommands(getString(R.string.command_name_ir), getString(R.string.command_on), "#E#CP#S8#FH#B2#V20#T#L0#PL#I15s#ME#EI100#R1#ZON#HOFF#", getString(R.string.command_off), "#E#CP#S8#FH#B2#V20#T#L0#PL#I15s#ME#EI100#R0#ZON#HOFF#");
                    break;
                case CAMERAS_COMMANDS_CODE_ATC_982:
                    Log.d("Command Code", "4");
                    addCommand(getString(R.string.command_name_set_admin_number), "#MG982K0318##", "", getString(R.string.command_phone_number), ATCApplication.VALIDATE_NONE);
                    addCommand(getString(R.string.command_name_set_normal_users_phone_number), "#N#", "", getString(R.string.command_phone_number), ATCApplication.VALIDATE_NONE);
                    addCommand(getString(R.string.command_name_set_receive_email_address), "#R#", "", getString(R.string.command_email), ATCApplication.VALIDATE_NONE);
                    addCommand(getString(R.string.command_name_get_on_spot_photo_mms), "#T#");
                    addCommand(getString(R.string.command_name_get_on_spot_photo_email), "#T#E#");
                    addCommand(getString(R.string.command_name_check_camera_settings), "#L#");
                    addCommand(getString(R.string.command_name_format_card), "#F#");
                    addCommand(getString(R.string.command_name_set_admin_pass), "#P#", "", getString(R.string.command_password_4_digits), VALIDATE_LETTERS_4_NUMBERS);
                    addCommandWithSubCommands(getString(R.string.command_name_change_camera_mode), getString(R.string.command_name_change_camera_mode_photo), "#E#CP#", getString(R.string.command_name_change_camera_mode_video), "#E#CV#", getString(R.string.command_name_change_camera_mode_photo_video), "#E#CT#");
                    // Unlike the phone and email entries, this passes "B" as the parameter code
                    // together with the 1 to 6 validation type.
                    addCommand(getString(R.string.command_name_change_photo_burst), "#E#", "B", getString(R.string.command_enter_num_photos), VALIDATE_NUMBERS_1_6);
                    // Six-choice overload: the table gets six rows in the order the pairs are
                    // given.
                    addCommandWithSubCommands(getString(R.string.command_name_change_video_length), getString(R.string.command_name_change_video_length_10sec), "#E#V10#", getString(R.string.command_name_change_video_length_20sec), "#E#V20#", getString(R.string.command_name_change_video_length_30sec), "#E#V30#", getString(R.string.command_name_change_video_length_40sec), "#E#V40#", getString(R.string.command_name_change_video_length_50sec), "#E#V50#", getString(R.string.command_name_change_video_length_60sec), "#E#V60#");
                    addCommand(getString(R.string.command_name_change_date_time), "#E#T#");
                    addCommand(getString(R.string.command_name_change_time_lapse_1hour), "#E#L1H#");
                    addCommand(getString(R.string.command_name_change_time_lapse_5minutes), "#E#L5M#");
                    addCommandWithSubCommands(getString(R.string.command_name_change_pir), getString(R.string.command_name_change_pir_off), "#E#PO#", getString(R.string.command_name_change_pir_high), "#E#PH#", getString(R.string.command_name_change_pir_normal), "#E#PN#", getString(R.string.command_name_change_pir_low), "#E#PL#");
                    addCommand(getString(R.string.command_name_change_pir_30min), "#E#I30M#");
                    addCommand(getString(R.string.command_name_change_pir_30sec), "#E#I30S#");
                    addCommandWithSubCommands(getString(R.string.command_name_change_send_to), getString(R.string.command_name_change_send_to_phone), "#E#MP#", getString(R.string.command_name_change_send_to_email), "#E#ME#");
                    addCommandWithSubCommands(getString(R.string.command_name_send_mode), getString(R.string.command_name_send_daily), "#E#", getString(R.string.command_name_send_instant), "#E#", getString(R.string.command_name_send_off), "#E#EO#", getString(R.string.command_name_send_manual), "#E#EM#");
                    addCommandWithSubCommands(getString(R.string.command_name_change_work_hours), getString(R.string.command_off), "#E#HOFF#",getString(R.string.command_on), "#E#");
                    break;
                case CAMERAS_COMMANDS_CODE_ATC_983:
                    Log.d("Command Code", "5");
                    addCommand(getString(R.string.command_name_set_normal_users_phone_number), "#N#", "", getString(R.string.command_phone_number), ATCApplication.VALIDATE_NONE);
                    addCommand(getString(R.string.command_name_set_receive_email_address), "#R#", "", getString(R.string.command_email), ATCApplication.VALIDATE_NONE);
                    addCommand(getString(R.string.command_name_get_on_spot_photo_mms), "#T#");
                    addCommand(getString(R.string.command_name_get_on_spot_photo_email), "#T#E#");
                    addCommand(getString(R.string.command_name_check_camera_settings), "#L#");
                    addCommand(getString(R.string.command_name_format_card), "#F#");
                    addCommand(getString(R.string.command_name_set_admin_pass), "#P#", "", getString(R.string.command_password_4_digits), VALIDATE_LETTERS_4_NUMBERS);
                    addCommandWithSubCommands(getString(R.string.command_name_change_camera_mode), getString(R.string.command_name_change_camera_mode_photo), "#E#CP#", getString(R.string.command_name_change_camera_mode_video), "#E#CV#", getString(R.string.command_name_change_camera_mode_photo_video), "#E#CT#");
                    addCommand(getString(R.string.command_name_change_photo_burst), "#E#", "B", getString(R.string.command_enter_num_photos), VALIDATE_NUMBERS_1_6);
                    addCommandWithSubCommands(getString(R.string.command_name_change_video_length), getString(R.string.command_name_change_video_length_10sec), "#E#V10#", getString(R.string.command_name_change_video_length_20sec), "#E#V20#", getString(R.string.command_name_change_video_length_30sec), "#E#V30#", getString(R.string.command_name_change_video_length_40sec), "#E#V40#", getString(R.string.command_name_change_video_length_50sec), "#E#V50#", getString(R.string.command_name_change_video_length_60sec), "#E#V60#");
                    addCommand(getString(R.string.command_name_change_time_lapse_1hour), "#E#L1H#");
                    addCommand(getString(R.string.command_name_change_time_lapse_5minutes), "#E#L5M#");
                    addCommandWithSubCommands(getString(R.string.command_name_change_pir), getString(R.string.command_name_change_pir_off), "#E#PO#", getString(R.string.command_name_change_pir_high), "#E#PH#", getString(R.string.command_name_change_pir_normal), "#E#PN#", getString(R.string.command_name_change_pir_low), "#E#PL#");
                    addCommand(getString(R.string.command_name_change_pir_30min), "#E#I30M#");
                    addCommand(getString(R.string.command_name_change_pir_30sec), "#E#I30S#");
                    addCommandWithSubCommands(getString(R.string.command_name_change_send_to), getString(R.string.command_name_change_send_to_phone), "#E#MP#", getString(R.string.command_name_change_send_to_email), "#E#MG#");
                    addCommandWithSubCommands(getString(R.string.command_name_send_mode), getString(R.string.command_name_send_daily), "#E#", getString(R.string.command_name_send_instant), "#E#", getString(R.string.command_name_send_off), "#E#EO#", getString(R.string.command_name_send_manual), "#E#EM#");
                    addCommandWithSubCommands(getString(R.string.command_name_change_work_hours), getString(R.string.command_off), "#E#HOFF#",getString(R.string.command_on), "#E#");
                    break;
                case CAMERAS_COMMANDS_CODE_ALARM:
                    Log.d("Command Code", "6");
                    addCommand(getString(R.string.command_name_change_pass), "#0000#000#", "", getString(R.string.command_password_4_digits), VALIDATE_LETTERS_4_NUMBERS);
                    addCommand(getString(R.string.command_name_change_name), "#0000#010#", "", getString(R.string.command_enter_name), VALIDATE_NONE);
                    addCommand(getString(R.string.command_name_add_admin_number), "#0000#020#", "", getString(R.string.command_enter_number), VALIDATE_NONE);
                    addCommand(getString(R.string.command_name_delete_admin_number), "#0000#021#", "", getString(R.string.command_enter_number), VALIDATE_NONE);
                    addCommandWithSubCommands(getString(R.string.command_name_alarm_sms), getString(R.string.command_name_alarm_sms_0_alarm_only), "#0000#030#0#", getString(R.string.command_name_alarm_sms_1_alarm_and_report), "#0000#030#1#0800#", getString(R.string.command_name_alarm_sms_2_alarm_and_report), "#0000#030#2#0800#2000#");
                    addCommandWithSubCommands(getString(R.string.command_name_alarm_call), getString(R.string.command_name_alarm_call_0_alarm_only), "#0000#031#0#", getString(R.string.command_name_alarm_call_1_alarm_and_call), "#0000#031#1#0800#", getString(R.string.command_name_alarm_call_2_alarm_and_call), "#0000#031#2#0800#2000#");
                    addCommandWithSubCommands(getString(R.string.command_name_set_call_listen_time_length_turn_off_audio), getString(R.string.command_name_set_call_listen_time_length_turn_off_audio), "#0000#040#0#", getString(R.string.command_name_set_call_listen_time_length_within_6hours), "#0000#040#1#", getString(R.string.command_name_set_call_listen_time_length_within_12hours), "#0000#040#2#", getString(R.string.command_name_set_call_listen_time_length_within_24hours), "#0000#040#3#");
                    addCommand(getString(R.string.command_name_set_system_time), "#0000#050#", "", getString(R.string.command_enter_24_hours_clock), VALIDATE_NONE);
                    addCommand(getString(R.string.command_name_adjust_volume), "#0000#060#", "", getString(R.string.command_enter_volume), VALIDATE_NUMBERS_0_5);
                    addCommand(getString(R.string.command_name_inquire_lta_status), "#0000#110#");
                    addCommand(getString(R.string.command_name_inquire_admin_numbers), "#0000#120#");
                    break;
            }
            // add user custom commands from SP
            JSONArray jsArrCustom = getCustomCommandsJsonArrFromSP();
            for (int i = 0; i < jsArrCustom.length(); i++) {
                // Each entry needs both keys; a malformed entry is skipped by the catch and the
                // loop goes on to the rest.
                try {
                    addCommand(jsArrCustom.getJSONObject(i).getString(SP_CUSTOM_COMMAND_NAME), jsArrCustom.getJSONObject(i).getString(SP_CUSTOM_COMMAND_INIT));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }


    /**
     * Stores the choices as an n x 2 table, with row i holding {name, command string}, at
     * listOfCommandIndex, then adds a Command carrying that same position before the counter
     * moves. Incrementing first would point the Command at the next table. add(index, …) throws if
     * the index is past the list's end, for example after setListOfCommands passes a shorter list.
     */
    private void addCommandWithSubCommands(String commandName, String firstSubCommandName, String firstSubCommandInit, String secondSubCommandName, String secondSubCommandInit){
        String [][] listSubCommands = new String [2][2];
        listSubCommands [0][0] = firstSubCommandName;
        listSubCommands [0][1] = firstSubCommandInit;
        listSubCommands [1][0] = secondSubCommandName;
        listSubCommands [1][1] = secondSubCommandInit;
        listOfCommands.add(listOfCommandIndex,listSubCommands);
        addCommand(commandName, listOfCommandIndex);
        listOfCommandIndex++;
    }

    /**
     * Same as the two-choice form, with a 3 x 2 table.
     */
    private void addCommandWithSubCommands(String commandName, String firstSubCommandName, String firstSubCommandInit, String secondSubCommandName, String secondSubCommandInit, String thirdSubCommandName, String thirdSubCommandInit){
        String [][] listSubCommands = new String [3][2];
        listSubCommands [0][0] = firstSubCommandName;
        listSubCommands [0][1] = firstSubCommandInit;
        listSubCommands [1][0] = secondSubCommandName;
        listSubCommands [1][1] = secondSubCommandInit;
        listSubCommands [2][0] = thirdSubCommandName;
        listSubCommands [2][1] = thirdSubCommandInit;
        listOfCommands.add(listOfCommandIndex,listSubCommands);
        addCommand(commandName, listOfCommandIndex);
        listOfCommandIndex++;
    }

    /**
     * Same pattern with a 4 x 2 table.
     */
    private void addCommandWithSubCommands(String commandName, String firstSubCommandName, String firstSubCommandInit, String secondSubCommandName, String secondSubCommandInit, String thirdSubCommandName, String thirdSubCommandInit, String fourthSubCommandName, String fourthSubCommandInit){
        String [][] listSubCommands = new String [4][2];
        listSubCommands [0][0] = firstSubCommandName;
        listSubCommands [0][1] = firstSubCommandInit;
        listSubCommands [1][0] = secondSubCommandName;
        listSubCommands [1][1] = secondSubCommandInit;
        listSubCommands [2][0] = thirdSubCommandName;
        listSubCommands [2][1] = thirdSubCommandInit;
        listSubCommands [3][0] = fourthSubCommandName;
        listSubCommands [3][1] = fourthSubCommandInit;
        listOfCommands.add(listOfCommandIndex,listSubCommands);
        addCommand(commandName, listOfCommandIndex);
        listOfCommandIndex++;
    }

    /**
     * Same pattern with a 6 x 2 table.
     */
    private void addCommandWithSubCommands(String commandName, String firstSubCommandName, String firstSubCommandInit, String secondSubCommandName, String secondSubCommandInit, String thirdSubCommandName, String thirdSubCommandInit, String fourthSubCommandName, String fourthSubCommandInit, String fifthSubCommandName, String fifthSubCommandInit, String sixSubCommandName, String sixSubCommandInit){
        String [][] listSubCommands = new String [6][2];
        listSubCommands [0][0] = firstSubCommandName;
        listSubCommands [0][1] = firstSubCommandInit;
        listSubCommands [1][0] = secondSubCommandName;
        listSubCommands [1][1] = secondSubCommandInit;
        listSubCommands [2][0] = thirdSubCommandName;
        listSubCommands [2][1] = thirdSubCommandInit;
        listSubCommands [3][0] = fourthSubCommandName;
        listSubCommands [3][1] = fourthSubCommandInit;
        listSubCommands [4][0] = fifthSubCommandName;
        listSubCommands [4][1] = fifthSubCommandInit;
        listSubCommands [5][0] = sixSubCommandName;
        listSubCommands [5][1] = sixSubCommandInit;
        listOfCommands.add(listOfCommandIndex,listSubCommands);
        addCommand(commandName, listOfCommandIndex);
        listOfCommandIndex++;
    }

    /**
     * Plain command with no parameter: it takes the current commandIndex as its id, so the first
     * command of a rebuild gets id 0, the next id 1.
     */
    private void addCommand(String commandName, String commandInit){
        appCommands.add(new Command(commandIndex, commandName, commandInit));
        commandIndex++;
    }

    /**
     * The parameter shadows the field of the same name; the value passed in is the table position,
     * not the field.
     */
    private void addCommand(String commandName, int listOfCommandIndex){
        appCommands.add(new Command(commandIndex, commandName, listOfCommandIndex));
        commandIndex++;
    }

    /**
     * Command that prompts for one parameter; the validation type is one of the VALIDATE_
     * constants.
     */
    private void addCommand(String commandName, String commandInit, String param1Code, String param1Name, int validateType){
        appCommands.add(new Command(commandIndex, commandName, commandInit, param1Code, param1Name, validateType));
        commandIndex++;
    }

    /**
     * Appends the new command to the stored JSON array and saves it, then adds it to the current
     * appCommands so it appears without a rebuild. Duplicates are not checked, so adding the same
     * name twice stores two entries.
     */
    public void addUserCustomCommandSP(String commandName, String commandInit){
        JSONArray jsArrCustom = getCustomCommandsJsonArrFromSP();
        try {
            JSONObject jsObjNewCommand = new JSONObject();
            jsObjNewCommand.put(SP_CUSTOM_COMMAND_NAME, commandName);
            jsObjNewCommand.put(SP_CUSTOM_COMMAND_INIT, commandInit);
            jsArrCustom.put(jsObjNewCommand);
        } catch (Exception e) {
            // Even when building the object fails, the array is still saved and the command is
            // still added in memory.
            e.printStackTrace();
        }
        SharedPreferences.Editor editor = getMainSP().edit();
        editor.putString(SP_CUSTOM_COMMANDS_JSON_ARR, jsArrCustom.toString());
        // apply updates the in-memory preferences at once and writes to disk in the background.
        editor.apply();
        addCommand(commandName, commandInit);
    }

    /**
     * Returns a freshly parsed array on each call, so changing it has no effect until it is saved.
     * A missing key gives an empty array. Malformed stored text also gives an empty array, so the
     * next addUserCustomCommandSP stores only its new entry.
     */
    private JSONArray getCustomCommandsJsonArrFromSP(){
        JSONArray jsArrCustom;
        try {
            jsArrCustom = new JSONArray(getMainSP().getString(SP_CUSTOM_COMMANDS_JSON_ARR,  new JSONArray().toString()));
        }catch (Exception e){
            e.printStackTrace();
            jsArrCustom = new JSONArray();
        }
        return jsArrCustom;
    }

    /**
     * Serialises the camera under fixed keys, appends it to the in-memory array and saves the
     * whole array. Existing ids are not checked, so ids should come from generateNextCameraID. The
     * save runs even if building the object throws.
     */
    public void addCameraToSP(Camera camera){
        try {
            JSONObject jsObjCamera = new JSONObject();
            jsObjCamera.put("CAMERA_ID", camera.cameraID);
            jsObjCamera.put("APP_CODE", camera.appCode);
            jsObjCamera.put("CAMERA_COMMANDS_CODE", camera.cameraCommandsCode);
            jsObjCamera.put("CAMERA_MODEL", camera.cameraModel);
            jsObjCamera.put("CAMERA_IMAGE", camera.cameraImage);
            jsObjCamera.put("CAMERA_NAME", camera.cameraName);
            jsObjCamera.put("CAMERA_PHONE", camera.cameraPhone);
            jsObjCamera.put("CAMERA_START_REMOTE_COMMAND", camera.cameraStartRemoteCommand);
            jsObjCamera.put("CAMERA_END_REMOTE_COMMAND", camera.cameraEndRemoteCommand);
            getJsArrUserCameras().put(jsObjCamera);
        }catch (JSONException e){
            e.printStackTrace();
        }
        saveJsArrUserCamerasSP();
    }

    /**
     * Keeps every entry whose CAMERA_ID differs, so all entries with a matching id are removed. If
     * any entry's CAMERA_ID cannot be read as an int, the catch replaces the array with an empty
     * one and the save below stores it.
     */
    public void removeCameraFromSP(int cameraIDToRemove){
        try {
            JSONArray jsArrTempUserCameras = new JSONArray();
            for (int i = 0; i < getJsArrUserCameras().length(); i++){
                if (getJsArrUserCameras().getJSONObject(i).getInt("CAMERA_ID") != cameraIDToRemove){
                    jsArrTempUserCameras.put(getJsArrUserCameras().getJSONObject(i));
                }
            }
            setJsArrUserCameras(jsArrTempUserCameras);
            Log.i("removeCameraFromSP", "getJsArrUserCameras() = " + getJsArrUserCameras().toString());
        }catch (JSONException e){
            e.printStackTrace();
            jsArrUserCameras = new JSONArray();
        }
        // Selected ids are strings, so the int is converted first; id 7 matches "7".
        if (userSelectedCameras.contains(String.valueOf(cameraIDToRemove))){
            removeUserSelectedCamera(String.valueOf(cameraIDToRemove));
        }
        saveJsArrUserCamerasSP();
    }

    /**
     * Reads the last issued id (0 if none), adds one, stores it and returns it: the first call
     * gives 1, the next 2. The counter never goes down, so removed ids are not handed out again.
     * apply updates the in-memory value at once, so back-to-back calls in one process get distinct
     * ids.
     */
    public int generateNextCameraID(){
        int currentCameraID = getMainSP().getInt(SP_USER_CAMERAS_INDEX, 0);
        currentCameraID += 1;
        SharedPreferences.Editor editor = getMainSP().edit();
        editor.putInt(SP_USER_CAMERAS_INDEX, currentCameraID);
        editor.apply();
        return currentCameraID;
    }

    /**
     * Keeps the templates whose app code equals the stored one. Because setUserAppCodeFromSP
     * rebuilds the templates, this normally returns all of them. camerasArr must already have been
     * built by init or setUserAppCodeFromSP.
     */
    public List<Camera> getCamerasArrByAppCode(){
        List<Camera> resultCamerasArr = new ArrayList<>();
        for (int i = 0; i < camerasArr.size(); i++){
            if (camerasArr.get(i).appCode.equals(getUserAppCodeFromSP())){
                resultCamerasArr.add(camerasArr.get(i));
            }
        }
        return resultCamerasArr;
    }

    /**
     * Looks up the contacts Data row whose _ID equals imageDataRow, reads its photo blob from the
     * first row and decodes it. It returns null when there is no cursor, no row or no blob, or
     * when decodeByteArray cannot decode the bytes. The argument is a Data row id, not a contact
     * id.
     */
    public static Bitmap queryContactImage(Context ctx, int imageDataRow) {
        Bitmap bm = null;
        Cursor c = ctx.getContentResolver().query(ContactsContract.Data.CONTENT_URI, new String[]{ContactsContract.CommonDataKinds.Photo.PHOTO}, ContactsContract.Data._ID + "=?", new String[]{Integer.toString(imageDataRow)}, null);
        byte[] imageBytes = null;
        if (c != null) {
            if (c.moveToFirst()) {
                imageBytes = c.getBlob(0);
            }
            // The cursor is closed before decoding, whether or not a row was found.
            c.close();
        }
        if (imageBytes != null) {
            bm = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);
        }
        return bm;
    }

    /**
     * Linear scan that returns the stored JSON object itself, so changes to it alter the in-memory
     * array. It returns an empty JSONObject rather than null when no id matches. parseInt throws
     * NumberFormatException for a non-numeric id, which the catch here does not handle.
     */
    public JSONObject getUserCameraByCameraId(String cameraId){
        for (int i = 0; i < getJsArrUserCameras().length(); i++){
            try {
                if (getJsArrUserCameras().getJSONObject(i).getInt("CAMERA_ID") == Integer.parseInt(cameraId)){
                    return getJsArrUserCameras().getJSONObject(i);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return new JSONObject();
    }

    /**
     * Writes the whole in-memory array as one string. Every change to the cameras must end with
     * this call or it is lost on restart.
     */
    private void saveJsArrUserCamerasSP(){
        SharedPreferences.Editor editor = getMainSP().edit();
        editor.putString(SP_USER_CAMERAS, getJsArrUserCameras().toString());
        editor.apply();
    }

    /**
     * Updates only the name and phone of the first saved camera with the same id and saves. This
     * works because getJSONObject returns the element held in the array. It returns false when no
     * id matches or when an entry's CAMERA_ID cannot be read, since the loop stops at that error.
     */
    public boolean editUserCamera(Camera camera){
        boolean edited = false;
        for (int i = 0; i < getJsArrUserCameras().length(); i++){
            try {
                if (getJsArrUserCameras().getJSONObject(i).getInt("CAMERA_ID") == camera.cameraID){
                    JSONObject jsObjTemp = getJsArrUserCameras().getJSONObject(i);
                    jsObjTemp.put("CAMERA_NAME", camera.cameraName);
                    jsObjTemp.put("CAMERA_PHONE", camera.cameraPhone);
                    saveJsArrUserCamerasSP();
                    edited = true;
                    break;
                }
            } catch (JSONException e) {
                e.printStackTrace();
                break;
            }
        }
        return edited;
    }

    /**
     * Sends one text through the default SmsManager with no sent or delivery intents, so no send
     * result comes back to this app. It needs the SEND_SMS permission.
     */
    public void sendSMSMessage(String phoneNumber, String message) {
        SmsManager sms = SmsManager.getDefault();
        sms.sendTextMessage(phoneNumber, null, message, null, null);
    }

    /**
     * Opens the preferences on first use, so methods that run before init can still read and
     * write.
     */
    public SharedPreferences getMainSP() {
        if(mainSP == null){
            setMainSP(getApplicationContext().getSharedPreferences(ATC_SP, Context.MODE_PRIVATE));
        }
        return mainSP;
    }

    public void setMainSP(SharedPreferences mainSP) {
        this.mainSP = mainSP;
    }

    public List<String> getAppCodes() {
        return appCodes;
    }

    /**
     * Returns "" when no app code has been stored; initCamerasArr and initCommands treat that as
     * having no code.
     */
    public String getUserAppCodeFromSP() {
        return getMainSP().getString(SP_USER_APP_CODE, "");
    }

    /**
     * Stores the code and rebuilds the templates at once. apply updates the in-memory preferences,
     * so initCamerasArr already sees the new code. appCommands is not rebuilt here.
     */
    public void setUserAppCodeFromSP(String appCode){
        SharedPreferences.Editor editor = getMainSP().edit();
        editor.putString(SP_USER_APP_CODE, appCode);
        editor.apply();
        initCamerasArr();
    }

    /**
     * Lazy build: an empty list triggers init and then initCommands. init also appends the nine
     * app codes to appCodes again each time this happens.
     */
    public List<Command> getAppCommands() {
        if(appCommands == null ||  appCommands.size() == 0){
            init();
            initCommands();
        }
        return appCommands;
    }

    /**
     * Loads from preferences only while the in-memory list is empty, copying the stored set into a
     * new list. The order follows set iteration, not the order of selection. It returns the live
     * field, so callers share and can change it.
     */
    public List<String> getUserSelectedCameras() {
        try {
            if (userSelectedCameras == null || userSelectedCameras.size() == 0) {
                Log.i("getUserSelectedCameras", "if (userSelectedCameras == null || userSelectedCameras.size() == 0)");
                Set<String> set = getMainSP().getStringSet("userSelectedCameras", new HashSet<>());
                userSelectedCameras = new ArrayList<String>(set);
                Log.i("getUserSelectedCameras", "userSelectedCameras.size() = " + userSelectedCameras.size());
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        return userSelectedCameras;
    }

    /**
     * Ignores an id already in the list; otherwise it appends it and rewrites the whole stored
     * set.
     */
    public void addUserSelectedCamera(String selectedCamera){
        if (!userSelectedCameras.contains(selectedCamera)){
            userSelectedCameras.add(selectedCamera);
            writeUserSelectedCamerasToSP(userSelectedCameras);
        }
    }

    /**
     * Removes the first match, then rewrites the stored set even if the id was absent.
     */
    public void removeUserSelectedCamera(String selectedCamera){
        userSelectedCameras.remove(selectedCamera);
        writeUserSelectedCamerasToSP(userSelectedCameras);
    }

    /**
     * Builds a new HashSet for each write, so duplicates collapse and order is dropped in what is
     * stored.
     */
    public void writeUserSelectedCamerasToSP(List<String> userSelectedCameras){
        Set<String> set = new HashSet<>();
        set.addAll(userSelectedCameras);

        SharedPreferences.Editor editor = getMainSP().edit();
        editor.putStringSet("userSelectedCameras", set);
        editor.apply();
    }

    /**
     * Runs init only when the array is null; an empty array is returned as it is and not read
     * again from preferences.
     */
    public JSONArray getJsArrUserCameras() {
        if (jsArrUserCameras == null) {
            Log.d("getJsArrUserCameras", "jsArrUserCameras == null || jsArrUserCameras.length() == 0 -> init() and return jsArrUserCameras;");
            init();
        }
        return jsArrUserCameras;
    }

    /**
     * Replaces the reference only and does not save; removeCameraFromSP saves afterwards.
     */
    public void setJsArrUserCameras(JSONArray jsArrUserCameras) {
        this.jsArrUserCameras = jsArrUserCameras;
    }

    public ArrayList<ItemContacts> getAllContacts() {
        return allContacts;
    }

    public void setAllContacts(ArrayList<ItemContacts> allContacts) {
        this.allContacts = allContacts;
    }

    /**
     * Returns the live list whose positions Commands refer to, so removing or reordering entries
     * changes which table a command opens.
     */
    public List<String[][]> getListOfCommands() {
        return listOfCommands;
    }

    /**
     * Replacing the list while listOfCommandIndex keeps its value breaks the index-equals-size
     * rule that addCommandWithSubCommands relies on.
     */
    public void setListOfCommands(List<String[][]> listOfCommands) {
        this.listOfCommands = listOfCommands;
    }

    public Service getRemoteService() {
        return remoteService;
    }

    public void setRemoteService(Service remoteService) {
        this.remoteService = remoteService;
    }

}
