/*
 * Launches the app through TTApp.start and builds the activity named in the intent it returns, the
 * same way the host would hand on. That activity's whole window is drawn into a bitmap and written
 * as PNG into target/start.png, which needs the target directory to exist. The class reached is
 * printed.
 */
package de.cynotix;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/** Starts the app as the host would and saves the screen it reaches to target/start.png. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h800dp-land")
public class TTStartExample {

    @Test
    public void start() throws Exception {
        Intent next = TTApp.start(new Intent(Intent.ACTION_MAIN));
        // The next screen is only named in the intent, so its class is loaded by name and checked
        // to be an Activity.
        Class<? extends Activity> screen = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(screen, next).setup().get();
        View root = activity.getWindow().getDecorView();
        // setup() has laid out the decor view by now, so its width and height fit the landscape
        // 1280 × 800 dp configuration.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Reached " + screen.getSimpleName() + ", screenshot in target/start.png");
    }
}
