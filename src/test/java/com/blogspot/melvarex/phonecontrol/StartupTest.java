/*
 * Tests how Startup reacts to phone-state broadcasts under Robolectric. It checks which calls get
 * their caller read aloud, when the alert overlay is shown and with which image, and that
 * answering stops both services. Each test gets a phonebook with one contact and a local score
 * server with two scores. It changes settings through the shared preferences file and sends
 * broadcasts. It then runs the started services by hand from their recorded intents.
 */
package com.blogspot.melvarex.phonecontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.provider.ContactsContract;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ImageView;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.List;

import org.junit.After;
import org.junit.Before;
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

@RunWith(RobolectricTestRunner.class)
public class StartupTest {

    /**
     * KNOWN is the only phonebook contact, UNKNOWN is in neither source, SPAMMER scores 9 and
     * BORDERLINE scores 5 on the score server.
     */
    private static final String KNOWN = "600111222";
    private static final String UNKNOWN = "600999000";
    private static final String SPAMMER = "900100200";
    private static final String BORDERLINE = "600555666";

    private final Application app = RuntimeEnvironment.getApplication();
    private ScoreServer scoreServer;

    @Before
    public void setUp() throws Exception {
        // A fresh provider is registered for each test, so contacts never carry over between
        // tests.
        PhonebookStub phonebook = Robolectric.setupContentProvider(PhonebookStub.class, ContactsContract.AUTHORITY);
        phonebook.contacts.setProperty(KNOWN, "Ana @Home");
        // Creating the server also sets phonecontrol.score.url to its port; tearDown stops it.
        scoreServer = new ScoreServer();
        scoreServer.scores.setProperty(SPAMMER, "9");
        scoreServer.scores.setProperty(BORDERLINE, "5");
    }

    @After
    public void tearDown() {
        scoreServer.stop();
    }

    private void set(String key, boolean value) {
        // commit() writes at once, so the next broadcast already sees the value.
        app.getSharedPreferences(Settings.SETTINGS_NAME, Context.MODE_PRIVATE).edit().putBoolean(key, value).commit();
    }

    private void phoneState(String state, String number) {
        app.sendBroadcast(new Intent("android.intent.action.PHONE_STATE")
                .putExtra(TelephonyManager.EXTRA_STATE, state).putExtra("incoming_number", number));
        // Idling runs the receiver, so any service it starts is recorded before the caller looks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Intent nextStarted(Class<?> service) {
        Intent started = shadowOf(app).getNextStartedService();
        // Returns null when nothing was started; a start of any other service fails the test.
        if (started != null) assertEquals(service.getName(), started.getComponent().getClassName());
        return started;
    }

    /** The rating runs on a worker thread: wait a bounded time for the ShowAlertService start. */
    private Intent awaitAlertStart() throws InterruptedException {
        // Sixty rounds of 50 ms give the worker about 3 s; ReadCallService starts met on the way
        // are dropped, and null means no alert start came.
        for (int i = 0; i < 60; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            for (Intent s; (s = shadowOf(app).getNextStartedService()) != null; ) {
                if (s.getComponent().getClassName().equals(ShowAlertService.class.getName())) return s;
            }
            Thread.sleep(50);
        }
        return null;
    }

    private ShadowTextToSpeech read(Intent started) {
        // Robolectric only records the start, so the service is built from its intent and run
        // through onStartCommand to make it speak.
        Robolectric.buildService(ReadCallService.class, started).create().startCommand(0, 1);
        return shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
    }

