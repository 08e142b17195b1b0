/*
 * Feeds FCM data messages straight into MyFirebaseMessagingService and checks where they land:
 * into the page when MainActivity is resumed, in a notification when it is paused, and nowhere
 * when a field is missing. Each push carries a URL-encoded alert JSON under data and a URL-encoded
 * link JSON under custom. The main looper is drained after each message so anything posted to the
 * main thread has run before the checks. A refreshed token is also checked through getFcmToken.
 */
package com.mirelix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.google.firebase.messaging.RemoteMessage;
import com.mirelix.app.activity.MainActivity;
import com.mirelix.app.fcm.MyFirebaseMessagingService;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

public class PushTest extends AppTest {
    /**
     * Title, body and link become quoted JavaScript arguments; the title's quotes are escaped, so
     * Say "hi" turns into "Say \"hi\"".
     */
    private static final String PAGE_CALL = "javascript: getPushMessage(\"Say \\\"hi\\\"\", \"50% off\", \"mirelix:shop?id=7\")";

    /**
     * Created fresh for each test by setupService, which also runs its onCreate.
     */
    private final MyFirebaseMessagingService service = Robolectric.setupService(MyFirebaseMessagingService.class);

    private void push(String alert, String custom) throws Exception {
        Map<String, String> data = new HashMap<>();
        // The title reaches the page and notification without percent escapes, so the service must
        // decode these values.
        data.put("data", URLEncoder.encode(alert, "utf-8"));
        if (custom != null) {
            data.put("custom", URLEncoder.encode(custom, "utf-8"));
        }
        service.onMessageReceived(new RemoteMessage.Builder("mirelix@fcm").setData(data).build());
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void push() throws Exception {
        push("{\"alert\":{\"title\":\"Say \\\"hi\\\"\",\"body\":\"50% off\"}}", "{\"link\":\"mirelix:shop?id=7\"}");
    }

    private NotificationManager notifications() {
        return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Test
    public void inAppPushCallsThePage() throws Exception {
        MainActivity activity = start();
        push();
        assertEquals(PAGE_CALL, shadowOf(activity.getBridge().getWebView()).getLastLoadedUrl());
        // While the activity is in front, a push goes only to the page and posts no notification.
        assertTrue(shadowOf(notifications()).getAllNotifications().isEmpty());
    }

    @Test
    public void pushWhilePausedPostsANotificationThatOpensThePage() throws Exception {
        // Created and then paused, so the activity exists but is not in front.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup().pause();
        push();
        assertEquals(1, shadowOf(notifications()).getAllNotifications().size());
        Notification notification = shadowOf(notifications()).getNotification(0);
        assertEquals("mirelix_push", notification.getChannelId());
        assertEquals("Mirelix notifications", notifications().getNotificationChannel("mirelix_push").getName());
        assertEquals("Say \"hi\"", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("50% off", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(R.drawable.ic_stat_ic_notification, notification.getSmallIcon().getResId());
        assertTrue(shadowOf(notification.contentIntent).isImmutable());
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        // PUSH_DATA holds the decoded title, body and link as JSON for the activity to read when
        // opened.
        JSONObject pushData = new JSONObject(open.getStringExtra("PUSH_DATA"));
        assertEquals("Say \"hi\"", pushData.getString("alertTitle"));
        assertEquals("50% off", pushData.getString("alertBody"));
        assertEquals("mirelix:shop?id=7", pushData.getString("customLink"));

        // Delivering the saved intent and resuming must make the same page call an in-app push
        // makes.
        controller.newIntent(open).resume();
        assertEquals(PAGE_CALL, shadowOf(controller.get().getBridge().getWebView()).getLastLoadedUrl());
    }

    @Test
    public void refreshedTokenReachesThePage() throws Exception {
        MainActivity activity = start();
        // The refreshed token must be stored where getFcmToken reads it, since no getToken call
        // succeeds here.
        service.onNewToken("refreshed-token");
        assertTrue(call(activity, "CustomPlugin", "getFcmToken", "{}").contains("\"fcmToken\":\"refreshed-token\""));
    }

    @Test
    public void malformedPushIsDropped() throws Exception {
        MainActivity activity = start();
        // The first push lacks custom and the second lacks a body; both are dropped, so the page
        // keeps its start URL and no notification appears.
        push("{\"alert\":{\"title\":\"t\",\"body\":\"b\"}}", null);
        push("{\"alert\":{\"title\":\"t\"}}", "{\"link\":\"l\"}");
        assertEquals("http://localhost", shadowOf(activity.getBridge().getWebView()).getLastLoadedUrl());
        assertTrue(shadowOf(notifications()).getAllNotifications().isEmpty());
    }
}
