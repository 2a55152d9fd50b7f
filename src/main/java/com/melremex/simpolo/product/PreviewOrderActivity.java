/*
 * Rebuilds the order summary from the Intent extras set by the order screen and lists only the
 * rows whose box count is non-zero. On Confirm it posts the product string and dealer id to the
 * order endpoint. The box counts in finalBoxList line up by index with the products in list. The
 * progress dialog brackets the request, and the server's status field decides whether OK in the
 * reply dialog closes the screen.
 */
package com.melremex.simpolo.product;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.TextView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.melremex.simpolo.BaseAppCompactActivity;
import com.melremex.simpolo.R;
import com.melremex.simpolo.volleyRequest.CustomRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows the order that PlaceOrderActivity hands over (dealer, form, the rows with a non-zero box
 * count and the total) and sends it once confirmed.
 */
public class PreviewOrderActivity extends BaseAppCompactActivity {

    @Override
    @SuppressWarnings("unchecked")
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_preview_order);
        setUpActionBar("Preview Order");

        final Intent intent = getIntent();
        // Both lists are required and must have the same length and order, because
        // finalBoxList.get(i) is matched with list.get(i).
        ArrayList<ProductModel> list = (ArrayList<ProductModel>) intent.getSerializableExtra("list");
        ArrayList<Integer> finalBoxList = (ArrayList<Integer>) intent.getSerializableExtra("finalBoxList");

        ((TextView) findViewById(R.id.textDealer)).setText(intent.getStringExtra("dist_name"));
        ((TextView) findViewById(R.id.textMobile)).setText(intent.getStringExtra("mobile"));
        ((TextView) findViewById(R.id.textCity)).setText(intent.getStringExtra("city"));
        ((TextView) findViewById(R.id.textForm)).setText(intent.getStringExtra("form_name"));

        StringBuilder rows = new StringBuilder();
        // With counts [3, 1, 0], only rows 0 and 1 are added, for example "Marble Statuario (800 X
        // 1600): 3 boxes". The trim afterwards drops the last newline.
        for (int i = 0; i < finalBoxList.size(); i++) {
            if (finalBoxList.get(i) != 0) {
                ProductModel product = list.get(i);
                rows.append(product.getCollection()).append(" ").append(product.getDesign_name())
                        .append(" (").append(product.getCategory_size()).append("): ")
                        .append(finalBoxList.get(i)).append(" boxes\n");
            }
        }
        ((TextView) findViewById(R.id.textRows)).setText(rows.toString().trim());
        ((TextView) findViewById(R.id.textBoxTotal)).setText("Total boxes: " + intent.getIntExtra("mTotal", 0));

        findViewById(R.id.btnConfirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Connectivity is checked first, so when offline no progress dialog opens and only
                // a toast appears.
                if (isNetworkAvailable(getApplicationContext())) {
                    // product_id is the packed string built by the order screen, for example
                    // "12:3,15:1" in the tests, where the typed counts 3 and 1 follow each colon.
                    sendOrder(intent.getStringExtra("product_id"), intent.getStringExtra("dist_id"));
                } else {
                    preToast(getString(R.string.no_internet));
                }
            }
        });
    }

    /**
     * A new RequestQueue is built for each send. The reply is delivered on the main thread, where
     * it closes the dialog and shows the server's message.
     */
    private void sendOrder(String productList, String distId) {
        startDialog();
        RequestQueue queue = Volley.newRequestQueue(getApplicationContext());

        Map<String, String> params = new HashMap<>();
        // The token and user id come from preferences stored at login and go with every order.
        params.put("token", getPref("pref_token", ""));
        params.put("user_id", getPref("pref_simpolo_user_id", "1"));
        params.put("product_id", productList);
        params.put("dist_id", distId);

        CustomRequest placeOrder = new CustomRequest(Request.Method.POST, "http://api.example/simpolo/placeOrder.php"
                , params, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                closeDialog();
                try {
                    String status = response.getString("status");
                    String message = response.getString("msg");
                    // A status of "1" is success, and OK then finishes the preview. Any other
                    // status shows the message and leaves the screen open.
                    if (status.equals("1")) {
                        alertBoxFinish(message);
                    } else {
                        alertBox(message);
                    }
                } catch (JSONException e) {
                    preToast(getString(R.string.try_again));
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Network failures, timeouts and non-JSON bodies (which CustomRequest turns into
                // ParseError) all end here.
                closeDialog();
                preToast(getString(R.string.try_again));
            }
        });
        // One attempt of up to 60 seconds. With zero retries, Volley never sends the same order to
        // a slow server a second time.
        placeOrder.setRetryPolicy(new DefaultRetryPolicy(60000,
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        queue.add(placeOrder);
    }
}
