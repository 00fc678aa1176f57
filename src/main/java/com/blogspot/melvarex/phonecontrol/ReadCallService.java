/*
 * Speaks an incoming caller's name or number aloud and keeps repeating it until the service is
 * stopped. Startup starts it with the text under Settings.NUMBER, and readCallMessage strips "@"
 * characters from it, speaks it once and starts a handler loop. The loop speaks the text again
 * every three seconds whenever the engine is silent. The TextToSpeech engine is created in
 * onCreate and reports back through onInit, which picks the device locale or falls back to
 * English. onDestroy cancels the pending loop message before shutting the engine down, because
 * each loop step calls the engine.
 */
package com.blogspot.melvarex.phonecontrol;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.speech.tts.TextToSpeech;
import android.util.Log;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ReadCallService extends Service implements TextToSpeech.OnInitListener {

    private TextToSpeech tts;
    /**
     * The text being spoken. readCallMessage sets it and the handler loop speaks it again.
     */
    private String contactName = "";
    private String TAG = "ReadCallService";
    private boolean DEBUG = false;

    /**
     * Message code for one loop step. DELAY_ITERATION is the pause in milliseconds before the next
     * step, so the text comes back about every 3 seconds.
     */
    private final int NEXT_ITERATION = 0;
    private final int DELAY_ITERATION = 3000;

    @Override
    public void onCreate() {
        super.onCreate();
        if (DEBUG) Log.d(TAG, "onCreate");
        tts = new TextToSpeech(getApplicationContext(), this);
    }

    public void onStart(Intent intent, int startId) {
        if (DEBUG) Log.d(TAG, "onStart");
        readCallMessage(intent);
    }

    public int onStartCommand(Intent intent, int flags, int startId) {
        if (DEBUG) Log.d(TAG, "onStartCommand");
        readCallMessage(intent);
        return START_NOT_STICKY;
    }

    /**
     * A start intent without extras leaves the text empty. Each call replaces contactName and
     * posts another loop message, and onDestroy's removeMessages clears every pending one at once.
     */
    private void readCallMessage(Intent intent){
        Bundle bundle = intent.getExtras();
        String numero = "";

        if (bundle != null) {
            numero = (String) bundle.get(Settings.NUMBER);
        }
        contactName = numero;
        // remove every "@" so it is not spoken
        Matcher m = Pattern.compile("@").matcher(contactName);
        // For example, "a@b" becomes "ab".
        contactName = m.replaceAll("");
        tts.speak(contactName, TextToSpeech.QUEUE_FLUSH, null);

        // Starts the loop at once. Each step schedules the next one, so the loop ends only when
        // onDestroy removes the message.
        mHandler.sendEmptyMessage(NEXT_ITERATION);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mHandler.removeMessages(NEXT_ITERATION);
        tts.stop();
        tts.shutdown();
        if (DEBUG) Log.d(TAG, "onDestroy");
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onInit(int status) {
        // A failed init is always logged, unlike the messages gated by DEBUG. On success, a
        // default locale that is missing or unsupported falls back to English.
        if (status == TextToSpeech.SUCCESS) {

            Locale locDefault = Locale.getDefault();
            int result = tts.setLanguage(locDefault);
            if (DEBUG) Log.d(TAG,"tts initialized to: " + locDefault.getCountry());

            if (result == TextToSpeech.LANG_MISSING_DATA
                    || result == TextToSpeech.LANG_NOT_SUPPORTED) {
                if (DEBUG) Log.e(TAG, "This Language is not supported. Setting english instead");
                // set instead select English
                tts.setLanguage(Locale.ENGLISH);

            }

        } else {
            Log.e("TTS", "Initilization Failed!");

        }

    }

    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case NEXT_ITERATION:
                    if (DEBUG) Log.d(TAG, "NEXT_ITERATION");
                    // Skipping a step while the engine is speaking keeps QUEUE_FLUSH from cutting
                    // off the current utterance.
                    if (!tts.isSpeaking()) {
                        tts.speak(contactName, TextToSpeech.QUEUE_FLUSH, null);
                    }
                    sendEmptyMessageDelayed(NEXT_ITERATION, DELAY_ITERATION);
            }
        }
    };
}
