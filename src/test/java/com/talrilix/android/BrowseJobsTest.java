/*
 * Drives the browsing screens in Robolectric against the running shop and checks what a user would
 * see: the start screen, the drawer's categories, the filter dialog's sort, category and brand
 * choices, screens rebuilt by the system, search and its suggestions, brand lists, shop by
 * category, paging and pages that fail. Each test starts an activity through the base class, then
 * acts through the private helpers at the end, which click views and poll until the grid's titles
 * match or a 20 second deadline passes. The grid is the recycler view inside the fragment held in
 * R.id.container. Titles are read only from the rows currently laid out, so the class config makes
 * the screen tall enough to show every card, and the paging tests shrink it to 700dp so that
 * scrolling matters.
 */
package com.talrilix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.talrilix.android.daos.ProductListInfoItemDao;
import com.talrilix.android.models.CategoryTreeDao;
import com.talrilix.android.models.ProductCartDao;
import com.talrilix.android.models.ProductDao;

import org.junit.Test;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.shop.StandInShop;

/**
 * The start screen, a category's grid with paging, sort and filter,
 * search by name, a brand from the product screen, and shop by category.
 */
@Config(qualifiers = "w411dp-h2400dp")
public class BrowseJobsTest extends ShopTestBase {

    @Test
    public void startShowsHotProductsSlideshowBrandsAndDrawerCategories() throws Exception {
        // startMain returns only after both the drawer and the grid hold something.
        MainActivity main = startMain();
        expectTitles(main, "Blus Katun Motif Batik", "Atasan Rajut Lengan Panjang", "Dress Tenun Ikat",
                "Tas Tangan Kulit Sintetis", "Kemeja Linen Santai", "Kaos Polos Premium", "Sneakers Kanvas Putih",
                "Headphone Bluetooth Bass", "Power Bank 10000 mAh");
        // The start screen's products are also kept in the local table under category_id -1, one
        // row for each of the nine cards above.
        assertEquals(9, ProductDao.count(ProductDao.class, "category_id = ?", new String[]{"-1"}));
        final ViewPager slides = (ViewPager) main.findViewById(R.id.view_pager);
        // The slideshow's adapter is set only once its data has loaded, so the test polls for it
        // before counting slides.
        waitUntil(() -> slides.getAdapter() != null);
        assertEquals(4, slides.getAdapter().getCount());
        // a slide without a link opens nothing
        ((View) slides.getAdapter().instantiateItem(slides, 3)).findViewById(R.id.img_pager).performClick();
        // getNextStartedActivity returns null when no activity was started since the last check,
        // so null means the tap opened nothing.
        assertNull(shadowOf(main).getNextStartedActivity());
        assertEquals(6, ((RecyclerView) main.findViewById(R.id.rv_suggested_brand)).getAdapter().getItemCount());

        // "Sales" and the inactive "Merek" and "Koleksi Lama" are left out.
        ExpandableListAdapter cats = drawer(main).getExpandableListAdapter();
        // Group names are gathered in the adapter's order, because the assertion below checks the
        // order as well as the members.
        List<String> groups = new ArrayList<>();
        for (int i = 0; i < cats.getGroupCount(); i++) {
            groups.add(((CategoryTreeDao) cats.getGroup(i)).getName());
        }
        assertEquals(Arrays.asList("Fashion Wanita", "Pakaian Wanita", "Tas & Aksesoris", "Fashion Pria", "Pakaian Pria",
                "Sepatu Pria", "Elektronik", "Audio", "Aksesoris Gadget", "Rumah & Dapur", "Peralatan Masak", "Dekorasi"), groups);
        // The child list is read from the group's position, so it is looked up by name and does
        // not depend on where the group sits.
        int dekorasi = groups.indexOf("Dekorasi");
        List<String> children = new ArrayList<>();
        for (int i = 0; i < cats.getChildrenCount(dekorasi); i++) {
            children.add(((CategoryTreeDao) cats.getChild(dekorasi, i)).getName());
        }
        // Each group's children start with its SEMUA entry, followed by its subcategories.
        assertEquals(Arrays.asList("SEMUA Dekorasi", "Lampu", "Bantal & Selimut"), children);
    }

