package com.melremex.simpolo;

/** Shows the price list at the URL that login stored, as SchemeActivity shows the scheme. */
public class PriceListActivity extends SchemeActivity {

    public PriceListActivity() {
        title = "Price List";
        urlPref = "pref_pricelist";
    }
}
