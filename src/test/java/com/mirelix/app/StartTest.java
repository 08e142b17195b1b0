/*
 * Checks app startup: the nine named plugins are registered and the start page is loaded, the key
 * hash derives from the package signature, the FCM token is stored only when fetching it succeeds,
 * and the Storage plugin answers a set followed by a get.
 */
package com.mirelix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.os.Looper;

import com.getcapacitor.Bridge;
import com.google.android.gms.tasks.Tasks;
import com.mirelix.app.activity.MainActivity;

import java.security.MessageDigest;
import java.util.Base64;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class StartTest extends AppTest {
    @Test
    public void startsWithAllPluginsAndLoadsTheApp() {
        Bridge bridge = start().getBridge();
        for (String plugin : new String[] {"FacebookLogin", "Storage", "Device", "App", "Geolocation", "CustomPlugin",
                "SplashScreen", "Network", "GoogleAuth"}) {
            assertNotNull(plugin, bridge.getPlugin(plugin));
        }
        assertEquals("http://localhost", shadowOf(bridge.getWebView()).getLastLoadedUrl());
    }

    @Test
    public void keyHashIsTheBase64Sha1OfTheFirstSignature() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // SHA-1 gives 20 bytes, and standard Base64 with padding turns them into a 28-character
        // string.
        String expected = Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-1").digest(SIGNATURE));
        assertEquals(expected, MainActivity.getKeyHash(app));
        // An uninstalled package name makes getKeyHash return null instead of throwing.
        assertNull(MainActivity.getKeyHash(new ContextWrapper(app) {
            @Override
            public String getPackageName() {
                return "com.mirelix.missing";
            }
        }));
    }

    @Test
    public void storesTheFcmTokenOnlyWhenGetTokenSucceeds() {
        SharedPreferences pref = RuntimeEnvironment.getApplication().getSharedPreferences("pref", Context.MODE_PRIVATE);
        MainActivity activity = start();
        // Drained so the getToken completion has run before the preference is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(pref.contains("fcmToken"));
        // A failed token fetch stores nothing and leaves the activity running.
        assertFalse(activity.isFinishing());

        // Set before the second start; since the mock reads tokenTask when called, this activity
        // gets the successful token.
        tokenTask = Tasks.forResult("token-at-start");
        start();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("token-at-start", pref.getString("fcmToken", null));
    }

    @Test
    public void storagePluginAnswersThePage() throws Exception {
        MainActivity activity = start();
        // The get answer must carry the value the set stored, within the same activity.
        call(activity, "Storage", "set", "{\"key\":\"greeting\",\"value\":\"hello\"}");
        String answer = call(activity, "Storage", "get", "{\"key\":\"greeting\"}");
        assertTrue(answer, answer.contains("\"success\":true") && answer.contains("\"value\":\"hello\""));
    }
}
