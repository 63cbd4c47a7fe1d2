/*
 * Shows a contact screen whose three buttons hand off to other apps through intents: an email
 * composer, a web browser and the phone dialer. When the application's restart flag is set, an
 * uncaught exception on any thread schedules LoginActivity to start and ends the process, the same
 * way the other activities do.
 */
package com.nornevo.atc;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

public class InfoActivity extends Activity {
    /**
     * Set only when the restart flag is on; onRuntimeError's alarm fires it to open LoginActivity.
     */
    private PendingIntent pendingIntent; 

    /**
     * Installed as the default handler in onCreate; it does not rethrow, so the process ends
     * through the exit below.
     */
    private Thread.UncaughtExceptionHandler onRuntimeError = new Thread.UncaughtExceptionHandler() {
        @Override
        public void uncaughtException(Thread thread, Throwable ex) {
            Log.i("uncaught Exception", "restart app");
            AlarmManager mgr = (AlarmManager) InfoActivity.this.getSystemService(Context.ALARM_SERVICE);
            // An RTC alarm at the current time fires at once and is held by the system, so it
            // still opens LoginActivity after this process exits.
            mgr.set(AlarmManager.RTC, System.currentTimeMillis(), pendingIntent);
            System.exit(2);
        }
    };
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_info);
		
		// A local is enough here, because only the restart flag is read.
		ATCApplication mainApp = (ATCApplication) InfoActivity.this.getApplication();

        if (mainApp.enableErrorRestart) {
            pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, new Intent(this, LoginActivity.class), PendingIntent.FLAG_CANCEL_CURRENT);
            // Replaces whatever default handler an earlier activity installed.
            Thread.setDefaultUncaughtExceptionHandler(onRuntimeError);
        }

		// The shared top bar's right button opens this screen from CommandsActivity, so it is
		// hidden here; INVISIBLE keeps its layout space.
		findViewById(R.id.imgUpperTabRightDeleteInfo).setVisibility(View.INVISIBLE);
		
		((TextView) findViewById(R.id.tvUpperTabTitle)).setText(getString(R.string.info_tab_title));
		
		// VIEW: left back arrow
		findViewById(R.id.imgUpperTabLeftBack).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				InfoActivity.this.onBackPressed();
			}
		});
		
		// CLICK: end user send email
		findViewById(R.id.imgInfoContactUsEmail).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// ACTION_SENDTO with a mailto URI offers only apps that handle email addresses,
				// and the subject is prefilled from resources.
				Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
						"mailto", "info@vendor.example", null));
						emailIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.send_email_subject));
						// createChooser shows the app picker every time instead of a remembered
						// default.
						startActivity(Intent.createChooser(emailIntent, getString(R.string.send_email)));
			}
		});
		
		// CLICK: end user visit web page
		findViewById(R.id.imgInfoContactUsWebPage).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("http://vendor.example/"));
                startActivity(intent);
			}
		});
		
		// CLICK: end user call phone
		findViewById(R.id.imgInfoContactUsPhone).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// ACTION_DIAL only fills the number into the dialer and the user places the call,
				// so no call permission is needed.
				Intent intent = new Intent(Intent.ACTION_DIAL,
	                    Uri.parse("tel:0500000000"));
	            startActivity(intent);
			}
		});
	}
}
