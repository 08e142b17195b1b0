/*
 * Delivers messages posted to one lazily created, process-wide handler on the main thread to
 * whichever activity was last attached, passing each message's obj to onPushMessage.
 */
package com.mirelix.app.util;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.mirelix.app.activity.MainActivity;

public class ActiveMessageHandler extends Handler
{
    /**
     * Created on the first instance call and reused by every later call.
     */
    private static ActiveMessageHandler _instance  = null;

    /**
     * handleMessage casts this to MainActivity, so a MainActivity must be attached through
     * setActivity before any message arrives.
     */
    private Activity _activity = null;

    //---------------------------------------------------------------------------------------------
    //
    // Constructor
    //
    //---------------------------------------------------------------------------------------------
    public ActiveMessageHandler(Looper looper)
    {
        super(looper);
    }
    //---------------------------------------------------------------------------------------------
    //
    // INTERFACE
    //
    //---------------------------------------------------------------------------------------------
    // Forwards the message payload to the attached MainActivity
    @Override
    public void handleMessage(Message mesg) {
        ((MainActivity)_activity).onPushMessage(mesg.obj);
        super.handleMessage(mesg);
    }

    public static ActiveMessageHandler instance(Context context)
    {
        if (_instance == null) {
            // Binds to the context's main looper, so messages are handled on the UI thread;
            // contexts passed to later calls are ignored.
            _instance = new ActiveMessageHandler(context.getMainLooper());
        }
        return _instance;
    }

    public void setActivity(Activity activity) { _activity = activity; }

    public Activity getActivity() { return _activity; }
}
