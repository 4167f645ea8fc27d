/*
 * Launches the app the way a launcher would and follows each requested activity start until a
 * screen asks for none. It then prints that screen's visible texts and saves a PNG of its window.
 * Native graphics and a fixed screen configuration give the picture real pixels and a repeatable
 * size.
 */
package com.solrinix.genempties;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app as Android would, under Robolectric as the host, with the ERP stand-in from
 * stubs/ running: SplashActivity, then each screen it asks the host to start. Writes the texts
 * the last screen shows and a PNG of its window (target/screenshots/).
 * Run: mvn -B test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {
    @Test
    public void start() throws Exception {
        // Address() starts the ErpStandIn server on first use. Printing it shows which port this
        // run used.
        System.out.println("ERP stand-in: " + ErpStandIn.Address());
        Activity screen = Robolectric.buildActivity(SplashActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        // getNextStartedActivity removes each request as it is read, so the loop ends on the first
        // screen that started nothing.
        for (Intent next; (next = shadowOf(screen).getNextStartedActivity()) != null; ) {
            screen = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
        }
        // A condition that is already true makes Await idle the main looper once, so posted work
        // runs before the texts are read.
        ErpStandIn.Await(() -> true);
        System.out.println("Screen: " + screen.getClass().getSimpleName());
        Print(screen.getWindow().getDecorView());

        View root = screen.getWindow().getDecorView();
        // The bitmap takes the decor view's current width and height, and ARGB_8888 keeps full
        // colour.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/screenshots/" + screen.getClass().getSimpleName() + ".png");
        // mkdirs creates target/screenshots when it is missing. If the folder already exists, it
        // just returns false.
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture: " + png.getAbsolutePath());
    }

    private static void Print(View view) {
        // Invisible or gone views are skipped along with all their children, so only what the
        // screen shows is printed.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            // Prints the text if there is any, else the hint in brackets, else nothing. For
            // example, an empty field with hint Password prints [Password].
            String shown = text.getText().length() > 0 ? text.getText().toString() : text.getHint() == null ? "" : "[" + text.getHint() + "]";
            if (!shown.isEmpty()) {
                System.out.println("  " + shown);
            }
        }
        if (view instanceof ViewGroup) {
            // Children are visited depth-first in child order, so texts print in layout-tree
            // order.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                Print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
