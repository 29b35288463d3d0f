/*
 * Checks the shop API client and the local price rules against the running shop. Answer records
 * what an ApiHelper calls back with; call() runs one or more MageXmlRpc calls through a new
 * helper, asserts that onPreCall fired once before call returned, then waits until a result or an
 * error has arrived. The price tests build ProductListDao rows from plain maps through
 * BaseApiDao.parseFromObj, copy them into a ProductDao and on into a ProductCartDao, and check
 * which price, stock limit and cart price apply. The last test checks the shop's number format and
 * discount percents.
 */
package com.talrilix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.gson.reflect.TypeToken;
import com.talrilix.android.daos.BaseApiDao;
import com.talrilix.android.daos.ProductInfoApiDao;
import com.talrilix.android.daos.ProductListDao;
import com.talrilix.android.models.ProductCartDao;
import com.talrilix.android.models.ProductDao;
import com.talrilix.android.soap.ApiHelper;
import com.talrilix.android.soap.MageXmlRpc;
import com.talrilix.android.utils.Utils;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import standin.shop.StandInShop;

/**
 * The rules that every job rests on: the shop API client, the special-price rules of the local
 * products and cart rows, and the number formats.
 */
public class CoreRulesTest extends ShopTestBase {

    /** Collects what an ApiHelper hands back. */
    private static class Answer implements ApiHelper.OnApiCallback {
        /**
         * Set by onSuccess; stays null until an answer arrives.
         */
        Object[] result;
        String error;
        /**
         * Counts onPreCall calls, so call() can check that exactly one was made.
         */
        int preCalls;

        @Override
        public void onPreCall() {
            preCalls++;
        }

        @Override
        public void onSuccess(Object[] result) {
            this.result = result;
        }

        @Override
        public void onError(String errorMessage) {
            error = errorMessage;
        }

        boolean arrived() {
            // Either callback counts as an answer.
            return result != null || error != null;
        }
    }

    private Answer call(MageXmlRpc... calls) throws Exception {
        final Answer answer = new Answer();
        new ApiHelper(RuntimeEnvironment.getApplication(), answer).call(calls);
        // The count is checked straight after call, so onPreCall must have run before call
        // returned.
        assertEquals(1, answer.preCalls);
        waitUntil(answer::arrived);
        return answer;
    }

    @Test
    public void multiCallAnswersInOrderWithAFaultInItsPlace() throws Exception {
        // Three calls go out together; the unknown product id gets a fault in its own slot instead
        // of failing the whole call.
        Answer answer = call(
                new MageXmlRpc("catalog_product.info", new Object[]{"2", 1}),
                new MageXmlRpc("catalog_product.info", new Object[]{"99999", 1}),
                new MageXmlRpc("customapi_pages.faq"));
        // One faulty call does not turn the whole answer into an error.
        assertNull(answer.error);
        assertEquals(3, answer.result.length);
        assertEquals("TL-ATS-002", ((Map) answer.result[0]).get("sku"));
        assertNull(ApiHelper.getFaultMessage(answer.result[0]));
        assertEquals(Boolean.TRUE, ((Map) answer.result[1]).get("isFault"));
        assertNotNull(ApiHelper.getFaultMessage(answer.result[1]));
        // The FAQ call answers with a string, not a map.
        assertTrue(answer.result[2] instanceof String);
        // a fault in place of a list reads as an empty list
        assertTrue(Utils.parseListFromObj(answer.result[1], new TypeToken<List<ProductListDao>>() {
        }).isEmpty());
    }

    @Test
    public void aDeadAddressEndsInOnErrorAndCancelSilences() throws Exception {
        StandInShop shop = StandInShop.ensureRunning();
        // A stopped shop makes the call end in onError instead of onSuccess.
        shop.stop();
        try {
            assertNotNull(call(new MageXmlRpc("customapi_pages.faq")).error);
        } finally {
            // The shop is started again even if the assertion fails, so later tests have it.
            StandInShop.ensureRunning();
        }

        Answer cancelled = new Answer();
        ApiHelper helper = new ApiHelper(RuntimeEnvironment.getApplication(), cancelled);
        helper.call(new MageXmlRpc("customapi_pages.faq"));
        helper.cancel();
        // a second helper's answer shows when the first one's would have arrived
        Answer other = call(new MageXmlRpc("customapi_pages.faq"));
        assertNotNull(other.result);
        Thread.sleep(300);
        idle();
        // After cancel, neither callback reaches the first Answer.
        assertFalse(cancelled.arrived());
    }

