/*
 * Runs the whole app under Robolectric rather than asserting anything. It serves the shared stubs
 * data on the manifest's fixed port and launches the activity the package manager names as
 * launcher. It then advances the main looper until the splash container hides, prints every shown
 * text and saves a PNG of the decor view. The server is stopped in finally whatever happens before
 * it. NATIVE graphics mode is what makes decor.draw produce real pixels.
 */
package com.velvovia.vpn;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import co.mellevel.stub.server.ApiServer;

import free.vpn.unblock.proxy.hinduvpn.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the program here, with Robolectric as its host (see README, "Start"): the API server
 * stand-in on the manifest's port, the Application, the launcher activity from the manifest, the
 * main looper through the splash; then prints what the main screen shows and writes a screenshot
 * to target/main-screen.png. Not a test: its name keeps it out of the plain `mvn test` run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
// a common phone screen (Robolectric's default is a small 320x470dp one)
@Config(qualifiers = "w360dp-h640dp")
public class StartApp {

    @Test
    public void start() throws Exception {
        // the manifest's api_server setting is http://127.0.0.1:8866
        ApiServer api = new ApiServer(new File("stubs/data/servers.json"), new File("stubs/data/apps.json"));
        // A fixed port rather than 0, because the URL the app uses comes from the manifest; if the
        // port is already in use here, the app cannot reach this server.
        api.start(8866);
        try {
            // Robolectric has created the manifest's Application; launch what a launcher would
            Application app = RuntimeEnvironment.getApplication();
            // The launch intent comes from the manifest's launcher entry and names the launcher's
            // component.
            Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            System.out.println("Application: " + app.getClass().getName());
            System.out.println("Launcher activity: " + launch.getComponent().getClassName());
            // Loaded by name so the run follows whatever activity the manifest declares;
            // asSubclass throws if it is not an Activity.
            Class<? extends Activity> launcher =
                    Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
            // setup takes the activity through create, start, postCreate, resume and visible, with
            // the launch intent as its intent.
            Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();

            // run the main looper until the splash is gone (at most 30 seconds of its clock)
            View splash = activity.findViewById(R.id.layout_container_splash);
            // Each pass advances the looper's clock one second and runs what falls due; the loop
            // stops once the splash is not VISIBLE or after 30 passes, and the run continues
            // either way.
            for (int i = 0; i < 30 && splash.getVisibility() == View.VISIBLE; i++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            }

            View decor = activity.getWindow().getDecorView();
            System.out.println("Main screen shows:");
            printTexts(decor);

            // Sized to the decor view's laid-out size; a zero width or height would make
            // createBitmap throw.
            Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
            decor.draw(new Canvas(bitmap));
            // A relative path, so the target directory must already exist under the working
            // directory or the stream cannot be opened.
            File png = new File("target/main-screen.png");
            OutputStream out = new FileOutputStream(png);
            try {
                // PNG is lossless, so the quality value 100 has no effect.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            } finally {
                out.close();
            }
            System.out.println("Screenshot: " + png.getPath() + " (" + bitmap.getWidth() + "x" + bitmap.getHeight() + ")");
        } finally {
            api.stop();
        }
    }

    /** Prints the text of every TextView that is shown, in the order of the view tree. */
    private static void printTexts(View view) {
        // isShown is false if this view or any ancestor is hidden, so the whole subtree is
        // skipped.
        if (!view.isShown()) {
            return;
        }
        // Empty texts are skipped; subclasses of TextView, such as buttons, are printed too.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }
}