    @Test
    public void drawerCategoryListsSortsAndFilters() throws Exception {
        MainActivity main = startMain();
        // The search action view stays expanded, so the drawer click below must still work while
        // search is open.
        main.mToolbar.getMenu().findItem(R.id.action_search).expandActionView(); // left open
        openDrawerChild(main, "Pakaian Wanita", "SEMUA Pakaian Wanita");
        // With no sort chosen the category lists A to Z.
        expectTitles(main, "Atasan Rajut Lengan Panjang", "Blus Katun Motif Batik", "Dress Midi Floral",
                "Dress Tenun Ikat", "Rok Plisket Panjang");
        assertEquals("SEMUA Pakaian Wanita", text(main.mToolbar, R.id.toolbar_title));
        // The category's products are stored locally under category_id 10: five rows, one for each
        // card shown.
        assertEquals(5, ProductDao.count(ProductDao.class, "category_id = ?", new String[]{"10"}));

        View dialog = openFilter(main);
        click(dialog, R.id.btn_sort);
        click(dialog, R.id.btn_sort_price_desc);
        click(dialog, R.id.btn_filter_cat);
        pick(dialog, "Dress");
        click(dialog, R.id.btn_filter_apply);
        // Price high to low, narrowed to the Dress subcategory, leaves two cards, so Dress Tenun
        // Ikat costs more than Dress Midi Floral.
        expectTitles(main, "Dress Tenun Ikat", "Dress Midi Floral");

        dialog = openFilter(main);
        // Reopened, the dialog's menu shows the choices still in force: the sort, the category,
        // and the brand label that means no brand filter.
        assertEquals(Arrays.asList("Harga tinggi ke rendah", "Dress", "Semua Brand"), menu(dialog));
        click(dialog, R.id.btn_filter_brand);
        pick(dialog, "Kirana");
        // Back returns from the brand list to the menu, where the picked brand appears as the
        // current filter.
        click(dialog, R.id.btn_filter_back);
        assertEquals("Kirana", text(dialog, R.id.tv_curr_filter_brand));
        click(dialog, R.id.btn_filter_apply);
        // The brand filter is applied on top of the earlier sort and category, leaving one card.
        expectTitles(main, "Dress Midi Floral");

        // another category comes A to Z, and its dialog says so
        openDrawerChild(main, "Tas & Aksesoris", "SEMUA Tas & Aksesoris");
        // A category opened from the drawer starts from the default order, not from the previous
        // list's price sort.
        expectTitles(main, "Dompet Kulit Lipat", "Jam Tangan Wanita Rose Gold", "Tas Tangan Kulit Sintetis");
        dialog = openFilter(main);
        assertEquals("A ke Z", text(dialog, R.id.tv_curr_sort));

        // brands picked against the shop's order, then one taken off: the label names the one left
        click(dialog, R.id.btn_filter_brand);
        pick(dialog, "Lumbung");
        pick(dialog, "Nusaloka");
        click(dialog, R.id.btn_filter_back);
        click(dialog, R.id.btn_filter_apply);
        // Both picked brands count; the third product, of neither brand, drops out.
        expectTitles(main, "Dompet Kulit Lipat", "Tas Tangan Kulit Sintetis");
        dialog = openFilter(main);
        click(dialog, R.id.btn_filter_brand);
        pick(dialog, "Lumbung");
        click(dialog, R.id.btn_filter_back);
        // Picking a brand that is already picked takes it off, so the label falls back to the
        // single brand still picked.
        assertEquals("Nusaloka", text(dialog, R.id.tv_curr_filter_brand));
    }

