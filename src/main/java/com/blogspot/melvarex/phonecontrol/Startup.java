/*
 * Reacts to phone-state broadcasts. When a call starts ringing, it reads the user's preferences
 * and may fetch a numeric score for the caller over HTTP to pick an overlay image. It may also
 * start ReadCallService to speak the caller's name or number. When the phone goes idle or
 * off-hook, it stops both services. The score lookup runs on a worker thread that posts back to a
 * Handler on the receiving thread, and that step checks the static isRinging flag so no overlay
 * appears once the call was answered or ended.
 */
package com.blogspot.melvarex.phonecontrol;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Handler;
import android.provider.ContactsContract;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.io.IOException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class Startup extends BroadcastReceiver {

    private static String URL = "http://www.tellows.es/num/";
    private static String MOBILE = "?mobile=1";
    private static String TAG = "BroadcastReceiver";
    /**
     * Static, so a value set by one broadcast is seen by later broadcasts and by the delayed
     * overlay step in the same process.
     */
    public static boolean isRinging = false;
    private static boolean DEBUG = true;
    private boolean read_enabled = false;
    private boolean read_any_enabled = false;
    private boolean analyze_enabled = false;
    private boolean analyze_phonebook_enabled = false;
    /**
     * Written by the worker thread in processNumberAndShowAlert and read afterwards on the
     * handler's thread.
     */
    private int mScore;
    // scores above this threshold show the alert image
    private int scoreThreshold = 5;
    private Handler mHandler;

    @Override
    public void onReceive(Context context, Intent intent) {

        // The ringing block and the idle/off-hook block below check the same extra independently,
        // so one broadcast matches at most one of them.
        if((intent != null) && (intent.getAction().equals("android.intent.action.PHONE_STATE")) && intent.hasExtra(TelephonyManager.EXTRA_STATE)){
            if(intent.getStringExtra(TelephonyManager.EXTRA_STATE).equals(TelephonyManager.EXTRA_STATE_RINGING)){
                isRinging = true;
                // Can be null when the system gives no caller number. The read branches below test
                // for that.
                String phoneNr = intent.getExtras().getString("incoming_number");
                readPreferences(context);
                AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

                // The lookup needs both a connected network and the analyze preference. With the
                // phonebook option on every caller is scored; otherwise only numbers that are not
                // saved contacts are scored.
                if (isInternetConnection(context) && analyze_enabled){
                    // check if analyze VIP is not enabled and the contact exists do not analyze
                    if (analyze_phonebook_enabled) processNumberAndShowAlert(phoneNr, context);
                    else {
                        if (!contactExists(context, phoneNr)) processNumberAndShowAlert(phoneNr, context);
                    }
                }
                // Read contact Only If the contact has name && read enable in settings && normal mode
                if (read_enabled && phoneNr != null && !getContactNameFromNumber(phoneNr, context).equals(phoneNr) && am.getRingerMode() == AudioManager.RINGER_MODE_NORMAL){
                    Intent iReadService = new Intent(context, ReadCallService.class);
                    iReadService.putExtra(Settings.NUMBER, getContactNameFromNumber(phoneNr, context));
                    context.startService(iReadService);
                }
                // Read any contact if enabled
                else if (read_enabled && read_any_enabled && phoneNr != null && am.getRingerMode() == AudioManager.RINGER_MODE_NORMAL){
                    Intent iReadService = new Intent(context, ReadCallService.class);
                    iReadService.putExtra(Settings.NUMBER, phoneNr);
                    context.startService(iReadService);
                }
            }
        }
        if((intent != null) && (intent.getAction().equals("android.intent.action.PHONE_STATE")) && intent.hasExtra(TelephonyManager.EXTRA_STATE)){
            if(intent.getStringExtra(TelephonyManager.EXTRA_STATE).equals(TelephonyManager.EXTRA_STATE_IDLE) ||
                    intent.getStringExtra(TelephonyManager.EXTRA_STATE).equals(TelephonyManager.EXTRA_STATE_OFFHOOK)){
                // Clearing the flag here stops a score that arrives late from opening the overlay.
                isRinging = false;
                Intent iReadService = new Intent(context, ReadCallService.class);
                Intent iOverlay = new Intent(context, ShowAlertService.class);
                context.stopService(iReadService);
                context.stopService(iOverlay);
            }
        }
        if (DEBUG) Log.d(TAG, "isRinging: " + isRinging);
    }

    // fetches the score on a worker thread, then starts the alert through the handler if the phone still rings
    private void processNumberAndShowAlert(final String phoneNr, final Context context){
       // Created on the thread running onReceive, so posted work runs back on that thread's
       // looper.
       mHandler = new Handler();
       // ui thread
       final Runnable runInUIThread = new Runnable() {
           public void run() {

           boolean showAlert = false;
           if (DEBUG) Log.d(TAG, "in ui thread - starting ShowAlertService");
           // The comparison is strict: a score of 5 gives the ok image and 6 gives the alert
           // image.
           if (mScore > scoreThreshold){
               showAlert = true;
           }
           Intent iOverlayService = new Intent(context, ShowAlertService.class);
           iOverlayService.putExtra(Settings.SHOW_ALERT, showAlert);
           // Starts the overlay only if no idle or off-hook broadcast arrived while the score was
           // being fetched.
           if (isRinging) context.startService(iOverlayService);
           }
       };
       // non-ui thread
        new Thread() {
            @Override
            public void run() {
                if (DEBUG) Log.d(TAG, "in non ui thread - calling getNumberScore");
                // getNumberScore returns only "0" or one or two digits, so parseInt cannot fail
                // here and the score lies between 0 and 99.
                mScore = Integer.parseInt(getNumberScore(phoneNr));
                // do whatever we need to do in UI thread
                mHandler.post(runInUIThread);
            }
        }.start();
    }

    /**
     * True only when an active network exists and reports itself connected. No network at all
     * gives false.
     */
    private boolean isInternetConnection(Context context){
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
        boolean isIConnected = activeNetInfo != null && activeNetInfo.isConnected();
        if (DEBUG) Log.d(TAG, "isInternetConnection: " + isIConnected);
        return isIConnected;
    }

    /**
     * Reloads all four flags on every ringing broadcast, so preference changes apply to the next
     * call. Missing keys fall back to the Settings defaults.
     */
    private void readPreferences(Context context){
        SharedPreferences settings = context.getSharedPreferences(Settings.SETTINGS_NAME, Context.MODE_PRIVATE);
        read_enabled = settings.getBoolean(Settings.READ_SETTINGS, Settings.READ_SETTINGS_DEFAULT);
        read_any_enabled = settings.getBoolean(Settings.READ_SETTINGS_ANY, Settings.READ_SETTINGS_ANY_DEFAULT);
        analyze_enabled = settings.getBoolean(Settings.ANALYZE_SETTINGS, Settings.ANALYZE_SETTINGS_DEFAULT);
        analyze_phonebook_enabled = settings.getBoolean(Settings.ANALYZE_PHONEBOOK_SETTINGS, Settings.ANALYZE_PHONEBOOK_SETTINGS_DEFAULT);
        if (DEBUG){
            Log.d(TAG,"Read: " + read_enabled);
            Log.d(TAG,"Analyze: " + analyze_enabled);
            Log.d(TAG,"Analyze phonebook: " + analyze_phonebook_enabled);
        }
    }

    /**
     * Downloads the page for the number and takes the score from the text after the first
     * "scorevalue score" marker. If the request fails the body stays empty, the split yields one
     * part, and the score stays "0".
     */
    public static String getNumberScore(String phoneNumber) {
        HttpClient httpclient = new DefaultHttpClient();
        String result = "";
        String score = "0";

        // Prepare a request object
        try {
            // A set system property replaces the base URL. The number and the mobile query are
            // appended to it, for example base + "600111222" + "?mobile=1".
            HttpGet httpget = new HttpGet(System.getProperty("phonecontrol.score.url", URL) + phoneNumber + MOBILE);

            // Execute the request
            HttpResponse response;
            response = httpclient.execute(httpget);

            // Get hold of the response entity
            HttpEntity entity = response.getEntity();

            result = EntityUtils.toString(entity);

            }
        catch (ClientProtocolException e) {
            e.printStackTrace();
        }
        catch (IOException e) {
            e.printStackTrace();
        }

        Log.d(TAG, "result:");
        Log.d(TAG, result);

        String[] parsed = result.split("scorevalue score");

        if (parsed.length > 1) {
            // Only the first two characters are kept and quotes are removed. A remainder starting
            // with 8" gives "8", 42 gives "42", and 123 gives "12". A result that is not all
            // digits, such as the empty string left after stripping "", keeps "0".
            String value = parsed[1].length() >= 2 ? parsed[1].substring(0, 2) : parsed[1];
            value = value.replace("\"","");
            if (value.matches("\\d+")) {
                score = value;
            }
            if (DEBUG) Log.d(TAG, "Score is: " + score);
        }
        return score;
    }

    /**
     * True when the contacts lookup for the number returns at least one row. The display name read
     * from that row is used only for logging.
     */
    public static boolean contactExists(Context context, String phoneNumber) {
        Uri lookupUri = Uri.withAppendedPath(
                ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
                Uri.encode(phoneNumber));

        final String[] mPhoneNumberProjection = new String[] {
            ContactsContract.PhoneLookup._ID,
            ContactsContract.PhoneLookup.NUMBER,
            ContactsContract.PhoneLookup.DISPLAY_NAME
        };

        Cursor cur = context.getContentResolver().query(
                lookupUri,mPhoneNumberProjection, null, null, null);
        try {
            String name = null;

            if (cur.moveToFirst()) {
                name = cur.getString(2);
                if (DEBUG) Log.d(TAG, "name: " + name);
            }
            else {
                return false;
            }

        } finally {
            if (cur != null) {
                cur.close();
            }
        }
        // If the cursor returned is valid, not null, and has one or more records
        // then the PhoneNumber does exist.
        return true;
    }

    /**
     * Returns the display name of the first matching contact. It returns the number unchanged when
     * nothing matches, the cursor is null or reading it throws. onReceive relies on that echo to
     * tell saved callers from unsaved ones.
     */
    private String getContactNameFromNumber(String number, Context context) {
        Uri lookupUri = Uri.withAppendedPath(
                ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
                Uri.encode(number));

        final String[] mPhoneNumberProjection = new String[] {
            ContactsContract.PhoneLookup._ID,
            ContactsContract.PhoneLookup.NUMBER,
            ContactsContract.PhoneLookup.DISPLAY_NAME
        };

        Cursor cur = context.getContentResolver().query(
                lookupUri,mPhoneNumberProjection, null, null, null);

        if (cur != null){
            try {
                if (cur.moveToFirst()) {
                    String name = cur.getString(2);
                    if (DEBUG) Log.d(TAG, "name: " + name);
                    return name;
                } else {
                    return number;
                }

            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (cur != null){
                    cur.close();
                }
            }
        }

        return number;
    }
}
