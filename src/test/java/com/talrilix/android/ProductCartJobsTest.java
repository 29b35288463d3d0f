/*
 * Drives the app's product detail, photo viewer, cart, wishlist and review screens under
 * Robolectric against the shop server that ShopTestBase resets before each test. Each test checks
 * both what the screens show and what the shop and the local cart table hold afterwards. Screens
 * are opened the way a user opens them. detail() starts the detail activity from a bare host and
 * waits for the shop's answer, next() builds whatever activity was started last, and comeBack()
 * replays the lifecycle of returning to a screen. Results are read from the views, from
 * ProductCartDao rows, and from the shop's API through shop(), quote() and wishlistSkus().
 */
package com.talrilix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.talrilix.android.models.ProductCartDao;
import com.talrilix.android.utils.Utils;

import de.keyboardsurfer.android.widget.crouton.Crouton;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Product detail and photos, the cart, the wishlist and reviews,
 * each through the screens the user opens, against the stand-in shop.
 */
@Config(qualifiers = "w411dp-h860dp")
public class ProductCartJobsTest extends ShopTestBase {

    // ---- 6. product detail and the photo viewer ----

    @Test
    public void detailShowsSpecialPriceStockLimitSizesAndOpensPhotoAtTappedPage() throws Exception {
        // Every assertion below rests on the shop's answer for product 2. detail() returns only
        // once that product's SKU is shown, so the other views are already filled.
        Activity a = detail("2", "TL-ATS-002", "simple");
        assertEquals("Rp 129.000", text(a, R.id.tv_price));
        assertEquals(View.VISIBLE, a.findViewById(R.id.layout_old_price).getVisibility());
        assertEquals("Rp 179.000", text(a, R.id.tv_old_price));
        assertEquals(View.VISIBLE, a.findViewById(R.id.tv_bubble).getVisibility());
        // The bubble shows the saving over the old price: (179,000 − 129,000) / 179,000 ≈ 27.9%,
        // shown rounded to 28.
        assertEquals("DISC\n28%", text(a, R.id.tv_bubble));
        assertEquals("Atasan Rajut Lengan Panjang", text(a, R.id.toolbar_title));
        assertEquals("300.0 g", text(a, R.id.tv_weight));
        assertEquals(19, ((Spinner) a.findViewById(R.id.sp_qty)).getCount()); // 0..18 in stock

        // max_sale_qty 3 below a stock of 50: 0..3
        Spinner qty = (Spinner) detail("6", "TL-TAS-001", "simple").findViewById(R.id.sp_qty);
        assertEquals(4, qty.getCount());
        // The list starts at 0, so position and quantity coincide and position 3 must read 3.
        assertEquals("3", qty.getItemAtPosition(3).toString());

        // a configurable product asks for its size and puts that child in the cart
        Activity k = detail("8", "TL-KMJ-100", "configurable");
        // The add button is enabled for a configurable product before any size is chosen, because
        // the size is asked for in a dialog after the click.
        Button add = (Button) k.findViewById(R.id.btn_add_cart);
        assertTrue(add.isEnabled());
        add.performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        Spinner sizes = (Spinner) dialog.findViewById(R.id.sp_option);
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < sizes.getCount(); i++) {
            shown.add(sizes.getItemAtPosition(i).toString());
        }
        // The sizes appear in the order the shop lists the configurable product's children.
        assertEquals(List.of("S", "M", "L", "XL"), shown);
        // Position 1 is M, so the cart must receive that child product and not the configurable
        // parent.
        sizes.setSelection(1);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Product 10 is the M child. The shop builds its name from the parent's name plus the size
        // and gives it the parent's price, 219,000.
        ProductCartDao row = cartRow("10");
        assertEquals("TL-KMJ-100-M", row.getSku());
        assertEquals("Kemeja Linen Santai - M", row.getName());
        assertEquals(1, row.getQuantity());
        assertEquals(219000, row.getValidPrice(), 0.001);

