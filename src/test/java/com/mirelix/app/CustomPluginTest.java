/*
 * Drives CustomPlugin methods through the bridge and checks what each one does outside the page:
 * media players created and released, intents handed to the system, and the stored FCM token
 * returned. Each test starts MainActivity, sends one call, checks that the answer names the method
 * and reports success, and then takes the next started activity's intent from the application
 * shadow. The sharing tests share one options object and one expected message text.
 */
package com.mirelix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;

import com.mirelix.app.activity.MainActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

public class CustomPluginTest extends AppTest {
    /**
     * Options for the sharing methods: a store name holding quotes, escaped for JSON, and a link.
     */
    private static final String SHARE = "{\"storeNm\":\"Cafe \\\"Blue\\\"\",\"siteUrl\":\"https://mirelix.example/s/1\"}";
    /**
     * Expected message built from SHARE: the store name Cafe "Blue" goes inside quotes unchanged,
     * giving "Cafe "Blue"", and the link follows on its own line.
     */
    private static final String TEXT = "Download your Mirelix to Get Rewarded at \"Cafe \"Blue\"\"!\nhttps://mirelix.example/s/1";

    private static void assertResolved(String methodName, String answer) {
        // The answer is the failure message, so a failed check shows it; null counts as a failure
        // instead of throwing.
        assertTrue(answer, answer != null && answer.contains("\"methodName\":\"" + methodName + "\"") && answer.contains("\"success\":true"));
    }

    private Intent started() {
        // Each call removes the intent it returns from the queue, so two calls in one test see two
        // separate starts; null if nothing was started.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void playsEachSoundFromItsOwnResource() throws Exception {
        List<ShadowMediaPlayer> players = new ArrayList<>();
        // Gives every data source a default MediaInfo so the shadow players can be prepared and
        // started, and records each player's shadow in creation order.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        MainActivity activity = start();
        assertResolved("playsound", call(activity, "CustomPlugin", "playsound", "{}"));
        assertResolved("playWinningSound", call(activity, "CustomPlugin", "playWinningSound", "{}"));
        // Exactly one player per call, in call order: index 0 is from playsound, index 1 from
        // playWinningSound.
        assertEquals(2, players.size());
        assertEquals(R.raw.stamp_sound, players.get(0).getSourceResId());
        assertEquals(R.raw.winning_sound, players.get(1).getSourceResId());
        for (ShadowMediaPlayer player : players) {
            assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());
            // END is the state after release, so this checks that finishing playback releases each
            // player.
            player.invokeCompletionListener();
            assertEquals(ShadowMediaPlayer.State.END, player.getState());
        }
    }

    @Test
    public void callNumberOpensTheDialer() throws Exception {
        // The number goes unchanged into a tel: URI; ACTION_DIAL opens the dialer without placing
        // the call.
        assertResolved("callNumber", call(start(), "CustomPlugin", "callNumber", "{\"num\":\"01012345678\"}"));
        Intent intent = started();
        assertEquals(Intent.ACTION_DIAL, intent.getAction());
        assertEquals("tel:01012345678", intent.getDataString());
    }

    @Test
    public void callsmsOpensTheSmsComposer() throws Exception {
        assertResolved("callsms", call(start(), "CustomPlugin", "callsms", SHARE));
        Intent intent = started();
        assertEquals(Intent.ACTION_SENDTO, intent.getAction());
        // No recipient is set; the whole message travels in the sms_body extra.
        assertEquals("smsto:", intent.getDataString());
        assertEquals(TEXT, intent.getStringExtra("sms_body"));
    }

    @Test
    public void callemailOpensTheMailComposer() throws Exception {
        assertResolved("callemail", call(start(), "CustomPlugin", "callemail", SHARE));
        Intent intent = started();
        assertEquals(Intent.ACTION_SENDTO, intent.getAction());
        assertEquals("mailto:", intent.getDataString());
        assertEquals(TEXT, intent.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void callfacebookOpensTheStoreWithoutTheAppAndSharesWithIt() throws Exception {
        MainActivity activity = start();
        assertResolved("callfacebook", call(activity, "CustomPlugin", "callfacebook", SHARE));
        Intent intent = started();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        // Without the Facebook app installed, the call sends the user to its store page instead.
        assertEquals("market://details?id=com.facebook.katana", intent.getDataString());

        PackageInfo facebook = new PackageInfo();
        facebook.packageName = "com.facebook.katana";
        // With the package installed, the same call shares through FacebookActivity; the earlier
        // started() already took the store intent off the queue.
        shadowOf(activity.getPackageManager()).installPackage(facebook);
        call(activity, "CustomPlugin", "callfacebook", SHARE);
        assertEquals("com.facebook.FacebookActivity", started().getComponent().getClassName());
    }

    @Test
    public void getFcmTokenResolvesTheStoredToken() throws Exception {
        MainActivity activity = start();
        // Nothing is stored because the default token task fails, and the answer carries an empty
        // string rather than null.
        assertTrue(call(activity, "CustomPlugin", "getFcmToken", "{}").contains("\"data\":{\"fcmToken\":\"\"}"));
        // commit writes at once, so the next call, on an activity that is already running, sees a
        // value written after startup.
        activity.getSharedPreferences("pref", Context.MODE_PRIVATE).edit().putString("fcmToken", "stored-token").commit();
        assertTrue(call(activity, "CustomPlugin", "getFcmToken", "{}").contains("\"data\":{\"fcmToken\":\"stored-token\"}"));
    }
}
