/*
 * Shared base for the Robolectric tests. Before each test it starts a fresh local ApiServer from
 * the stubs directory on a free port, and after each test it stops that server. The helpers drive
 * the real screens in order (launch to login, login to code entry, code entry to home), so each
 * test can begin at the step it needs. Volley answers on the main looper, so waiting here means
 * idling that looper while real time passes for the network threads.
 */
package com.melremex.simpolo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.sun.net.httpserver.HttpServer;

import java.nio.file.Path;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubs.ApiServer;

/** Runs the app under Robolectric against a fresh API stand-in, which the proxy settings point the app's URLs at. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    protected ApiServer api;
    protected HttpServer server;

    @Before
    public void startApi() throws Exception {
        api = new ApiServer(Path.of("stubs"));
        // Port 0 lets the system pick a free port, and the real port is then read back for the
        // proxy setting.
        server = api.start(0);
        // Only the http.* properties are set, so only plain http URLs such as the app's are routed
        // to the local server.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
    }

    @After
    public void stopApi() {
        // Stops at once. The proxy properties stay set until the next test's startApi overwrites
        // them.
        server.stop(0);
    }

    /** Lets the main looper run, while the requests go over the network, until done holds. */
    protected static void waitFor(BooleanSupplier done) throws InterruptedException {
        // At most 500 rounds of 20 ms, about 10 seconds. On timeout the loop just returns, so
        // callers assert afterwards.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            // Idling advances the looper's clock so that posted callbacks and timers run, and
            // sleeping gives the network threads real time to finish.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
    }

    protected static void waitForToast(String text) throws InterruptedException {
        waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
        // Asserting after the wait turns a timeout into a failure message that shows both texts.
        assertEquals(text, ShadowToast.getTextOfLatestToast());
    }

    protected static <T extends Activity> T start(Class<T> activity, Intent intent) {
        // setup runs create, start, post-create, resume and visible, so the activity's onCreate
        // code has run when this returns.
        return Robolectric.buildActivity(activity, intent).setup().get();
    }

    /** The screen the activity opened, waiting for it. */
    protected static Intent next(Activity activity, Class<?> expected) throws InterruptedException {
        // peek leaves the intent queued and get then consumes it, so the next call sees the intent
        // started after it.
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        assertNotNull(shadowOf(activity).peekNextStartedActivity());
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return intent;
    }

    protected static LoginActivity launch() {
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.melremex.simpolo");
        // Checks that the manifest's launcher activity is LoginActivity before starting it.
        assertEquals(LoginActivity.class.getName(), intent.getComponent().getClassName());
        return start(LoginActivity.class, intent);
    }

    protected VerifyOTPActivity signUp(String mobile) throws InterruptedException {
        LoginActivity login = launch();
        ((EditText) login.findViewById(R.id.edtMobile)).setText(mobile);
        login.findViewById(R.id.btnLogin).performClick();
        // Robolectric does not start the next activity itself, so the intent the login screen sent
        // is started here by hand.
        return start(VerifyOTPActivity.class, next(login, VerifyOTPActivity.class));
    }

    /** Logs in for real: the mobile, then the code the stand-in sent, typed and submitted by Done. */
    protected VerifyOTPActivity logIn(String mobile) throws InterruptedException {
        VerifyOTPActivity verify = signUp(mobile);
        EditText code = verify.findViewById(R.id.editPwd);
        // The server records each code it sends in otps, keyed by mobile. Typing that code and
        // sending Done submits it without the save button.
        code.setText(api.otps.get(mobile));
        code.onEditorAction(EditorInfo.IME_ACTION_DONE);
        // Waits until verification has started a screen but leaves that intent queued for the
        // caller's next.
        waitFor(() -> shadowOf(verify).peekNextStartedActivity() != null);
        return verify;
    }

    protected MainActivity home(String mobile) throws InterruptedException {
        MainActivity main = start(MainActivity.class, next(logIn(mobile), MainActivity.class));
        // Home stores the whole reply under response_data. A non-empty value means the load
        // finished, and the reply must contain a product key.
        waitFor(() -> !main.getPref("response_data", "").isEmpty());
        assertTrue(main.getPref("response_data", "").contains("\"product\""));
        return main;
    }
}
