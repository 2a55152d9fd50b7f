/*
 * Holds the helpers every screen inherits: action-bar setup with up navigation, a connectivity
 * check, short toasts, one blocking progress dialog, debug logging, string preferences in one
 * private file, keyboard hiding and OK-only alert dialogs. Any subclass reads values back with
 * getPref that another screen wrote with updatePref, because both use the same file name.
 * alertBoxLogOut wipes that whole file. Callers pair startDialog with closeDialog around a network
 * request, and closeDialog acts on the dialog most recently created.
 */
package com.melremex.simpolo;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

/**
 * What every screen shares: the action bar, the app's preferences, network check, toasts, the
 * progress dialog and alert dialogs.
 */
public class BaseAppCompactActivity extends AppCompatActivity {

    /**
     * Name of the one preferences file that every read, every write and the logout clear go
     * through, so renaming it would leave stored login data unreachable.
     */
    private static final String PREF_NAME = "simpolo_pref";
    /**
     * Null until the first startDialog call, which is why closeDialog checks for null.
     */
    private ProgressDialog progressDialog;

    /**
     * The up arrow shown here is handled by onOptionsItemSelected, which finishes the screen.
     */
    public void setUpActionBar(String title) {
        getSupportActionBar().setTitle(title);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    /**
     * Same as setUpActionBar but hides the up arrow, so no home press can come from it.
     */
    public void setUpActionBarNoBack(String title) {
        getSupportActionBar().setTitle(title);
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow arrives as android.R.id.home. Finishing returns to the screen below in the
        // back stack, and returning true stops further handling.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Returns false both when there is no active network at all (null info) and when one exists
     * but is not connected.
     */
    public boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public void preToast(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }

    /**
     * Creates a fresh non-cancelable dialog on each call, so the back key cannot dismiss it and
     * closeDialog has to.
     */
    public void startDialog() {
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Please wait...");
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    /**
     * Does nothing when startDialog was never called or the dialog is already gone, so both the
     * success and the error callback of a request can call it.
     */
    public void closeDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    public void deBug(String msg) {
        Log.d("Simpolo", msg);
    }

    /**
     * apply writes to disk in the background but updates the in-memory value at once, so a getPref
     * right after this sees the new value.
     */
    public void updatePref(String key, String value) {
        getSharedPreferences(PREF_NAME, MODE_PRIVATE).edit().putString(key, value).apply();
    }

    /**
     * Returns defaultValue when the key is absent. Every value is stored as a string, so flags
     * such as the login state come back as text.
     */
    public String getPref(String key, String defaultValue) {
        return getSharedPreferences(PREF_NAME, MODE_PRIVATE).getString(key, defaultValue);
    }

    /**
     * Uses the focused view's window token. With no focused view there is no keyboard to hide, so
     * the method returns without acting.
     */
    public void hideKeyboard() {
        View view = getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Passing no action leaves the dialog cancelable by back or an outside touch, and OK only
     * dismisses it.
     */
    public void alertBox(String msg) {
        alert(msg, null);
    }

    /** Shows the message; OK clears the stored profile and goes back to the login screen. */
    public void alertBoxLogOut(String msg) {
        alert(msg, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                SharedPreferences.Editor editor = getSharedPreferences(PREF_NAME, MODE_PRIVATE).edit();
                // clear removes every key in the shared file, including the token, user id and
                // stored document URLs, not only the mobile.
                editor.clear().apply();
                Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
                // CLEAR_TASK together with NEW_TASK empties the back stack, so back from login
                // cannot return to a signed-in screen.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                finish();
            }
        });
    }

    /** Shows the message; OK closes the screen. */
    public void alertBoxFinish(String msg) {
        alert(msg, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });
    }

    /**
     * A dialog with an action is not cancelable, so the user has to press OK and the action then
     * runs. With a null listener, OK just dismisses the dialog.
     */
    private void alert(String msg, DialogInterface.OnClickListener onOk) {
        new AlertDialog.Builder(this)
                .setMessage(msg)
                .setCancelable(onOk == null)
                .setPositiveButton("OK", onOk)
                .show();
    }
}
