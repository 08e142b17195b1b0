/*
 * A Capacitor plugin that exposes native actions to the web page. It plays bundled sounds, opens
 * the dialer, SMS and email composers with an invitation text, and shares a link through the
 * Facebook app or opens that app's store page. It also returns the FCM token that MainActivity and
 * the messaging service store in the "pref" file. Each method resolves its call right after
 * starting the action, so the page learns nothing about whether the user finished it.
 */
package com.mirelix.app.plugin;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.net.Uri;

import com.facebook.CallbackManager;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.mirelix.app.R;

@CapacitorPlugin(name = "CustomPlugin")
public class CustomPlugin extends Plugin {
    CallbackManager callbackManager;
    ShareDialog shareDialog;

    @PluginMethod
    public void playsound(PluginCall call){
        // Each call creates a new MediaPlayer for the bundled sound, released once it completes.
        MediaPlayer mPlayer = MediaPlayer.create(getContext(), R.raw.stamp_sound);
        mPlayer.setOnCompletionListener(MediaPlayer::release);
        mPlayer.start();
        call.resolve();
    }

    @PluginMethod
    public void playWinningSound(PluginCall call){
        // Uses the same create, release-on-completion and start pattern as playsound, but with the
        // winning sound.
        MediaPlayer mPlayer = MediaPlayer.create(getContext(), R.raw.winning_sound);
        mPlayer.setOnCompletionListener(MediaPlayer::release);
        mPlayer.start();
        call.resolve();
    }

    @PluginMethod
    public void callNumber(PluginCall call){
        String strPhoneNum = call.getString("num" );
        Uri uri = Uri.parse("tel:" + strPhoneNum);
        // ACTION_DIAL only fills in the dialer, for example tel:5551234 for num "5551234", and the
        // user places the call, so no call permission is needed.
        Intent it = new Intent(Intent.ACTION_DIAL, uri);
        getContext().startActivity(it);
        call.resolve();
    }

    @PluginMethod
    public void callsms(PluginCall call){
        String strStoreName = call.getString("storeNm");
        String strSiteUrl = call.getString("siteUrl");

        // An smsto: URI with no recipient opens the SMS composer for the user to choose a contact;
        // sms_body fills in the text, with the store name in quotes followed by a new line and the
        // site URL.
        Uri uri = Uri.parse("smsto:");
        Intent it = new Intent(Intent.ACTION_SENDTO, uri);
        it.putExtra("sms_body", "Download your Mirelix to Get Rewarded at \"" + strStoreName + "\"!\n" + strSiteUrl);

        getContext().startActivity(it);
        call.resolve();
    }

    @PluginMethod
    public void callfacebook(PluginCall call){
        // When the Facebook app is missing, the user is sent to its store page instead of getting
        // a share dialog.
        boolean isAppInstalled = appInstalledOrNot("com.facebook.katana");

        String strSiteUrl = call.getString("siteUrl");

        if(isAppInstalled) {
            callbackManager = CallbackManager.Factory.create();
            shareDialog = new ShareDialog(getActivity());
            // If the share dialog cannot show link content, nothing is displayed, yet the call
            // still resolves.
            if (ShareDialog.canShow(ShareLinkContent.class)) {
                ShareLinkContent linkContent = new ShareLinkContent.Builder()
                        .setContentUrl(Uri.parse(strSiteUrl))
                        .build();

                shareDialog.show(linkContent, ShareDialog.Mode.NATIVE);
            }
        }
        else{
            getActivity().startActivity(new Intent( Intent.ACTION_VIEW, Uri.parse("market://details?id=com.facebook.katana")));
        }
        call.resolve();
    }

    @PluginMethod
    public void callemail(PluginCall call){
        String strStoreName = call.getString("storeNm");
        String strSiteUrl = call.getString("siteUrl");

        Uri uri = Uri.parse("mailto:");
        // A mailto: URI with no address opens an email composer; EXTRA_TEXT carries the same
        // invitation text that callsms builds.
        Intent it = new Intent(Intent.ACTION_SENDTO, uri);
        it.putExtra(Intent.EXTRA_TEXT, "Download your Mirelix to Get Rewarded at \"" + strStoreName + "\"!\n" + strSiteUrl);

        getContext().startActivity(it);
        call.resolve();
    }

    /**
     * Returns true if the package manager knows the package, and false when the lookup throws
     * NameNotFoundException.
     */
    private boolean appInstalledOrNot(String packageName) {
        PackageManager pm = getContext().getPackageManager();
        try {
            pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
        }
        return false;
    }

    @PluginMethod
    public void getFcmToken(PluginCall call){
        SharedPreferences pref = getContext().getSharedPreferences("pref", Context.MODE_PRIVATE);
        JSObject jo = new JSObject();
        // Returns an empty string when no token has been stored yet, so the page receives
        // {"fcmToken":""} rather than an error.
        String token = pref.getString("fcmToken", "");
        jo.put("fcmToken", token);
        call.resolve(jo);
    }
}
