/*
 * Builds the third setup page from the step_3 layout, using the system inflater service instead of
 * the activity's inflater field. Its single button passes control to the activity's toSetPassword.
 * getView exposes the inflated root so the caller can attach it.
 */
package lordavia.rndgroup.com.lordavia.views;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

import lordavia.rndgroup.com.lordavia.R;
import lordavia.rndgroup.com.lordavia.activities.SplashActivity;

public class Step3 {
    private SplashActivity context;
    private final Button enterPassword;
    private final View view;

    public Step3(SplashActivity activity) {
        context = activity;
        LayoutInflater inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        view = inflater.inflate(R.layout.step_3, null);
        enterPassword = (Button) view.findViewById(R.id.enter_password);
        enterPassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                context.toSetPassword();
            }
        });
    }

    public View getView() {
        return view;
    }

}
