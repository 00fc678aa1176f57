/*
 * Runs one whole call through the app and prints what happens at each step. Its inputs come from
 * system properties: contacts and scores name properties files, toggle lists preference keys to
 * click, and call gives the ringing number. The launcher screen is clicked first. A ringing
 * broadcast then goes out, and the services it starts are run by hand. An idle broadcast ends the
 * call, and the services are destroyed.
 */
package com.blogspot.melvarex.phonecontrol;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.provider.ContactsContract;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import java.io.FileReader;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import stubs.PhonebookStub;
import stubs.ScoreServer;

/**
 * The start: Robolectric is the phone. It does the phone's part (phonebook, score site, the user's
 * clicks, the call's states) and lets the app's own classes do the rest.
 */
@RunWith(RobolectricTestRunner.class)
public class CallExample {

    @Test
    public void call() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Routes every ContactsContract lookup the app makes to PhonebookStub, whose contacts come
        // from the file named by -Dcontacts as number=name lines.
        PhonebookStub phonebook = Robolectric.setupContentProvider(PhonebookStub.class, ContactsContract.AUTHORITY);
        phonebook.contacts.load(new FileReader(System.getProperty("contacts")));
        // Creating the server starts it and points phonecontrol.score.url at it, so it has to come
        // before the ringing broadcast.
        ScoreServer scoreServer = new ScoreServer();
        // -Dscores names a properties file of number=score lines.
        scoreServer.scores.load(new FileReader(System.getProperty("scores")));

        // the user opens the app from the launcher and clicks the entries named in -Dtoggle
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The launcher activity is found from the manifest's launch intent; the cast on the next
        // line throws ClassCastException unless it is a PreferenceActivity.
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        // setup() takes the activity through create, start and resume, so the list already holds
        // the preference entries.
        ListView list = ((PreferenceActivity) Robolectric.buildActivity(launcher, launch).setup().get()).getListView();
        // Each entry whose key is in the comma-separated -Dtoggle list is clicked once, which
        // flips that check box.
        List<String> toggle = Arrays.asList(System.getProperty("toggle", "").split(","));
        for (int i = 0; i < list.getCount(); i++) {
            if (toggle.contains(((Preference) list.getItemAtPosition(i)).getKey())) list.performItemClick(null, i, i);
        }
        System.out.println("settings: " + app.getSharedPreferences(Settings.SETTINGS_NAME, Context.MODE_PRIVATE).getAll());

        // the phone rings
        String number = System.getProperty("call");
        System.out.println("ringing: " + number);
        // Mimics the system's phone-state broadcast; the ringing number travels in the
        // incoming_number extra.
        app.sendBroadcast(new Intent("android.intent.action.PHONE_STATE")
                .putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_RINGING).putExtra("incoming_number", number));
        ServiceController<ReadCallService> reader = null;
        ServiceController<ShowAlertService> overlay = null;
        // Polls for up to 40 rounds of 100 ms, about 4 s, and stops early once the overlay service
        // has started; when no rating is done the full 4 s pass.
        for (int i = 0; i < 40 && overlay == null; i++) {
            // Running the main looper delivers the broadcast and any work posted to it, so service
            // starts get recorded.
            shadowOf(Looper.getMainLooper()).idle();
            for (Intent s; (s = shadowOf(app).getNextStartedService()) != null; ) {
                System.out.println("started " + s.getComponent().getShortClassName() + " " + s.getExtras());
                if (s.getComponent().getClassName().equals(ReadCallService.class.getName())) {
                    // Robolectric only records started services, so each one is built from its
                    // intent and run through onCreate and onStartCommand with flags 0 and start id
                    // 1.
                    reader = Robolectric.buildService(ReadCallService.class, s).create().startCommand(0, 1);
                    System.out.println("  spoken: " + shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText());
                } else {
                    // Any start other than ReadCallService is taken to be ShowAlertService.
                    overlay = Robolectric.buildService(ShowAlertService.class, s).create().startCommand(0, 1);
                    List<View> views = ((ShadowWindowManagerImpl) Shadow.extract(
                            overlay.get().getSystemService(Context.WINDOW_SERVICE))).getViews();
                    // The newest view in the window manager is the overlay's image; its drawable's
                    // resource id is printed by entry name, such as alert or ok.
                    int image = shadowOf(((ImageView) views.get(views.size() - 1)).getDrawable()).getCreatedFromResId();
                    System.out.println("  overlay shows: " + app.getResources().getResourceEntryName(image));
                }
            }
            // The sleep gives the rating, which runs off the main thread, time to finish before
            // the next round.
            Thread.sleep(100);
        }

        // the call ends
        System.out.println("call ended");
        app.sendBroadcast(new Intent("android.intent.action.PHONE_STATE")
                .putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_IDLE));
        // Idling delivers the idle broadcast, so the services the app stops on it are recorded and
        // printed below.
        shadowOf(Looper.getMainLooper()).idle();
        for (Intent s; (s = shadowOf(app).getNextStoppedService()) != null; ) {
            System.out.println("stopped " + s.getComponent().getShortClassName());
        }
        if (reader != null) {
            // destroy runs onDestroy, and the printed flags show whether the speech was stopped
            // and the engine shut down there.
            reader.destroy();
            ShadowTextToSpeech tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
            System.out.println("speech stopped: " + tts.isStopped() + ", shut down: " + tts.isShutdown());
        }
        scoreServer.stop();
        if (overlay != null) {
            System.out.println("overlay removed, the process ends");
            overlay.destroy();
        }
    }
}
