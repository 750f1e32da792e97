/*
 * Shows a grid of apps, each tile with an icon and a label. A tap only shows a hint toast, and a
 * long press starts dragging the tile. The host activity must be a ChooseApps, because both
 * listeners cast the context to it to show toasts. The two listeners are built once in the
 * constructor and shared by every tile. Each tile carries its position as its tag, so a drop
 * handler can read which app was dragged from the view passed as drag local state.
 */
package lordavia.rndgroup.com.lordavia.adapters;

import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.os.Vibrator;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import lordavia.rndgroup.com.lordavia.AppUnit;
import lordavia.rndgroup.com.lordavia.R;
import lordavia.rndgroup.com.lordavia.activities.ChooseApps;

import java.util.ArrayList;

public class AppsGridAdapter extends BaseAdapter {
	private ArrayList<AppUnit> apps;
	private final Activity context;
	private View.OnClickListener clickListener = null;
	private View.OnLongClickListener longClickListener = null;
	private Vibrator vibe;
	
	/**
	 * longClickToast is the message shown when a drag starts. The vibrator is fetched once here
	 * for the long-press feedback.
	 */
	public AppsGridAdapter(Activity context, ArrayList<AppUnit> apps, final String longClickToast){
		this.context = context;
		this.apps = apps;
		this.vibe = (Vibrator) this.context.getSystemService(Context.VIBRATOR_SERVICE);
		this.clickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((ChooseApps)context).showToast(context.getResources().getString(R.string.toast_press_hold));
				
			}
		};
		this.longClickListener = new View.OnLongClickListener() {
			
			@Override
			public boolean onLongClick(View v) {
				((ChooseApps)context).showToast(longClickToast);
				ClipData data = ClipData.newPlainText("", "");
            	vibe.vibrate(50); 
                View.DragShadowBuilder shadowBuilder = new View.DragShadowBuilder(v);
                // Passing the view itself as local state lets the drop target read its position
                // tag; the empty clip data carries nothing.
                v.startDrag(data, shadowBuilder, v, 0);
                // The original tile is hidden so that only the drag shadow appears to move, and
                // nothing in this adapter makes it visible again.
                v.setVisibility(View.INVISIBLE);
                // Returning true consumes the long press, so the tap listener does not also fire
                // for the same gesture.
                return true;			}
		};
	}
	
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View gridView;
		// convertView is ignored, so each call inflates a fresh tile sized from the grid dimension
		// resources.
		gridView = View.inflate(context, R.layout.item, null);
		gridView.setLayoutParams(new AbsListView.LayoutParams((int)context.
				getResources().getDimension(R.dimen.grid_item_width), (int)
				context.getResources().getDimension(R.dimen.grid_item_height)));
		TextView appLabel = (TextView) gridView.findViewById(R.id.item_app_label);
		ImageView appIcon = (ImageView) gridView.findViewById(R.id.item_app_icon);
		appIcon.setImageDrawable(apps.get(position).icon);
		appLabel.setText(apps.get(position).label.toString());
		if (clickListener != null)
			gridView.setOnClickListener(clickListener);
		gridView.setOnLongClickListener(longClickListener);
		gridView.setTag(position);
		return gridView;
	}

	
	@Override
	public int getCount() {
		return apps.size();
	}

	
	@Override
	public Object getItem(int position) {
		return null;
	}

	
	@Override
	public long getItemId(int position) {
		return 0;
	}

}