    /** Main built again by the system (the screen turns) keeps its page, its header and the list's open dialog. */
    @Test
    public void aRecreatedMainKeepsItsPageHeaderAndDialog() throws Exception {
        // The screen is rebuilt straight after it starts, before any other step, so every check
        // below runs on the rebuilt activity.
        MainActivity main = recreate(startMain());
        View header = main.getSupportFragmentManager().findFragmentById(R.id.fragment_home_header).getView();
        // The header fragment's button and the one the activity finds must be the same view;
        // otherwise the header would belong to the destroyed screen.
        assertSame("the header is the new screen's own", main.findViewById(R.id.btn_shopbycat), header.findViewById(R.id.btn_shopbycat));
        row(grid(main), "Blus Katun Motif Batik").findViewById(R.id.btn_buy).performClick();
        // The buy button adds one cart row for the card's product, whose id is 1.
        assertEquals(1, ProductCartDao.count(ProductCartDao.class, "product_id = ?", new String[]{"1"}));

        openDrawerChild(main, "Pakaian Wanita", "SEMUA Pakaian Wanita");
        expectTitles(main, "Atasan Rajut Lengan Panjang", "Blus Katun Motif Batik", "Dress Midi Floral",
                "Dress Tenun Ikat", "Rok Plisket Panjang");
        // The dialog is left open on its sort menu when the screen is rebuilt.
        click(openFilter(main), R.id.btn_sort);
        main = recreate(main);
        assertEquals("SEMUA Pakaian Wanita", text(main.mToolbar, R.id.toolbar_title));
        // The rebuilt dialog is found again by its "filter" tag in the list fragment's child
        // manager, not through the filter button.
        View dialog = ((DialogFragment) container(main).getChildFragmentManager().findFragmentByTag("filter")).getView();
        click(dialog, R.id.btn_sort); // the dialog opens again on its menu
        click(dialog, R.id.btn_sort_price_desc);
        click(dialog, R.id.btn_filter_apply);
        // Price high to low over all five products of the category that survived the rebuild.
        expectTitles(main, "Dress Tenun Ikat", "Dress Midi Floral", "Blus Katun Motif Batik", "Rok Plisket Panjang",
                "Atasan Rajut Lengan Panjang");
        row(grid(main), "Rok Plisket Panjang").findViewById(R.id.btn_buy).performClick();
        // Buying from the re-sorted grid adds a cart row for the Rok card's product, id 5.
        assertEquals(1, ProductCartDao.count(ProductCartDao.class, "product_id = ?", new String[]{"5"}));
    }

    @Test
    public void searchFromMainListsMatchesAndKeepsTheQuery() throws Exception {
        MainActivity main = startMain();
        ((SearchView) main.mToolbar.getMenu().findItem(R.id.action_search).getActionView()).setQuery("kaos", true);
        Activity result = next(main);
        assertEquals(SearchResultActivity.class, result.getClass());
        expectTitles(result, "Kaos Grafis Komodo", "Kaos Polos Premium");
        EditText box = (EditText) result.findViewById(R.id.toolbar_et);
        assertEquals(View.VISIBLE, box.getVisibility());
        // The result screen shows the submitted query in its own toolbar box.
        assertEquals("kaos", box.getText().toString());

        // What the search box offers for "ka".
        final Uri suggest = Uri.parse("content://" + MySuggestionProvider.AUTHORITY + "/" + SearchManager.SUGGEST_URI_PATH_QUERY);
        final List<String> offered = new ArrayList<>();
        // The provider is queried again on every try, and the list is cleared first so that only
        // the last try's rows count.
        waitUntil(() -> {
            offered.clear();
            try (Cursor c = main.getContentResolver().query(suggest, null, null, new String[]{"ka"}, null)) {
                while (c.moveToNext()) {
                    offered.add(c.getString(c.getColumnIndex(SearchManager.SUGGEST_COLUMN_QUERY)));
                }
            }
            return !offered.isEmpty();
        });
        // Only the earlier submitted query is offered for "ka".
        assertEquals(Arrays.asList("kaos"), offered);
    }

    @Test
    public void brandButtonOnAProductListsThatBrand() throws Exception {
        // A product screen opened for product 13 as a simple product.
        Intent intent = new Intent().putExtra("product_id", "13").putExtra("product_sku", "TL-KAOS-001")
                .putExtra("parent_type", "simple");
        final ProductDetailActivity product = start(ProductDetailActivity.class, intent);
        // The brand label arrives with the product's data, in upper case, so the test waits for
        // its text before tapping.
        waitUntil(() -> text(product.findViewById(R.id.container), R.id.tv_brand).equals("Browse BATAVIA DENIM"));
        product.findViewById(R.id.btn_brand).performClick();
        Activity result = next(product);
        assertEquals(SearchResultActivity.class, result.getClass());
        expectTitles(result, "Celana Chino Slim", "Celana Jeans Reguler", "Kaos Grafis Komodo", "Kaos Polos Premium",
                "Kemeja Linen Santai");
        // The result screen's title uses the brand's own casing, not the button's upper case.
        assertEquals("Batavia Denim", text(((BaseActivity) result).mToolbar, R.id.toolbar_title));
        sortBy(result, R.id.btn_sort_price_asc);
        expectTitles(result, "Kaos Polos Premium", "Kaos Grafis Komodo", "Kemeja Linen Santai", "Celana Chino Slim",
                "Celana Jeans Reguler");

        // another brand keeps its own order, A to Z
        intent.putExtra("product_id", "6").putExtra("product_sku", "TL-TAS-001");
        final ProductDetailActivity bag = start(ProductDetailActivity.class, intent);
        waitUntil(() -> text(bag.findViewById(R.id.container), R.id.tv_brand).equals("Browse NUSALOKA"));
        bag.findViewById(R.id.btn_brand).performClick();
        // This brand's list comes A to Z, with no sort applied.
        expectTitles(next(bag), "Bantal Sofa Songket", "Dress Tenun Ikat", "Selimut Flanel Lembut",
                "Tas Tangan Kulit Sintetis");
    }

