/*
 * Receives Firebase Cloud Messaging messages and tokens for the app. Each message's data payload
 * goes through sendNotification, which URL-decodes two nested JSON strings to get a title, a body
 * and a link. If the app is not in the foreground, no activity is registered with
 * ActiveMessageHandler, or the keyguard is active, those values become a system notification whose
 * tap opens MainActivity with a PUSH_DATA extra. Otherwise they are posted to ActiveMessageHandler
 * as a Message. Refreshed tokens are written to the same preference key that MainActivity writes
 * and CustomPlugin reads.
 */
package com.mirelix.app.fcm;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Message;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.mirelix.app.R;
import com.mirelix.app.activity.MainActivity;
import com.mirelix.app.util.ActiveMessageHandler;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = "MyFirebaseMsgService";
    HashMap<String, String> mapData = new HashMap<String, String>();

    private Activity _activity = null;

    /**
     * Called when message is received.
     *
     * @param remoteMessage Object representing the message received from Firebase Cloud Messaging.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.d(TAG, "From: " + remoteMessage.getFrom());

        // Check if message contains a data payload.
        if (remoteMessage.getData().size() > 0) {
            Log.d(TAG, "Message data payload: " + remoteMessage.getData());
        }

        // Check if message contains a notification payload.
        if (remoteMessage.getNotification() != null) {
            Log.d(TAG, "Message Notification Body: " + remoteMessage.getNotification().getBody());
        }

        // Passes the data map's toString form, such as {data=..., custom=...}, rather than JSON.
        // Android's org.json parser accepts = between key and value and unquoted values, and
        // URL-encoded text contains none of its separator characters. A message with no data
        // payload yields {}, so getString("data") throws and nothing is shown.
        sendNotification(remoteMessage.getData().toString());
    }

    /**
     * Called when the FCM registration token is refreshed.
     */
    @Override
    public void onNewToken(String token) {
        Log.d(TAG, "Refreshed token received");

        sendRegistrationToServer(token);
    }

    private void handleNow() {
        Log.d(TAG, "Short lived task is done.");
    }

    // The page hands the token to the server: store it where CustomPlugin.getFcmToken reads it
    private void sendRegistrationToServer(String token) {
        getSharedPreferences("pref", Context.MODE_PRIVATE).edit().putString("fcmToken", token).commit();
    }

    /**
     * Parses the received FCM data payload and either forwards it to the active screen
     * or shows it as a notification.
     *
     * @param messageBody FCM message body received.
     */
    private void sendNotification(String messageBody) {
        Log.d("KMJ >>>", "Received Message : " + messageBody);
        String strAlert = "";
        String strCustom = "";

        try {
            JSONObject jsonObject = new JSONObject(messageBody);

            // The payload needs both keys; a missing one throws JSONException, which the outer
            // catch logs, and no notification or message follows.
            strAlert = jsonObject.getString("data");
            strCustom = jsonObject.getString("custom");

            if (strAlert == null || strAlert == "" || strCustom == null || strCustom == "") {
                return;
            }

            String decodedAlert = null, decodedCustom = null;
            try {
                // The decoded "data" text must be JSON of the form
                // {"alert":{"title":...,"body":...}}, and the decoded "custom" text must be of the
                // form {"link":...}. For example, %7B%22link%22%3A%22%2Fe%22%7D decodes to
                // {"link":"/e"}.
                decodedAlert = URLDecoder.decode(strAlert, "utf-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

            try {
                decodedCustom = URLDecoder.decode(strCustom, "utf-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }


            try {
                String alertTitle = "", alertBody = "", customLink = "";

                // A missing alert, title, body or link throws here or below, and the inner catch
                // drops the message.
                jsonObject = new JSONObject(decodedAlert);

                JSONObject objAlert = jsonObject.getJSONObject("alert");
                alertTitle = objAlert.getString("title");
                alertBody = objAlert.getString("body");

                jsonObject = new JSONObject(decodedCustom);

                customLink = jsonObject.getString("link");

                mapData.put("alertTitle", alertTitle);
                mapData.put("alertBody", alertBody);
                mapData.put("customLink", customLink);

                ActiveMessageHandler handler = ActiveMessageHandler.instance(this);

                KeyguardManager km = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);

                // A system notification is used when any one of the three conditions holds;
                // delivery through the handler needs the app on top, a resumed activity and an
                // unlocked screen.
                if (isTopRunning(this) == false || (handler.getActivity() == null || km.inKeyguardRestrictedInputMode())) {
                    JSONObject pushJson = new JSONObject();

                    pushJson.put("alertTitle", alertTitle);
                    pushJson.put("alertBody", alertBody);
                    pushJson.put("customLink", customLink);

                    // Make an Intent to start next activity.
                    NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

                    Intent pushContentIntent = new Intent(this, MainActivity.class);
                    // MainActivity.onPushMessage reads these same three keys back from this extra.
                    pushContentIntent.putExtra("PUSH_DATA", pushJson.toString());
                    // FLAG_ACTIVITY_CLEAR_TOP removes any activities above MainActivity in the
                    // task when the notification is tapped.
                    pushContentIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    // With request code 0 and FLAG_UPDATE_CURRENT, each new push replaces the
                    // extras of the existing pending intent, so an older notification's tap
                    // delivers the newest payload. FLAG_IMMUTABLE is required for pending intents
                    // from Android 12 on.
                    PendingIntent notiIntent = PendingIntent.getActivity(this, 0, pushContentIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

                    String channel_id = getString(R.string.default_notification_channel_id); // The id of the channel.
                    Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                    NotificationCompat.Builder notificationBuilder =
                            new NotificationCompat.Builder(this, channel_id)
                                    .setContentTitle(alertTitle)
                                    .setContentText(alertBody)
                                    .setTicker(alertBody)
                                    .setSmallIcon(R.drawable.ic_stat_ic_notification)
                                    .setWhen(System.currentTimeMillis())
                                    .setSound(defaultSoundUri)
                                    .setContentIntent(notiIntent)
                                    .setDefaults(Notification.DEFAULT_ALL)
                                    .setPriority(Notification.PRIORITY_HIGH)
                                    .setAutoCancel(true);

                    // From Android O onward a notification posts only on an existing channel;
                    // creating a channel that already exists has no effect, so repeating this on
                    // each push is harmless.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        CharSequence channel_name = getString(R.string.default_notification_channel_name);
                        int importance = NotificationManager.IMPORTANCE_HIGH;

                        NotificationChannel channel = new NotificationChannel(channel_id, channel_name, importance);
                        notificationManager.createNotificationChannel(channel);
                    }

                    // Notification id 0 is fixed, so each push replaces the previous notification
                    // instead of adding another.
                    notificationManager.notify(0, notificationBuilder.build());
                } else {
                    JSONObject jsonData = new JSONObject();

                    jsonData.put("alertTitle", alertTitle);
                    jsonData.put("alertBody", alertBody);
                    jsonData.put("customLink", customLink);

                    // Message.obtain(handler) sets the handler as the target, and msg.obj carries
                    // the JSONObject with the same three keys used in the notification extra.
                    Message msg = Message.obtain(handler);

                    msg.obj = jsonData;

                    handler.sendMessage(msg);
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Treats the first entry from getRunningAppProcesses as the top process. It returns true only
     * when that process has foreground importance and its package list includes this app's
     * package.
     */
    private boolean isTopRunning(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Activity.ACTIVITY_SERVICE);

        ActivityManager.RunningAppProcessInfo runningTop = am.getRunningAppProcesses().get(0);

        if (runningTop.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
            for (String activeProcess : runningTop.pkgList) {
                if (activeProcess.equals(context.getPackageName())) {
                    return true;
                }
            }
        }

        return false;
    }
}
