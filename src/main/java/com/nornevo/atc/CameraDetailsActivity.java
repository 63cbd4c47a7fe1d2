/*
 * Runs the screen where a user adds a camera or edits a saved one, then saves it through the
 * application object. The launch intent picks the mode. In add mode a popup lists the cameras for
 * the app code. In edit mode a stored JSON record fills the form. Both modes put the image name,
 * commands code and start and end remote commands into tags on the camera image view. The save
 * handler reads those tags back together with the name and phone fields. A contacts button loads
 * device contacts on a worker thread into an application-wide cache and shows them in a searchable
 * popup that fills the phone field.
 */
package com.nornevo.atc;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class CameraDetailsActivity extends Activity {
    private ATCApplication mainApp;
    private PendingIntent pendingIntent;
    /**
     * When installed, this handler asks AlarmManager to fire pendingIntent, which opens
     * LoginActivity, at the current time. It then kills the process with exit status 2, so a crash
     * relaunches the app at login instead of leaving it dead.
     */
    private Thread.UncaughtExceptionHandler onRuntimeError = new Thread.UncaughtExceptionHandler() {
        @Override
        public void uncaughtException(Thread thread, Throwable ex) {
            Log.i("uncaught Exception", "restart app");
            AlarmManager mgr = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
            mgr.set(AlarmManager.RTC, System.currentTimeMillis(), pendingIntent);
            System.exit(2);
        }
    };
    public static final String IS_SHOW_CAMERAS_POPUP = "IS_SHOW_CAMERAS_POPUP";
    public static final String IS_EDIT_CAMERA = "IS_EDIT_CAMERA";
    public static final String EDIT_CAMERA_ID = "EDIT_CAMERA_ID";
    /**
     * Set only in edit mode. On save, null means add a new camera and a value means overwrite the
     * camera with this id.
     */
    private String cameraIdToEdit;
    private CLV_Popup_Contacts adapterContacts;
    private ArrayList<ItemContacts> showContacts;
    private String currContactName, currContactPhoneNumber;
    private int currContactPhoto;
    /**
     * A field, not a local, because the anonymous Camera and ItemContacts initializer blocks below
     * read it while the loops advance it, and a Java initializer cannot capture a changing local.
     * The add-mode loop and the contact search both reuse it.
     */
    private int i = 0;
    /**
     * Kept as a field so the popup's click listener can look up the full Camera entry after
     * onCreate has returned.
     */
    List<Camera> camerasArrByAppCode;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera_details);

        mainApp = (ATCApplication) getApplication();

        // pendingIntent must exist before the handler is installed, because the handler passes it
        // to AlarmManager. The handler becomes the default for every thread in the process.
        if (mainApp.enableErrorRestart) {
            pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, new Intent(this, LoginActivity.class), Intent.FLAG_ACTIVITY_NEW_TASK);
            Thread.setDefaultUncaughtExceptionHandler(onRuntimeError);
        }

        findViewById(R.id.imgUpperTabRightDeleteInfo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent iInfo = new Intent(CameraDetailsActivity.this, InfoActivity.class);
                startActivity(iInfo);
            }
        });

        findViewById(R.id.imgUpperTabLeftBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        try {
            // If the intent has no extras, getExtras() returns null. The NullPointerException
            // lands in the catch below, and the screen opens with neither mode applied.
            if (getIntent().getExtras().getBoolean(IS_SHOW_CAMERAS_POPUP)) {
                //Add Camera Window
                ((TextView) findViewById(R.id.tvUpperTabTitle)).setText(getString(R.string.camera_details_add_tab_title));
                final Dialog dialog = new Dialog(this, R.style.dialogTheme);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
                dialog.setContentView(R.layout.popup_list);
                ListView lvPopup = (ListView) dialog.findViewById(R.id.lvPopup);

                ArrayList<Camera> appCameras = new ArrayList<>();

                camerasArrByAppCode = mainApp.getCamerasArrByAppCode();

                //app cameras list
                for (i = 0; i < camerasArrByAppCode.size(); i++) {
                    try {
                        appCameras.add(new Camera() {
                            {
                                cameraID = i;
                                cameraModel = camerasArrByAppCode.get(i).cameraModel;
                                cameraImage = camerasArrByAppCode.get(i).cameraImage;
                            }
                        });
                    } catch (Exception e) {
                    }
                }

                CLV_Popup_Cameras adapterAppCameras = new CLV_Popup_Cameras(this, appCameras);
                lvPopup.setDivider(getResources().getDrawable(R.drawable.gray_drawable));
                lvPopup.setDividerHeight(2);
                lvPopup.setAdapter(adapterAppCameras);
                lvPopup.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                        // The row view's CAMERA_ID tag is parsed as an index into
                        // camerasArrByAppCode. For example, a tag of "2" picks the third camera,
                        // and its model, image and commands then fill the form.
                        dialog.dismiss();

                        ((TextView) findViewById(R.id.tvCameraDetailsCameraModel)).setText(camerasArrByAppCode.get(Integer.parseInt(view.getTag(R.id.CAMERA_ID).toString())).cameraModel);
                        // In the detail view the CAMERA_ID tag carries the image name, not an
                        // index. The save handler copies it into cameraImage.
                        findViewById(R.id.imgCameraDetailsCamera).setTag(R.id.CAMERA_ID, String.valueOf(camerasArrByAppCode.get(Integer.parseInt(view.getTag(R.id.CAMERA_ID).toString())).cameraImage));
                        findViewById(R.id.imgCameraDetailsCamera).setTag(R.id.CAMERA_COMMANDS_CODE, String.valueOf(camerasArrByAppCode.get(Integer.parseInt(view.getTag(R.id.CAMERA_ID).toString())).cameraCommandsCode));
                        ((ImageView) findViewById(R.id.imgCameraDetailsCamera)).setImageDrawable(getResources().getDrawable(getResources().getIdentifier(camerasArrByAppCode.get(Integer.parseInt(view.getTag(R.id.CAMERA_ID).toString())).cameraImage, "drawable", getPackageName())));
                        findViewById(R.id.imgCameraDetailsCamera).setTag(R.id.CAMERA_START_REMOTE, String.valueOf(camerasArrByAppCode.get(Integer.parseInt(view.getTag(R.id.CAMERA_ID).toString())).cameraStartRemoteCommand));
                        findViewById(R.id.imgCameraDetailsCamera).setTag(R.id.CAMERA_END_REMOTE, String.valueOf(camerasArrByAppCode.get(Integer.parseInt(view.getTag(R.id.CAMERA_ID).toString())).cameraEndRemoteCommand));
                    }
                });

                // Pressing back in the camera picker closes the whole screen, because no camera
                // has been chosen yet.
                dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                    @Override
                    public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent event) {
                        if (keyCode == KeyEvent.KEYCODE_BACK) {
                            finish();
                            dialog.dismiss();
                        }
                        // Returning true for every key, not only back, means the dialog consumes
                        // all key events.
                        return true;
                    }
                });
                dialog.show();
            } else if (getIntent().getExtras().getBoolean(IS_EDIT_CAMERA)) {
                //Edit Camera
                ((TextView) findViewById(R.id.tvUpperTabTitle)).setText(getString(R.string.camera_details_edit_tab_title));

                // The id stays a string here. It is parsed to an int only when the edited camera
                // is saved.
                cameraIdToEdit = getIntent().getExtras().getString(CameraDetailsActivity.EDIT_CAMERA_ID);
                JSONObject jsObjCurrentCameraToEdit = mainApp.getUserCameraByCameraId(cameraIdToEdit);

                ((TextView) findViewById(R.id.tvCameraDetailsCameraModel)).setText(jsObjCurrentCameraToEdit.getString("CAMERA_MODEL"));
                ((ImageView) findViewById(R.id.imgCameraDetailsCamera)).setImageDrawable(getResources().getDrawable(getResources().getIdentifier(jsObjCurrentCameraToEdit.getString("CAMERA_IMAGE"), "drawable", getPackageName())));
                // the CAMERA_ID tag holds the camera image name, which is saved as cameraImage
                findViewById(R.id.imgCameraDetailsCamera).setTag(R.id.CAMERA_ID, String.valueOf(jsObjCurrentCameraToEdit.getString("CAMERA_IMAGE")));
                // The commands code is read as an int from the JSON but stored as a string tag,
                // the same form the add branch stores.
                findViewById(R.id.imgCameraDetailsCamera).setTag(R.id.CAMERA_COMMANDS_CODE, String.valueOf(jsObjCurrentCameraToEdit.getInt("CAMERA_COMMANDS_CODE")));
                findViewById(R.id.imgCameraDetailsCamera).setTag(R.id.CAMERA_START_REMOTE, String.valueOf(jsObjCurrentCameraToEdit.getString("CAMERA_START_REMOTE_COMMAND")));
                findViewById(R.id.imgCameraDetailsCamera).setTag(R.id.CAMERA_END_REMOTE, String.valueOf(jsObjCurrentCameraToEdit.getString("CAMERA_END_REMOTE_COMMAND")));

                ((TextView) findViewById(R.id.etCameraDetailsCameraName)).setText(jsObjCurrentCameraToEdit.getString("CAMERA_NAME"));
                ((TextView) findViewById(R.id.etCameraDetailsCameraPhone)).setText(jsObjCurrentCameraToEdit.getString("CAMERA_PHONE"));
            }
        } catch (Exception e) {
            // Any failure here, such as a missing JSON key that makes getString throw, leaves the
            // fields set so far and the rest empty. The activity stays open.
            e.printStackTrace();
        }

        findViewById(R.id.imgCameraDetailsContacts).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getAllContacts();
            }
        });

        findViewById(R.id.imgCameraDetailsSave).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Reset errors.
                boolean cancel = false;
                View focusView = null;
                TextView etCameraDetailsCameraName = (TextView) findViewById(R.id.etCameraDetailsCameraName);
                TextView etCameraDetailsCameraPhone = (TextView) findViewById(R.id.etCameraDetailsCameraPhone);

                // Clears errors left from an earlier failed save before checking again.
                etCameraDetailsCameraName.setError(null);
                etCameraDetailsCameraPhone.setError(null);

                // Check if phone is valid
                if (etCameraDetailsCameraPhone.getText().toString().isEmpty()) {
                    etCameraDetailsCameraPhone.setError(getString(R.string.error_field_required));
                    cancel = true;
                    focusView = etCameraDetailsCameraPhone;
                }

                // Check if name is valid
                if (etCameraDetailsCameraName.getText().toString().isEmpty()) {
                    // The name is checked after the phone. When both are empty, both show an
                    // error, but focus lands on the name, since the last assignment wins.
                    etCameraDetailsCameraName.setError(getString(R.string.error_field_required));
                    cancel = true;
                    focusView = etCameraDetailsCameraName;
                }

                if (cancel) {
                    focusView.requestFocus();
                } else {
                    Camera userCamera = new Camera();

                    userCamera.appCode = mainApp.getUserAppCodeFromSP();
                    // Each value comes from a tag set when a camera was picked or loaded. getTag
                    // returns null for a tag that was never set.
                    userCamera.cameraCommandsCode = findViewById(R.id.imgCameraDetailsCamera).getTag(R.id.CAMERA_COMMANDS_CODE).toString();
                    userCamera.cameraModel = ((TextView) findViewById(R.id.tvCameraDetailsCameraModel)).getText().toString();
                    userCamera.cameraImage = findViewById(R.id.imgCameraDetailsCamera).getTag(R.id.CAMERA_ID).toString();
                    userCamera.cameraName = ((TextView) findViewById(R.id.etCameraDetailsCameraName)).getText().toString();
                    userCamera.cameraPhone = ((TextView) findViewById(R.id.etCameraDetailsCameraPhone)).getText().toString();
                    userCamera.cameraStartRemoteCommand = findViewById(R.id.imgCameraDetailsCamera).getTag(R.id.CAMERA_START_REMOTE).toString();
                    userCamera.cameraEndRemoteCommand = findViewById(R.id.imgCameraDetailsCamera).getTag(R.id.CAMERA_END_REMOTE).toString();

                    // Add mode gets a fresh id from the application. Edit mode keeps the original
                    // id, so editUserCamera can replace the stored record.
                    if (cameraIdToEdit == null) {
                        userCamera.cameraID = mainApp.generateNextCameraID();
                        mainApp.addCameraToSP(userCamera);
                    }else{
                        userCamera.cameraID = Integer.parseInt(cameraIdToEdit);
                        mainApp.editUserCamera(userCamera);
                    }

                    finish();
                }
            }
        });
    }

    /**
     * Shows a popup of device contacts that have phone numbers, loading them off the UI thread the
     * first time. Picking a row copies its number into the phone field. Typing in the popup's
     * search box narrows the list.
     */
    private void getAllContacts() {
        final Dialog dialog = new Dialog(this, R.style.dialogTheme);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
        dialog.setContentView(R.layout.popup_list);
        // The dialog is shown with its progress bar before the worker thread starts. The bar is
        // hidden only after the list is ready.
        dialog.show();

        dialog.findViewById(R.id.includeProgressBar).setVisibility(View.VISIBLE);

        //all contacts list
        new Thread() {
            public void run() {
                // Contacts are cached in the application; the query runs only while that cache is
                // null, so later calls reuse the first result. A second tap waits here until the
                // first load has filled the cache.
                synchronized (mainApp) {
                    if (mainApp.getAllContacts() == null) {
                        // The cache is replaced with an empty list before the query so the loop
                        // below can add to it through getAllContacts().
                        mainApp.setAllContacts(new ArrayList<ItemContacts>());
                        showContacts = new ArrayList<>();

                        ContentResolver cr = getContentResolver();
                        // A null projection returns all columns. Sorting by display name ascending
                        // gives the list its alphabetical order.
                        Cursor cur = cr.query(ContactsContract.Contacts.CONTENT_URI, null, null, null, ContactsContract.Contacts.DISPLAY_NAME + " ASC");

                        if (cur.getCount() > 0) {
                            while (cur.moveToNext()) {
                                String id = cur.getString(cur.getColumnIndex(ContactsContract.Contacts._ID));

                                currContactName = cur.getString(cur.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
                                currContactPhoto = cur.getInt(cur.getColumnIndex(ContactsContract.Contacts.PHOTO_ID));
                                // HAS_PHONE_NUMBER is read as a string and parsed. Contacts with
                                // no number are skipped without a second query.
                                if (Integer.parseInt(cur.getString(cur.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER))) > 0) {
                                    Cursor pCur = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?", new String[]{id}, null);
                                    currContactPhoneNumber = "";
                                    // One ItemContacts is added per phone row. A contact with two
                                    // numbers appears twice, with the same name and photo. The
                                    // current values go through fields because the anonymous
                                    // initializer cannot capture the changing locals.
                                    while (pCur.moveToNext()) {
                                        currContactPhoneNumber = pCur.getString(pCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                                        mainApp.getAllContacts().add(new ItemContacts() {{
                                            contactName = currContactName;
                                            contactPhone = currContactPhoneNumber;
                                            contactPhoto = currContactPhoto;
                                        }});
                                    }
                                    pCur.close();
                                }
                            }
                        }
                        cur.close();
                    }
                }

                // Views may only be touched on the UI thread, so the dialog update is posted back
                // to it.
                CameraDetailsActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            dialog.findViewById(R.id.includeProgressBar).setVisibility(View.GONE);

                            // The first view shows the whole cached list, not a filtered one.
                            ListView lvPopup = (ListView) dialog.findViewById(R.id.lvPopup);

                            //adapter
                            adapterContacts = new CLV_Popup_Contacts(CameraDetailsActivity.this, mainApp.getAllContacts());
                            lvPopup.setDivider(getResources().getDrawable(R.drawable.gray_drawable));
                            lvPopup.setDividerHeight(2);
                            lvPopup.setAdapter(adapterContacts);
                            // The number comes from the row view's CONTACT_PHONE_NUMBER tag, not
                            // from the list item by position.
                            lvPopup.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                @Override
                                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                                    ((EditText) findViewById(R.id.etCameraDetailsCameraPhone)).setText(view.getTag(R.id.CONTACT_PHONE_NUMBER).toString());
                                    dialog.dismiss();
                                }
                            });

                            // The search box is hidden until contacts are loaded, so nobody can
                            // filter an empty list.
                            dialog.findViewById(R.id.etPopupContacts).setVisibility(View.VISIBLE);
                            ((EditText) dialog.findViewById(R.id.etPopupContacts)).addTextChangedListener(new TextWatcher() {
                                @Override
                                public void onTextChanged(CharSequence s, int start, int before, int count) {

                                }

                                @Override
                                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                                }

                                @Override
                                public void afterTextChanged(Editable s) {
                                    // Filtering runs after each edit, so every keystroke rebuilds
                                    // the list from the full cache.
                                    refreshContactListsAfterSearch();
                                }

                            });
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    // Rebuilds showContacts from the cached contacts each time and installs a new
                    // adapter for it. An empty search shows all contacts. Otherwise the match is a
                    // case-sensitive prefix of the name. For example, "Jo" keeps "John" but not
                    // "john" or "Bob Jones".
                    private void refreshContactListsAfterSearch() {
                        try {
                            showContacts = new ArrayList<>();

                            for (i = 0; i < mainApp.getAllContacts().size(); i++) {
                                // keep contacts whose name starts with the search text
                                if (((EditText) dialog.findViewById(R.id.etPopupContacts)).getText().toString().isEmpty() ||
                                        mainApp.getAllContacts().get(i).contactName.startsWith(((EditText) dialog.findViewById(R.id.etPopupContacts)).getText().toString())) {

                                    // The matching contact is copied into a new item. The
                                    // initializer reads the shared field i, which holds the
                                    // current loop index.
                                    showContacts.add(new ItemContacts() {{
                                        contactName = mainApp.getAllContacts().get(i).contactName;
                                        contactPhone = mainApp.getAllContacts().get(i).contactPhone;
                                        contactPhoto = mainApp.getAllContacts().get(i).contactPhoto;
                                    }});
                                }
                            }

                            // A new adapter replaces the old one on every search, instead of
                            // changing the old adapter's data.
                            adapterContacts = new CLV_Popup_Contacts(CameraDetailsActivity.this, showContacts);
                            ((ListView) dialog.findViewById(R.id.lvPopup)).setDivider(getResources().getDrawable(R.drawable.gray_drawable));
                            ((ListView) dialog.findViewById(R.id.lvPopup)).setDividerHeight(2);
                            ((ListView) dialog.findViewById(R.id.lvPopup)).setAdapter(adapterContacts);
                            adapterContacts.notifyDataSetChanged();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        }.start();
    }
}
