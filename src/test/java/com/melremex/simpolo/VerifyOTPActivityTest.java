/*
 * Tests the code screen. A correct code, submitted by the keyboard's Done or by the save layout,
 * stores the user's profile and opens home, while a wrong, empty or short code does not. The
 * resend button counts down from a start time kept in preferences. Pressing it before the
 * countdown ends only toasts; afterwards it asks the user to confirm the number. In that dialog
 * the negative button sends a new code and restarts the countdown, and the positive button closes
 * the screen.
 */
package com.melremex.simpolo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

public class VerifyOTPActivityTest extends AppTest {

    @Test
    public void rightCodeByDoneStoresProfileAndOpensHome() throws Exception {
        // This login belongs to user id 3 with the sales role, and every profile field returned by
        // login is checked as stored.
        VerifyOTPActivity verify = logIn("7654321098");
        next(verify, MainActivity.class);
        assertEquals("3", verify.getPref("pref_simpolo_user_id", ""));
        // Only the token's length, 32 characters, is checked.
        assertEquals(32, verify.getPref("pref_token", "").length());
        assertEquals("sales", verify.getPref("pref_role", ""));
        assertEquals("sales@tiles.example", verify.getPref("pref_email", ""));
        assertEquals("West-A", verify.getPref("pref_zone", ""));
        assertEquals("PNR3003", verify.getPref("pref_pnr", ""));
        assertEquals("http://docs.example/simpolo/scheme-west.pdf", verify.getPref("pref_schema", ""));
        assertEquals("http://docs.example/simpolo/pricelist-west.pdf", verify.getPref("pref_pricelist", ""));
        // The login flag is stored as the string "true", because these preferences hold only
        // strings.
        assertEquals("true", verify.getPref("pref_simpolo_login", ""));
    }

    @Test
    public void nextActionSubmitsAndWrongCodeStays() throws Exception {
        VerifyOTPActivity verify = signUp("9876543210");
        EditText code = verify.findViewById(R.id.editPwd);
        String sent = api.otps.get("9876543210");
        // The keyboard action label reads NEXT here, and this test submits through the save layout
        // instead of Done.
        assertEquals("NEXT", ((TextView) verify.findViewById(R.id.third)).getText().toString());

        // Adds one to the sent code and wraps at a million, so the six digits always differ from
        // it; for example 999999 becomes 000000.
        code.setText(String.format("%06d", (Integer.parseInt(sent) + 1) % 1_000_000));
        verify.findViewById(R.id.layoutSave).performClick();
        waitForToast("Wrong code, please try again");
        // A wrong code starts no screen, and the same screen then accepts the right code.
        assertNull(shadowOf(verify).getNextStartedActivity());

        code.setText(sent);
        verify.findViewById(R.id.layoutSave).performClick();
        next(verify, MainActivity.class);
        assertEquals("admin", verify.getPref("pref_role", ""));
    }

    @Test
    public void refusedCodesSendNothing() throws Exception {
        VerifyOTPActivity verify = signUp("9876543210");
        EditText code = verify.findViewById(R.id.editPwd);

        // An empty field gives a toast only and sends no request.
        verify.findViewById(R.id.layoutSave).performClick();
        assertEquals(verify.getString(R.string.please_enter_code), ShadowToast.getTextOfLatestToast());

        // Five digits give the six-digit toast. Idling afterwards shows that no request started a
        // screen or stored a token.
        code.setText("12345");
        verify.findViewById(R.id.layoutSave).performClick();
        assertEquals(verify.getString(R.string.please_enter_6_digit_code), ShadowToast.getTextOfLatestToast());
        ShadowLooper.idleMainLooper();
        assertNull(shadowOf(verify).getNextStartedActivity());
        assertEquals("", verify.getPref("pref_token", ""));
    }

    @Test
    public void resendCountsDownThenConfirmsNumber() throws Exception {
        VerifyOTPActivity verify = signUp("9876543210");
        Button resend = verify.findViewById(R.id.butResend);
        // One second after start the label shows the time left, matching 00:00 to 01:59, so the
        // first countdown is under two minutes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(resend.getText().toString(), resend.getText().toString().matches("Resend \\(0[01]:[0-5][0-9]\\)"));
        resend.performClick();
        // Pressing before the countdown ends only toasts.
        assertEquals(verify.getString(R.string.wait_for_time_out), ShadowToast.getTextOfLatestToast());

        String first = api.otps.get("9876543210");
        AlertDialog dialog = countdownPassedThenPress(verify, resend);
        assertEquals("Is 9876543210 your number?",
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // The negative button sends a new code, different from the first. The countdown that
        // follows matches 02:00 to 03:59, so it is longer than the first.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        waitForToast("A code has been sent to 9876543210");
        assertNotEquals(first, api.otps.get("9876543210"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(resend.getText().toString(), resend.getText().toString().matches("Resend \\(0[23]:[0-5][0-9]\\)"));

        dialog = countdownPassedThenPress(verify, resend);
        // The positive button finishes the screen and sends nothing.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(verify.isFinishing());
    }

    private static AlertDialog countdownPassedThenPress(VerifyOTPActivity verify, Button resend) {
        // A start time long in the past makes the countdown expire on its next tick, so within a
        // second of idling the label switches to the resend text.
        verify.updatePref("pref_simpolo_start_date", "2000/01/01 00:00:00");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(verify.getString(R.string.resend_sms), resend.getText().toString());
        resend.performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The press must show the dialog without closing the screen.
        assertFalse(verify.isFinishing());
        return dialog;
    }
}