    /**
     * Builds a list row for product 2 with the given price and special price; dates are left out
     * when null. Stock is 50 and the sale maximum 3.
     */
    private static ProductListDao listRow(double price, double special, String from, String to) {
        Map<String, Object> row = new HashMap<>();
        row.put("product_id", "2");
        row.put("price", price);
        row.put("special_price", special);
        if (from != null) row.put("special_from_date", from);
        if (to != null) row.put("special_to_date", to);
        row.put("stock_qty", 50.0);
        row.put("max_sale_qty", 3.0);
        row.put("is_in_stock", true);
        return com.talrilix.android.daos.BaseApiDao.parseFromObj(row, ProductListDao.class);
    }

    @Test
    public void specialPriceCountsOnlyWithinItsDates() {
        // A special price applies only while now lies between its dates: the first window spans
        // now, the second starts in the future and the third has already ended.
        String[][] cases = {
                // from, to, the price that applies
                {"2020-01-01 00:00:00", "2099-12-31 00:00:00", "80000"},
                {"2099-01-01 00:00:00", null, "100000"},
                {null, "2021-01-01 00:00:00", "100000"},
        };
        for (String[] c : cases) {
            ProductDao product = new ProductDao();
            ProductDao.setProductDaoFromObjRpc(product, listRow(100000, 80000, c[0], c[1]));
            assertEquals(c[2], "" + (int) product.getValidPrice());
            assertEquals(c[2].equals("80000"), product.isSpecialPriceValid());
            // With stock 50 and a sale maximum of 3, at most 3 may be taken.
            assertEquals(3, product.getValidStockQty());

            ProductCartDao cartRow = new ProductCartDao();
            cartRow.setFromProductDao(product);
            assertEquals(c[2], "" + (int) cartRow.getValidPrice());
            assertEquals(3, cartRow.getMaxQty());
            // Updating the cart row from a new list row keeps the date rule: 90000 inside the
            // window, otherwise the new regular price of 120000.
            cartRow.updateFromProductListDao(listRow(120000, 90000, c[0], c[1]));
            assertEquals(c[2].equals("80000") ? 90000 : 120000, (int) cartRow.getValidPrice());
        }

        // no special price: the regular price, and the detail screen's form (price 0, oldPrice set)
        ProductDao plain = new ProductDao();
        ProductDao.setProductDaoFromObjRpc(plain, listRow(100000, 0, null, null));
        assertEquals(100000, (int) plain.getValidPrice());
        // A special price of 0 means none: the regular price applies and oldPrice stays 0.
        assertEquals(0, (int) plain.getOldPrice());
        plain.setPrice(0);
        plain.setOldPrice(100000);
        assertFalse(plain.isSpecialPriceValid());
        // With price 0 and oldPrice 100000, oldPrice is used as the valid price.
        assertEquals(100000, (int) plain.getValidPrice());

        // the product screen's reply, with a special price in cents
        Map<String, Object> info = new HashMap<>();
        info.put("price", 100000.0);
        info.put("special_price", 79999.5);
        // The fraction of a special price survives parsing: 79999.5 is not rounded.
        assertEquals(79999.5, BaseApiDao.parseFromObj(info, ProductInfoApiDao.class).getSpecial_price(), 0.001);
    }

    @Test
    public void numbersAndPercentsAreShownTheShopsWay() {
        // Dots separate thousands, and the trailing ".0" is dropped.
        assertEquals("84.300", Utils.getFormattedNumber("84300.0"));
        assertEquals("1.250.000", Utils.getFormattedNumber(1250000));
        assertEquals("0", Utils.getFormattedNumber(0));
        // (100000 - 80000) / 100000 gives 20; 50000 / 179000 is about 27.93, shown as 28.
        assertEquals("20", Utils.getDiscPercent(80000, 100000));
        assertEquals("28", Utils.getDiscPercent(129000, 179000));
    }
}
