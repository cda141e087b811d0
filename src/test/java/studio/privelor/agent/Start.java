/*
 * A runnable start rather than a check: starts the Stubs servers, installs the keystore stub and
 * launches MainActivity through AppDriver. It prints the model base URL, key and screen texts,
 * then draws the window's decor view into a bitmap and writes it as a PNG. Native graphics mode
 * makes the drawing real, and the qualifiers fix the screen size and density, which sets the PNG's
 * size.
 */
package studio.privelor.agent;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import studio.privelor.stubs.AndroidKeyStoreStub;
import studio.privelor.stubs.Stubs;

/** The start: launches MainActivity, prints the texts on its screen and writes target/start.png. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class Start {
    @Test
    public void start() throws Exception {
        Stubs.start();
        AndroidKeyStoreStub.install();
        AppDriver app = new AppDriver();
        System.out.println("Model stand-in: " + Stubs.modelBase() + " (key " + Stubs.MODEL_KEY + ")");
        System.out.println("Screen: " + app.screen());
        View root = app.activity.getWindow().getDecorView();
        // Needs the decor view to be laid out already; createBitmap rejects a zero width or
        // height.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File out = new File("target/start.png");
        // Creates target when it is missing so the stream can open.
        out.getParentFile().mkdirs();
        try (FileOutputStream stream = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        System.out.println("Screenshot: " + out.getAbsolutePath());
    }
}
