/*
 * Feeds a pager with one FullScreenFragment per image. Each fragment gets the image tag, the
 * screen size and, when given, a text resource through its arguments. FragmentStatePagerAdapter
 * calls getItem only when a page is needed and may destroy off-screen fragments, so all page data
 * travels in the arguments bundle.
 */
package lordavia.rndgroup.com.lordavia.adapters;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import lordavia.rndgroup.com.lordavia.views.FullScreenFragment;

public class FullScreenImageAdapter extends FragmentStatePagerAdapter {
	private final String[] images;
	private final int[] texts;
	public final int screenWidth;
	public final int screenHeight;

	public FullScreenImageAdapter(FragmentManager fragmentManager, String[] images,
			int[] texts, int width, int height) {
		super(fragmentManager);
		this.images = images;
		this.texts = texts;
		this.screenWidth = width;
		this.screenHeight = height;
	}

	@Override
	public Fragment getItem(int position) {
		FullScreenFragment fragmentFullImage = new FullScreenFragment();
		Bundle args = new Bundle();
		args.putString("img_tag", images[position]);
		args.putInt("width", screenWidth);
		args.putInt("height", screenHeight);
		// The first page never gets a text_tag, even when texts is given. For the other pages,
		// texts must be at least as long as images.
		if (texts != null && position != 0)
			args.putInt("text_tag", texts[position]);
		fragmentFullImage.setArguments(args);
		return fragmentFullImage;
	}

	@Override
	public int getCount() {
		return images.length;
	}
	
}
