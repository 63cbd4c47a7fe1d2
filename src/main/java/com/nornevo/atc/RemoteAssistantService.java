/*
 * Restores per-camera countdowns that, when they end, text a camera its end command and remove its
 * entry from the JSON array stored in preferences. onCreate registers the service with the
 * application, installs the "ATC_SP" preferences, and schedules one timer per stored camera object
 * through setRemoteAssistantCancelCommand, which is public and so can be reached through the
 * registered reference. Each scheduling call also puts the service in the foreground with one
 * ongoing notification. The inner timer's onFinish rewrites the stored array and stops the service
 * once no entries remain.
 */
package com.nornevo.atc;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.CountDownTimer;
import android.os.IBinder;
import android.support.v7.app.NotificationCompat;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RemoteAssistantService extends Service {
    private static final int FOREGROUND_SERVICE = 100;
    private ATCApplication mainApp;

    public static final String SP_JSON_ARRAY_REMOTE_CAMERAS = "SP_JSON_ARRAY_REMOTE_CAMERAS";
    public static final String SP_JSON_TIME_TO_CANCEL = "SP_JSON_TIME_TO_CANCEL";
    /**
     * 60 * 60 * 3 * 1000 = 10,800,000 ms, which is three hours.
     */
    public static final long TIME_TO_CANCEL_TIMER = 60 * 60 * 3 * 1000;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Let it continue running until it is stopped.
        Log.d("Service", "onStartCommand");
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        Log.d("Service", "onCreate");

        mainApp = (ATCApplication) getApplication();
        // Registered first so the application holds this instance before any timers start;
        // onDestroy clears it again.
        mainApp.setRemoteService(this);

        try {
            // The preferences must be installed before the read below, which goes through
            // mainApp.getMainSP().
            mainApp.setMainSP(getApplicationContext().getSharedPreferences("ATC_SP", MODE_PRIVATE));

            // A missing key falls back to an empty array string, so nothing is scheduled when no
            // cameras are stored.
            JSONArray jsArrRemoteCamerasSP = new JSONArray(mainApp.getMainSP().getString(SP_JSON_ARRAY_REMOTE_CAMERAS, new JSONArray().toString()));
            for (int i = 0; i < jsArrRemoteCamerasSP.length(); i++) {
                setRemoteAssistantCancelCommand(jsArrRemoteCamerasSP.getJSONObject(i));
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        super.onCreate();
    }

    public void setRemoteAssistantCancelCommand(JSONObject jsObjCurrentCamera){
        // Both the duration and the tick interval are the time left until the stored deadline,
        // e.g. a deadline 10,800,000 ms away gives one 10,800,000 ms countdown; a missing deadline
        // defaults to now, giving zero.
        CustomCDT cdt = new CustomCDT(jsObjCurrentCamera.optLong(SP_JSON_TIME_TO_CANCEL, System.currentTimeMillis()) - System.currentTimeMillis(), jsObjCurrentCamera.optLong(SP_JSON_TIME_TO_CANCEL, System.currentTimeMillis()) - System.currentTimeMillis());

        cdt.setCamera(jsObjCurrentCamera);
        cdt.start();

        Intent notificationIntent = new Intent(this, MainActivity.class);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);

        Notification notification = new NotificationCompat.Builder(this)
                .setContentTitle("ATC")
                .setTicker("ATC")
                .setSmallIcon(R.drawable.atc_icon)
                .setContentIntent(pendingIntent)
                .setOngoing(true).build();

        // The same id is reused on every call, so repeated calls update a single foreground
        // notification.
        startForeground(FOREGROUND_SERVICE, notification);
    }


    @Override
    public void onDestroy() {
        Log.d("Service", "onDestroy");
        mainApp.setRemoteService(null);
        super.onDestroy();
    }

    public class CustomCDT extends CountDownTimer {
        private JSONObject jsObjRemoteCamera;

        public CustomCDT(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        public void setCamera(JSONObject jsObjRemoteCamera) {
            this.jsObjRemoteCamera = jsObjRemoteCamera;
        }

        @Override
        public void onTick(long millisUntilFinished) {

        }

        @Override
        public void onFinish() {
            try {
                // Any JSON or send failure falls through to the catch, so the entry is then not
                // removed and the service keeps running.
                mainApp.sendSMSMessage(jsObjRemoteCamera.getString("CAMERA_PHONE"), jsObjRemoteCamera.getString("CAMERA_END_REMOTE_COMMAND"));
                //delete item from SP_JSON_ARRAY_REMOTE_CAMERAS sp
                JSONArray jsArrRemoteCamerasSP = new JSONArray(mainApp.getMainSP().getString(SP_JSON_ARRAY_REMOTE_CAMERAS, new JSONArray().toString()));
                JSONArray jsArrTempRemoteCamerasSP = new JSONArray();

                for (int i = 0; i < jsArrRemoteCamerasSP.length(); i++) {
                    // An entry is dropped only when both its CAMERA_ID and its deadline match this
                    // timer's camera, so other timers for the same camera survive.
                    if (!(jsArrRemoteCamerasSP.getJSONObject(i).getString("CAMERA_ID").equals(jsObjRemoteCamera.getString("CAMERA_ID")) &&
                            jsArrRemoteCamerasSP.getJSONObject(i).getLong(SP_JSON_TIME_TO_CANCEL) == jsObjRemoteCamera.getLong(SP_JSON_TIME_TO_CANCEL))) {
                        jsArrTempRemoteCamerasSP.put(jsArrRemoteCamerasSP.getJSONObject(i));
                    }
                }

                jsArrRemoteCamerasSP = jsArrTempRemoteCamerasSP;
                SharedPreferences.Editor editor = mainApp.getMainSP().edit();
                editor.putString(SP_JSON_ARRAY_REMOTE_CAMERAS, jsArrRemoteCamerasSP.toString());
                editor.apply();

                // The service stops only after the last stored camera has been removed.
                if (jsArrRemoteCamerasSP.length() == 0) {
                    stopForeground(true);
                    stopSelf();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

}
