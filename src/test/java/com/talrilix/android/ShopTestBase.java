package com.talrilix.android;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.orm.SugarContext;
import com.talrilix.android.fragment.DialogFilterRootFragment;
import com.talrilix.android.fragment.HomeFragment;
import com.talrilix.android.utils.Utils;

import org.apache.xmlrpc.client.XmlRpcClient;
import org.apache.xmlrpc.client.XmlRpcClientConfigImpl;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import standin.shop.StandInShop;

/**
 * Brings up the stand-in shop with its seed data for each test, and waits for the shop's answers
 * on the main looper.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ShopTestBase {

    private static final Map<Activity, ActivityController<?>> shown = new HashMap<>();

    @Before
    public void startShop() throws Exception {
        // Robolectric keeps the app's statics between tests; each test starts the app afresh.
        Field hot = HomeFragment.class.getDeclaredField("productListSoap");
        hot.setAccessible(true);
        ((List<?>) hot.get(null)).clear();
        DialogFilterRootFragment.SORT_ATTR = "name";
        DialogFilterRootFragment.SORT_BY = "asc";
        DialogFilterRootFragment.SORT_TEXT = "A ke Z";
        shown.clear();
        StandInShop shop = StandInShop.ensureRunning();
        if (shop != null) {
            shop.reset();
        }
    }

    @After
    public void closeDatabase() {
        SugarContext.terminate();
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper until the condition holds (the shop's answer has arrived). */
    protected static void waitUntil(Callable<Boolean> condition) throws Exception {
        long deadline = System.currentTimeMillis() + 20000;
        while (true) {
            idle();
            if (condition.call()) {
                return;
            }
            assertTrue("timed out waiting", System.currentTimeMillis() < deadline);
            Thread.sleep(20);
        }
    }

    protected static void logIn(int customerId) {
        Utils.saveToPref(RuntimeEnvironment.getApplication(), "my_cust_id", customerId);
    }

    protected static <T extends Activity> T start(Class<T> cls, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(cls, intent).setup();
        shown.put(controller.get(), controller);
        return controller.get();
    }

    /** The activity as the system builds it again, with its saved state (the screen turns). */
    @SuppressWarnings("unchecked")
    protected static <T extends Activity> T recreate(T activity) {
        ActivityController<T> controller = (ActivityController<T>) shown.remove(activity);
        controller.recreate();
        shown.put(controller.get(), controller);
        idle();
        return controller.get();
    }

    /** The user comes back to a started activity from the screen it opened. */
    protected static void comeBack(Activity activity) {
        shown.get(activity).pause().stop().restart().start().resume();
        idle();
    }

    /** The activity that the given one started last, built and shown. */
    protected static Activity next(Activity from) throws Exception {
        Intent intent = shadowOf(from).getNextStartedActivity();
        Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return start(cls, intent);
    }

    /** One call to the shop's API, as a plain XML-RPC client makes it (a fault comes back in place). */
    protected static Object shop(String method, Object... args) throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        XmlRpcClientConfigImpl config = new XmlRpcClientConfigImpl();
        config.setServerURL(new URL(Utils.getShopUrl(app) + "api/xmlrpc/"));
        XmlRpcClient client = new XmlRpcClient();
        client.setConfig(config);
        Object session = client.execute("login", new Object[]{
                app.getString(R.string.shop_api_user), app.getString(R.string.shop_api_key)});
        return ((Object[]) client.execute("multiCall", new Object[]{session, new Object[]{new Object[]{method, args}}}))[0];
    }

    /** Every text shown under the view, in order. */
    protected static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        collect(view, out);
        return out;
    }

    private static void collect(View view, List<String> out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
