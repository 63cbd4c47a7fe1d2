/*
 * Runs the entry screen. It initializes the application, then goes straight to MainActivity if the
 * saved code is still among the valid codes; otherwise it clears the saved code and camera data
 * and shows the login form. A typed code is checked against the same list, saved, and leads to
 * MainActivity. A splash image fades out after a delay and stops taking clicks when the fade
 * begins. goToMainMenu closes this screen, and the crash handler restarts this same activity when
 * the restart flag is set.
 */
package com.nornevo.atc;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.Toast;

import java.util.HashSet;
import java.util.Set;

public class LoginActivity extends Activity {
    // intent extra: whether the main screen shows the splash
    public static final String IS_SHOW_SPLASH = "IS_SHOW_SPLASH";

    /**
     * Delay in milliseconds before the splash starts fading and stops taking clicks; the fade
     * itself lasts a further 1000 ms.
     */
    public static final int SPLASH_TIME_TO_HIDE = 3000;
	
	private ATCApplication mainApp;
    
    // for debugging
    private PendingIntent pendingIntent;
    // for debugging: restart the app on an uncaught exception
    private Thread.UncaughtExceptionHandler onRuntimeError = new Thread.UncaughtExceptionHandler() {
        @Override
        public void uncaughtException(Thread thread, Throwable ex) {
            Log.i("uncaught Exception", "restart app");
            AlarmManager mgr = (AlarmManager) LoginActivity.this.getSystemService(Context.ALARM_SERVICE);
            mgr.set(AlarmManager.RTC, System.currentTimeMillis(), pendingIntent);
            // Ends the process after the alarm is set, so the restart comes from the alarm alone.
            System.exit(2);
        }
    };
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		
		mainApp = (ATCApplication) LoginActivity.this.getApplication();
		
		// for debugging
        if (mainApp.enableErrorRestart) {
            // The restart target is this activity itself, so a crash anywhere starts the app over
            // at login.
            pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, new Intent(this, LoginActivity.class), PendingIntent.FLAG_CANCEL_CURRENT);
            Thread.setDefaultUncaughtExceptionHandler(onRuntimeError);
        }
        
        // Runs every time this screen is created, before the saved-code checks below.
        mainApp.init();

		// Check if user opens the app not for the first time
		if (!mainApp.getUserAppCodeFromSP().equals("")) {
			// Check if user saved code is in Validation
			if (mainApp.getAppCodes().contains(mainApp.getUserAppCodeFromSP())) {
				// Go direct to main menu
				goToMainMenu(true);
				// Returning skips the form listeners and splash setup, because this activity is
				// already finishing.
				return;
			} else {
				// Erase information of user cameras and code because it will be entered again
				Set<String> userSelectedCameras = new HashSet<String>();
				// The saved code, the camera string and the selected-camera set are emptied in one
				// apply, which updates the in-memory preferences at once and writes to disk in the
				// background, so initJsArrUserCameras below sees the emptied values.
				SharedPreferences.Editor editor = mainApp.getMainSP().edit();
				editor.putString("SP_USER_APP_CODE", "");
				editor.putString("SP_USER_CAMERAS", "");
				editor.putStringSet("userSelectedCameras", userSelectedCameras);
				editor.apply();				
				mainApp.initJsArrUserCameras();
			}
		}
		
		// VIEW: login button
		findViewById(R.id.imgLoginStart).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// An empty field shows login_no_code, and a non-empty code missing from
				// getAppCodes shows login_wrong_code; only a listed code is saved.
				if (!((EditText) findViewById(R.id.etLoginCode)).getText().toString().isEmpty()) {
					// Check if user code is in Validation list
					if (mainApp.getAppCodes().contains(((EditText) findViewById(R.id.etLoginCode)).getText().toString())) {	
                        // Saving the user app code
                        mainApp.setUserAppCodeFromSP(((EditText) findViewById(R.id.etLoginCode)).getText().toString());

                        // Passes false for IS_SHOW_SPLASH, while the remembered-code path above
                        // passes true.
                        goToMainMenu(false);
                    } else {
                        Toast.makeText(LoginActivity.this, getString(R.string.login_wrong_code), Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(LoginActivity.this, getString(R.string.login_no_code), Toast.LENGTH_LONG).show();
				}
			}
		});
		
		// VIEW: get code
		findViewById(R.id.imgLoginGetCode).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse("http://vendor.example/atc-contact-us/"));
                startActivity(i);
			}
		});

        // Splash animation to remove
        Animation fadeOutAnimation = new AlphaAnimation(1.0f, 0.0f);
        // fillAfter keeps the final alpha of 0, so the splash stays invisible after the fade
        // instead of snapping back.
        fadeOutAnimation.setFillAfter(true);
        fadeOutAnimation.setRepeatCount(0);
        fadeOutAnimation.setDuration(1000);
        // The start time is set 3000 ms ahead, so the fade runs from about 3000 to 4000 ms after
        // onCreate.
        fadeOutAnimation.setStartTime(AnimationUtils.currentAnimationTimeMillis()+SPLASH_TIME_TO_HIDE);

        // Init splash animation to remove
        findViewById(R.id.imgLoginSplash).setAnimation(fadeOutAnimation);

        // The interval equals the total, so ticks carry nothing, and onFinish fires once, 3000 ms
        // after start.
        CountDownTimer countDownTimer = new CountDownTimer(SPLASH_TIME_TO_HIDE, SPLASH_TIME_TO_HIDE) {

            public void onTick(long millisUntilFinished) {
            }

            public void onFinish() {
                // splash remove
                View splash = findViewById(R.id.imgLoginSplash);
                // Once not clickable, the splash stops consuming clicks, even though it is still
                // drawn until the fade ends at about 4000 ms.
                splash.setClickable(false);
            }
        };
        countDownTimer.start();
	}

    private void goToMainMenu(boolean isShowSplash) {
        // Go to Main screen
        Intent iGoToMain = new Intent(LoginActivity.this, MainActivity.class);
        iGoToMain.putExtra(IS_SHOW_SPLASH, isShowSplash);
        startActivity(iGoToMain);
        // finish removes the login screen from the back stack, so back from MainActivity does not
        // return here.
        finish();
    }
}
