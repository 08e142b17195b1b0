/*
 * Base for Robolectric tests that boot the app in-process and reach it through the Capacitor
 * bridge, as the page would. Before each test, startProcess gives the package a signature, starts
 * the Firebase and Facebook init providers, and replaces FirebaseMessaging.getInstance with a mock
 * whose getToken returns whatever tokenTask holds at that moment. endProcess closes that static
 * mock and sets the ActiveMessageHandler activity back to null. Subclasses launch MainActivity
 * with start and send plugin calls with call, which drains the plugin thread and then the main
 * looper before reading the answer.
 */
package com.mirelix.app;

import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.Signature;
import android.os.HandlerThread;
import android.os.Looper;
import android.webkit.WebView;

import com.facebook.internal.FacebookInitProvider;
import com.getcapacitor.Bridge;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.provider.FirebaseInitProvider;
import com.mirelix.app.activity.MainActivity;
import com.mirelix.app.util.ActiveMessageHandler;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.mockito.MockedStatic;
import org.mockito.Mockito;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/**
 * Starts the app as Android would: its providers, a signed package, and MainActivity from the
 * manifest. The FCM server can't be had, so getToken answers with the task a test sets.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    /**
     * Raw bytes installed as the package's only signature; StartTest hashes this same array to
     * predict the key hash.
     */
    protected static final byte[] SIGNATURE = {0x30, 0x01, 0x02, 0x03};

    protected MockedStatic<FirebaseMessaging> firebaseMessaging;
    /**
     * Read by the getToken answer each time it is called, so a test may replace it after
     * startProcess but before start.
     */
    protected Task<String> tokenTask;

    @Before
    public void startProcess() {
        // Installed before anything starts, so later reads of the package's signatures, as in
        // getKeyHash, find exactly this one entry.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo("com.mirelix.app").signatures = new Signature[] {new Signature(SIGNATURE)};
        Robolectric.setupContentProvider(FirebaseInitProvider.class, "com.mirelix.app.firebaseinitprovider");
        Robolectric.setupContentProvider(FacebookInitProvider.class, "com.mirelix.app.FacebookInitProvider");
        FirebaseMessaging messaging = mock(FirebaseMessaging.class);
        // An answer rather than thenReturn(tokenTask): here tokenTask is still null, since it is
        // first assigned on the next line, and thenReturn would keep that null.
        when(messaging.getToken()).thenAnswer(invocation -> tokenTask);
        // Default is a failed task, so token fetching fails unless a test sets a result.
        tokenTask = Tasks.forException(new Exception("no FCM server"));
        // A static mock is bound to this thread and must be closed, which endProcess does;
        // otherwise the next test's mockStatic on the same class would fail.
        firebaseMessaging = Mockito.mockStatic(FirebaseMessaging.class);
        firebaseMessaging.when(FirebaseMessaging::getInstance).thenReturn(messaging);
    }

    @After
    public void endProcess() {
        firebaseMessaging.close();
        ActiveMessageHandler.instance(RuntimeEnvironment.getApplication()).setActivity(null);
    }

    protected MainActivity start() {
        // setup drives the activity through create, start, postCreate, resume and visible.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Sends a call the way the page does and returns the JavaScript that answers it. */
    protected String call(MainActivity activity, String pluginId, String methodName, String options) throws Exception {
        Bridge bridge = activity.getBridge();
        WebView webView = bridge.getWebView();
        Object androidBridge = shadowOf(webView).getJavascriptInterface("androidBridge");
        // The options text is spliced in raw, so it must be valid JSON; pluginId and methodName
        // are not escaped, and every call uses callbackId 1.
        androidBridge.getClass().getMethod("postMessage", String.class).invoke(androidBridge,
                "{\"callbackId\":\"1\",\"pluginId\":\"" + pluginId + "\",\"methodName\":\"" + methodName
                        + "\",\"options\":" + options + "}");
        // The plugin method runs on the bridge's own handler thread, so that looper is drained
        // first; the answer then goes through the main looper, drained second.
        HandlerThread plugins = ReflectionHelpers.getField(bridge, "handlerThread");
        shadowOf(plugins.getLooper()).idle();
        shadowOf(Looper.getMainLooper()).idle();
        // Only the latest script is kept, so an earlier one evaluated during the same call is
        // lost; null if none was evaluated.
        return shadowOf(webView).getLastEvaluatedJavascript();
    }
}
