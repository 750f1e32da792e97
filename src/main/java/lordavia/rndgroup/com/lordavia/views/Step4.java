/*
 * Inflates the step_4 screen and forwards taps on its button to the owning SplashActivity's
 * toChildMode; callers attach the returned view themselves.
 */
package lordavia.rndgroup.com.lordavia.views;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

import lordavia.rndgroup.com.lordavia.R;
import lordavia.rndgroup.com.lordavia.activities.SplashActivity;

public class Step4 {
    private final Button toChildMode;
    private final View view;

    private SplashActivity context;

    public Step4(SplashActivity c) {
        context = c;
        // No parent is given, so the root's layout parameters apply only once a caller adds the
        // view to a container.
        view = ((LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.step_4, null, false);

        toChildMode = (Button) view.findViewById(R.id.to_child_mode);
        toChildMode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                context.toChildMode();
            }
        });
    }


    public View getView() {
        return view;
    }
}
