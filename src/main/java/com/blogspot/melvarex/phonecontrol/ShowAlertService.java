/*
 * Draws a small floating image over other apps: an alert picture when the start intent's
 * Settings.SHOW_ALERT extra is true, otherwise an ok picture. Each start reads that flag, and then
 * loadOverlay builds an ImageView and adds it to the window manager. onDestroy removes the view
 * through removeOverlay and then ends the whole process with System.exit. The window manager and
 * view are kept in fields so the removal can reach the view that was added.
 */
package com.blogspot.melvarex.phonecontrol;

import android.app.Service;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.ImageView;

public class ShowAlertService extends Service {

    private ImageView alert;
    private WindowManager wm;
    private String TAG = "ShowAlertService";
    /**
     * Keeps its last value when a start intent carries no extras, so the previous image choice is
     * used again.
     */
    private boolean mIsAlert = false;
    private boolean DEBUG = false;

    @Override
    public void onCreate() {
        super.onCreate();
    }

    public void onStart(Intent intent, int startId) {
        if (DEBUG) Log.d(TAG, "onStart");
        showAlert(intent);
    }

    public int onStartCommand(Intent intent, int flags, int startId) {
        if (DEBUG) Log.d(TAG, "onStartCommand");
        showAlert(intent);
        return START_NOT_STICKY;
    }

    private void showAlert(Intent intent){
        Bundle bundle = intent.getExtras();
        if (bundle != null){
            mIsAlert = bundle.getBoolean(Settings.SHOW_ALERT);
        }
        if (DEBUG) {
            Log.d(TAG, "showAlert");
        }
        loadOverlay();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (DEBUG) Log.d(TAG, "onDestroy");
        removeOverlay();
        System.exit(0);
    }

    @Override
    public IBinder onBind(Intent intent){
        return null;
    }

    private void loadOverlay(){
        if (DEBUG) Log.d(TAG, "loadOverlay");
        wm = (WindowManager) this.getSystemService(WINDOW_SERVICE);

        alert = new ImageView(this);

        if (mIsAlert){
            alert.setImageResource(R.drawable.alert);
        }
        else {
            alert.setImageResource(R.drawable.ok);
        }
        alert.setBackgroundColor(getResources().getColor(R.color.transparent));
        // TYPE_PHONE places the image above normal app windows. FLAG_NOT_FOCUSABLE keeps key input
        // going to the windows behind it, and FLAG_NOT_TOUCH_MODAL lets touches outside the image
        // reach those windows too.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.TYPE_PHONE,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
                    PixelFormat.TRANSPARENT);
        params.gravity = Gravity.BOTTOM| Gravity.CENTER_HORIZONTAL;
        // Change the animation style to toast to have the effect of fade out.
        params.windowAnimations = android.R.style.Animation_Toast;

        wm.addView(alert, params);
    }

    private void removeOverlay(){
        if (DEBUG) Log.d(TAG, "removeOverlay");
        // If no overlay was ever added, wm is still null. The exception thrown by calling it is
        // caught and logged, so onDestroy still goes on to System.exit.
        try{
            wm.removeViewImmediate(alert);
        }
        catch (Exception e){
            Log.e(TAG, e.toString());
        }
    }
}
