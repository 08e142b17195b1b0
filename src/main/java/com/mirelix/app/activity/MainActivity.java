/*
 * Hosts the Capacitor web page and connects it to native code and push messages. onCreate
 * registers the native plugins, starts the bridge and asks Firebase for a registration token,
 * which it stores in the "pref" file under "fcmToken". While the activity is resumed it is
 * registered with ActiveMessageHandler, so MyFirebaseMessagingService can tell whether a live
 * screen can take a push directly. When a notification tap delivers a new intent carrying
 * PUSH_DATA, onPushMessage turns that JSON into a call to the page's getPushMessage function.
 */
package com.mirelix.app.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.webkit.WebView;

import androidx.annotation.NonNull;

import com.capacitorjs.plugins.app.AppPlugin;
import com.capacitorjs.plugins.device.DevicePlugin;
import com.capacitorjs.plugins.geolocation.GeolocationPlugin;
import com.capacitorjs.plugins.network.NetworkPlugin;
import com.capacitorjs.plugins.splashscreen.SplashScreenPlugin;
import com.capacitorjs.plugins.storage.StoragePlugin;
import com.codetrixstudio.capacitor.GoogleAuth.GoogleAuth;
import com.getcapacitor.BridgeActivity;
import com.getcapacitor.Plugin;
import com.getcapacitor.community.facebooklogin.FacebookLogin;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.mirelix.app.plugin.CustomPlugin;
import com.mirelix.app.util.ActiveMessageHandler;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

public class MainActivity extends BridgeActivity {
    HashMap<String, String> mapData = new HashMap<String, String>();
    public static Context context_main;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Logs the result of getKeyHash, or the text "null" when no hash could be built, under the
        // tag keyHash before the bridge starts.
        Log.d("keyHash", "" + getKeyHash(this));

        registerPlugin(FacebookLogin.class);
        registerPlugin(StoragePlugin.class);
        registerPlugin(DevicePlugin.class);
        registerPlugin(AppPlugin.class);
        registerPlugin(GeolocationPlugin.class);
        registerPlugin(CustomPlugin.class);
        registerPlugin(SplashScreenPlugin.class);
        registerPlugin(NetworkPlugin.class);

        // GoogleAuth reaches the bridge through init's plugin list, while the other plugins above
        // go through registerPlugin.
        this.init(savedInstanceState, new ArrayList<Class<? extends Plugin>>() {{
            add(GoogleAuth.class);
        }});

        // The token arrives asynchronously, so until this listener has run, getFcmToken can return
        // an empty string.
        FirebaseMessaging.getInstance().getToken()
                .addOnCompleteListener(new OnCompleteListener<String>() {
                    @Override
                    public void onComplete(@NonNull Task<String> task) {
                        // On failure nothing is written, so any token stored earlier stays in
                        // place.
                        if (!task.isSuccessful()) {
                            Log.w("MIRELIX LOG >>>", "Fetching FCM registration token failed", task.getException());
                            return;
                        }

                        // Get new FCM registration token
                        String token = task.getResult();

                        Log.w("MIRELIX LOG >>>", "fcm token received");
                        // The file name "pref" and key "fcmToken" must match the ones
                        // CustomPlugin.getFcmToken reads.
                        SharedPreferences pref = getSharedPreferences("pref", Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = pref.edit();

                        editor.putString("fcmToken", token);
                        // commit writes synchronously, so the token is on disk before the listener
                        // returns.
                        editor.commit();
                    }
                });
    }

    @Override
    public void onResume() {
        super.onResume();

        // The handler holds this activity only between onResume and onPause; the messaging service
        // reads that reference to choose between an in-app delivery and a system notification.
        ActiveMessageHandler.instance(this).setActivity(this);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Clearing the reference makes pushes that arrive while the screen is paused appear as
        // system notifications.
        ActiveMessageHandler.instance(this).setActivity(null);
    }

    // An opened push notification brings its JSON payload as PUSH_DATA
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // Intents without the extra, such as ordinary relaunches, pass through with no effect on
        // the page.
        if (intent.hasExtra("PUSH_DATA")) {
            onPushMessage(intent.getStringExtra("PUSH_DATA"));
        }
    }

    /**
     * Returns the Base64 text, with no line breaks, of the "SHA" digest of the app's signing
     * certificate. It returns null when the package lookup fails or no digest can be made.
     */
    @SuppressLint("PackageManagerGetSignatures")
    public static String getKeyHash(final Context context) {
        PackageManager pm = context.getPackageManager();
        try {
            PackageInfo packageInfo = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);

            if (packageInfo == null) return null;

            // Returns on the first signature that can be hashed, so only that certificate is used.
            for (Signature signature : packageInfo.signatures) {
                try {
                    MessageDigest md = MessageDigest.getInstance("SHA");
                    md.update(signature.toByteArray());
                    return Base64.encodeToString(md.digest(), Base64.NO_WRAP);
                } catch (NoSuchAlgorithmException e) {
                    e.printStackTrace();
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Accepts a JSON string, or any object whose toString yields JSON, with alertTitle, alertBody
     * and customLink keys. For example, {"alertTitle":"Hi","alertBody":"Sale","customLink":"/e"}
     * becomes javascript: getPushMessage("Hi", "Sale", "/e"). If any key is missing, getString
     * throws, the exception is caught and logged, and the page gets no call.
     */
    public void onPushMessage(Object data) {
        try {
            JSONObject jsonData = new JSONObject(String.valueOf(data));

            String alertTitle = jsonData.getString("alertTitle");
            String alertBody = jsonData.getString("alertBody");
            String customLink = jsonData.getString("customLink");

            WebView webView = getBridge().getWebView();
            // Values are quoted as JS string literals so quotes in the message cannot break the script
            webView.loadUrl("javascript: getPushMessage(" + JSONObject.quote(alertTitle) + ", " + JSONObject.quote(alertBody) + ", " + JSONObject.quote(customLink) + ")");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
