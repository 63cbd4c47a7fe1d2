/*
 * Shows a screen of camera commands and turns each button press into an SMS. Each of the three
 * command buttons reads the command code of the first selected camera from the application object.
 * It picks the message text for that code and passes it to sendSMSCommand, which sends that same
 * text to the phone number of every selected camera. A toast then reports whether a text was
 * picked, and the other buttons open the info or advanced commands screens. When the application's
 * restart flag is set, an uncaught exception schedules LoginActivity to start and then ends the
 * process.
 */
package com.nornevo.atc;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONException;

public class CommandsActivity extends Activity {
	// for debugging
    private PendingIntent pendingIntent;
    // for debugging: restart the app on an uncaught exception
    private Thread.UncaughtExceptionHandler onRuntimeError = new Thread.UncaughtExceptionHandler() {
        // Runs on the thread that threw; it neither rethrows nor calls any earlier handler, so the
        // process ends through the exit below.
        @Override
        public void uncaughtException(Thread thread, Throwable ex) {
            Log.i("uncaught Exception", "restart app");
            AlarmManager mgr = (AlarmManager) CommandsActivity.this.getSystemService(Context.ALARM_SERVICE);
            // An RTC alarm set to the current time fires at once, and the alarm is held by the
            // system service, so pendingIntent still opens LoginActivity after this process is
            // gone.
            mgr.set(AlarmManager.RTC, System.currentTimeMillis(), pendingIntent);
            // Ends the process with status 2, so the app starts over from the alarm.
            System.exit(2);
        }
    };
	
