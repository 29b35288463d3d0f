package com.talrilix.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.talrilix.android.models.CategoryTreeDao;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.util.List;

import standin.shop.StandInShop;

/**
 * The app's start, as its host does it: `mvn -q test -Dtest=AppStart`. Brings up the stand-in
 * shop (or uses the one answering at the configured address), launches the LAUNCHER activity,
 * lets the home screen load, prints what it shows and saves the window as target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h860dp")
public class AppStart {

    /**
     * The native graphics look these classes up as they load; loaded here first, they are found
     * every time (else the run aborts now and then with "Class not found: java/nio/FloatBuffer").
     */
    @BeforeClass
    public static void preloadBuffers() {
        java.nio.FloatBuffer.allocate(1);
        java.nio.DoubleBuffer.allocate(1);
        java.nio.LongBuffer.allocate(1);
        java.nio.ShortBuffer.allocate(1);
        java.nio.IntBuffer.allocate(1);
        java.nio.CharBuffer.allocate(1);
    }

    @Test
    public void start() throws Exception {
        StandInShop.ensureRunning();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launch, 0);
        launch.setClassName(found.get(0).activityInfo.packageName, found.get(0).activityInfo.name);
        Class<? extends Activity> cls = Class.forName(found.get(0).activityInfo.name).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(cls, launch).setup().get();

        RecyclerView products = (RecyclerView) activity.findViewById(R.id.recycler_view);
        ExpandableListView drawer = (ExpandableListView) activity.findViewById(R.id.navigation_drawer);
        long deadline = System.currentTimeMillis() + 30000;
        while ((products.getAdapter().getItemCount() < 2 || drawer.getExpandableListAdapter().getGroupCount() == 0)
                && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        Thread.sleep(1000); // the slideshow's and the products' images
        shadowOf(Looper.getMainLooper()).idle();

        System.out.println("Title: " + ((TextView) activity.findViewById(R.id.toolbar_title)).getText());
        System.out.print("Categories:");
        for (int i = 0; i < drawer.getExpandableListAdapter().getGroupCount(); i++) {
            System.out.print(" | " + ((CategoryTreeDao) drawer.getExpandableListAdapter().getGroup(i)).getName());
        }
        System.out.println();
        for (int i = 0; i < products.getChildCount(); i++) {
            View row = products.getChildAt(i);
            TextView name = (TextView) row.findViewById(R.id.tv_title);
            TextView price = (TextView) row.findViewById(R.id.tv_price);
            if (name != null && price != null) {
                System.out.println("Product: " + name.getText() + " - " + price.getText());
            }
        }

        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved target/screen.png");
    }
}
