package com.jalvenex.tvplayer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import stubserver.StubServer;

/**
 * The host's part of a start, with Robolectric as the host (not part of the test run): launches
 * the manifest's launcher activity, or the one named by -Dactivity=Name, lets its background work
 * settle, prints the texts on the screen and writes a PNG of the window. The stand-in servers
 * (stubs/stubserver) run on the port the build reserved, serving stubs/data.
 * Run: mvn -B -q test -Dtest=Start [-Dactivity=AnasayfaActivity]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land")
public class Start {

    @Test
    public void start() throws Exception {
        StubServer server = new StubServer(Integer.getInteger("stub.port"), new File("stubs/data"));
        server.start();
        String name = System.getProperty("activity", "");
        Intent intent = name.isEmpty()
                ? RuntimeEnvironment.getApplication().getPackageManager()
                        .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName())
                : new Intent().setClassName(RuntimeEnvironment.getApplication(), "com.jalvenex.tvplayer." + name);
        Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(cls, intent).setup().get();
        for (int i = 0; i < 40; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        View root = activity.getWindow().getDecorView();
        Dialog dialog = ShadowDialog.getLatestDialog();
        View screen = dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView() : root;
        System.out.println("== " + cls.getSimpleName() + (screen == root ? "" : " (dialog)"));
        for (String t : Views.texts(screen)) if (!t.isEmpty()) System.out.println(t);

        Bitmap bmp = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bmp));
        if (screen != root) screen.draw(new Canvas(bmp));
        File out = new File("target/start-" + cls.getSimpleName() + ".png").getAbsoluteFile();
        try (FileOutputStream fos = new FileOutputStream(out)) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, fos);
        }
        System.out.println("PNG: " + out);
        server.stop();
    }
}
