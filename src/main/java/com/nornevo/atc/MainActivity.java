/*
 * Shows the user's saved cameras in a list sorted by name, lets the user select, add, edit, delete
 * and open remote assistance for each one, and starts the command screen for the selected set.
 * Camera data and the selection live in the shared application object, and each change to them is
 * followed by refreshCamerasListView, which rebuilds the list from that data. onCreate wires the
 * header buttons, the splash fade and the send button once, while onResume rebuilds the list each
 * time the screen returns. When the application enables it, an uncaught error schedules the login
 * screen and ends the process.
 */
package com.nornevo.atc;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONException;

public class MainActivity extends Activity
{
	private ATCApplication mainApp;
	private PendingIntent pendingIntent;

	private ArrayList<Camera>		userCameras;
	private CLV_User_Cameras 		adapterUserCameras;

	/**
	 * Loop index for refreshCamerasListView, kept as a field because the anonymous Camera
	 * initializer there cannot read a non-final local variable; its value only means something
	 * while that loop runs.
	 */
	private int i = 0;
	
	/**
	 * Installed only when enableErrorRestart is set, which is also the only case where
	 * pendingIntent is assigned.
	 */
	private Thread.UncaughtExceptionHandler onRuntimeError = new Thread.UncaughtExceptionHandler()
	{
		@Override
		public void uncaughtException(Thread thread, Throwable ex)
		{
			Log.i("uncaught Exception", "restart app");
			AlarmManager mgr = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
			// An RTC alarm set to the current time fires as soon as possible, so the login screen
			// opens after the process exits with status 2.
			mgr.set(AlarmManager.RTC, System.currentTimeMillis(), pendingIntent);
			System.exit(2);
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		
		mainApp = (ATCApplication) getApplication();
		if(mainApp.enableErrorRestart)
		{
			pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, new Intent(this, LoginActivity.class), Intent.FLAG_ACTIVITY_NEW_TASK);
			// Replaces the default handler for every thread in the process, not just for this
			// activity.
			Thread.setDefaultUncaughtExceptionHandler(onRuntimeError);	
		}
		
		((TextView) findViewById(R.id.tvUpperTabTitle)).setText(getString(R.string.main_tab_title));
		findViewById(R.id.imgUpperTabRightDeleteInfo).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Intent iInfo = new Intent(MainActivity.this, InfoActivity.class);
				startActivity(iInfo);
			}
		});
		findViewById(R.id.imgUpperTabLeftBack).setVisibility(View.INVISIBLE);
		findViewById(R.id.imgUpperTabRightPlus).setVisibility(View.VISIBLE);
		findViewById(R.id.imgUpperTabRightPlus).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Intent iAddNewCamera = new Intent(MainActivity.this, CameraDetailsActivity.class);
				iAddNewCamera.putExtra("IS_SHOW_CAMERAS_POPUP", true);
				iAddNewCamera.putExtra("IS_EDIT_CAMERA", false);
				startActivity(iAddNewCamera);
			}
		});
		
		try
		{
			// getExtras() returns null when the launch intent has no extras; the resulting
			// exception is caught below, and the splash is hidden instead.
			if(getIntent().getExtras().getBoolean("IS_SHOW_SPLASH"))
			{
				findViewById(R.id.imgMainSplash).setVisibility(View.VISIBLE);
				Animation alphaOut = new AlphaAnimation(1.0f, 0.0f);
				alphaOut.setFillAfter(true);
				alphaOut.setRepeatCount(0);
				alphaOut.setDuration(1000);
				// The fade starts SPLASH_TIME_TO_HIDE ms from now and lasts 1000 ms. setFillAfter
				// keeps the image fully transparent afterwards, because the view itself stays
				// VISIBLE.
				alphaOut.setStartTime(AnimationUtils.currentAnimationTimeMillis() + LoginActivity.SPLASH_TIME_TO_HIDE);
				findViewById(R.id.imgMainSplash).setAnimation(alphaOut);
				
				// The interval equals the total time, so only onFinish matters. It fires when the
				// fade begins and makes the splash stop consuming taps from then on.
				new CountDownTimer(LoginActivity.SPLASH_TIME_TO_HIDE, LoginActivity.SPLASH_TIME_TO_HIDE)
				{
					@Override
					public void onTick(long millisUntilFinished){}
					@Override
					public void onFinish()
					{
						findViewById(R.id.imgMainSplash).setClickable(false);
					}
				}.start();
			}
		}
		catch (Exception e1)
		{
			// Any failure reading the extra, including missing extras, removes the splash
			// completely so it cannot cover the list.
			findViewById(R.id.imgMainSplash).setVisibility(View.GONE);
			findViewById(R.id.imgMainSplash).setClickable(false);
		}
			
		
		findViewById(R.id.imgMainSendCommands).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Commands are sent only when every selected camera has the same
				// CAMERA_COMMANDS_CODE as the first one. For example, codes A, A go ahead, while
				// A, B show a toast and stop.
				if(mainApp.getUserSelectedCameras().size() > 0)
				{
					try
					{
						String commandsCode = mainApp.getUserCameraByCameraId(mainApp.getUserSelectedCameras().get(0)).getString("CAMERA_COMMANDS_CODE");
						for(int i = 0; i < mainApp.getUserSelectedCameras().size(); i++)
						{
							if(!commandsCode.equals(mainApp.getUserCameraByCameraId(mainApp.getUserSelectedCameras().get(i)).getString("CAMERA_COMMANDS_CODE")))
							{
								Toast.makeText(MainActivity.this, getString(R.string.main_must_select_cameras_with_same_commands), Toast.LENGTH_LONG).show();
								return;
							}
						}
						mainApp.initCommands();
						Intent iSendCommands = new Intent(MainActivity.this, CommandsActivity.class);
						startActivity(iSendCommands);
					}
					catch (JSONException e)
					{
						// A JSON error while reading a code only logs the trace; no screen opens
						// and no message is shown.
						e.printStackTrace();
					}
				}
				else
					Toast.makeText(MainActivity.this, getString(R.string.main_must_select_at_least_1_camera), Toast.LENGTH_LONG).show();
			}
		});
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		refreshCamerasListView();
	}
	
	/**
	 * Rebuilds the whole list from the application's camera JSON array and reinstalls the adapter
	 * and click listeners. It is called on resume, after a selection toggle and after a delete.
	 */
	private void refreshCamerasListView()
	{
		userCameras		= new ArrayList<Camera>();
		for(i = 0; i < mainApp.getJsArrUserCameras().length(); i++)
		{
			try
			{
				// If a field is missing, getInt or getString throws inside the initializer before
				// add runs, so that camera is left out and the loop moves on.
				userCameras.add(new Camera()
				{{
					cameraID	= mainApp.getJsArrUserCameras().getJSONObject(i).getInt("CAMERA_ID");
					cameraModel = mainApp.getJsArrUserCameras().getJSONObject(i).getString("CAMERA_MODEL");
					cameraName	= mainApp.getJsArrUserCameras().getJSONObject(i).getString("CAMERA_NAME");
					cameraPhone	= mainApp.getJsArrUserCameras().getJSONObject(i).getString("CAMERA_PHONE");
					cameraImage	= mainApp.getJsArrUserCameras().getJSONObject(i).getString("CAMERA_IMAGE");
					appCode		= mainApp.getJsArrUserCameras().getJSONObject(i).getString("APP_CODE");
					cameraStartRemoteCommand 	= mainApp.getJsArrUserCameras().getJSONObject(i).getString("CAMERA_START_REMOTE_COMMAND");
					cameraEndRemoteCommand	 	= mainApp.getJsArrUserCameras().getJSONObject(i).getString("CAMERA_END_REMOTE_COMMAND");
				}});
			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}
		}
		
		Collections.sort(userCameras, new Comparator<Camera>()
		{
			@Override
			public int compare(Camera camera1, Camera camera2)
			{
				// Case-insensitive comparison, so "beta" sorts after "Alpha".
				return camera1.cameraName.compareToIgnoreCase(camera2.cameraName);
			}
		});
		
		adapterUserCameras = new CLV_User_Cameras(this, userCameras);  
		((ListView)findViewById(R.id.lvMainCameras)).setDivider(getResources().getDrawable(R.drawable.transparent_drawable));
		((ListView)findViewById(R.id.lvMainCameras)).setDividerHeight(10);
        ((ListView)findViewById(R.id.lvMainCameras)).setAdapter(adapterUserCameras);
        ((ListView)findViewById(R.id.lvMainCameras)).setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				Intent iEditCamera = new Intent(MainActivity.this, CameraDetailsActivity.class);
				iEditCamera.putExtra("IS_SHOW_CAMERAS_POPUP", false);
				iEditCamera.putExtra("IS_EDIT_CAMERA", true);
				// The camera id comes from the row view's CAMERA_ID tag, as in the long-click and
				// button handlers below.
				iEditCamera.putExtra("EDIT_CAMERA_ID", view.getTag(R.id.CAMERA_ID).toString());
				startActivity(iEditCamera);
			}
		});
        ((ListView)findViewById(R.id.lvMainCameras)).setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
        {
        	@Override
        	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
        	{
        		final Dialog dialog = new Dialog(MainActivity.this, R.style.dialogTheme);
				dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
				dialog.setContentView(R.layout.popup_delete_camera);
				
				final View viewPopupDelete = dialog.findViewById(R.id.viewPopupDelete);
				// The id is copied onto the delete view because its click listener receives that
				// view, not the row.
				viewPopupDelete.setTag(R.id.CAMERA_ID, view.getTag(R.id.CAMERA_ID).toString());
				viewPopupDelete.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						// Deletes by numeric id, then rebuilds the list so the row is gone before
						// the popup closes.
						mainApp.removeCameraFromSP(Integer.parseInt(v.getTag(R.id.CAMERA_ID).toString()));
						refreshCamerasListView();
						dialog.dismiss();
					}
				});
				// Tapping the popup's outer layout closes it without deleting anything.
				dialog.findViewById(R.id.rlPopup).setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						dialog.dismiss();
					}
				});
				dialog.show();
        		// Returning true marks the long press as handled.
        		return true;
        	}
        });
	}
	
	/**
	 * Toggles the tapped camera's id in the application's selection, then rebuilds the list from
	 * the updated selection.
	 */
	public void selectItemUserCamera(View view)
	{
		if(mainApp.getUserSelectedCameras().contains(view.getTag(R.id.CAMERA_ID).toString()))
			mainApp.removeUserSelectedCamera(view.getTag(R.id.CAMERA_ID).toString());
		else
			mainApp.addUserSelectedCamera(view.getTag(R.id.CAMERA_ID).toString());
		refreshCamerasListView();
	}
	
	public void remoteAssistantCamera(View view)
	{
		// Starts the remote assistance service only when the application holds no reference to it;
		// the activity opens either way with the camera id.
		if(mainApp.getRemoteService() == null)
		{
			Intent iRemoteService = new Intent(this, RemoteAssistantService.class);
			startService(iRemoteService);
		}
		Intent iRemote = new Intent(this, RemoteAssistantActivity.class);
		iRemote.putExtra("CAMERA_ID", view.getTag(R.id.CAMERA_ID).toString());
		startActivity(iRemote);
	}
}
