/*
 * Whenever this receiver fires, it sets the application's "update" setting to "true"; it assumes
 * the application context is an AnalyticsApplication.
 */
package lordavia.rndgroup.com.lordavia.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import lordavia.rndgroup.com.lordavia.tools.AnalyticsApplication;

public class InstallReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {

        System.out.println("New Package Installed");
        AnalyticsApplication application = (AnalyticsApplication)context.getApplicationContext();
        application.settingsDAO.updateSetting("update", "true");

    }

}