	/**
	 * Application-wide state shared by every handler below: selected cameras, camera data, the
	 * restart flag and SMS sending.
	 */
	private ATCApplication mainApp;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_commands);
		
		// The cast holds only when the app's application object is an ATCApplication; otherwise it
		// throws ClassCastException.
		mainApp = (ATCApplication) CommandsActivity.this.getApplication();
		
		// for debugging
        if (mainApp.enableErrorRestart) {
            // FLAG_CANCEL_CURRENT cancels any matching PendingIntent with request code 0 and makes
            // a new one, and each activity builds its own in onCreate.
            pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, new Intent(this, LoginActivity.class), PendingIntent.FLAG_CANCEL_CURRENT);
            // Replaces the process-wide default handler, so the most recently created activity's
            // handler catches crashes on any thread without its own handler.
            Thread.setDefaultUncaughtExceptionHandler(onRuntimeError);
        }
		
		((TextView) findViewById(R.id.tvUpperTabTitle)).setText(getString(R.string.commands_tab_title));
		
		// VIEW: left back arrow
		findViewById(R.id.imgUpperTabLeftBack).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The back arrow behaves like the system back key.
				CommandsActivity.this.onBackPressed();
			}
		});
		
		
		// VIEW: upper tab info button
		findViewById(R.id.imgUpperTabRightDeleteInfo).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Go to Info 
				Intent iInfo = new Intent(CommandsActivity.this, InfoActivity.class);
				startActivity(iInfo);
			}
		});
		
		// CLICK: end user command "Turn on camera"
		findViewById(R.id.imgCommandsTurnOnCamera).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Stays false unless a case below matches, and it alone picks which toast is shown
				// at the end.
				boolean isSentSMS = false;
				try {
					// Only the first selected camera decides the code. An empty selection makes
					// get(0) throw, and a failed lookup or getString also throws; each case lands
					// in the catch with isSentSMS still false.
					String commandCode = mainApp.getUserCameraByCameraId(mainApp.getUserSelectedCameras().get(0)).getString("CAMERA_COMMANDS_CODE");
					// A String switch compares with equals, so an unknown code falls to default,
					// and a null code throws inside the try; either way the not-available toast is
					// shown.
					switch (commandCode) {
					case ATCApplication.CAMERAS_COMMANDS_CODE_SPROMIZE:
						// This text goes to every selected camera, even those whose own code
						// differs from the first camera's.
						sendSMSCommand("*202#1#");
						isSentSMS = true;
						break;
					case ATCApplication.CAMERAS_COMMANDS_CODE_UV:
						sendSMSCommand("#320#ON#");
						isSentSMS = true;
						break;
					case ATCApplication.CAMERAS_COMMANDS_CODE_ATC_880HD:
						sendSMSCommand("#E#CP#S8#FH#B1#V10#T#L8H#PL#I30S#ME#EI100#ZON#HOFF#");
						isSentSMS = true;
						break;
					// The ATC_982 and ATC_983 codes share the same text for each of the three commands.
					case ATCApplication.CAMERAS_COMMANDS_CODE_ATC_982:
						sendSMSCommand("#E#PO#");
						isSentSMS = true;
						break;
					case ATCApplication.CAMERAS_COMMANDS_CODE_ATC_983:
						sendSMSCommand("#E#PO#");
						isSentSMS = true;
						break;
					default:
						break;
					}
				} catch (Exception e) {
					// no selected camera or unknown camera: command is reported as not available
				}
				// isSentSMS is set after sendSMSCommand returns, and that method handles its own
				// JSON errors per camera, so any matched case shows the success toast.
				if (isSentSMS) {
					Toast.makeText(CommandsActivity.this, getString(R.string.command_sent_successfully), Toast.LENGTH_LONG).show();
				} else {
					Toast.makeText(CommandsActivity.this, getString(R.string.command_not_available), Toast.LENGTH_LONG).show();
				}
			}
		});
		
		// CLICK: end user command "Turn off camera"
		findViewById(R.id.imgCommandsTurnOffCamera).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				boolean isSentSMS = false;
				try {
					String commandCode = mainApp.getUserCameraByCameraId(mainApp.getUserSelectedCameras().get(0)).getString("CAMERA_COMMANDS_CODE");
					switch (commandCode) {
					case ATCApplication.CAMERAS_COMMANDS_CODE_SPROMIZE:
						// Same flow as the turn-on handler; only the message texts differ.
						sendSMSCommand("*202#3#");
						isSentSMS = true;
						break;
					case ATCApplication.CAMERAS_COMMANDS_CODE_UV:
						sendSMSCommand("#320#OFF#");
						isSentSMS = true;
						break;
					case ATCApplication.CAMERAS_COMMANDS_CODE_ATC_880HD:
						sendSMSCommand("#E#CP#S8#FH#B1#V10#T#L8H#PO#I30S#ME#EI100#ZON#HOFF#");
						isSentSMS = true;
						break;
					case ATCApplication.CAMERAS_COMMANDS_CODE_ATC_982:
						sendSMSCommand("#E#PN#");
						isSentSMS = true;
						break;
					case ATCApplication.CAMERAS_COMMANDS_CODE_ATC_983:
						sendSMSCommand("#E#PN#");
						isSentSMS = true;
						break;
					default:
						break;
					}
				} catch (Exception e) {
					// no selected camera or unknown camera: command is reported as not available
				}
				if (isSentSMS) {
					Toast.makeText(CommandsActivity.this, getString(R.string.command_sent_successfully), Toast.LENGTH_LONG).show();
				} else {
					Toast.makeText(CommandsActivity.this, getString(R.string.command_not_available), Toast.LENGTH_LONG).show();
				}
			}
		});
		
		// CLICK: end user command "Capture Image"
		findViewById(R.id.imgCommandsCaptureAndSave).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				boolean isSentSMS = false;
				try {
					// Each logging step has its own try, so one failing lookup, such as get(0) on
					// an empty selection, does not stop the other logs or the send below.
					Log.d("CaptureAndSave", "mainApp.getUserSelectedCameras().size() = " + mainApp.getUserSelectedCameras().size());
				} catch (Exception e) {
					e.printStackTrace();
				}
				try {
					Log.d("CaptureAndSave", "mainApp.getUserSelectedCameras().get(0) = " + mainApp.getUserSelectedCameras().get(0));
				} catch (Exception e) {
					e.printStackTrace();
				}
				try {
					Log.d("CaptureAndSave", "mainApp.getUserCameraByCameraId(mainApp.getUserSelectedCameras().get(0)).getString(Camera.CAMERA_COMMANDS_CODE) = " + mainApp.getUserCameraByCameraId(mainApp.getUserSelectedCameras().get(0)).getString("CAMERA_COMMANDS_CODE"));
				} catch (Exception e) {
					e.printStackTrace();
				}
				try {
					// Same lookup as in the other handlers; an exception here skips the send and
					// falls through to the not-available toast.
					String commandCode = mainApp.getUserCameraByCameraId(mainApp.getUserSelectedCameras().get(0)).getString("CAMERA_COMMANDS_CODE");
					switch (commandCode) {
					case ATCApplication.CAMERAS_COMMANDS_CODE_SPROMIZE:
						sendSMSCommand("*500#");
						isSentSMS = true;
						break;
					case ATCApplication.CAMERAS_COMMANDS_CODE_UV:
						sendSMSCommand("#500#");
						isSentSMS = true;
						break;
					case ATCApplication.CAMERAS_COMMANDS_CODE_ATC_880HD:
						// All three ATC codes send the same capture text.
						sendSMSCommand("#T#");
						isSentSMS = true;
						break;
					case ATCApplication.CAMERAS_COMMANDS_CODE_ATC_982:
						sendSMSCommand("#T#");
						isSentSMS = true;
						break;
					case ATCApplication.CAMERAS_COMMANDS_CODE_ATC_983:
						sendSMSCommand("#T#");
						isSentSMS = true;
						break;
					default:
						break;
					}
				} catch (Exception e) {
					// no selected camera or unknown camera: command is reported as not available
				}
				if (isSentSMS) {
					Toast.makeText(CommandsActivity.this, getString(R.string.command_sent_successfully), Toast.LENGTH_LONG).show();
				} else {
					Toast.makeText(CommandsActivity.this, getString(R.string.command_not_available), Toast.LENGTH_LONG).show();
				}
			}
		});
		
		// CLICK: end user command "Other commands"
		findViewById(R.id.imgCommandsOtherCommands).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Go to advanced commands
				Intent iAdvancedCommands = new Intent(CommandsActivity.this, AdvancedCommandsActivity.class);
				// This screen stays on the back stack, so back from advanced commands returns
				// here.
				startActivity(iAdvancedCommands);
			}
		});
	}
	
	// Sends the command by SMS to every selected camera
	private void sendSMSCommand(String command) {
		// Failures are handled per camera. If the second of three cameras throws JSONException, an
		// error toast is shown for it, and the first and third are still sent.
		Log.i("sendSMSCommand", "mainApp.getUserSelectedCameras().size() = " + mainApp.getUserSelectedCameras().size());
		for (int i = 0; i < mainApp.getUserSelectedCameras().size(); i++) {
			try {
				// The phone number is the camera's CAMERA_PHONE value; the log below reads it
				// again instead of reusing it.
				mainApp.sendSMSMessage(
						mainApp.getUserCameraByCameraId(mainApp.getUserSelectedCameras().get(i)).getString("CAMERA_PHONE")
						, command);
				// Logging comes after the send, so a camera whose lookup failed is never logged.
				Log.i("sendSMSCommand", 
						"Sending to phone number - "
						+ mainApp.getUserCameraByCameraId(mainApp.getUserSelectedCameras().get(i)).getString("CAMERA_PHONE")
						+ " --- "
						+ "Command - "
						+ command);
			} catch (JSONException e) {
				e.printStackTrace();
				// One error toast is queued for each failing camera.
				Toast.makeText(CommandsActivity.this, getString(R.string.error), Toast.LENGTH_LONG).show();
			}
		}
	}
}
