/*
 * Drives the app's account, checkout, order, address book and info screens end to end under
 * Robolectric, against a running shop that the tests also query directly through shop(...). Each
 * test starts an activity, acts through its views and waits with waitUntil for the asynchronous
 * answers. It then checks the screen, the saved prefs (login id and cart_id), the local
 * ProductCartDao table and the shop's own records. confirmStep, shared by the checkout tests,
 * leaves a CheckoutActivity at the confirm step with its total shown. Two tests stop the shop to
 * bring up the error and retry views.
 */
package com.talrilix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.talrilix.android.models.ProductCartDao;
import com.talrilix.android.utils.Utils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;

import standin.shop.StandInShop;

/**
 * Account, checkout, my orders and product history, address
 * book, info pages. Each starts the screen its user starts and checks what it shows, the local
 * prefs and cart, and the shop's state.
 */
public class AccountCheckoutJobsTest extends ShopTestBase {

    @Test
    public void registerLogInAndLogOut() throws Exception {
        // Registration is opened from the login screen, so that its result can later be handed
        // back to that screen.
        LoginActivity first = start(LoginActivity.class, null);
        first.findViewById(R.id.btn_register).performClick();
        RegisterActivity reg = (RegisterActivity) next(first);
        idle();
        type(reg, R.id.inp_firstname, "Budi");
        type(reg, R.id.inp_lastname, "Santoso");
        type(reg, R.id.inp_email, "budi@example.com");
        // The confirmation differs from the email by its last letter, so the first submit must
        // fail on the form and make no account.
        type(reg, R.id.inp_email_confirm, "budi@example.co");
        type(reg, R.id.inp_password, "rahasia456");
        ((Spinner) reg.findViewById(R.id.sp_day)).setSelection(15);
        ((Spinner) reg.findViewById(R.id.sp_month)).setSelection(3);
        ((Spinner) reg.findViewById(R.id.sp_year)).setSelection(10);
        reg.findViewById(R.id.cb_tos).performClick();
        reg.findViewById(R.id.btn_register).performClick();
        idle();
        // The mismatch shows as the field's error, the screen stays open and no id is saved.
        assertEquals("Pastikan email Anda cocok", ((EditText) reg.findViewById(R.id.inp_email_confirm)).getError());
        assertFalse(reg.isFinishing());
        assertFalse(Utils.isLoggedIn(app()));

        // With the emails matching, the second submit registers and the screen closes by itself.
        type(reg, R.id.inp_email_confirm, "budi@example.com");
        reg.findViewById(R.id.btn_register).performClick();
        waitUntil(reg::isFinishing);
        int newId = Utils.getLoggedInId(app());
        // The saved id must equal the id the shop returns when logging in with the new email and
        // password, which shows the account was made with that password.
        assertEquals("" + newId, shop("customapi_customers.login", "budi@example.com", "rahasia456"));
        // Passing the register screen's result code to the login screen plays the return of
        // startActivityForResult. A signed-up user then closes the login screen with RESULT_OK.
        shadowOf(first).receiveResult(reg.getIntent(), shadowOf(reg).getResultCode(), null);
        assertTrue(first.isFinishing()); // signed up is logged in: the login screen closes too
        assertEquals(Activity.RESULT_OK, shadowOf(first).getResultCode());

        // Clearing every pref drops the new login, so the next part starts logged out.
        Utils.deleteAllPref(app());
        LoginActivity login = start(LoginActivity.class, null);
        type(login, R.id.inp_email, "sari@example.com");
        // A wrong password leaves the user logged out and shows the shop's own message as a toast.
        type(login, R.id.inp_password, "salah");
        login.findViewById(R.id.btn_login).performClick();
        waitUntil(() -> "Invalid login or password.".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(Utils.isLoggedIn(app()));
        type(login, R.id.inp_password, "rahasia123");
        login.findViewById(R.id.btn_login).performClick();
        waitUntil(login::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        // The right password logs in as customer 7, the account the later tests use through
        // logIn(7).
        assertEquals(7, Utils.getLoggedInId(app()));

        // A cart id and a cart row are planted so that logout can be seen to clear both.
        Utils.saveToPref(app(), "cart_id", 3);
        cartRow("13", "TL-KAOS-001", 79000, 1);
        ActivityController<MainActivity> controller = main();
        MainActivity main = controller.get();
        main.findViewById(R.id.btn_logout).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Confirming the logout dialog must remove the login, the cart id and every local cart
        // row, then close MainActivity and start LoginActivity.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(Utils.isLoggedIn(app()));
        assertEquals(0, Utils.getPrefInt(app(), "cart_id"));
        assertEquals(0, ProductCartDao.count(ProductCartDao.class));
        assertTrue(main.isFinishing());
        assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        // The controller takes the activity through the rest of its lifecycle, so it does not
        // outlive the test.
        controller.pause().stop().destroy();
    }

    @Test
    public void checkoutWithStoreCreditAndCoupons() throws Exception {
        // confirmStep leaves customer 7 with two shirts at 79.000, the 50.000 store credit ticked
        // and the first payment method chosen.
        final CheckoutActivity co = confirmStep();
        // The quote id is read now because placing the order clears cart_id, and the placed order
        // must carry this same id.
        int quote = Utils.getPrefInt(app(), "cart_id");
        final TextView total = (TextView) co.findViewById(R.id.tv_total);
        assertEquals("Rp 117.000", total.getText().toString()); // 158.000 + 9.000 shipping - 50.000 credit
        List<String> lines = texts(co.findViewById(R.id.layout_price));
        // The price lines come as label and value pairs, with the store credit as a negative
        // amount.
        assertEquals(List.of("Subtotal", "Rp 158.000", "Shipping", "Rp 9.000", "Kredit Tersimpan", "Rp -50.000"), lines);
        assertEquals("Transfer Bank", ((TextView) co.findViewById(R.id.tv_payment_method)).getText().toString());

        // An unknown coupon leaves the total as it was, and the toast names the code.
        type(co, R.id.inp_coupon, "SALAH");
        co.findViewById(R.id.btn_coupon_apply).performClick();
        waitUntil(() -> "Kode kupon \"SALAH\" tidak valid.".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("Rp 117.000", total.getText().toString());
        // 15.800 is a tenth of the 158.000 subtotal: 117.000 minus 15.800 gives 101.200.
        type(co, R.id.inp_coupon, "HEMAT10");
        co.findViewById(R.id.btn_coupon_apply).performClick();
        waitUntil(() -> "Rp 101.200".equals(total.getText().toString())); // 15.800 off
        assertTrue(texts(co.findViewById(R.id.layout_price)).contains("Rp -15.800"));

        // Placing the order closes checkout and starts WebActivity, whose url carries the order's
        // values in its query string.
        co.findViewById(R.id.btn_next).performClick();
        waitUntil(co::isFinishing);
        Intent web = shadowOf(co).getNextStartedActivity();
        String url = web.getStringExtra(WebActivity.EXTRA_URL);
        assertTrue(url, url.startsWith(app().getString(R.string.shop_base_url) + "sa/gateToPayment.php?"));
        // bill_total is written as the double 101200.0, and the space in the customer's name is
        // percent-encoded as %20.
        assertTrue(url, url.contains("&paymentMethod=banktransfer&order_id=100000022&bill_total=101200.0&bill_reff=100000022"
                + "&cust_name=Sari%20Wulandari"));
        // After the order, both the local cart and the saved cart id are empty.
        assertEquals(0, ProductCartDao.count(ProductCartDao.class));
        assertEquals(0, Utils.getPrefInt(app(), "cart_id"));
        // sales_order.list takes an array of filters. The last entry in its answer is taken as the
        // order just placed.
        Object[] orders = (Object[]) shop("sales_order.list", (Object) new Object[]{Map.of("customer_id", 7)});
        Map<?, ?> placed = (Map<?, ?>) orders[orders.length - 1];
        assertEquals("100000022", placed.get("increment_id"));
        assertEquals(101200.0, placed.get("grand_total"));
        assertEquals(quote, placed.get("quote_id"));
        // The 50.000 credit is used up by this order, so the balance reads zero.
        assertEquals(0.0, shop("storecredit.balance", 7, 1));

        // Starting the captured intent checks that the title is built from the order number and
        // that the WebView loads the very same url.
        WebActivity page = (WebActivity) start(WebActivity.class, web);
        assertEquals("Payment #100000022", ((TextView) page.findViewById(R.id.toolbar_title)).getText().toString());
        assertEquals(url, shadowOf((WebView) page.findViewById(R.id.webview)).getLastLoadedUrl());
    }

    /** A coupon the shop does not answer: its error and retry show inline, with no dialog over them. */
    @Test
    public void couponWhileTheShopIsDownLeavesTheRetryInReach() throws Exception {
        final CheckoutActivity co = confirmStep();
        StandInShop.ensureRunning().stop(); // the next test's setup starts it again
        type(co, R.id.inp_coupon, "HEMAT10");
        co.findViewById(R.id.btn_coupon_apply).performClick();
        // The progress view's texts include the retry label only once it has switched to its error
        // state.
        waitUntil(() -> texts(co.findViewById(R.id.view_progress)).contains("Coba Lagi"));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    /** Addresses the shop does not answer: the error and its retry show in place of the list. */
    @Test
    public void addressesWhileTheShopIsDownOfferARetry() throws Exception {
        // The shop is stopped before the screen opens, so the first address load fails.
        logIn(7);
        StandInShop.ensureRunning().stop();
        CheckoutActivity co = start(CheckoutActivity.class, null);
        View progress = co.findViewById(R.id.view_progress_comment);
        waitUntil(() -> texts(progress).contains("Coba Lagi"));
        // With the shop running again, pressing the progress view's third child retries the load,
        // and the first address ends up checked.
        StandInShop.ensureRunning();
        ((ViewGroup) progress).getChildAt(2).performClick();
        ListView addresses = (ListView) co.findViewById(R.id.list);
        waitUntil(() -> addresses.getCheckedItemPosition() == 0);
    }

    @Test
    public void myOrdersDetailReorderAndProductHistory() throws Exception {
        logIn(7);
        MyOrdersActivity orders = start(MyOrdersActivity.class, null);
        final ListView list = (ListView) orders.findViewById(R.id.list);
        // Customer 7 has a single order in the shop.
        waitUntil(() -> list.getCount() == 1);
        // A row shows the order number, a short date, the total with its currency code, and the
        // status.
        assertEquals(List.of("#100000021", "14 Mar 24", "IDR 545.000", "Status complete"), texts(row(list, 0)));
        list.performItemClick(row(list, 0), 0, 0);
        Activity detail = next(orders);
        TextView total = waitForText(detail, R.id.tv_total);
        assertEquals("Rp 545.000", total.getText().toString());
        // The total 545.000 is the 536.000 subtotal plus 9.000 shipping.
        assertEquals(List.of("Subtotal", "Rp 536.000", "Shipping & Handling (Kurir - TIKI/JNE)", "Rp 9.000"),
                texts(detail.findViewById(R.id.layout_price)));
        ViewGroup items = (ViewGroup) detail.findViewById(R.id.layout_products);
        // Three items were ordered; the first is two shirts at 79.000, 158.000 in all.
        assertEquals(3, items.getChildCount());
        assertEquals(List.of("Kaos Polos Premium", "Jumlah:", "2", "Rp 79.000", "Rp 158.000"), texts(items.getChildAt(0)));

        // Reorder puts each ordered item into the local cart with its ordered quantity, so the
        // shirt row holds 2.
        detail.findViewById(R.id.btn_reorder).performClick();
        assertEquals(3, ProductCartDao.count(ProductCartDao.class));
        assertEquals(2, cartRow("13").getQuantity());
        assertEquals(219000.0, cartRow("10").getValidPrice(), 0); // the shirt's size, under its parent
        // Exactly one cart row names TL-KMJ-100 as its parent sku.
        assertEquals(1, ProductCartDao.count(ProductCartDao.class, "parent_sku = ?", new String[]{"TL-KMJ-100"}));

        orders.findViewById(R.id.btn_history).performClick();
        Activity history = next(orders);
        final RecyclerView rows = (RecyclerView) history.findViewById(R.id.recycler_view);
        // The wait needs both three items in the adapter and three bound children, so that the
        // loop below can search the visible rows.
        waitUntil(() -> rows.getAdapter().getItemCount() == 3 && rows.getChildCount() == 3);
        View powerBank = null;
        for (int i = 0; i < rows.getChildCount(); i++) {
            if (texts(rows.getChildAt(i)).contains("Power Bank 10000 mAh")) {
                powerBank = rows.getChildAt(i);
            }
        }
        // The count stays three after the add, so the power bank goes onto a row the reorder
        // already made, which now holds 2. The shirt's quantity is unchanged.
        powerBank.performClick();
        history.findViewById(R.id.btn_add_cart).performClick();
        assertEquals(2, cartRow("21").getQuantity());
        assertEquals(2, cartRow("13").getQuantity());
        assertEquals(3, ProductCartDao.count(ProductCartDao.class));
    }

    @Test
    public void addressBookAddEditDelete() throws Exception {
        logIn(7);
        AddressBookActivity book = start(AddressBookActivity.class, null);
        final ListView list = (ListView) book.findViewById(R.id.list);
        waitUntil(() -> list.getCount() == 2); // the seeded address and the footer
        // The add button is in the list's footer row.
        row(list, 1).findViewById(R.id.btn_add_address).performClick();
        NewAddressActivity add = (NewAddressActivity) next(book);
        final Spinner region = (Spinner) add.findViewById(R.id.inp_region);
        final Spinner city = (Spinner) add.findViewById(R.id.inp_city);
        // Seven region entries load. Picking position 2 then loads that region's six city entries.
        waitUntil(() -> region.getCount() == 7);
        region.setSelection(2);
        waitUntil(() -> city.getCount() == 6);
        assertEquals("Bandung", city.getItemAtPosition(1));
        // City position 3 is saved as Bogor, with region 502, Jawa Barat.
        city.setSelection(3);
        type(add, R.id.inp_firstname, "Sari");
        type(add, R.id.inp_lastname, "Kantor");
        type(add, R.id.inp_phone, "0227654321");
        type(add, R.id.inp_address, "Jl. Pajajaran 5");
        add.findViewById(R.id.btn_save).performClick();
        waitUntil(add::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(add).getResultCode());
        // The new address is the shop's second one and becomes the default shipping address.
        Map<?, ?> saved = addresses()[1];
        assertEquals(List.of("Bogor", 502, "Jawa Barat", "Jl. Pajajaran 5", true),
                List.of(saved.get("city"), saved.get("region_id"), saved.get("region"), saved.get("street"), saved.get("is_default_shipping")));

        // Handing RESULT_OK back to the book makes it reload, and it then shows three rows.
        shadowOf(book).receiveResult(add.getIntent(), Activity.RESULT_OK, null);
        waitUntil(() -> list.getCount() == 3);
        assertTrue(texts(row(list, 1)).contains("Bogor, Jawa Barat"));
        row(list, 1).findViewById(R.id.btn_edit).performClick();
        // saved before the region list is handled (its cities came first): the save's answer counts
        Field inside = StandInShop.class.getDeclaredField("shop");
        inside.setAccessible(true);
        NewAddressActivity edit;
        synchronized (inside.get(StandInShop.ensureRunning())) { // the shop holds its answers while the screen opens
            edit = (NewAddressActivity) next(book);
        }
        Thread.sleep(300); // the region list is back, not yet handled
        final Spinner editCity = (Spinner) edit.findViewById(R.id.inp_city);
        // The city list is filled by hand with Bogor, so that a save can go out before the region
        // answer is handled.
        editCity.setAdapter(new ArrayAdapter<>(edit, android.R.layout.simple_spinner_item, new String[]{"Pilih Kota", "Bogor"}));
        editCity.setSelection(1);
        // A blank phone makes the shop refuse the save, and the screen stays open with the shop's
        // message.
        type(edit, R.id.inp_phone, " ");
        edit.findViewById(R.id.btn_save).performClick();
        waitUntil(() -> "Invalid address data: telephone is required".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(edit.isFinishing());
        // Once the held region answer is handled, the city is Bogor and the region Jawa Barat, the
        // values the address was saved with.
        waitUntil(() -> "Bogor".equals(editCity.getSelectedItem()));
        assertEquals("Jawa Barat", ((Spinner) edit.findViewById(R.id.inp_region)).getSelectedItem());
        type(edit, R.id.inp_phone, "0811111111");
        // With a valid phone the edit saves and keeps Bogor and region 502.
        edit.findViewById(R.id.btn_save).performClick();
        waitUntil(edit::isFinishing);
        saved = addresses()[1];
        assertEquals(List.of("0811111111", "Bogor", 502), List.of(saved.get("telephone"), saved.get("city"), saved.get("region_id")));

        shadowOf(book).receiveResult(edit.getIntent(), Activity.RESULT_OK, null);
        waitUntil(() -> texts(row(list, 1)).contains("0811111111"));
        // Deleting the edited address leaves address 11 as the shop's only one.
        row(list, 1).findViewById(R.id.btn_delete).performClick();
        waitUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertEquals(11, addresses()[0].get("customer_address_id"));
        // the next delete while the list reloads after the first
        row(list, 0).findViewById(R.id.btn_delete).performClick();
        // After both deletes only the footer row is left, and the shop has no addresses.
        waitUntil(() -> list.getCount() == 1);
        assertEquals(0, addresses().length);
    }

    @Test
    public void shippingPage() throws Exception {
        // The shipping page is opened from MainActivity. Its WebView gets the shop's
        // customapi_pages.shipping answer loaded as data with a base url, not loaded by url.
        ActivityController<MainActivity> controller = main();
        MainActivity main = controller.get();
        main.findViewById(R.id.btn_shipping_policy).performClick();
        final Activity page = next(main);
        waitUntil(() -> page.findViewById(R.id.view_progress).getVisibility() == View.GONE);
        assertEquals("Pengiriman", ((TextView) page.findViewById(R.id.toolbar_title)).getText().toString());
        WebView web = (WebView) page.findViewById(R.id.webview);
        assertEquals(shop("customapi_pages.shipping"), shadowOf(web).getLastLoadDataWithBaseURL().data);
        controller.pause().stop().destroy();
    }

    // ---- helpers ----

    private static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    /** MainActivity as the launcher starts it; destroy it when done. */
    private static ActivityController<MainActivity> main() throws Exception {
        // setup() takes the activity through create, start, resume and visible.
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    /** Customer 7 checks out two shirts with store credit and bank transfer, up to the confirm step. */
    private static CheckoutActivity confirmStep() throws Exception {
        logIn(7);
        // Two shirts at 79.000 give the 158.000 subtotal that the checkout test checks.
        cartRow("13", "TL-KAOS-001", 79000, 2);
        CartActivity cart = start(CartActivity.class, null);
        final TextView cartButton = (TextView) cart.findViewById(R.id.tv_btn_checkout);
        // The wait ends when the button reads CHECKOUT, and by then a cart_id must be saved.
        waitUntil(() -> "CHECKOUT".equals(cartButton.getText().toString()));
        assertTrue(Utils.getPrefInt(app(), "cart_id") > 0);
        cart.findViewById(R.id.btn_checkout).performClick();
        final CheckoutActivity co = (CheckoutActivity) next(cart);

        final ListView addresses = (ListView) co.findViewById(R.id.list);
        waitUntil(() -> addresses.getCheckedItemPosition() == 0);
        assertTrue(texts(row(addresses, 0)).contains("Sari Wulandari"));
        co.findViewById(R.id.btn_next).performClick();
        comeBack(co); // the user looks away while the payment methods load

        // The payment list replaces the address list as a new view, so the wait compares view
        // identity with the old list.
        waitUntil(() -> co.findViewById(R.id.list) != addresses && co.findViewById(R.id.list).getVisibility() == View.VISIBLE);
        ListView payments = (ListView) co.findViewById(R.id.list);
        assertEquals(5, payments.getCount()); // four methods (no emoney) and the store-credit footer
        View footer = row(payments, 4);
        assertEquals("Saldo: Rp 50.000", ((TextView) footer.findViewById(R.id.tv_credit)).getText().toString());
        // Ticking the credit box, choosing payment row 0 and pressing Next leads to the confirm
        // step.
        footer.findViewById(R.id.cb_credit).performClick();
        payments.performItemClick(row(payments, 0), 0, 0);
        co.findViewById(R.id.btn_next).performClick();

        // Returns only once a total is shown.
        waitForText(co, R.id.tv_total);
        return co;
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** The row a list shows at the position, as its adapter makes it (footers included). */
    private static View row(ListView list, int position) {
        // getView with no recycled view builds a fresh row on each call, unattached to the list.
        return list.getAdapter().getView(position, null, list);
    }

    private static TextView waitForText(Activity activity, int id) throws Exception {
        // The view can be missing while the screen swaps layouts, so null is checked before the
        // text.
        waitUntil(() -> activity.findViewById(id) != null && ((TextView) activity.findViewById(id)).getText().length() > 0);
        return (TextView) activity.findViewById(id);
    }

    /**
     * Writes a row straight into the local cart table, using the sku as its name and a maxQty of
     * 10.
     */
    private static void cartRow(String productId, String sku, double price, int qty) {
        ProductCartDao row = new ProductCartDao();
        row.setProductId(productId);
        row.setSku(sku);
        row.setName(sku);
        row.setPrice(price);
        row.setQuantity(qty);
        row.setMaxQty(10);
        row.save();
    }

    private static ProductCartDao cartRow(String productId) {
        // The first row for the product id. It throws IndexOutOfBoundsException when there is
        // none.
        return ProductCartDao.find(ProductCartDao.class, "product_id = ?", productId).get(0);
    }

    private static Map<?, ?>[] addresses() throws Exception {
        // Customer 7's addresses in the shop's order, each element cast to a map.
        Object[] list = (Object[]) shop("customer_address.list", 7);
        Map<?, ?>[] out = new Map<?, ?>[list.length];
        for (int i = 0; i < list.length; i++) {
            out[i] = (Map<?, ?>) list[i];
        }
        return out;
    }

}
