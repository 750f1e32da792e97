/*
 * A Robolectric test that the manifest wires the app together. The application instance comes up
 * as AnalyticsApplication with its base JSON and settings store ready. The launcher intent
 * resolves to SplashActivity, whose first screen is then built and inspected.
 */
package lordavia.rndgroup.com.lordavia;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.support.v4.view.ViewPager;

import lordavia.rndgroup.com.lordavia.activities.SplashActivity;
import lordavia.rndgroup.com.lordavia.tools.AnalyticsApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** The app starts from its manifest: its application class, the base JSON, the launcher activity. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void startsFromManifest() throws Exception {
        AnalyticsApplication app = (AnalyticsApplication) RuntimeEnvironment.getApplication();
        // The base JSON's "proto" field must equal the proto string resource.
        assertEquals(app.getResources().getString(R.string.proto), app.baseJson.getString("proto"));
        assertEquals(AnalyticsApplication.deviceBrand, app.baseJson.getString("device_brand"));
        assertNotNull(app.settingsDAO);

        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app.getPackageName());
        List<ResolveInfo> found = app.getPackageManager().queryIntentActivities(launcher, 0);
        // Only the first resolved activity is checked, so a second launcher activity listed after
        // it would not fail this.
        assertEquals(SplashActivity.class.getName(), found.get(0).activityInfo.name);

        // setup() takes the activity through create, start and resume, so its views exist and are
        // attached.
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launcher).setup().get();
        ViewPager pager = (ViewPager) splash.findViewById(R.id.pager);
        // The splash pager must hold five pages; adding or removing a page changes this count.
        assertEquals(5, pager.getAdapter().getCount());
        // isShown needs the button and every parent above it to be visible.
        assertTrue(splash.findViewById(R.id.next).isShown());
    }
}
