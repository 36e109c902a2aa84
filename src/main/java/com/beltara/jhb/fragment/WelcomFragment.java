/*
 * newInstance keeps the page index in the arguments bundle, which Android restores when it
 * re-creates the fragment, and onCreateView reads it back to build a bare ImageView. Only the page
 * whose index equals tour_img.length - 1 gets a click listener. That listener starts MainActivity
 * and finishes the host activity, so back does not return to the intro.
 */
package com.beltara.jhb.fragment;

import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.beltara.jhb.MainActivity;
import com.beltara.jhb.base.Consts;

/**
 * One intro page: plays the frame animation Consts.tour_img[position]; a tap on the last page
 * enters the app.
 */
public class WelcomFragment extends Fragment {

	private static final String POSITION = "position";

	public static WelcomFragment newInstance(int position) {
		WelcomFragment fragment = new WelcomFragment();
		Bundle args = new Bundle();
		args.putInt(POSITION, position);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		int position = getArguments().getInt(POSITION);
		ImageView img = new ImageView(getActivity());
		img.setImageResource(Consts.tour_img[position]);
		((AnimationDrawable) img.getDrawable()).start();
		if (position == Consts.tour_img.length - 1) {
			img.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					startActivity(new Intent(getActivity(), MainActivity.class));
					getActivity().finish();
				}
			});
		}
		return img;
	}
}
