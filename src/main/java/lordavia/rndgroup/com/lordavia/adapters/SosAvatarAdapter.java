/*
 * Offers three emergency-service avatar pictures as square tiles, and a tap passes the chosen
 * drawable name to EditContactActivity.setNewAvatar. Each name must exist as a drawable in the app
 * package, because it is looked up by name when the tile is drawn.
 */
package lordavia.rndgroup.com.lordavia.adapters;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import lordavia.rndgroup.com.lordavia.R;
import lordavia.rndgroup.com.lordavia.activities.EditContactActivity;

public class SosAvatarAdapter extends BaseAdapter {
	private final EditContactActivity context;
	private final String[] resImage = new String[] {"fire_contact", "medic_contact", 
			"flasher_contact"};
	
	public SosAvatarAdapter(EditContactActivity context){
		this.context = context;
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
		// Both sides use grid_item_height, which keeps each tile square.
		gridView.setLayoutParams(new AbsListView.LayoutParams((int)context.
				getResources().getDimension(R.dimen.grid_item_height), (int)
				context.getResources().getDimension(R.dimen.grid_item_height)));
		ImageView contactIcon = (ImageView) gridView.findViewById(R.id.item_app_icon);
		// The position indexes resImage directly, and getCount returns the array length, so it
		// stays in range.
		contactIcon.setImageDrawable(getDrawableByName(resImage[position]));
		gridView.setTag(position);
		gridView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				context.setNewAvatar(resImage[position]);
			}
		});

		return gridView;
	}
	
	private Drawable getDrawableByName(String name){
		// A name with no matching drawable yields identifier 0, and getDrawable then throws
		// Resources.NotFoundException.
		int resourceId = this.context.getResources().getIdentifier(name, "drawable",
		context.getPackageName());
		return this.context.getResources().getDrawable(resourceId);
	}

}
