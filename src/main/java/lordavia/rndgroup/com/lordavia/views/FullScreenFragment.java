/*
 * The fragment reads all of its content from getArguments(), so it must be created with a bundle
 * holding at least "img_tag", "width" and "height".
 */
package lordavia.rndgroup.com.lordavia.views;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import lordavia.rndgroup.com.lordavia.R;

/**
 * One promo page: the drawable named by "img_tag", sized to "width" x "height", and the string
 * "text_tag" over it when given.
 */
public class FullScreenFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.promo_page, container, false);
        Bundle args = getArguments();

        ImageView image = (ImageView) view.findViewById(R.id.promo_image);
        // Both sizes are pixels, and a missing key reads as 0.
        image.setLayoutParams(new FrameLayout.LayoutParams(args.getInt("width"), args.getInt("height")));
        // The drawable is looked up by name at run time, so a renamed drawable is not caught at
        // build time; getIdentifier then returns 0.
        image.setImageResource(getResources().getIdentifier(args.getString("img_tag"), "drawable",
                getActivity().getPackageName()));

        TextView text = (TextView) view.findViewById(R.id.promo_text);
        if (args.containsKey("text_tag")) {
            // "text_tag" holds a string resource id as an int, not the text itself.
            text.setText(args.getInt("text_tag"));
        } else {
            // GONE rather than INVISIBLE, so the unused text takes no room in the layout.
            text.setVisibility(View.GONE);
        }
        return view;
    }
}
