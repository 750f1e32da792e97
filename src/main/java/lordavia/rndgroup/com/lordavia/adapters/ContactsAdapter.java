/*
 * Shows the child's contacts as tiles, each with a label and an icon resolved from a drawable
 * name. Tapping a tile bounces it, logs an analytics event with the number and starts a direct
 * phone call to it. The bounce animation is loaded once and shared by all tiles. Each click
 * listener reads its contact by the position it captured, since getItem returns null.
 */
package lordavia.rndgroup.com.lordavia.adapters;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import lordavia.rndgroup.com.lordavia.ContactUnit;
import lordavia.rndgroup.com.lordavia.R;
import lordavia.rndgroup.com.lordavia.activities.ChildActivity;
import lordavia.rndgroup.com.lordavia.tools.AnalyticsApplication;

import java.util.ArrayList;

public class ContactsAdapter extends BaseAdapter {
	private ArrayList<ContactUnit> contacts;
	private final ChildActivity context;
	private Animation zBounce;

	public ContactsAdapter(ChildActivity context, ArrayList<ContactUnit> contacts){
		this.context = context;
		this.contacts = contacts;
		zBounce = AnimationUtils.loadAnimation(context, R.anim.z_bounce);

	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View gridView;
		gridView = View.inflate(context, R.layout.item, null);
		gridView.setLayoutParams(new AbsListView.LayoutParams((int)context.
				getResources().getDimension(R.dimen.grid_item_width), (int)
				context.getResources().getDimension(R.dimen.grid_item_height)));
		TextView appLabel = (TextView) gridView.findViewById(R.id.item_app_label);
		appLabel.setText(contacts.get(position).getLabel().toString());
		ImageView appIcon = (ImageView) gridView.findViewById(R.id.item_app_icon);
		appIcon.setImageDrawable(getDrawableByName(contacts.get(position).getIconString()));
		gridView.setTag(position);
		gridView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The animation starts before the call intent is built, so the tile bounces even
				// if the call cannot be placed.
				v.startAnimation(zBounce);
				try {
					Intent intent = new Intent(Intent.ACTION_CALL);
					// The stored phone text is used as it is, prefixed only with the tel: scheme.
					intent.setData(Uri.parse("tel:" + contacts.get(position).getPhone().toString()));
					((AnalyticsApplication)context.getApplication()).sendEvent("user_event", "start_call", "contact:"
							+contacts.get(position).getPhone().toString() );
					// ACTION_CALL dials without asking the user and needs the CALL_PHONE
					// permission. A SecurityException is swallowed, so the tap then only bounces
					// the tile, but the analytics event has already been sent.
					context.startActivity(intent);
				} catch (SecurityException e){ };
			}
		});
		return gridView;
	}

	@Override
	public int getCount() {
		return contacts.size();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}
	
	private Drawable getDrawableByName(String name){
		// The icon string must name an existing drawable; otherwise the identifier is 0 and
		// getDrawable throws Resources.NotFoundException.
		int resourceId = this.context.getResources().getIdentifier(name, "drawable", context.getPackageName());
		return this.context.getResources().getDrawable(resourceId);
	}

}
