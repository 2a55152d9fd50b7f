/*
 * Screen for building a multi-product order: it loads products and dealers from a JSON response
 * kept in preferences, lets the user pick a dealer and then one of seven order forms, and lists
 * that form's products with editable box counts. The counts sit in boxList, index-aligned with
 * categoryList and shared with OrderAdapter, which calls updateTotalView on every edit. That
 * copies the counts into finalBoxList, sums them and shows the order button only for a nonzero
 * total. Pressing the button encodes the nonzero counts as "id:boxes" pairs and opens
 * PreviewOrderActivity; a single-product path posts one order directly with Volley.
 */
package com.melremex.simpolo.product;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PlaceOrderActivity extends BaseAppCompactActivity {

    Button btnOrder,butOrder1,butOrder2,butOrder3,butOrder4,butOrder5,butOrder6,butOrder7;
    ImageView imgProduct;
    TextView textPrice,textTotal,textMobile,textCity,textBoxTotal;
    /**
     * selectBox keeps the last nonempty single-product box count, starting at "1"; dist_id starts
     * at "1" until a dealer is chosen.
     */
    String selectProductID,selectBox = "1",dist_id = "1",dist_name,selectedZone,form_name;
    Double modelPrice;
    EditText editBox;
    LinearLayout layoutPlaceOrder, layoutPrice, layoutCategory, layoutOrderForm, layoutList,layoutPlaceOrderMain ;
    Spinner spinnerCollection, spinnerDesign;
    Spinner spinnerDealer;
    ListView listOrders;
    /**
     * Every product parsed from the stored response; callForm filters it into categoryList for the
     * chosen form.
     */
    ArrayList<ProductModel> productModelArrayList = new ArrayList<>();
    ArrayList<String> sizeList = new ArrayList<>();
    ArrayList<ProductModel> categoryList = new ArrayList<>();
    ArrayList<DealerModel> dealerList = new ArrayList<>();
    /**
     * boxList is the live per-row count list edited by OrderAdapter; finalBoxList is the copy
     * taken on each edit and read when the order string is built.
     */
    ArrayList<Integer> boxList = new ArrayList<>();
    ArrayList<Integer> finalBoxList = new ArrayList<>();

    /**
     * Sum of the current box counts, passed on to the preview screen.
     */
    Integer mTotal = 0;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_place_order);
        setUpActionBar("Place Order");

        initView();
        updateView();
    }


    private void updateView() {
        // Expects the cached response to hold msg.product and msg.dealer arrays. A missing key or
        // malformed JSON throws JSONException, which is only printed, so the lists keep whatever
        // was parsed before it and the dealer spinner is never set up.
        String data = getPref("response_data","");

        try {
            JSONObject root = new JSONObject(data);

            JSONObject msg = root.getJSONObject("msg");

            JSONArray arrayProduct = msg.getJSONArray("product");

            for (int i=0;i<arrayProduct.length();i++) {

                JSONObject object = arrayProduct.getJSONObject(i);
                ProductModel productModel = new ProductModel();
                productModel.setId(object.getString("id"));
                productModel.setOrder_form(object.getString("order_form"));
                productModel.setIcon_name(object.getString("icon_name"));
                productModel.setCollection(object.getString("collection"));
                productModel.setCategory_size(object.getString("category_size"));
                productModel.setDesign_name(object.getString("design_name"));

                productModelArrayList.add(productModel);
            }

            JSONArray dealerArray = msg.getJSONArray("dealer");

            // With two or more dealers a "Select Dealer" placeholder goes at index 0, so spinner
            // positions 1..n map to the server's dealers; e.g. three dealers give a list of four.
            // With zero or one dealer no placeholder is added.
            if (dealerArray.length() != 0 && dealerArray.length() != 1)
                dealerList.add(putDealer());

            for (int i=0;i<dealerArray.length();i++) {
                DealerModel dealerModel = new DealerModel();

                JSONObject object = dealerArray.getJSONObject(i);
                dealerModel.setId(object.getString("id"));
                dealerModel.setName(object.getString("name"));
                dealerModel.setParty_name(object.getString("party_name"));
                dealerModel.setMobile(object.getString("mobile"));
                dealerModel.setCity(object.getString("city"));

                dealerList.add(dealerModel);
            }

            // A single dealer has no placeholder in front of it, so its details and the order
            // forms are shown straight away.
            if (dealerList.size() == 1) {
                findViewById(R.id.layoutOtherDetails).setVisibility(View.VISIBLE);
                textMobile.setText("Mobile: "+dealerList.get(0).getMobile());
                textCity.setText("City: "+dealerList.get(0).getCity());
                layoutOrderForm.setVisibility(View.VISIBLE);
            }

            updateDealerView();



        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void updateDealerView() {
        ArrayAdapter<DealerModel> dataAdapterDealer = new ArrayAdapter<DealerModel>
                (this, android.R.layout.simple_spinner_item, dealerList);
        dataAdapterDealer.setDropDownViewResource
                (android.R.layout.simple_spinner_dropdown_item);
        spinnerDealer.setAdapter(dataAdapterDealer);
        spinnerDealer.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Any new selection hides the product list, so rows from the previous dealer do
                // not stay on screen.
                layoutList.setVisibility(View.GONE);
                // Position 0 is the placeholder when several dealers exist, so it hides the
                // details and forms; with only one dealer, position 0 is that dealer, and the else
                // branch selects it instead.
                if (position != 0) {
                    // Clears the price section and the order panels so a form has to be picked
                    // again for the new dealer.
                    hideEverything();
                    findViewById(R.id.layoutOtherDetails).setVisibility(View.VISIBLE);
                    textMobile.setText("Mobile: "+dealerList.get(position).getMobile());
                    textCity.setText("City: "+dealerList.get(position).getCity());
                    dist_id = dealerList.get(position).getId();
                    dist_name = dealerList.get(position).getParty_name();
                    layoutOrderForm.setVisibility(View.VISIBLE);
                } else {
                    findViewById(R.id.layoutOtherDetails).setVisibility(View.GONE);
                    layoutOrderForm.setVisibility(View.GONE);
                    if (dealerList.size() == 1) {
                        findViewById(R.id.layoutOtherDetails).setVisibility(View.VISIBLE);
                        textMobile.setText("Mobile: " + dealerList.get(0).getMobile());
                        textCity.setText("City: " + dealerList.get(0).getCity());
                        layoutOrderForm.setVisibility(View.VISIBLE);
                        dist_id = dealerList.get(0).getId();
                        dist_name = dealerList.get(0).getParty_name();
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

    public void callForm(View view) {
        // Both lists are cleared in place rather than replaced, because the new adapter and
        // updateTotalView work on these same objects.
        boxList.clear();categoryList.clear();
        findViewById(R.id.layoutCollection).setVisibility(View.GONE);
        findViewById(R.id.layoutDesign).setVisibility(View.GONE);
        layoutPrice.setVisibility(View.GONE);
        btnOrder.setVisibility(View.GONE);
        textBoxTotal.setText("0");

        resetFormButton();

        // The button's tag "1" to "7" picks the form; e.g. tag "3" selects products whose
        // order_form equals "ORDER FORM-3" and highlights butOrder3. Any other tag leaves
        // selectedFORM empty, so no product matches and the list is empty.
        String val = view.getTag().toString();
        String selectedFORM = "";

        if (val.equals("1")) {
            selectedFORM = "ORDER FORM-1";
            butOrder1.setBackgroundResource(R.drawable.button_select_green);
            butOrder1.setTextColor(getResources().getColor(R.color.grey_white_1000));
            form_name = butOrder1.getText().toString();
        }
        else if (val.equals("2")) {
            selectedFORM = "ORDER FORM-2";
            butOrder2.setBackgroundResource(R.drawable.button_select_green);
            butOrder2.setTextColor(getResources().getColor(R.color.grey_white_1000));
            form_name = butOrder2.getText().toString();
        }
        else if (val.equals("3")) {
            selectedFORM = "ORDER FORM-3";
            butOrder3.setBackgroundResource(R.drawable.button_select_green);
            butOrder3.setTextColor(getResources().getColor(R.color.grey_white_1000));
            form_name = butOrder3.getText().toString();
        }
        else if (val.equals("4")) {
            selectedFORM = "ORDER FORM-4";
            butOrder4.setBackgroundResource(R.drawable.button_select_green);
            butOrder4.setTextColor(getResources().getColor(R.color.grey_white_1000));
            form_name = butOrder4.getText().toString();
        }
        else if (val.equals("5")) {
            selectedFORM = "ORDER FORM-5";
            butOrder5.setBackgroundResource(R.drawable.button_select_green);
            butOrder5.setTextColor(getResources().getColor(R.color.grey_white_1000));
            form_name = butOrder5.getText().toString();
        }
        else if (val.equals("6")) {
            selectedFORM = "ORDER FORM-6";
            butOrder6.setBackgroundResource(R.drawable.button_select_green);
            butOrder6.setTextColor(getResources().getColor(R.color.grey_white_1000));
            form_name = butOrder6.getText().toString();
        }
        else if (val.equals("7")) {
            selectedFORM = "ORDER FORM-7";
            butOrder7.setBackgroundResource(R.drawable.button_select_green);
            butOrder7.setTextColor(getResources().getColor(R.color.grey_white_1000));
            form_name = butOrder7.getText().toString();
        }

        // Each matching product gets a count of 0 at the same index, keeping boxList aligned with
        // categoryList.
        for (int i=0; i<productModelArrayList.size(); i++) {
            if (productModelArrayList.get(i).getOrder_form().equals(selectedFORM)) {
                categoryList.add(productModelArrayList.get(i));
                boxList.add(0);
            }
        }

        layoutPlaceOrderMain.setVisibility(View.VISIBLE);
        layoutPlaceOrder.setVisibility(View.VISIBLE);
        listOrders.setVisibility(View.VISIBLE);
        layoutList.setVisibility(View.VISIBLE);

        // A fresh adapter binds the filtered products and their counts, replacing the rows of any
        // earlier form.
        OrderAdapter adapter = new OrderAdapter(categoryList, boxList,this);
        listOrders.setAdapter(adapter);
    }

    /**
     * Returns all seven form buttons to the unselected background and grey text before callForm
     * highlights the chosen one.
     */
    private void resetFormButton() {
        // Reset
        butOrder1.setBackgroundResource(R.drawable.but_new_default);
        butOrder2.setBackgroundResource(R.drawable.but_new_default);
        butOrder3.setBackgroundResource(R.drawable.but_new_default);
        butOrder4.setBackgroundResource(R.drawable.but_new_default);
        butOrder5.setBackgroundResource(R.drawable.but_new_default);
        butOrder6.setBackgroundResource(R.drawable.but_new_default);
        butOrder7.setBackgroundResource(R.drawable.but_new_default);

        butOrder1.setTextColor(getResources().getColor(R.color.grey_600));
        butOrder2.setTextColor(getResources().getColor(R.color.grey_600));
        butOrder3.setTextColor(getResources().getColor(R.color.grey_600));
        butOrder4.setTextColor(getResources().getColor(R.color.grey_600));
        butOrder5.setTextColor(getResources().getColor(R.color.grey_600));
        butOrder6.setTextColor(getResources().getColor(R.color.grey_600));
        butOrder7.setTextColor(getResources().getColor(R.color.grey_600));
    }

    /**
     * Runs when a dealer is picked: hides the price section and both order panels.
     */
    private void hideEverything() {
        resetSizeButton();
        layoutPlaceOrderMain.setVisibility(View.GONE);
        layoutPlaceOrder.setVisibility(View.GONE);
    }

    /**
     * Builds the placeholder entry for spinner index 0, with empty id, name and mobile; city is
     * left unset.
     */
    private DealerModel putDealer() {
        DealerModel dealerModel = new DealerModel();
        dealerModel.setId("");
        dealerModel.setName("");
        dealerModel.setParty_name("Select Dealer");
        dealerModel.setMobile("");

        return dealerModel;
    }

    /**
     * Binds views, hides the order form until a dealer is known, and hides the order button until
     * updateTotalView sees a nonzero total. The zone preference defaults to "West-A". Must run
     * before updateView, which writes into textMobile, textCity, layoutOrderForm and
     * spinnerDealer.
     */
    private void initView() {
        selectedZone = getPref("pref_zone","West-A");

        layoutPlaceOrder = findViewById(R.id.layoutPlaceOrder);
        layoutPlaceOrderMain = findViewById(R.id.layoutPlaceOrderMain);
        imgProduct = findViewById(R.id.imgProduct);
        btnOrder = findViewById(R.id.btnOrder);
        textPrice = findViewById(R.id.textPrice);
        textTotal = findViewById(R.id.textTotal);
        editBox = findViewById(R.id.editBox);
        layoutPrice = findViewById(R.id.layoutPrice);
        layoutCategory = findViewById(R.id.layoutCategory);
        spinnerDealer = findViewById(R.id.spinnerDealer);
        textBoxTotal = findViewById(R.id.textBoxTotal);
        layoutOrderForm = findViewById(R.id.layoutOrderForm);
        layoutOrderForm.setVisibility(View.GONE);
        textMobile = findViewById(R.id.textMobile);
        textCity = findViewById(R.id.textCity);
        butOrder1 = findViewById(R.id.butOrder1);
        butOrder2 = findViewById(R.id.butOrder2);
        butOrder3 = findViewById(R.id.butOrder3);
        butOrder4 = findViewById(R.id.butOrder4);
        butOrder5 = findViewById(R.id.butOrder5);
        butOrder6 = findViewById(R.id.butOrder6);
        butOrder7 = findViewById(R.id.butOrder7);
        listOrders = findViewById(R.id.listOrders);
        layoutList = findViewById(R.id.layoutList);

        btnOrder.setVisibility(View.GONE);

        // The single editBox drives the single-product price total through updateTotalVal.
        editBox.addTextChangedListener(new TextWatcher() {

            public void afterTextChanged(Editable s) {
                updateTotalVal(s.toString());
            }

            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
            }
        });

        spinnerCollection = findViewById(R.id.spinnerCollection);
        spinnerDesign = findViewById(R.id.spinnerDesign);

        sizeList.add("1200 X 2400");
        sizeList.add("800 X 1600");
        sizeList.add("900 X 1800");
        sizeList.add("1200 X 1800");
        sizeList.add("600 X 1200");
        sizeList.add("600 X 600");
        sizeList.add("195 X 1200");
        sizeList.add("800 X 800");



        // The order button goes through the network check before the preview is built.
        btnOrder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                callPlaceOrderApi();
            }
        });
    }



    /**
     * Copies the adapter's counts into finalBoxList and sums them; e.g. counts [0, 2, 5] give 7,
     * shown as " 7", and make the order button visible. A total of 0 hides it again.
     */
    public void updateTotalView(ArrayList<Integer> boxList) {
        finalBoxList.clear();
        finalBoxList.addAll(boxList);
        mTotal = 0;
        for (int i =0; i<boxList.size(); i++) {
            mTotal = mTotal + boxList.get(i);
        }
        textBoxTotal.setText(" "+mTotal);
        if (mTotal != 0) {
            btnOrder.setVisibility(View.VISIBLE);
        }
        else
            btnOrder.setVisibility(View.GONE);
    }




    public void resetSizeButton() {
        layoutPrice.setVisibility(View.GONE);
    }



    /**
     * Empty text is ignored, so clearing the field keeps the previous count. Otherwise the total
     * is modelPrice times the count, e.g. 250.0 and "4" show "Total: 1000.0"; the text must parse
     * as a whole number for Integer.valueOf.
     */
    private void updateTotalVal(String selectBoxVal) {

        if (!selectBoxVal.equals("")) {
            selectBox = selectBoxVal;

            textTotal.setText("Total: " + modelPrice * Integer.valueOf(selectBox));
        }
    }



    /**
     * Connectivity is checked through the base activity; without a network only a toast is shown
     * and no preview opens.
     */
    private void callPlaceOrderApi() {
        if (isNetworkAvailable(getApplicationContext())) {
            placeOrderNew();
        } else {
            preToast(getString(R.string.no_internet));
        }
    }

    /**
     * Drops the trailing comma left by the builder loop. On an empty string length() - 1 is -1 and
     * substring throws StringIndexOutOfBoundsException.
     */
    private static String removeLastChar(String s) {
        return s.substring(0, s.length() - 1);
    }

    private void placeOrderNew() {

        StringBuilder stringBuilder = new StringBuilder();

        // Only nonzero counts are encoded, using the index shared by finalBoxList and
        // categoryList; e.g. products with ids 5 and 9 ordered at 2 and 3 boxes give "5:2,9:3".
        for (int j=0; j<finalBoxList.size(); j++) {

            Integer boxVal = finalBoxList.get(j);
            if (boxVal != 0) {
                stringBuilder.append(categoryList.get(j).getId()).append(":").append(boxVal).append(",");
            }
        }

        // Reached only through the order button, which is visible only while the count sum is
        // nonzero; a nonzero sum means at least one nonzero entry, so the string is not empty
        // here.
        String product_list = removeLastChar(stringBuilder.toString());

        RequestQueue queue = Volley.newRequestQueue(getApplicationContext());

        Map<String, String> params = new HashMap<>();

        params.put("token", getPref("pref_token",""));
        params.put("user_id", getPref("pref_simpolo_user_id","1"));
        params.put("product_id", product_list);
        params.put("dist_id", dist_id);

        // The preview screen receives the encoded pairs, dealer id and name, form name and total,
        // plus both the product list and the count list so rows can be matched by index. City and
        // mobile are passed as the labelled text already on screen.
        Intent intent = new Intent(getApplicationContext(),PreviewOrderActivity.class);
        intent.putExtra("product_id",product_list);
        intent.putExtra("dist_id",dist_id);
        intent.putExtra("dist_name",dist_name);
        intent.putExtra("form_name",form_name);
        intent.putExtra("mTotal",mTotal);
        intent.putExtra("list",categoryList);
        intent.putExtra("finalBoxList",finalBoxList);
        intent.putExtra("city",textCity.getText().toString());
        intent.putExtra("mobile",textMobile.getText().toString());
        startActivity(intent);
    }

    /**
     * Single-product flow: needs a network and a box count that is neither empty nor "0" before
     * posting.
     */
    private void callPlaceOrderOld() {
        if (isNetworkAvailable(getApplicationContext())) {
            String val = editBox.getText().toString();
            if (!val.equals("") && !val.equals("0")) {
                placeOrder();
            }
            else
                preToast("Please enter no. of boxes");
        } else {
            preToast(getString(R.string.no_internet));
        }
    }

    private void placeOrder() {
        // The dist_id parameter here is the selected spinner item's string form, not a dealer id
        // field.
        String dealerID_name = spinnerDealer.getSelectedItem().toString();
        startDialog();

        RequestQueue queue = Volley.newRequestQueue(getApplicationContext());

        Map<String, String> params = new HashMap<>();

        params.put("token", getPref("pref_token",""));
        params.put("user_id", getPref("pref_simpolo_user_id","1"));
        params.put("product_id", selectProductID);
        params.put("dist_id", dealerID_name);
        params.put("price", String.valueOf(modelPrice));
        params.put("box", selectBox);
        // The total is price times boxes computed on the device, the same product updateTotalVal
        // displays.
        params.put("total", String.valueOf(modelPrice * Integer.valueOf(selectBox)));

        CustomRequest placeOrder = new CustomRequest(Request.Method.POST,
                "https://server.example/orders/placeOrderApp.php"
                , params, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                closeDialog();

                try {

                    // Status "1" means success and shows the server message through
                    // alertBoxFinish; any other status shows it through alertBox. A response
                    // missing either key goes to the catch, which shows a retry toast.
                    String status = response.getString("status");
                    if (status.equals("1")) {
                        String message = response.getString("msg");
                        alertBoxFinish(message);
                    } else {
                        String message = response.getString("msg");
                        alertBox(message);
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

        // The initial timeout is 60 000 ms with zero retries, so a slow or failed post is reported
        // once through the error listener.
        placeOrder.setRetryPolicy(new DefaultRetryPolicy(60000,
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        // Adding the request to the queue starts it; every callback path closes the dialog opened
        // by startDialog.
        queue.add(placeOrder);

    }
}
