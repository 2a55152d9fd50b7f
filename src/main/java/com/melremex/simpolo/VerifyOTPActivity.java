/*
 * Verifies a one-time code for the mobile number saved by LoginActivity and runs a
 * wait-then-resend cycle. initControl binds the code field and the resend button, stores a
 * deadline (now plus 1 minute at start, plus 3 after a resend) and restarts a one-second
 * ResendCountDownTimer whose ticks compare the clock with that deadline. Resend opens a
 * confirmation dialog only after a tick has set isTimerFinish. A six-character code is posted to
 * the verify endpoint; on success the session fields are written to preferences and MainActivity
 * replaces the task.
 */
package com.melremex.simpolo;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.melremex.simpolo.volleyRequest.CustomRequest;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VerifyOTPActivity extends BaseAppCompactActivity {
    private EditText editPwd;

    /**
     * mNumber holds the number from LoginActivity; it is shown in the confirm dialog and sent on
     * resend.
     */
    private String mNumber, mPwd;


    /**
     * Shows the live countdown and, once it reaches zero, the resend label.
     */
    private Button butResend;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_verify);
        setUpActionBar("OTP");
        mNumber = getPref("pref_simpolo_mobile", "");
        // The argument 1 sets a first wait of one minute before resend is allowed.
        initControl(1);
    }



    /**
     * Takes the wait length in minutes: 1 from onCreate, 3 after a successful resend. Each call
     * rebinds the field and button listeners, overwrites the stored deadline and replaces the
     * timer.
     */
    private void initControl(int resend) {
        editPwd = findViewById(R.id.editPwd);
        mPwd = editPwd.getText().toString().trim();
        editPwd.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {

                // && binds tighter than ||, so the key event is read only when the action is
                // neither search nor done. A hardware Enter press counts once, on key down.
                if (actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_ACTION_DONE || keyEvent.getAction() == KeyEvent.ACTION_DOWN && keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER) {

                    callSubmitClick();
                    return true;

                }
                return false;
            }
        });


        butResend = findViewById(R.id.butResend);
        butResend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                callResendView();
            }
        });



        // Despite the pref name, this value is the deadline. For example, a call with 1 at
        // 10:00:00 stores 10:01:00, and onTick counts down toward it. The pattern matches getDate,
        // so the string round-trips with one-second precision.
        String strStartDate = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.US).format(addMinutesToDate(resend, new Date()));
        updatePref("pref_simpolo_start_date", strStartDate);

        if (resend == 3) {
            updatePref("pref_simpolo_start_date", strStartDate);

        }

        // Cancelling first keeps a single timer writing to butResend when a resend restarts the
        // cycle.
        if (countDownTimer != null) countDownTimer.cancel();
        countDownTimer = new ResendCountDownTimer(startTime, interval);
        countDownTimer.start();

    }





    @Override
    protected void onDestroy() {
        // Stops ticks from touching the views of a destroyed activity.
        if (countDownTimer != null) countDownTimer.cancel();
        super.onDestroy();
    }

    private void callResendView() {

        // isTimerFinish is false from creation until a tick sees that the deadline has passed, so
        // earlier taps only show a toast.
        if(isTimerFinish) {

            callResendSMS();

        } else {
            preToast(getResources().getString(R.string.wait_for_time_out));
        }

    }

    private void callResendSMS() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.confirm_your_number);
        builder.setMessage("Is " + mNumber + getString(R.string.your_number_));

        String positiveText = getString(R.string.edit);
        // The positive button, labelled with the edit string, returns RESULT_FIRST_USER to the
        // caller and closes this screen so the number can be changed. The negative button,
        // labelled confirm, sends the resend request.
        builder.setPositiveButton(positiveText,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        setResult(RESULT_FIRST_USER);
                        finish();
                    }
                });

        String negativeText = getString(R.string.confirm);
        builder.setNegativeButton(negativeText,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        sendReSMS();
                    }
                });

        builder.show();
    }


    private void sendReSMS() {

        if (!isNetworkAvailable(getApplicationContext())) {
            preToast(getString(R.string.no_internet));
        } else {
            startDialog();
            RequestQueue queue = Volley.newRequestQueue(getApplicationContext());
            Map<String, String> param = new HashMap<>();
            // Sends the number loaded in onCreate, not any field text.
            param.put("mobile", mNumber);


            CustomRequest jsonRequest = new CustomRequest(Request.Method.POST, "http://api.example/simpolo/resendSMS.php"
                    , param, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    closeDialog();
                    try {
                        String status = response.getString("status");
                        String msg = response.getString("msg");
                        // The server message is toasted whatever the status; only "1" restarts the
                        // cycle with a three-minute deadline. A malformed reply is only logged,
                        // after the dialog has already closed.
                        preToast(msg);
                        if(status.equals("1")) {
                            initControl(3);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    closeDialog();
                    preToast(getString(R.string.try_again));
                }

            });
            // One attempt with a 60-second timeout.
            jsonRequest.setRetryPolicy(new DefaultRetryPolicy(60000,
                    0,
                    DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            queue.add(jsonRequest);
        }
    }



    /**
     * Reads "error" and "message". An error value of "false" in any letter case restarts the
     * three-minute cycle; any other value shows the message in an alert. Missing keys are only
     * logged.
     */
    private void manageResponse(JSONObject responseObject) {
        try {
            String error = responseObject.getString("error");
            String message = responseObject.getString("message");
            if (error.toUpperCase(Locale.US).equals("FALSE")) {
                initControl(3);
            } else {
                alertBox(message);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    private void callSubmitClick() {
        String mOTP = editPwd.getText().toString().trim();
        // Length is checked on the trimmed text. Empty text gives the enter-code toast, and any
        // length other than 6, such as "12345", gives the six-digit toast; the network check comes
        // last.
        if (mOTP.length() == 0) {
            preToast(getResources().getString(R.string.please_enter_code));
        } else if(mOTP.length() != 6) {
            preToast(getResources().getString(R.string.please_enter_6_digit_code));
        } else {
            if (isNetworkAvailable(getApplicationContext())) {
                callOTPAPI();
            } else {
                preToast(getString(R.string.no_internet));
            }
        }
    }

    private void callOTPAPI() {
        startDialog();
        RequestQueue queue = Volley.newRequestQueue(getApplicationContext());
        Map<String, String> param = new HashMap<>();
        // The code is read again from the field, trimmed as in callSubmitClick, so it matches what
        // was validated.
        param.put("mobile", getPref("pref_simpolo_mobile", ""));
        param.put("otp", editPwd.getText().toString().trim());
        CustomRequest jsonRequest = new CustomRequest(Request.Method.POST, "http://api.example/simpolo/verifyotp.php"
                , param, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                closeDialog();
                try {
                    String status = response.getString("status");
                    if(status.equals("1")) {
                        // On success, "msg" is an array whose first object holds the user record.
                        // Every field is read before any pref is written, so a missing key throws
                        // JSONException and leaves the stored session unchanged.
                        JSONArray userArray = response.getJSONArray("msg");
                        JSONObject jsonObject = userArray.getJSONObject(0);
                        String id = jsonObject.getString("id");
                        String token = jsonObject.getString("token");
                        String role = jsonObject.getString("role");
                        String email = jsonObject.getString("email");
                        String zone = jsonObject.getString("zone");
                        String pnr = jsonObject.getString("pnr");
                        String pricelistUrl = jsonObject.getString("pricelist_url");
                        String schemaUrl = jsonObject.getString("schema_url");
                        // These prefs feed MainActivity: the id, token, zone and role go into its
                        // product request, and the role decides which controls it shows.
                        updatePref("pref_simpolo_user_id", id);
                        updatePref("pref_token", token);
                        updatePref("pref_role", role);
                        updatePref("pref_email", email);
                        updatePref("pref_zone", zone);
                        updatePref("pref_pnr", pnr);
                        updatePref("pref_pricelist", pricelistUrl);
                        updatePref("pref_schema", schemaUrl);
                        updatePref("pref_simpolo_login", "true");
                        Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                        // CLEAR_TASK with NEW_TASK removes the login and OTP screens from the back
                        // stack, so Back from MainActivity does not return here.
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                        finish();
                    } else {
                        String msg = response.getString("msg");
                        preToast(msg);
                    }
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
                preToast(getString(R.string.try_again));
            }

        });
        jsonRequest.setRetryPolicy(new DefaultRetryPolicy(60000,
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        queue.add(jsonRequest);
    }






    /**
     * Only one instance is live at a time; initControl cancels the old one before replacing it.
     */
    private ResendCountDownTimer countDownTimer;
    /**
     * 600 * 1000 = 600000 ms, ten minutes of ticks. That is far longer than the 1- or 3-minute
     * deadlines, so ticks keep running after the count reaches zero.
     */
    private final long startTime = 600 * 1000;
    /**
     * One tick every 1000 ms, which is the display refresh rate of the countdown.
     */
    private final long interval = 1 * 1000;

    /**
     * Set by onTick; callResendView checks it before allowing a resend.
     */
    private boolean isTimerFinish = false;

    /**
     * Inner rather than static, so ticks can update butResend and read the activity's prefs. The
     * remaining time shown comes from the stored deadline, not from millisUntilFinished.
     */
    public class ResendCountDownTimer extends CountDownTimer {

        public ResendCountDownTimer(long startTime, long interval) {
            super(startTime, interval);
        }

        @Override
        public void onFinish() {

        }

        @Override
        public void onTick(long millisUntilFinished) {

            // Formatting the current time and parsing it back through getDate drops milliseconds,
            // so both dates share the stored one-second precision.
            String strEndDate = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.US).format(new Date());
            String strStartDate = getPref("pref_simpolo_start_date", "");
            String mCount = printDifference(getDate(strEndDate), getDate(strStartDate));

            // "0" means the deadline has passed or a date failed to parse; the button then shows
            // the resend label and resend is allowed. Otherwise the button shows the resend string
            // followed by the count in parentheses, for example (00:45) fifteen seconds into a
            // one-minute wait.
            if(mCount.equals("0")) {
                butResend.setText(getResources().getString(R.string.resend_sms));
                butResend.setTextSize(18);
                butResend.setVisibility(View.VISIBLE);
                onFinish();
                isTimerFinish = true;
            } else {
                butResend.setVisibility(View.VISIBLE);
                butResend.setTextSize(18);
                butResend.setText(getString(R.string.resend) +" ("+ mCount +")");
                isTimerFinish = false;
            }
        }
    }


    private Date addMinutesToDate(int minutes, Date beforeTime){
        // The multiplication with this long constant widens minutes to long; for example, 3 adds
        // 180000 ms to the given time.
        final long ONE_MINUTE_IN_MILLIS = 60000;//millisecs

        long curTimeInMs = beforeTime.getTime();
        return new Date(curTimeInMs + (minutes * ONE_MINUTE_IN_MILLIS));
    }

    // Remaining time as "0m:ss"; "0" once the end date is reached or a date is missing
    private String printDifference(Date startDate, Date endDate) {
        try {

            // Computed as endDate minus startDate, and onTick passes the deadline second, so a
            // positive value means time is left. For example, 135000 ms gives 2 minutes, a
            // remainder of 15000 ms, 15 seconds and "02:15"; 65000 ms gives "01:05" with the
            // padded zero. A null date throws inside the try and ends as "0".
            long different = endDate.getTime() - startDate.getTime();
            if (different > 0) {

                long secondsInMilli = 1000;
                long minutesInMilli = secondsInMilli * 60;

                long elapsedMinutes = different / minutesInMilli;
                different = different % minutesInMilli;

                long elapsedSeconds = different / secondsInMilli;


                return "0" + elapsedMinutes + ":" + ( elapsedSeconds > 9 ? "" : "0" ) + elapsedSeconds;

            }
            return "0";

        } catch (Exception e) {
            return "0";
        }
    }

    @SuppressLint("SimpleDateFormat")
    private Date getDate(String date1) {

        // Parses with the default locale, unlike the Locale.US formatter that wrote the string.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");

        Date date = null;
        try {
            // An unparsable string, such as a pref that was never written, leaves date null, which
            // printDifference turns into "0".
            date = simpleDateFormat.parse(date1);
        } catch (ParseException ex) {
        }
        return date;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_add_save, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Customises the action view of the action_add_order item each time the menu is prepared,
        // setting a done icon and a NEXT label.
        MenuItem item = menu.findItem(R.id.action_add_order);
        LinearLayout layoutAction = (LinearLayout) item.getActionView();
        LinearLayout layoutAdd = layoutAction.findViewById(R.id.layoutSave);
        ImageView imgAdd = layoutAction.findViewById(R.id.second);
        TextView textLabel = layoutAction.findViewById(R.id.third);
        imgAdd.setImageDrawable(getResources().getDrawable(R.drawable.ic_done));
        imgAdd.setVisibility(View.VISIBLE);
        textLabel.setText("NEXT");

        // The container and the icon get the same handler, so a tap on either submits.
        // setOnClickListener replaces any earlier listener, so repeated preparation does not stack
        // handlers.
        layoutAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                callSubmitClick();
            }
        });

        imgAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                callSubmitClick();
            }
        });

        return super.onPrepareOptionsMenu(menu);
    }

}
