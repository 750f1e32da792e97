/*
 * Shows allowed apps as tiles that launch the app on tap and log a press event. It also answers
 * whether the current time falls inside one of the configured allowed intervals. Time settings can
 * be swapped at runtime through updateTimeSettings, which redraws the grid, and
 * isWithinAllowedInterval reads whichever settings were set last. Tiles are inflated from the
 * application context.
 */
package lordavia.rndgroup.com.lordavia.adapters;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import lordavia.rndgroup.com.lordavia.AppUnit;
import lordavia.rndgroup.com.lordavia.CategoryTimeSettings;
import lordavia.rndgroup.com.lordavia.Pair;
import lordavia.rndgroup.com.lordavia.R;
import lordavia.rndgroup.com.lordavia.Utils;
import lordavia.rndgroup.com.lordavia.tools.AnalyticsApplication;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;

import org.joda.time.Duration;
import org.joda.time.LocalTime;
import org.joda.time.Minutes;

public class CustomGridAdapter extends BaseAdapter {

	private ArrayList<AppUnit> apps;
	private AnalyticsApplication application;
	private CategoryTimeSettings timesMap;


	public CustomGridAdapter(AnalyticsApplication application,
			ArrayList<AppUnit> apps, CategoryTimeSettings timeSettings){
		this.application = application;
		this.apps = apps;
		this.timesMap = timeSettings;
	}

	public void updateTimeSettings(CategoryTimeSettings catTimeSettings){
		this.timesMap = catTimeSettings;
		// notifyDataSetChanged makes the attached grid ask for its tiles again.
		notifyDataSetChanged();
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View gridView;
		gridView = View.inflate(application, R.layout.item, null);
		gridView.setLayoutParams(new AbsListView.LayoutParams((int)application.
				getResources().getDimension(R.dimen.grid_item_width), (int)
				application.getResources().getDimension(R.dimen.grid_item_height)));
		ImageView appIcon = (ImageView) gridView.findViewById(R.id.item_app_icon);
		appIcon.setImageDrawable(apps.get(position).icon);

		TextView appLabel = (TextView) gridView.findViewById(R.id.item_app_label);
		appLabel.setText(apps.get(position).label.toString());
		gridView.setTag(position);
		gridView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// getLaunchIntentForPackage returns null for a package without a launchable
				// activity; such a tap does nothing.
				Intent i = application.getPackageManager().
						getLaunchIntentForPackage(apps.get(position).name.toString());
				if (i == null) return;
				i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
				i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
				// The event is labelled with the app's display label, not its package name.
				application.sendEvent("user_event", "press_btn", apps.get(position).label.toString());
				application.startActivity(i);
			}
		});
		return gridView;
	}

	/**
	 * Returns false when the settings are disabled or no interval matches. Returns true at the
	 * first interval with a non-zero duration that started at or before now, less than its
	 * duration ago.
	 */
	public boolean isWithinAllowedInterval() {
		
		boolean result = false;
		
		if (timesMap.getEnabled()){
			LocalTime lTime = Utils.getCurrentTime();
            Calendar myDate = Calendar.getInstance();
            int dow = myDate.get(Calendar.DAY_OF_WEEK);
            int minTillNow; 
			// Monday to Friday counts as a weekday. Weekday intervals are read from the day key
			// Calendar.SUNDAY and weekend ones from Calendar.SATURDAY, so the settings must be
			// stored under those two keys.
			boolean isWeekday = (dow >= Calendar.MONDAY && dow <= Calendar.FRIDAY);
			Iterator<Pair<LocalTime, Duration>> iterator = isWeekday?   timesMap.getSettingsForADay(Calendar.SUNDAY).iterator() : 
				timesMap.getSettingsForADay(Calendar.SATURDAY).iterator();
			while (iterator.hasNext()){
				Pair<LocalTime, Duration> interval = iterator.next();
				// Intervals with a zero duration never match and are skipped.
				if (!interval.getSecond().equals(Duration.ZERO)){
					minTillNow= Minutes.minutesBetween(interval.getFirst(), lTime).getMinutes();
					// The start is inclusive and the end exclusive. For example, with a start of
					// 16:00 and 90 minutes, 17:29 gives 89 < 90 and matches, while 17:30 gives 90
					// and does not. Times are compared within one day, so an interval starting at
					// 23:00 does not match at 00:30, because that time is before its start.
					if ((lTime.isEqual(interval.getFirst()) ||  lTime.isAfter(interval.getFirst())) && 
							minTillNow < (int) interval.getSecond().getStandardMinutes()){
						result = true;
						break;
					}
				}
			}
		}
		return result;					
	}

	
	@Override
	public int getCount() {
		// A null list is replaced by an empty one, so the grid shows no tiles instead of failing.
		if (apps == null)
			apps = new ArrayList<AppUnit>();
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
};
