/*
 * Supplies the welcome pager with one fragment per entry in Consts.tour_img, building each page
 * fresh from its position index.
 */
package com.beltara.jhb.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.beltara.jhb.base.Consts;
import com.beltara.jhb.fragment.WelcomFragment;

public class WelcomAdapter extends FragmentStatePagerAdapter {

	public WelcomAdapter(FragmentManager fm) {
		super(fm);
	}

	@Override
	public int getCount() {
		// The page count follows the array length, so adding an entry there adds a page.
		return Consts.tour_img.length;
	}

	@Override
	public Fragment getItem(int position) {
		return WelcomFragment.newInstance(position);
	}
}