    @Test
    public void shopByCategoryDrillsDownAndOpensTheCategoryInMain() throws Exception {
        MainActivity main = startMain();
        main.findViewById(R.id.btn_shopbycat).performClick();
        Activity shop = next(main);
        assertEquals(ShopByCategoryActivity.class, shop.getClass());
        RecyclerView list = (RecyclerView) shop.findViewById(R.id.recycler_view);
        // Tapping a group in the list replaces the rows with that group's SEMUA entry and its
        // subcategories, under a row naming the group.
        row(list, "Pakaian Wanita").performClick();
        idle();
        assertEquals(Arrays.asList("Pakaian Wanita", "SEMUA Pakaian Wanita", "Atasan", "Dress", "Celana & Rok"), texts(list));
        row(list, "Dress").performClick();
        idle();
        // Tapping a subcategory closes the shop by category screen and hands the category back to
        // main.
        assertTrue(shop.isFinishing());
        expectTitles(main, "Dress Midi Floral", "Dress Tenun Ikat");
        // Main's toolbar is titled with the picked subcategory, not with its group.
        assertEquals("Dress", text(main.mToolbar, R.id.toolbar_title));
    }

    /** All products (category 0): 26 in pages of 10, one without category or brand; the empty fourth page ends paging until a new sort. */
    @Test
    @Config(qualifiers = "w411dp-h700dp")
    public void pagingLoadsToTheEndStopsAndRestartsAfterASort() throws Exception {
        final MainActivity main = startMain();
        // Category 0 holds all products.
        main.onChangeMainActivityFragment(1, 0, "Semua Produk");
        // The adapter holds one row more than the products: the first page of 10 gives 11 items,
        // and all 26 give 27.
        waitUntil(() -> grid(main) != null && grid(main).getAdapter().getItemCount() == 11);
        RecyclerView grid = grid(main);
        scrollToEnd(main, 27);
        // All 26 products are stored under category_id 0.
        assertEquals(26, ProductDao.count(ProductDao.class, "category_id = ?", new String[]{"0"}));

        final View more = main.findViewById(R.id.progress_loadmore);
        // Scrolling up and then back down makes the grid reach its end again, which is where a
        // next page would be asked for.
        grid.scrollBy(0, -300);
        grid.scrollBy(0, 100000);
        // The request for the empty fourth page is waited out, so the next scroll runs after
        // paging has stopped.
        waitUntil(() -> more.getVisibility() == View.GONE);
        grid.scrollBy(0, -300);
        grid.scrollBy(0, 100000);
        // The spinner stays hidden, so no request was made past the last page.
        assertEquals("no request past the last page", View.GONE, more.getVisibility());
        assertEquals(27, grid.getAdapter().getItemCount());

        sortBy(main, R.id.btn_sort_price_desc);
        waitUntil(() -> titles(main).size() > 0 && titles(main).get(0).equals("Panci Set Anti Lengket"));
        // A new sort restarts at the first page: 10 products plus the extra row.
        assertEquals(11, grid.getAdapter().getItemCount());
        // Paging runs to the end again after the sort.
        scrollToEnd(main, 27);
    }

