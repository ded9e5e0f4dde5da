package com.mivenex;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mivenex.zjbh.wxapi.MainActivity;
import com.xiaomi.mipush.sdk.MiPushClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import server.PlatformServer;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;
import static android.os.Looper.getMainLooper;

/**
 * The app's host here: starts the platform server stand-in and, beside it, the box stand-ins (of
 * its key car, and of the Bluetooth-only mode) with the phone's Bluetooth (BleHost), builds the
 * manifest's launcher activity as Android would (the manifest's application is created first),
 * shows the loading screen, lets the main looper run past the 2 s loading timer, and writes both
 * screens to target/ as PNG with the texts they show.
 * Run: mvn -B test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start
{
    @Test
    public void start() throws Exception
    {
        PlatformServer server = PlatformServer.fromConfig("src/main/assets/zjbh/xml/app.xml");
        server.start();
        BleHost box = BleHost.start(server);
        try
        {
            // setup() runs create, start, resume and visible, as a launch would.
            Activity act = Robolectric.buildActivity(MainActivity.class).setup().get();
            show(act, "start-loading");
            // Three seconds of main looper time pass the 2 s loading timer.
            shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(3));
            show(act, "start-main");
            // A message from the push stand-in, shown as a notification.
            MiPushClient.deliver(act, "Demo car 1", "Door opened");
        }
        finally
        {
            // Stopped in finally so that a failed assertion still frees the ports.
            box.stop();
            server.stop();
        }
    }

    /** Writes the window to target/NAME.png and prints the texts on screen. */
    static List<String> show(Activity act, String name) throws Exception
    {
        View root = act.getWindow().getDecorView();
        // 480 × 800 is used when the decor view has no size yet; createBitmap rejects zero.
        int w = root.getWidth() > 0 ? root.getWidth() : 480;
        int h = root.getHeight() > 0 ? root.getHeight() : 800;
        Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bmp));
        new File("target").mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File("target", name + ".png")))
        {
            // PNG is lossless; the quality argument is ignored for it.
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        List<String> texts = new ArrayList<>();
        texts(root, texts);
        System.out.println(name + ": " + texts);
        return texts;
    }

    static void texts(View v, List<String> out)
    {
        // Hidden views are skipped together with their children, and empty texts are left out.
        if (!v.isShown())
            return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0)
            out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                texts(((ViewGroup) v).getChildAt(i), out);
    }
}
