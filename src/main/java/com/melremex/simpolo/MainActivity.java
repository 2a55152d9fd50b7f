/*
 * Home screen that shows role-dependent controls and fetches product details for the signed-in
 * user. onCreate switches to fullscreen, applies the layout, sets visibility from the stored role
 * in initView, hides the action bar and, when a network is available, calls loadData. loadData
 * posts the session values that VerifyOTPActivity saved in preferences and caches a successful
 * reply as a JSON string under "response_data". Tagged tiles and the admin button route to other
 * activities through callPlaceOrder and callAdminView.
 */
package com.melremex.simpolo;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.melremex.simpolo.admin.AdminActivity;
import com.melremex.simpolo.event.EventDetailActivity;
import com.melremex.simpolo.product.PlaceOrderActivity;
import com.melremex.simpolo.product.ProductModel;
import com.melremex.simpolo.volleyRequest.CustomRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends BaseAppCompactActivity {

    ArrayList<ProductModel> productModelArrayList = new ArrayList<>();
    /**
     * Visible only for the admin role; initView sets it.
     */
    Button butAdmin;
    /**
     * Bound to R.id.layoutPrice; visible for the admin and sales roles.
     */
    LinearLayout layoutBottom;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_main);
        initView();
        getSupportActionBar().hide();
        if(isNetworkAvailable(getApplicationContext())) {
            loadData();
        } else{
            preToast(getString(R.string.no_internet));
        }
    }



    private void initView() {
        butAdmin = findViewById(R.id.butAdmin);
        layoutBottom = findViewById(R.id.layoutPrice);
        // The role is lower-cased with Locale.US, so "Admin" or "ADMIN" also match. Outcomes:
        // admin shows both views, sales shows only the bottom layout, and dealer or any other or
        // unset role hides both.
        if(getPref("pref_role", "").toLowerCase(Locale.US).equals("admin")) {
            butAdmin.setVisibility(View.VISIBLE);
            layoutBottom.setVisibility(View.VISIBLE);
        } else if(getPref("pref_role", "").toLowerCase(Locale.US).equals("dealer")) {
            butAdmin.setVisibility(View.GONE);
            layoutBottom.setVisibility(View.GONE);
        }  else if(getPref("pref_role", "").toLowerCase(Locale.US).equals("sales")) {
            butAdmin.setVisibility(View.GONE);
            layoutBottom.setVisibility(View.VISIBLE);
        } else{
            butAdmin.setVisibility(View.GONE);
            layoutBottom.setVisibility(View.GONE);
        }
    }

    private void loadData() {
        startDialog();

        RequestQueue queue = Volley.newRequestQueue(getApplicationContext());
        Map<String, String> param = new HashMap<>();
        // All four values come from preferences written after OTP verification; until then they
        // default to empty strings.
        param.put("token", getPref("pref_token", ""));
        param.put("user_id", getPref("pref_simpolo_user_id", "") );
        param.put("zone", getPref("pref_zone", ""));
        param.put("role", getPref("pref_role", ""));
        CustomRequest jsonRequest = new CustomRequest(Request.Method.POST, "http://api.example/simpolo/getProductDetails.php"
                , param, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                closeDialog();
                try {
                    String status = response.getString("status");
                    // Status "2" passes the server message to alertBoxLogOut. Status "1" stores
                    // the whole reply, re-serialised, under "response_data" without reading "msg".
                    // Any other status shows "msg" in an alert. A reply without "status", or
                    // without "msg" where it is read, ends in the retry toast.
                    if(status.equals("2")) {
                        String msg = response.getString("msg");
                        alertBoxLogOut(msg);
                    } else {
                        if(status.equals("1")) {
                            updatePref("response_data", response.toString());
                        } else {
                        String msg = response.getString("msg");
                            alertBox(msg);
                        }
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
        // The same policy as the other requests here: one attempt with a 60-second timeout.
        jsonRequest.setRetryPolicy(new DefaultRetryPolicy(60000,
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        queue.add(jsonRequest);
    }

    /**
     * Public and taking a View so it can serve as a click handler; the tapped view must carry a
     * tag, which is read as a string. Tags "1" to "4" open the event, order, scheme and price list
     * screens. Any other tag, such as "5", shows "Coming soon".
     */
    public void callPlaceOrder(View view) {
        String position = view.getTag().toString();
        if(position.equals("1")) {
            startActivity(new Intent(getApplicationContext(), EventDetailActivity.class));
        } else if(position.equals("2")) {
            startActivity(new Intent(getApplicationContext(), PlaceOrderActivity.class));
        } else if(position.equals("3")) {
            startActivity(new Intent(getApplicationContext(), SchemeActivity.class));
        } else if(position.equals("4")) {
            startActivity(new Intent(getApplicationContext(), PriceListActivity.class));
        } else{
            preToast("Coming soon");
        }
    }

    /**
     * Click handler for the admin button; it opens AdminActivity with no extras.
     */
    public void callAdminView(View view) {
        startActivity(new Intent(getApplicationContext(), AdminActivity.class));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_home_admin, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Menu route to the same AdminActivity that callAdminView opens.
            case R.id.action_admin:
                startActivity(new Intent(getApplicationContext(), AdminActivity.class));
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

}
