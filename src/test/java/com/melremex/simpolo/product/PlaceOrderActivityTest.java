/*
 * Tests ordering end to end. From home, the order tile opens the order screen; a dealer is chosen,
 * an order form's products are listed, box counts are typed, and the order button hands the
 * preview an Intent. The preview shows that Intent's contents and then posts the order to the
 * server. fillOrder does these shared steps and returns that Intent, and orderScreen reaches the
 * order screen for any user. Spinner and list changes need the main looper idled before their
 * effects can be asserted.
 */
package com.melremex.simpolo.product;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.melremex.simpolo.AppTest;
import com.melremex.simpolo.MainActivity;
import com.melremex.simpolo.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

public class PlaceOrderActivityTest extends AppTest {

    @Test
    public void orderFormListsItsProductsAndTotalsBoxes() throws Exception {
        Intent preview = fillOrder();
        // Counts 3 and 1 in the first two rows of form 1 give the packed string "12:3,15:1", and
        // the dealer at spinner position 1 has id 101.
        assertEquals("12:3,15:1", preview.getStringExtra("product_id"));
        assertEquals("101", preview.getStringExtra("dist_id"));
        assertEquals("Shah Tiles", preview.getStringExtra("dist_name"));
        assertEquals("Order Form 1", preview.getStringExtra("form_name"));
    }

    @Test
    public void previewShowsOrderAndSendsIt() throws Exception {
        // The preview starts from the exact Intent the order screen sent.
        PreviewOrderActivity preview = start(PreviewOrderActivity.class, fillOrder());
        assertEquals("Shah Tiles", text(preview, R.id.textDealer));
        assertEquals("Mobile: 9822011111", text(preview, R.id.textMobile));
        assertEquals("Order Form 1", text(preview, R.id.textForm));
        // Only the two rows with counts appear, one per line, and the third row, where nothing was
        // typed, is left out.
        assertEquals("Marble Statuario (800 X 1600): 3 boxes\nOnyx Honey Onyx (600 X 1200): 1 boxes",
                text(preview, R.id.textRows));
        // 4 is the total of 3 + 1 that the order screen put in mTotal.
        assertEquals("Total boxes: 4", text(preview, R.id.textBoxTotal));

        preview.findViewById(R.id.btnConfirm).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The server's reply names the box total, and api.orders records the dealer id and product
        // string of each order it received.
        assertEquals("Order of 4 boxes placed for Shah Tiles", text(dialog.getWindow().getDecorView(), android.R.id.message));
        assertEquals("[101 12:3,15:1]", api.orders.toString());
        // The reply had a success status, so OK finishes the preview.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(preview.isFinishing());
    }

    @Test
    public void dealerChoiceShowsForms() throws Exception {
        PlaceOrderActivity several = orderScreen("9876543210");
        Spinner dealers = several.findViewById(R.id.spinnerDealer);
        // A user with several dealers starts on the placeholder at position 0, and the form area
        // stays hidden until a real dealer is chosen.
        assertEquals("Select Dealer", dealers.getSelectedItem().toString());
        assertEquals(View.GONE, several.findViewById(R.id.layoutOrderForm).getVisibility());
        // Position 2 shows that dealer's mobile and city and reveals the forms. Going back to
        // position 0 hides them again.
        select(dealers, 2);
        assertEquals("Mobile: 9822022222", text(several, R.id.textMobile));
        assertEquals("City: Surat", text(several, R.id.textCity));
        assertEquals(View.VISIBLE, several.findViewById(R.id.layoutOrderForm).getVisibility());
        select(dealers, 0);
        assertEquals(View.GONE, several.findViewById(R.id.layoutOrderForm).getVisibility());

        // A user with a single dealer has it selected at once, with its details and forms shown.
        PlaceOrderActivity one = orderScreen("8765432109");
        assertEquals("Das Traders", ((Spinner) one.findViewById(R.id.spinnerDealer)).getSelectedItem().toString());
        assertEquals("Mobile: 9833033333", text(one, R.id.textMobile));
        assertEquals("City: Kolkata", text(one, R.id.textCity));
        assertEquals(View.VISIBLE, one.findViewById(R.id.layoutOrderForm).getVisibility());
    }