    private int overlayImage(Intent started) {
        ShowAlertService service = Robolectric.buildService(ShowAlertService.class, started).create().startCommand(0, 1).get();
        List<View> views = ((ShadowWindowManagerImpl) Shadow.extract(service.getSystemService(Context.WINDOW_SERVICE))).getViews();
        // The overlay's image is the newest view in the window manager.
        ImageView image = (ImageView) views.get(views.size() - 1);
        return shadowOf(image.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void knownCallerNameIsSpokenWithoutAtAndRepeatedWhileRinging() {
        phoneState(TelephonyManager.EXTRA_STATE_RINGING, KNOWN);
        Intent started = nextStarted(ReadCallService.class);
        // For a contact the NUMBER extra carries the phonebook name, not the number.
        assertEquals("Ana @Home", started.getStringExtra(Settings.NUMBER));

        ShadowTextToSpeech tts = read(started);
        // The at sign is dropped from the spoken name.
        assertEquals("Ana Home", tts.getLastSpokenText());
        int spoken = tts.getSpokenTextList().size();
        // Moving the main looper clock on by 3 s yields exactly one more utterance, so the name is
        // repeated on a timer while the phone rings.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(spoken + 1, tts.getSpokenTextList().size());
    }

    @Test
    public void unknownNumberIsSpokenOnlyWithReadUnknownOn() {
        set(Settings.READ_SETTINGS_ANY, true);
        phoneState(TelephonyManager.EXTRA_STATE_RINGING, UNKNOWN);
        // With read-unknown on, the bare number is spoken; once it is turned off, the same call
        // starts nothing.
        assertEquals(UNKNOWN, read(nextStarted(ReadCallService.class)).getLastSpokenText());

        set(Settings.READ_SETTINGS_ANY, false);
        phoneState(TelephonyManager.EXTRA_STATE_RINGING, UNKNOWN);
        assertNull(nextStarted(ReadCallService.class));
    }

    @Test
    public void withheldNumberIsNotRead() {
        set(Settings.READ_SETTINGS_ANY, true);
        // A null incoming_number is not read, even with read-unknown on.
        phoneState(TelephonyManager.EXTRA_STATE_RINGING, null);
        assertNull(nextStarted(ReadCallService.class));
    }

    @Test
    public void nothingIsReadWhenTheRingerIsSilent() {
        ((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).setRingerMode(AudioManager.RINGER_MODE_SILENT);
        phoneState(TelephonyManager.EXTRA_STATE_RINGING, KNOWN);
        assertNull(nextStarted(ReadCallService.class));
    }

    @Test
    public void answeringStopsBothServicesAndSpeech() {
        phoneState(TelephonyManager.EXTRA_STATE_RINGING, KNOWN);
        ServiceController<ReadCallService> reader =
                Robolectric.buildService(ReadCallService.class, nextStarted(ReadCallService.class)).create().startCommand(0, 1);

        // Answering stops ReadCallService and then ShowAlertService, in that order, though the
        // alert service was never started here.
        phoneState(TelephonyManager.EXTRA_STATE_OFFHOOK, null);
        assertEquals(ReadCallService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertEquals(ShowAlertService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());

        // onDestroy is what stops the speech and shuts the engine down.
        reader.destroy();
        ShadowTextToSpeech tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        assertTrue(tts.isStopped());
        assertTrue(tts.isShutdown());
    }

    @Test
    public void scoreAboveFiveShowsTheAlertAndFiveShowsOk() throws Exception {
        set(Settings.ANALYZE_SETTINGS, true);
        phoneState(TelephonyManager.EXTRA_STATE_RINGING, SPAMMER);
        // Score 9 is above 5, so SHOW_ALERT is true and the alert image shows; score 5 is not
        // above 5, so it is false and the ok image shows.
        Intent alert = awaitAlertStart();
        assertTrue(alert.getBooleanExtra(Settings.SHOW_ALERT, false));
        assertEquals(R.drawable.alert, overlayImage(alert));

        phoneState(TelephonyManager.EXTRA_STATE_RINGING, BORDERLINE);
        Intent ok = awaitAlertStart();
        assertFalse(ok.getBooleanExtra(Settings.SHOW_ALERT, true));
        assertEquals(R.drawable.ok, overlayImage(ok));
    }

    @Test
    public void callEndedBeforeTheScoreCameShowsNoOverlay() throws Exception {
        set(Settings.ANALYZE_SETTINGS, true);
        // a site that answers only once the call has ended: the connection waits unaccepted, then is reset
        try (ServerSocket slowSite = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            // Port 0 picks a free port, and with a backlog of 1 and no accept the request connects
            // but gets no answer; this property overrides the one ScoreServer set.
            System.setProperty("phonecontrol.score.url", "http://127.0.0.1:" + slowSite.getLocalPort() + "/num/");
            phoneState(TelephonyManager.EXTRA_STATE_RINGING, SPAMMER);
            // The call ends while the request still waits; closing the socket then resets it.
            phoneState(TelephonyManager.EXTRA_STATE_IDLE, null);
        }
        // Even after the request fails, no overlay is started because the call has already ended.
        assertNull(awaitAlertStart());
    }

    @Test
    public void phonebookContactIsRatedOnlyWithRatePhonebookOn() throws Exception {
        set(Settings.ANALYZE_SETTINGS, true);
        // With only ANALYZE_SETTINGS on, a phonebook contact is not rated at all; once
        // ANALYZE_PHONEBOOK_SETTINGS is on it is rated, and KNOWN, having no score on the server,
        // gets SHOW_ALERT false.
        phoneState(TelephonyManager.EXTRA_STATE_RINGING, KNOWN);
        assertNull(awaitAlertStart());

        set(Settings.ANALYZE_PHONEBOOK_SETTINGS, true);
        phoneState(TelephonyManager.EXTRA_STATE_RINGING, KNOWN);
        assertFalse(awaitAlertStart().getBooleanExtra(Settings.SHOW_ALERT, true));
    }

    @Test
    public void noNetworkNoRating() throws Exception {
        set(Settings.ANALYZE_SETTINGS, true);
        // With no active network, no alert service starts for a number that would otherwise score
        // 9.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        phoneState(TelephonyManager.EXTRA_STATE_RINGING, SPAMMER);
        assertNull(awaitAlertStart());
    }

    @Test
    public void pageWithoutScoreOrNoServerGivesZero() {
        // getNumberScore returns the score as the page's text; a page without a score, as for
        // UNKNOWN, or a stopped server gives 0 as text.
        assertEquals("9", Startup.getNumberScore(SPAMMER));
        assertEquals("0", Startup.getNumberScore(UNKNOWN));
        scoreServer.stop();
        assertEquals("0", Startup.getNumberScore(SPAMMER));
    }
}
