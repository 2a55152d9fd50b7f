/*
 * Tests the login screen. A registered number opens the code screen, stores the mobile and makes
 * the server issue a code. Malformed, unregistered or offline attempts store no mobile, open no
 * screen and issue no code.
 */
package com.melremex.simpolo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

public class LoginActivityTest extends AppTest {

    @Test
    public void knownMobileGetsCodeAndOpensOtpScreen() throws Exception {
        LoginActivity login = launch();
        ((EditText) login.findViewById(R.id.edtMobile)).setText("9876543210");
        login.findViewById(R.id.btnLogin).performClick();

        // next consumes the started intent. The toast can arrive after the screen switch, so it is
        // waited for separately.
        next(login, VerifyOTPActivity.class);
        waitForToast("A code has been sent to 9876543210");
        assertEquals("9876543210", login.getPref("pref_simpolo_mobile", ""));
        assertNotNull(api.otps.get("9876543210"));
    }

    @Test
    public void refusedInputsSendNothing() throws Exception {
        LoginActivity login = launch();
        EditText mobile = login.findViewById(R.id.edtMobile);

        // A first digit below 6 is rejected as it is typed, so the field stays empty and shows the
        // error.
        mobile.setText("5");
        assertEquals("", mobile.getText().toString());
        assertEquals("Enter Numbers starting with 6, 7, 8 or 9", mobile.getError().toString());

        login.findViewById(R.id.btnLogin).performClick();
        // An empty field sets a different error when login is pressed.
        assertEquals("Enter mobile", mobile.getError().toString());

        // Nine digits fail the length check before any request is made.
        mobile.setText("987654321");
        login.findViewById(R.id.btnLogin).performClick();
        assertEquals("Enter valid mobile no", mobile.getError().toString());

        // Ten well-formed digits reach the server, which answers that the number is not
        // registered, so no mobile is stored.
        mobile.setText("9000000000");
        login.findViewById(R.id.btnLogin).performClick();
        waitForToast("This mobile number is not registered");
        assertNull(shadowOf(login).getNextStartedActivity());
        assertEquals("", login.getPref("pref_simpolo_mobile", ""));

        ConnectivityManager connectivity = (ConnectivityManager) login.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the screen toasts at once. Idling the looper afterwards lets any
        // queued work run, and an empty otps map then shows that no request reached the server.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        mobile.setText("9876543210");
        login.findViewById(R.id.btnLogin).performClick();
        assertEquals(login.getString(R.string.no_internet), ShadowToast.getTextOfLatestToast());
        ShadowLooper.idleMainLooper();
        assertTrue(api.otps.isEmpty());
    }
}