    private PlaceOrderActivity orderScreen(String mobile) throws InterruptedException {
        MainActivity main = home(mobile);
        main.findViewById(android.R.id.content).findViewWithTag("2").performClick();
        PlaceOrderActivity order = start(PlaceOrderActivity.class, next(main, PlaceOrderActivity.class));
        // Idling lets the screen finish filling its spinner before callers read it.
        ShadowLooper.idleMainLooper();
        return order;
    }

    /** Chooses Shah Tiles and order form 1, types counts into its rows and presses the order button. */
    private Intent fillOrder() throws InterruptedException {
        PlaceOrderActivity order = orderScreen("9876543210");
        // Position 1, just after the placeholder, is the dealer the first two tests expect.
        select(order.findViewById(R.id.spinnerDealer), 1);
        Button form1 = order.findViewById(R.id.butOrder1);
        Button form2 = order.findViewById(R.id.butOrder2);
        ListView rows = order.findViewById(R.id.listOrders);
        View orderButton = order.findViewById(R.id.btnOrder);

        // Form 2 lists two products. Switching to form 1 must replace them with its three rows and
        // swap the button colours, giving form1 grey_white_1000 and form2 grey_600.
        form2.performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(2, rows.getAdapter().getCount());
        form1.performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(order.getResources().getColor(R.color.grey_white_1000), form1.getCurrentTextColor());
        assertEquals(order.getResources().getColor(R.color.grey_600), form2.getCurrentTextColor());
        // getChildCount counts only the rows laid out, so all three rows must fit on the screen.
        assertEquals(3, rows.getChildCount());
        assertEquals("Marble", text(rows.getChildAt(0), R.id.textCollection));

        EditText first = rows.getChildAt(0).findViewById(R.id.editBox);
        EditText second = rows.getChildAt(1).findViewById(R.id.editBox);
        // The total follows each edit: 3 + 1 = 4, then 3 once the second count is cleared. With no
        // counts at all the order button hides.
        first.setText("3");
        second.setText("1");
        assertEquals("4", text(order, R.id.textBoxTotal).trim());
        second.setText("");
        assertEquals("3", text(order, R.id.textBoxTotal).trim());
        first.setText("");
        assertEquals(View.GONE, orderButton.getVisibility());
        first.setText("3");
        second.setText("1");
        assertEquals(View.VISIBLE, orderButton.getVisibility());

        // A row scrolled out is reused for another product: it shows that product's count.
        View reused = rows.getAdapter().getView(2, rows.getChildAt(1), rows);
        // Reusing the row that showed product 1 for product 2, which has no count, shows an empty
        // box. Going back to products 0 and 1 shows 3 and 1 again, and the total stays 4, so
        // redrawing rows does not count them twice.
        assertEquals("", text(reused, R.id.editBox));
        reused = rows.getAdapter().getView(0, reused, rows);
        assertEquals("3", text(reused, R.id.editBox));
        reused = rows.getAdapter().getView(1, reused, rows);
        assertEquals("1", text(reused, R.id.editBox));
        assertEquals("4", text(order, R.id.textBoxTotal).trim());

        // next consumes the preview Intent started by this click and checks its target.
        orderButton.performClick();
        return next(order, PreviewOrderActivity.class);
    }

    private static void select(Spinner spinner, int position) {
        // setSelection posts the selection callback, and idling the looper runs it so the screen
        // reacts before the caller asserts.
        spinner.setSelection(position);
        ShadowLooper.idleMainLooper();
    }

    /**
     * Searches the whole window, so an id anywhere on the screen is found.
     */
    private static String text(Activity screen, int id) {
        return text(screen.getWindow().getDecorView(), id);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }
}