    /** A page the shop does not answer is asked for again: page 1 by its retry, a later page by the next scroll. */
    @Test
    @Config(qualifiers = "w411dp-h700dp")
    public void aFailedPageIsAskedForAgainOnceTheShopAnswers() throws Exception {
        final MainActivity main = startMain();
        // With the shop stopped, the category's first page cannot load.
        StandInShop.ensureRunning().stop();
        openDrawerChild(main, "Tas & Aksesoris", "SEMUA Tas & Aksesoris");
        final View progress = container(main).getView().findViewById(R.id.view_progress_comment);
        // The progress view turns into a message with a "Coba Lagi" retry.
        waitUntil(() -> texts(progress).contains("Coba Lagi"));
        StandInShop.ensureRunning();
        ((ViewGroup) progress).getChildAt(2).performClick();
        expectTitles(main, "Dompet Kulit Lipat", "Jam Tangan Wanita Rose Gold", "Tas Tangan Kulit Sintetis");

        main.onChangeMainActivityFragment(1, 0, "Semua Produk");
        waitUntil(() -> grid(main) != null && grid(main).getAdapter().getItemCount() == 11);
        // The first page has loaded; stopping the shop now makes only the second page fail.
        StandInShop.ensureRunning().stop();
        grid(main).scrollBy(0, 100000);
        // The sleep and idle let the failed request finish before the shop is started again.
        Thread.sleep(300);
        idle();
        StandInShop.ensureRunning();
        // A small scroll back up, so that scrollToEnd's scroll to the bottom reaches the end again
        // and asks for the page once more.
        grid(main).scrollBy(0, -300);
        scrollToEnd(main, 27);
    }

    /** The dialog works on the list it opens from: a search stays a search, a new list shows its own sort. */
    @Test
    public void sortingSearchResultsKeepsTheSearch() throws Exception {
        Intent search = new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "kaos");
        // The result screen is started directly with a search intent, without going through main.
        SearchResultActivity result = start(SearchResultActivity.class, search);
        expectTitles(result, "Kaos Grafis Komodo", "Kaos Polos Premium");
        sortBy(result, R.id.btn_sort_price_asc);
        // The sort is applied to the search's results, so the same two products come back,
        // cheapest first.
        expectTitles(result, "Kaos Polos Premium", "Kaos Grafis Komodo");