        // the third photo, tapped, opens the viewer on that photo
        ViewPager vp = (ViewPager) a.findViewById(R.id.vp_photo);
        assertEquals(3, vp.getAdapter().getCount());
        vp.setCurrentItem(2, false);
        idle();
        // Pages are told apart by the small image URL in their arguments. Photo n ends in -n.png,
        // so -3.png is the third photo.
        photoPage(a, "-3.png").findViewById(R.id.iv_photo).performClick();
        Activity viewer = next(a);
        assertTrue(viewer instanceof PhotoViewActivity);
        ViewPager pager = (ViewPager) viewer.findViewById(R.id.pager);
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals("Atasan Rajut Lengan Panjang", text(viewer, R.id.toolbar_title));
        // The viewer must open on index 2, the page that was tapped, and not on the first page.
        assertEquals(2, pager.getCurrentItem());
        // After returning, the detail pager must keep the same page count and must not jump back
        // to the first photo.
        comeBack(a);
        assertEquals(3, vp.getAdapter().getCount());
        assertEquals(2, vp.getCurrentItem());
    }

    @Test
    public void detailRulesExpiredSpecialAndOutOfStock() throws Exception {
        // special price ended 2021: the regular price, no old price, no bubble, also in the cart
        Activity a = detail("3", "TL-DRS-001", "simple");
        assertEquals("Rp 259.000", text(a, R.id.tv_price));
        assertEquals(View.GONE, a.findViewById(R.id.layout_old_price).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.tv_bubble).getVisibility());
        // The stored valid price shows that the cart also ignores the expired special price, not
        // only the price label.
        a.findViewById(R.id.btn_add_cart).performClick();
        assertEquals(259000, cartRow("3").getValidPrice(), 0.001);

        // out of stock: HABIS, nothing to choose
        Activity b = detail("4", "TL-DRS-002", "simple");
        Button add = (Button) b.findViewById(R.id.btn_add_cart);
        // HABIS replaces the add label when the product has no stock.
        assertEquals("HABIS", add.getText().toString());
        assertFalse(add.isEnabled());
        assertFalse(b.findViewById(R.id.sp_qty).isEnabled());

        // a product in no category and of no brand
        assertEquals("Voucher Belanja 100 Ribu", text(detail("31", "TL-VCR-100", "simple"), R.id.tv_title));
    }

    // ---- 7. the cart ----

    @Test
    public void cartAddsFromGridAndDetailEditsDeletesAndSyncsTheQuote() throws Exception {
        // BELI on the home grid, four times: max_sale_qty keeps it at 3
        Activity main = start(MainActivity.class, null);
        RecyclerView grid = (RecyclerView) main.findViewById(R.id.recycler_view);
        // The home grid fills from the shop in the background. Waiting for more than four items
        // lets the bag's row be present before it is searched for.
        waitUntil(() -> grid.getAdapter().getItemCount() > 4);
        idle();
        // The same button view is clicked four times. The fourth click must not raise the cart
        // past max_sale_qty 3.
        View buy = row(grid, "Tas Tangan Kulit Sintetis").findViewById(R.id.btn_buy);
        for (int i = 0; i < 4; i++) {
            buy.performClick();
        }
        // cartRow also fails if the clicks left more than one row for product 6.
        assertEquals(3, cartRow("6").getQuantity());

        // two from the detail screen, at the special price
        Activity d = detail("2", "TL-ATS-002", "simple");
        Spinner qty = (Spinner) d.findViewById(R.id.sp_qty);
        // Selection 2 means quantity 2, because this spinner starts at 0.
        qty.setSelection(2);
        idle();
        Button add = (Button) d.findViewById(R.id.btn_add_cart);
        add.performClick();
        // Once the product is in the cart, the button relabels itself as an update.
        assertTrue(add.getText().toString().endsWith("UPDATE TROLI"));
        assertEquals(2, cartRow("2").getQuantity());

        shadowOf(d).clickMenuItem(R.id.action_cart);
        AppCompatActivity cart = (AppCompatActivity) next(d);
        TextView checkout = (TextView) cart.findViewById(R.id.tv_btn_checkout);
        // The test treats the CHECKOUT label as the sign that the cart screen has finished syncing
        // with the shop.
        waitUntil(() -> "CHECKOUT".equals(checkout.getText().toString()));
        RecyclerView list = (RecyclerView) cart.findViewById(R.id.list);
        assertEquals(2, list.getAdapter().getItemCount());
        // 2 × 129,000 + 3 × 289,000 = 258,000 + 867,000 = 1,125,000, with the top at its special
        // price.
        assertEquals("Rp 1.125.000", text(cart, R.id.tv_subtotal));
        // The shop's quote must match the local cart line for line, including the special price of
        // the top.
        assertEquals("{2=2 x 129000, 6=3 x 289000}", quote(cart));
        assertFalse("quantities change in edit mode only",
                row(list, "Atasan Rajut Lengan Panjang").findViewById(R.id.sp_qty).isEnabled());

        // edit mode: one top instead of two, delete the bag, then done syncs the quote again
        shadowOf(cart).clickMenuItem(R.id.action_edit);
        // Edit mode enables the row spinners. In the cart, selection 0 is quantity 1, so unlike
        // the detail screen its list has no 0 entry.
        idle();
        ((Spinner) row(list, "Atasan Rajut Lengan Panjang").findViewById(R.id.sp_qty)).setSelection(0);
        idle();
        assertEquals(1, cartRow("2").getQuantity());
        // 1 × 129,000 + 867,000 = 996,000, so the subtotal follows the local change straight away.
        assertEquals("Rp 996.000", text(cart, R.id.tv_subtotal));
        View delete = row(list, "Tas Tangan Kulit Sintetis").findViewById(R.id.btn_delete);
        // In edit mode each row shows its delete button.
        assertEquals(View.VISIBLE, delete.getVisibility());
        delete.performClick();
        idle();
        assertEquals(1, list.getAdapter().getItemCount());
        // Deleting removes the ProductCartDao row itself, not only the list entry.
        assertEquals(1, ProductCartDao.count(ProductCartDao.class));
        assertEquals("Rp 129.000", text(cart, R.id.tv_subtotal));
        // A second tap on the same menu item ends edit mode.
        shadowOf(cart).clickMenuItem(R.id.action_edit);
        waitUntil(() -> "CHECKOUT".equals(checkout.getText().toString()));
        assertEquals("{2=1 x 129000}", quote(cart));

        // back on the product, it shows the cart's quantity
        comeBack(d);
        // On resume the detail screen reloads its quantity from the cart, so the spinner that was
        // set to 2 now reads 1.
        assertEquals("1", qty.getSelectedItem().toString());
    }

    // ---- 8. the wishlist ----

    @Test
    public void wishlistAddsFromDetailMovesCheckedToCartAndDeletes() throws Exception {
        // Customer 7 also owns the wishlist that wishlistSkus() reads back.
        logIn(7);
        Crouton.cancelAllCroutons(); // one left showing by an earlier test would hold the queue: no clock runs here
        Activity d = detail("1", "TL-ATS-001", "simple");
        View wish = d.findViewById(R.id.btn_add_wishlist);
        wish.performClick();
        // The button stays disabled while the shop call runs, so its becoming enabled again means
        // the answer has arrived.
        waitUntil(wish::isEnabled);
        // The confirmation is searched as visible text anywhere in the window's view tree, where
        // the crouton is shown.
        assertTrue(texts(d.getWindow().getDecorView()).contains("Blus Katun Motif Batik berhasil ditambahkan ke wishlist"));
        // The shop keeps wishes in the order they were added: the seeded sneakers first, then the
        // new blouse.
        assertEquals("[TL-SNK-001, TL-ATS-001]", wishlistSkus());

        MainActivity main = start(MainActivity.class, null);
        // The test expects index 2 to put the wishlist page into the main screen's container.
        main.onChangeMainActivityFragment(2, 0, null);
        idle();
        View page = main.getSupportFragmentManager().findFragmentById(R.id.container).getView();
        RecyclerView list = (RecyclerView) page.findViewById(R.id.recycler_view);
        // Two rows are expected: the seeded item and the one just added.
        waitUntil(() -> list.getAdapter().getItemCount() == 2);
        idle();
        assertEquals("Wishlist", text(main, R.id.toolbar_title));

        Button toCart = (Button) page.findViewById(R.id.btn_add_cart);
        // Clicking the row ticks it. The move-to-cart button is checked as enabled only after
        // that.
        row(list, "Blus Katun Motif Batik").performClick();
        assertTrue(toCart.isEnabled());
        toCart.performClick();
        ProductCartDao row = cartRow("1");
        assertEquals(1, row.getQuantity());
        // Product 1 goes into the cart as a single item at 149,000.
        assertEquals(149000, row.getValidPrice(), 0.001);
        waitUntil(() -> list.getAdapter().getItemCount() == 1);
        // Moving an item to the cart also removes it from the shop's wishlist.
        assertEquals("[TL-SNK-001]", wishlistSkus());

        // Lets the list lay out its remaining row before row() searches the laid-out children.
        idle();
        // Deleting the last wish empties the shop's list and leaves the cart row added above
        // untouched.
        row(list, "Sneakers Kanvas Putih").findViewById(R.id.btn_delete).performClick();
        waitUntil(() -> list.getAdapter().getItemCount() == 0);
        assertEquals("[]", wishlistSkus());
        assertEquals(1, ProductCartDao.count(ProductCartDao.class));
    }

    // ---- 9. reviews ----

    @Test
    public void reviewsListAndPostRefusingZeroRatingAndEmptyTitle() throws Exception {
        logIn(7);
        Activity d = detail("1", "TL-ATS-001", "simple");
        // The 4.5 stars come from the two existing reviews. The shop averages their votes as
        // percentages, 5 and 4 stars giving 90, and the screen shows that value as stars.
        assertEquals(4.5f, ((RatingBar) d.findViewById(R.id.rb_rating)).getRating(), 0.01f);
        d.findViewById(R.id.btn_add_review).performClick();
        Activity r = next(d);
        ViewGroup reviews = (ViewGroup) r.findViewById(R.id.layout_review);
        // Each review is one child view, so a count of two means the shop's list has loaded.
        waitUntil(() -> reviews.getChildCount() == 2);
        // A review shows its title, then "by" and the nickname, then its text.
        assertEquals(List.of("Bahannya adem", "by Rina", "Motifnya cantik dan jahitannya rapi."),
                texts(reviews.getChildAt(0)));

        RatingBar rating = (RatingBar) r.findViewById(R.id.rb_rating);
        EditText title = (EditText) r.findViewById(R.id.inp_title);
        ((EditText) r.findViewById(R.id.inp_message)).setText("Adem dipakai seharian.");
        View send = r.findViewById(R.id.btn_add_review);
        title.setText("Pas di badan");
        send.performClick(); // no stars
        // No dialog means nothing was sent, so the app itself refuses a rating of 0.
        assertNull(ShadowDialog.getLatestDialog());
        rating.setRating(4);
        // A title made only of spaces counts as empty.
        title.setText("  ");
        send.performClick(); // no title
        assertNull(ShadowDialog.getLatestDialog());
        // The refused blank title leaves an error on the field.
        assertNotNull(title.getError());

        title.setText("Pas di badan");
        send.performClick();
        // The new review is appended as the third and is signed with customer 7's first name.
        waitUntil(() -> reviews.getChildCount() == 3);
        assertEquals(List.of("Pas di badan", "by Sari", "Adem dipakai seharian."), texts(reviews.getChildAt(2)));
        assertEquals("", title.getText().toString());
        // RESULT_OK is what tells the detail screen that a review was added.
        assertEquals(Activity.RESULT_OK, shadowOf(r).getResultCode());
        Object[] stored = (Object[]) shop("customapi_reviews.lists", "TL-ATS-001");
        assertEquals(3, stored.length);
        // The 4-star vote is stored as 80 percent, 4 × 20.
        assertEquals("80", ((Map) stored[2]).get("vote_percent"));

        // back on the product, it shows the shop's new rating (5, 4 and 4 stars) and count
        shadowOf(d).receiveResult(r.getIntent(), Activity.RESULT_OK, null);
        comeBack(d);
        TextView reviewers = (TextView) d.findViewById(R.id.tv_rating);
        // The reviewer line begins with the new count, 3, once the reload has arrived.
        waitUntil(() -> reviewers.getText().toString().startsWith("3 "));
        // (100 + 80 + 80) / 3 ≈ 86.7, which the shop rounds to 87 percent, or 4.35 stars. The
        // tolerance covers how the screen rounds that value.
        assertEquals(4.35f, ((RatingBar) d.findViewById(R.id.rb_rating)).getRating(), 0.06f);
    }

    // ---- helpers ----

    /** The detail screen as a product grid opens it, once the shop's answer is shown. */
    private static Activity detail(String id, String sku, String type) throws Exception {
        // A bare, fully set-up activity serves as the screen that opens the detail. next() then
        // builds the activity it started.
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        ProductDetailActivity.startThisActivity(host, id, sku, type);
        Activity a = next(host);
        // Waiting on the SKU view ties the return to the shop's answer for this product. A wrong
        // SKU times out in waitUntil.
        waitUntil(() -> sku.equals(text(a, R.id.tv_sku)));
        return a;
    }

    private static String text(Activity a, int id) {
        // Throws ClassCastException if the id is not a TextView, and NullPointerException if the
        // activity has no such view.
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static View row(RecyclerView list, String text) {
        // Only the rows the RecyclerView has laid out are searched, so a row off screen is not
        // found. The screen size in @Config decides how many rows fit.
        for (int i = 0; i < list.getChildCount(); i++) {
            // A row matches when any visible text under it equals the given text exactly.
            if (texts(list.getChildAt(i)).contains(text)) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no row shows " + text);
    }

    private static View photoPage(Activity a, String urlEnd) {
        Fragment detail = ((AppCompatActivity) a).getSupportFragmentManager().findFragmentById(R.id.container);
        // getFragments may hold null entries, and pages not yet created have no view. Both are
        // skipped.
        for (Fragment f : detail.getChildFragmentManager().getFragments()) {
            // A missing urlSmall reads as an empty string, which never ends with a non-empty
            // suffix.
            if (f != null && f.getView() != null && f.getArguments() != null
                    && f.getArguments().getString("urlSmall", "").endsWith(urlEnd)) {
                return f.getView();
            }
        }
        throw new AssertionError("no photo page " + urlEnd);
    }

    private static ProductCartDao cartRow(String productId) {
        // Exactly one row per product id is expected, so zero rows or duplicates fail here.
        List<ProductCartDao> rows = ProductCartDao.find(ProductCartDao.class, "product_id = ?", productId);
        assertEquals(1, rows.size());
        return rows.get(0);
    }

    /** The shop's quote for the app's cart: product id = qty x price. */
    private static String quote(Context c) throws Exception {
        // cart_id in the app's preferences names the quote that the app syncs with.
        Map info = (Map) shop("cart.info", Utils.getPrefInt(c, "cart_id"));
        // The TreeMap sorts by product id as text, which keeps the string stable: "2" comes before
        // "6".
        Map<String, String> items = new TreeMap<>();
        for (Object o : (Object[]) info.get("items")) {
            Map item = (Map) o;
            // qty may arrive as an integer or a double, so it is parsed from its text. Both qty
            // and price are rounded to whole numbers for the comparison.
            items.put(item.get("product_id").toString(), Math.round(Double.parseDouble(item.get("qty").toString()))
                    + " x " + Math.round((Double) item.get("price")));
        }
        return items.toString();
    }

    private static String wishlistSkus() throws Exception {
        List<Object> skus = new ArrayList<>();
        // Returns customer 7's SKUs in the order the shop lists them, printed as [a, b].
        for (Object p : (Object[]) ((Map) shop("customapi_wishlists.lists", 7)).get("products")) {
            skus.add(((Map) p).get("sku"));
        }
        return skus.toString();
    }

}
