/*
 * Offers a fixed set of six avatar pictures as square tiles, and tapping one hands its drawable
 * name to EditContactActivity.setNewAvatar. Pictures are looked up by resource name each time a
 * tile is drawn, so every name in the array must exist as a drawable in the app package.
 */
package lordavia.rndgroup.com.lordavia.adapters;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import lordavia.rndgroup.com.lordavia.R;
import lordavia.rndgroup.com.lordavia.activities.EditContactActivity;

public class AvatarAdapter extends BaseAdapter {
	private final EditContactActivity context;
	private Resources resources;
	/**
	 * The position of a tile indexes this array directly, and getCount returns its length, so
	 * positions always stay in range.
	 */
	private final String[] resImage = new String[] {"father_contact", "mother_contact", 
			"granny_contact", "grandpa_contact", "sister_contact", "bro_contact"};
	
	public AvatarAdapter(EditContactActivity context){
		this.context = context;
		this.resources = context.getResources();
	}
	
	@Override
	public int getCount() {
		return resImage.length;
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View gridView;
		gridView = View.inflate(context, R.layout.avatar_item_layout, null);
		// Both sides use grid_item_height, which makes each avatar tile square.
		gridView.setLayoutParams(new AbsListView.LayoutParams((int)context.
				getResources().getDimension(R.dimen.grid_item_height), (int)
				context.getResources().getDimension(R.dimen.grid_item_height)));
		ImageView contactIcon = (ImageView) gridView.findViewById(R.id.item_app_icon);
		contactIcon.setImageDrawable(getDrawableByName(resImage[position]));
		gridView.setTag(position);
		gridView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The activity receives the drawable's name string, not its resource id.
				context.setNewAvatar(resImage[position]);
			}
		});

		return gridView;
	}
	
	private Drawable getDrawableByName(String name){
		// getIdentifier returns 0 for a name with no matching drawable, and getDrawable(0) then
		// throws Resources.NotFoundException.
		int resourceId = this.resources.getIdentifier(name, "drawable", context.getPackageName());
		return this.resources.getDrawable(resourceId);
	}

}
