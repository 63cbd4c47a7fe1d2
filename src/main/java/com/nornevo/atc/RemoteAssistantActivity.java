/*
 * Sends the start-remote-assistance SMS for one camera, named by the CAMERA_ID extra, and records
 * a modified copy of that camera for RemoteAssistantService. Tapping the remote button opens a
 * confirmation popup; OK opens a second popup for a phone number. Saving that number sends the
 * SMS, appends the copy with its cancel time to the SP_JSON_ARRAY_REMOTE_CAMERAS preference and
 * passes it to the service. The service must already be registered with the application when OK is
 * tapped. On destroy, the service is stopped when the stored array is empty.
 */
package com.nornevo.atc;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RemoteAssistantActivity extends Activity
{
	private ATCApplication mainApp;
	private PendingIntent pendingIntent;
	private EditText etPopupEnterParams1;
	/**
	 * Set from the launch extras in onCreate and used to look up the camera when saving.
	 */
	private String cameraId;
	
	public static final String CAMERA_ID = "CAMERA_ID";
	
	/**
	 * Same restart behaviour as in the main screen: installed only when enableErrorRestart is set,
	 * it schedules the login screen and then exits with status 2.
	 */
	private Thread.UncaughtExceptionHandler onRuntimeError = new Thread.UncaughtExceptionHandler()
	{
		@Override
		public void uncaughtException(Thread thread, Throwable ex)
		{
			Log.i("uncaught Exception", "restart app");
			AlarmManager mgr = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
			mgr.set(AlarmManager.RTC, System.currentTimeMillis(), pendingIntent);
			System.exit(2);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_remote_assistant);
		
		mainApp = (ATCApplication) getApplication();
		if(mainApp.enableErrorRestart)
		{
			pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, new Intent(this, LoginActivity.class), Intent.FLAG_ACTIVITY_NEW_TASK);
			Thread.setDefaultUncaughtExceptionHandler(onRuntimeError);
		}
		
		((TextView) findViewById(R.id.tvUpperTabTitle)).setText(getString(R.string.remote_assistant_tab_title));
		findViewById(R.id.imgUpperTabLeftBack).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				onBackPressed();
			}
		});
		findViewById(R.id.imgUpperTabRightDeleteInfo).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Intent iInfo = new Intent(RemoteAssistantActivity.this, InfoActivity.class);
				startActivity(iInfo);
			}
		});
		try
		{
			// Missing extras throw here. finish() only queues the closing, so the rest of onCreate
			// still runs.
			cameraId = getIntent().getExtras().getString(CAMERA_ID);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			Toast.makeText(this, getString(R.string.error), Toast.LENGTH_LONG).show();
			finish();
		}
		
		findViewById(R.id.imgRemoteButton).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				final Dialog dialog = new Dialog(RemoteAssistantActivity.this, R.style.dialogTheme);
				dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
				dialog.setContentView(R.layout.popup_remote_confirmation);
				
				dialog.findViewById(R.id.btnPopupRemoteOK).setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						try
						{
							// If no service is registered, it is started now, but this tap only
							// shows an error. The number popup opens only on a tap made while a
							// service reference is present.
							if(mainApp.getRemoteService() == null)
							{
								Intent iRemoteService = new Intent(RemoteAssistantActivity.this, RemoteAssistantService.class);
								startService(iRemoteService);
								Toast.makeText(RemoteAssistantActivity.this, getString(R.string.error), Toast.LENGTH_LONG).show();
								return;
							}
							
							// This popup shadows the confirmation dialog's variable; the outer
							// dialog is still dismissed below once this one is shown.
							final Dialog dialog = new Dialog(RemoteAssistantActivity.this, R.style.dialogTheme);
							dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
							dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
							dialog.setContentView(R.layout.popup_enter_parameters);
							// Resizes the popup when the keyboard opens.
							dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
							
							etPopupEnterParams1 = (EditText) dialog.findViewById(R.id.etPopupEnterParams1);
							etPopupEnterParams1.setHint(getString(R.string.command_phone_number));
							etPopupEnterParams1.setInputType(InputType.TYPE_CLASS_PHONE);
							
							dialog.findViewById(R.id.imgPopupEnterParamsSave).setOnClickListener(new View.OnClickListener()
							{
								@Override
								public void onClick(View v)
								{
									// Only an empty field is rejected; any other text is appended
									// to the commands exactly as typed.
									if(etPopupEnterParams1.getText().toString().equals(""))
										Toast.makeText(RemoteAssistantActivity.this, getString(R.string.command_fill_parameter), Toast.LENGTH_LONG).show();
									else
									{
										try
										{
											// a copy, so the number added below stays out of the stored camera
											JSONObject currentCamera = new JSONObject(mainApp.getUserCameraByCameraId(cameraId).toString());
											
											// The message is the start command, then the typed
											// number, then a closing #. For example, start command
											// S and number 123 give S123#.
											mainApp.sendSMSMessage(currentCamera.getString("CAMERA_PHONE"), currentCamera.getString("CAMERA_START_REMOTE_COMMAND") + etPopupEnterParams1.getText().toString() + "#");
											// Cancel time is three hours from now.
											currentCamera.put("SP_JSON_TIME_TO_CANCEL",  System.currentTimeMillis() + RemoteAssistantService.TIME_TO_CANCEL_TIMER);
											currentCamera.put("CAMERA_PHONE", currentCamera.getString("CAMERA_PHONE"));
											// The stored copy gets the same number and # appended
											// to both commands, so its end command carries the
											// number too.
											currentCamera.put("CAMERA_START_REMOTE_COMMAND", currentCamera.getString("CAMERA_START_REMOTE_COMMAND") + etPopupEnterParams1.getText().toString() + "#");
											currentCamera.put("CAMERA_END_REMOTE_COMMAND", currentCamera.getString("CAMERA_END_REMOTE_COMMAND") + etPopupEnterParams1.getText().toString() + "#");
											
											
											// Reads the stored array, defaulting to an empty one,
											// appends this camera and writes the array back. A
											// camera already present is added again, not replaced.
											JSONArray jsArrRemoteCamerasSP = new JSONArray(mainApp.getMainSP().getString("SP_JSON_ARRAY_REMOTE_CAMERAS", new JSONArray().toString()));
											jsArrRemoteCamerasSP.put(currentCamera);
											
											SharedPreferences.Editor editor = mainApp.getMainSP().edit();
											editor.putString("SP_JSON_ARRAY_REMOTE_CAMERAS", jsArrRemoteCamerasSP.toString());
											editor.apply();
											
											RemoteAssistantService remoteService = (RemoteAssistantService) mainApp.getRemoteService();
											// The cast requires the registered service to be a
											// RemoteAssistantService. Any error in this block is
											// only logged, and the popup still closes below.
											remoteService.setRemoteAssistantCancelCommand(currentCamera);
											
											Toast.makeText(RemoteAssistantActivity.this, getString(R.string.command_sent_successfully), Toast.LENGTH_LONG).show();
											finish();
										}
										catch (Exception e)
										{
											e.printStackTrace();
										}
										dialog.dismiss();
									}
								}
							});
							dialog.findViewById(R.id.rlPopup).setOnClickListener(new View.OnClickListener()
							{
								@Override
								public void onClick(View v)
								{
									dialog.dismiss();
								}
							});
							dialog.show();
						}
						catch (Exception e)
						{
							e.printStackTrace();
							Toast.makeText(RemoteAssistantActivity.this, getString(R.string.error), Toast.LENGTH_LONG).show();
						}
						// Closes the confirmation popup whether the number popup opened, the
						// service was missing or an error occurred.
						dialog.dismiss();
					}
				});
				dialog.findViewById(R.id.btnPopupRemoteCancel).setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						dialog.dismiss();
					}
				});
				dialog.findViewById(R.id.rlPopup).setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						dialog.dismiss();
					}
				});
				dialog.show();
			}
		});
	}
	
	@Override
	protected void onDestroy()
	{
		try
		{
			// Stops the service only when no remote camera is stored, and clears the reference in
			// that case even if it was already null. If the preference cannot be parsed, the
			// service is left running.
			JSONArray jsArrRemoteCamerasSP = new JSONArray(mainApp.getMainSP().getString("SP_JSON_ARRAY_REMOTE_CAMERAS", new JSONArray().toString()));
			if(jsArrRemoteCamerasSP.length() == 0)
			{
				if(mainApp.getRemoteService() != null)
					mainApp.getRemoteService().stopSelf();
				mainApp.setRemoteService(null);
			}
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		super.onDestroy();
	}

}
