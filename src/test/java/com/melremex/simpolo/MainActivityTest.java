/*
 * Tests the home screen after a full login: what it loads for the user's zone, which controls the
 * user's role reveals, how a stale token or an unreachable server is handled, and which screen
 * each tile, button and menu item opens. Tiles are found by their view tags "1" to "4".
 * callPlaceOrder is handed a view tagged "5" directly to reach its coming-soon branch.
 */
package com.melremex.simpolo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.melremex.simpolo.admin.AdminActivity;
import com.melremex.simpolo.event.EventDetailActivity;
import com.melremex.simpolo.product.PlaceOrderActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class MainActivityTest extends AppTest {

    @Test
    public void homeLoadsProductsAndDealersOfTheZone() throws Exception {
        // This user's zone gets only its own dealers. data is the raw reply that home stores under
        // response_data.
        MainActivity main = home("8765432109");
        String data = main.getPref("response_data", "");
        assertTrue(data.contains("Statuario"));
        assertTrue(data.contains("Das Traders"));
        assertFalse(data.contains("Shah Tiles"));
    }

    @Test
    public void roleDecidesAdminButtonAndPriceRow() throws Exception {
        // shown[i] holds the expected visibility of the admin button and of the price row for
        // mobiles[i].
        String[] mobiles = {"9876543210", "8765432109", "7654321098"};
        int[][] shown = {{View.VISIBLE, View.VISIBLE}, {View.GONE, View.GONE}, {View.GONE, View.VISIBLE}};
        for (int i = 0; i < mobiles.length; i++) {
            // Each pass runs a whole fresh login, and all three share this test's one server.
            MainActivity main = home(mobiles[i]);
            assertEquals(shown[i][0], main.findViewById(R.id.butAdmin).getVisibility());
            assertEquals(shown[i][1], main.findViewById(R.id.layoutPrice).getVisibility());
        }
    }

    @Test
    public void staleTokenLogsOut() throws Exception {
        VerifyOTPActivity verify = logIn("9876543210");
        // Overwrites the token after login but before home starts, so home's first request carries
        // a token the server rejects.
        verify.updatePref("pref_token", "stale");
        MainActivity main = start(MainActivity.class, next(verify, MainActivity.class));
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Your session has expired, please log in again",
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());

        // OK clears the whole preferences file and opens login in a cleared task, so the user id
        // and mobile read back empty.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        next(main, LoginActivity.class);
        assertEquals("", main.getPref("pref_simpolo_user_id", ""));
        assertEquals("", main.getPref("pref_simpolo_mobile", ""));
    }

    @Test
    public void unreachableApiAsksToTryAgain() throws Exception {
        VerifyOTPActivity verify = logIn("9876543210");
        // Stopping the server before home starts makes its request fail, so response_data stays
        // unset and a try-again toast appears.
        server.stop(0);
        MainActivity main = start(MainActivity.class, next(verify, MainActivity.class));
        waitForToast(main.getString(R.string.try_again));
        assertEquals("", main.getPref("response_data", ""));
    }

    @Test
    public void tilesOpenEventsOrderAndAdmin() throws Exception {
        MainActivity main = home("9876543210");
        View root = main.findViewById(android.R.id.content);

        // Tag "1" opens events and tag "2" opens the order screen. Each next consumes one started
        // intent, so the clicks and the next calls must stay in the same order.
        root.findViewWithTag("1").performClick();
        EventDetailActivity events = start(EventDetailActivity.class, next(main, EventDetailActivity.class));
        assertEquals("Events", events.getSupportActionBar().getTitle());
        root.findViewWithTag("2").performClick();
        next(main, PlaceOrderActivity.class);
        // For this user both the admin button and the admin menu item open the admin screen.
        main.findViewById(R.id.butAdmin).performClick();
        AdminActivity admin = start(AdminActivity.class, next(main, AdminActivity.class));
        assertEquals("Admin", admin.getSupportActionBar().getTitle());
        shadowOf(main).clickMenuItem(R.id.action_admin);
        next(main, AdminActivity.class);

        // No tile carries tag "5", so a bare view with that tag is passed straight to
        // callPlaceOrder to reach its coming-soon toast.
        View other = new View(main);
        other.setTag("5");
        main.callPlaceOrder(other);
        assertEquals("Coming soon", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void schemeAndPriceListShowStoredDocuments() throws Exception {
        MainActivity main = home("9876543210");
        View root = main.findViewById(android.R.id.content);

        // Tags "3" and "4" open the scheme and the price list, and each screen loads the URL that
        // this user's login stored for it.
        root.findViewWithTag("3").performClick();
        SchemeActivity scheme = start(SchemeActivity.class, next(main, SchemeActivity.class));
        assertEquals("http://docs.example/simpolo/scheme-west.pdf", loadedUrl(scheme));
        root.findViewWithTag("4").performClick();
        PriceListActivity prices = start(PriceListActivity.class, next(main, PriceListActivity.class));
        assertEquals("Price List", prices.getSupportActionBar().getTitle());
        assertEquals("http://docs.example/simpolo/pricelist-west.pdf", loadedUrl(prices));
    }

    /**
     * SchemeActivity sets a bare WebView as its whole content, so it is the first child of the
     * content frame. PriceListActivity is a subclass and is read the same way.
     */
    private static String loadedUrl(SchemeActivity screen) {
        ViewGroup content = screen.findViewById(android.R.id.content);
        return shadowOf((WebView) content.getChildAt(0)).getLastLoadedUrl();
    }
}
