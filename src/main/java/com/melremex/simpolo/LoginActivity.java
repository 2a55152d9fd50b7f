/*
 * Collects a mobile number, checks its first digit and its length on the device, and posts it to
 * the signup endpoint. onCreate sets the layout and calls bindControl, which attaches a text
 * watcher to the number field and a click listener to the login button. The click path calls
 * callLoginAPI only after validation and a network check. On a reply with status "1", the number
 * is saved under "pref_simpolo_mobile", which VerifyOTPActivity reads in its onCreate, and that
 * screen is started.
 */
package com.melremex.simpolo;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.melremex.simpolo.volleyRequest.CustomRequest;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends BaseAppCompactActivity {


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login_activity);


        setUpActionBarNoBack("Login");
        // bindControl runs after setContentView because its findViewById calls look up views in
        // login_activity; before the layout is set they would find nothing.
        bindControl();
    }

    /**
     * Returns true when external storage writes are allowed. On API 23 and up, a missing grant
     * starts the system request with request code 111 and returns false at once; the user's answer
     * arrives later through the activity's permission callback, not through this return value.
     */
    private boolean checkPermissionStorage() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                Log.v("CGPTIA","Permission is granted");
                return true;
            } else {
                Log.v("CGPTIA","Permission is revoked");
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},111);
                return false;
            }
        }
        else { //permission is automatically granted on sdk<23 upon installation
            Log.v("CGPTIA","Permission is granted");
            return true;
        }
    }


    private void bindControl() {
        final EditText edtMobile = findViewById(R.id.edtMobile);
        Button btnLogin = findViewById(R.id.btnLogin);
        edtMobile.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Runs only when the field holds exactly one character, the first digit typed.
                // Anything other than 6, 7, 8 or 9 is wiped and flagged; for example, typing "5"
                // clears the field and shows the error. The setText("") call fires this watcher
                // again with length 0, which skips the check, so it does not loop.
                if(editable.length() == 1) {
                    if (!edtMobile.getText().toString().startsWith("7")) {
                        if (!edtMobile.getText().toString().startsWith("6")) {
                            if (!edtMobile.getText().toString().startsWith("8")) {
                                if (!edtMobile.getText().toString().startsWith("9")) {
                                    edtMobile.setText("");
                                    edtMobile.setError("Enter Numbers starting with 6, 7, 8 or 9");
                                }
                            }
                        }
                    }
                }
            }
        });
        btnLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Checks run in order: empty text, then fewer than 10 characters (for example,
                // "98765" gives "Enter valid mobile no"), then the network. Only the last branch
                // sends the request.
                if(edtMobile.getText().toString().isEmpty()) {
                    edtMobile.setError("Enter mobile");
                } else if(edtMobile.getText().toString().length()<10) {
                    edtMobile.setError("Enter valid mobile no");
                } else{
                    hideKeyboard();
                    if(isNetworkAvailable(getApplicationContext())) {
                        callLoginAPI(edtMobile.getText().toString());
                    } else{
                        preToast(getString(R.string.no_internet));
                    }
                }

            }
        });
    }


    private void callLoginAPI(final String mobile) {
        startDialog();
        // A fresh request queue is built on each call. The dialog opened above is closed in every
        // listener path.
        RequestQueue queue = Volley.newRequestQueue(getApplicationContext());
        Map<String, String> param = new HashMap<>();
        param.put("mobile", mobile);

        deBug(param.toString());
        // The reply must carry both "status" and "msg" strings; if either is missing, a
        // JSONException falls through to the retry toast. The server message is toasted on success
        // and failure alike.
        CustomRequest jsonRequest = new CustomRequest(Request.Method.POST, "http://api.example/simpolo/signup.php"
                , param, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                closeDialog();
                try {
                    String status = response.getString("status");
                    String msg = response.getString("msg");
                    if(status.equals("1")) {
                        // The number is stored before VerifyOTPActivity starts, because that
                        // screen reads it in onCreate.
                        updatePref("pref_simpolo_mobile", mobile);
                        startActivity(new Intent(LoginActivity.this, VerifyOTPActivity.class));
                    }
                    preToast(msg);
                } catch (JSONException e) {
                    closeDialog();
                    preToast(getString(R.string.try_again));
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                closeDialog();
                // A network or server error only closes the dialog and logs; the user gets no
                // toast on this path.
                Log.e("TAG", "ERROR in IMP NO RESPONSE LISTENER");
            }

        });
        // A 60000 ms timeout with zero retries, so the POST is sent once and waits up to a minute.
        jsonRequest.setRetryPolicy(new DefaultRetryPolicy(60000,
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        queue.add(jsonRequest);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The Up arrow in the action bar closes this screen.
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
