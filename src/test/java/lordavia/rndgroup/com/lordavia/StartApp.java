/*
 * Starts the app under Robolectric the way a launcher would and saves a picture of its first
 * screen. The launcher activity is found from the manifest rather than named, then built through
 * its full start. For three seconds, the loop starts the services the app asked for, destroys the
 * ones it stopped and drains the main looper, so work posted by these components runs. The
 * services map keeps one controller per service class across these passes.
 */
package lordavia.rndgroup.com.lordavia;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start under Robolectric, its host here (not part of the test run; the README's start
 * command runs it): the launcher activity resolved from the manifest as the system would, the
 * services it starts run, and the first screen saved to target/start-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    /**
     * Keyed by class name, so repeated start intents for one service reuse its controller instead
     * of creating the service again.
     */
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        System.out.println("Application: " + app.getClass().getName());

        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app.getPackageName());
        List<ResolveInfo> found = app.getPackageManager().queryIntentActivities(launcher, 0);
        // The component is set explicitly, so the intent names the activity the way the system's
        // resolved intent would.
        ComponentName component = new ComponentName(app.getPackageName(), found.get(0).activityInfo.name);
        launcher.setComponent(component).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // asSubclass throws ClassCastException if the resolved class is not an Activity.
        Class<? extends Activity> activityClass = Class.forName(component.getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(activityClass, launcher).setup().get();
        System.out.println("Launcher activity: " + activity.getClass().getName());

        // The services the app starts run as the system would run them, for a few seconds.
        long end = System.currentTimeMillis() + 3000;
        // Each pass runs the pending service starts and stops, then the looper, then sleeps 100
        // ms, so roughly 30 passes fit into the 3000 ms.
        while (System.currentTimeMillis() < end) {
            runServices(shadowOf(app));
            // Runs the main-thread tasks that are ready, including ones the started services
            // posted.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }

        View root = activity.getWindow().getDecorView().getRootView();
        // The decor view must already be laid out by setup(); a width or height of 0 would make
        // createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and opening the stream fails if the
        // target folder does not exist.
        File png = new File("target/start-screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen saved: " + png.getAbsolutePath());
    }

    private void runServices(ShadowApplication shadowApp) throws Exception {
        Intent started;
        // Each call removes one queued start, so the loop ends once the queue is empty, including
        // starts queued by the services themselves.
        while ((started = shadowApp.getNextStartedService()) != null) {
            String name = started.getComponent().getClassName();
            ServiceController<? extends Service> controller = services.get(name);
            if (controller == null) {
                System.out.println("Service started: " + name);
                // A new service is built with its first intent and created once; onStartCommand
                // then runs for every start, the first included.
                controller = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), started).create();
                services.put(name, controller);
            }
            // The flags are always 0 and the startId always 1 here.
            controller.withIntent(started).startCommand(0, 1);
        }
        Intent stopped;
        while ((stopped = shadowApp.getNextStoppedService()) != null) {
            // Removing the controller means a later start of the same service builds and creates a
            // fresh instance, as after a real stop.
            ServiceController<? extends Service> controller = services.remove(stopped.getComponent().getClassName());
            if (controller != null) controller.destroy();
        }
    }
}
