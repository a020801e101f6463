/*
 * Starts the app the way the launcher would: it resolves this package's MAIN/LAUNCHER activity,
 * grants the manifest's requested permissions, and builds that activity. It then prints the tab
 * labels and the view tree of the page on screen, and draws the window into target/start.png.
 * Native graphics mode makes the drawing produce real pixels.
 */
package com.beldevik.hl6626_RGB_ISSC;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.util.List;

/**
 * The README's start: launches the manifest's MAIN/LAUNCHER activity, prints what its first
 * screen shows and writes a picture of it to target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        // Resolving through the package manager follows the manifest; if nothing matches,
        // found.get(0) throws and the test fails.
        List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentActivities(launcher, 0);
        // the phone grants the install-time permissions that the manifest asks for
        android.app.Application app = RuntimeEnvironment.getApplication();
        // Permissions are granted before the activity is built, so checks made during setup
        // already see them.
        shadowOf(app).grantPermissions(app.getPackageManager().getPackageInfo(app.getPackageName(),
                android.content.pm.PackageManager.GET_PERMISSIONS).requestedPermissions);
        launcher.setClassName(found.get(0).activityInfo.packageName, found.get(0).activityInfo.name);
        Activity activity = Robolectric.buildActivity(
                (Class<? extends Activity>) Class.forName(found.get(0).activityInfo.name), launcher).setup().get();
        // This drains work posted to the main looper so the pager and views are settled before
        // they are read.
        shadowOf(Looper.getMainLooper()).idle();

        System.out.println("Started " + activity.getClass().getName());
        // Each id is cast to TextView, so it must be a text view such as a Button; an ImageButton
        // here would throw ClassCastException.
        for (int id : new int[] { R.id.btn_tab_music, R.id.btn_tab_light, R.id.btn_tab_bluetooth, R.id.btn_config })
            System.out.println("button: " + ((TextView) activity.findViewById(id)).getText());
        ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
        String[] pages = { "music", "light", "bluetooth" };
        System.out.println("page shown: " + pages[pager.getCurrentItem()]);
        // The page is picked by child position, which matches the shown page only while the
        // pager's children are in page order.
        print(pager.getChildAt(pager.getCurrentItem()), "  ");

        View decor = activity.getWindow().getDecorView();
        // The bitmap takes the decor's laid-out size; a zero width or height makes createBitmap
        // throw.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // The target directory must already exist or opening the stream throws; try-with-resources
        // closes the stream even if compress fails.
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("picture: target/start.png");
        // This is asserted last so the printout and the picture exist even when the start page is
        // wrong.
        assertEquals(1, pager.getCurrentItem());
    }

    private static void print(View v, String indent) {
        // Views without an id print an empty name; for R.id.pager, getResourceEntryName gives the
        // bare "pager".
        String id = v.getId() == View.NO_ID ? "" : v.getResources().getResourceEntryName(v.getId());
        String text = v instanceof TextView ? " \"" + ((TextView) v).getText() + "\"" : "";
        System.out.println(indent + v.getClass().getSimpleName() + " " + id + text);
        // The tree is printed depth first with two more spaces per level, so children of the shown
        // page get four spaces.
        if (v instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++)
                print(((android.view.ViewGroup) v).getChildAt(i), indent + "  ");
    }
}