        // a search with no match: its message covers the old cards, and tapping one opens nothing
        EditText box = (EditText) result.findViewById(R.id.toolbar_et);
        box.setText("sepeda");
        // Enter in the toolbar box submits a new search within the same result screen.
        box.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        View message = container(result).getView().findViewById(R.id.view_progress_comment);
        waitUntil(() -> texts(message).contains("Tidak ada produk"));
        int[] at = new int[2];
        // The touch lands 20 pixels inside a card left over from the earlier search, in window
        // coordinates, so it reaches whatever covers that card.
        grid(result).getChildAt(1).getLocationInWindow(at);
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            // The touch goes through the decor view, like a real tap, rather than through
            // performClick, so an overlay covering the card can take it.
            result.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(0, 0, action, at[0] + 20, at[1] + 20, 0));
        }
        idle();
        // Nothing was started, so the card under the message did not take the tap.
        assertNull(shadowOf(result).getNextStartedActivity());
    }

    // ---- the steps a user takes ----

    private static MainActivity startMain() throws Exception {
        final MainActivity main = start(MainActivity.class, new Intent(Intent.ACTION_MAIN));
        // Both the drawer's groups and the grid's first titles must be present before a test may
        // act.
        waitUntil(() -> drawer(main).getExpandableListAdapter().getGroupCount() > 0 && titles(main).size() > 0);
        return main;
    }

    private static ExpandableListView drawer(Activity a) {
        return (ExpandableListView) a.findViewById(R.id.navigation_drawer);
    }

    /**
     * Finds the child by group name and child name, expands its group and clicks it the way a tap
     * would; it fails with an AssertionError if the pair is missing.
     */
    private static void openDrawerChild(Activity a, String group, String child) {
        ExpandableListView drawer = drawer(a);
        ExpandableListAdapter cats = drawer.getExpandableListAdapter();
        for (int g = 0; g < cats.getGroupCount(); g++) {
            // The inner loop runs only for the group whose name matches; for any other group its
            // condition is false from the start.
            for (int c = 0; ((CategoryTreeDao) cats.getGroup(g)).getName().equals(group) && c < cats.getChildrenCount(g); c++) {
                if (((CategoryTreeDao) cats.getChild(g, c)).getName().equals(child)) {
                    // The group must be expanded first, because the flat position below counts
                    // only visible rows.
                    drawer.expandGroup(g);
                    int flat = drawer.getFlatListPosition(ExpandableListView.getPackedPositionForChild(g, c));
                    // The click goes through the list's own item handling, so the drawer's child
                    // click listener gets the child's id.
                    drawer.performItemClick(null, flat, cats.getChildId(g, c));
                    idle();
                    return;
                }
            }
        }
        throw new AssertionError("no " + group + " / " + child + " in the drawer");
    }

    private static Fragment container(Activity a) {
        // The fragment in R.id.container holds the current list.
        return ((AppCompatActivity) a).getSupportFragmentManager().findFragmentById(R.id.container);
    }

    private static RecyclerView grid(Activity a) {
        Fragment f = container(a);
        // Returns null while the list fragment or its view does not exist yet; callers poll on
        // this.
        return f == null || f.getView() == null ? null : (RecyclerView) f.getView().findViewById(R.id.recycler_view);
    }

    /** The product names the grid shows, in order. */
    private static List<String> titles(Activity a) {
        List<String> out = new ArrayList<>();
        RecyclerView grid = grid(a);
        for (int i = 0; grid != null && i < grid.getChildCount(); i++) {
            TextView title = (TextView) grid.getChildAt(i).findViewById(R.id.tv_title);
            // Rows without a title view are skipped, so they never appear among the titles.
            if (title != null) {
                out.add(title.getText().toString());
            }
        }
        return out;
    }

    /**
     * Polls every 20 ms, letting the main looper run, until the titles match exactly or 20 seconds
     * pass; the final assertEquals then shows the difference.
     */
    private static void expectTitles(Activity a, String... names) throws Exception {
        List<String> want = Arrays.asList(names);
        long deadline = System.currentTimeMillis() + 20000;
        while (!titles(a).equals(want) && System.currentTimeMillis() < deadline) {
            idle();
            Thread.sleep(20);
        }
        assertEquals(want, titles(a));
    }

    /** Scrolls to the bottom, page after page, until the grid holds this many rows. */
    private static void scrollToEnd(Activity a, int rows) throws Exception {
        final View more = a.findViewById(R.id.progress_loadmore);
        RecyclerView grid = grid(a);
        // At most eight scrolls; each waits for the load-more spinner to hide before checking the
        // row count again.
        for (int i = 0; i < 8 && grid.getAdapter().getItemCount() < rows; i++) {
            grid.scrollBy(0, 100000);
            waitUntil(() -> more.getVisibility() == View.GONE);
        }
        assertEquals(rows, grid.getAdapter().getItemCount());
    }

    private static View row(RecyclerView list, String text) {
        // Pending main-thread work runs first, so rows just added to the list are laid out.
        idle();
        for (int i = 0; i < list.getChildCount(); i++) {
            // A row matches if any of its texts equals the given text, not only its title.
            if (texts(list.getChildAt(i)).contains(text)) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no row " + text + " in " + texts(list));
    }

    private static View openFilter(Activity a) throws Exception {
        Fragment list = container(a);
        long deadline = System.currentTimeMillis() + 20000;
        // The filter button is tapped again until the child manager holds a fragment tagged
        // "filter", failing after 20 seconds.
        while (list.getChildFragmentManager().findFragmentByTag("filter") == null) {
            assertTrue("no filter dialog", System.currentTimeMillis() < deadline);
            list.getView().findViewById(R.id.btn_filter).performClick();
            idle();
            Thread.sleep(20);
        }
        return ((DialogFragment) list.getChildFragmentManager().findFragmentByTag("filter")).getView();
    }

    /** Sorts the list with one of the sort dialog's buttons and applies it. */
    private static void sortBy(Activity a, int sortButton) throws Exception {
        View dialog = openFilter(a);
        click(dialog, R.id.btn_sort);
        click(dialog, sortButton);
        click(dialog, R.id.btn_filter_apply);
    }

    private static void click(View root, int id) {
        root.findViewById(id).performClick();
        idle();
    }

    /**
     * Picks an entry of the dialog's current list by name; entries are ProductListInfoItemDao
     * items, and a missing name fails the test.
     */
    private static void pick(View dialog, String name) {
        ListView list = (ListView) dialog.findViewById(R.id.list);
        for (int i = 0; i < list.getCount(); i++) {
            if (((ProductListInfoItemDao) list.getItemAtPosition(i)).getName().equals(name)) {
                list.performItemClick(null, i, list.getItemIdAtPosition(i));
                idle();
                return;
            }
        }
        throw new AssertionError("no " + name + " to pick");
    }

    /**
     * The three current choices, in order: sort, category filter and brand filter.
     */
    private static List<String> menu(View dialog) {
        return Arrays.asList(text(dialog, R.id.tv_curr_sort), text(dialog, R.id.tv_curr_filter_cat),
                text(dialog, R.id.tv_curr_filter_brand));
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }
}
