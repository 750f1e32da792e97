/*
 * Builds the second setup page from the step_2 layout. Its button opens device settings through
 * Utils, using the activity's package manager. adaptText appends the stored child name and a
 * period to the explanatory text.
 */
package lordavia.rndgroup.com.lordavia.views;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import lordavia.rndgroup.com.lordavia.R;
import lordavia.rndgroup.com.lordavia.Utils;
import lordavia.rndgroup.com.lordavia.activities.SplashActivity;

public class Step2 {
    private final SplashActivity context;
    private final TextView chooseAppsText;
    private final View view;
    private final Button chooseApps;

    public Step2(SplashActivity activity) {
        context = activity;
        view = activity.inflater.inflate(R.layout.step_2, null);
        chooseApps = (Button) view.findViewById(R.id.choose_apps);
        chooseApps.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utils.toDeviceSettings(context, context.packageManager);
            }
        });
        chooseAppsText = (TextView) view.findViewById(R.id.choose_apps_text);

    }

    /**
     * Reads the name from settings at call time and appends it after whatever text the view
     * currently shows; it does not rebuild the text from the layout.
     */
    public void adaptText() {

        String newText = chooseAppsText.getText().toString() + context.application.settingsDAO.getSettingsValue(context.getResources().getString(R.string.child_Name)) + ".";
        chooseAppsText.setText(newText);
    }

    public View getView() {
        return view;
    }

}
