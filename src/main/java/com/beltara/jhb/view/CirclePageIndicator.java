/*
 * setViewPager makes the indicator the pager's page-change listener and redraws. After that, each
 * onPageSelected triggers a redraw, and onDraw reads the page count and current item from the
 * pager every time.
 */
package com.beltara.jhb.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

import com.beltara.jhb.util.CommonUtil;

/**
 * One circle per page of a ViewPager, centred in a row; the current page's circle is filled.
 */
public class CirclePageIndicator extends View implements ViewPager.OnPageChangeListener {

	private static final float RADIUS_DP = 5;

	private final Paint paintPage = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint paintFill = new Paint(Paint.ANTI_ALIAS_FLAG);
	private ViewPager mViewPager;

	public CirclePageIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
		paintPage.setStyle(Paint.Style.STROKE);
		// dp2Pixels relies on CommonUtil.density, which the application sets in onCreate before
		// any activity builds this view.
		paintPage.setStrokeWidth(CommonUtil.dp2Pixels(1));
		paintPage.setColor(Color.LTGRAY);
		paintFill.setColor(Color.WHITE);
	}

	public void setViewPager(ViewPager view) {
		mViewPager = view;
		mViewPager.setOnPageChangeListener(this);
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (mViewPager == null) return;
		// The pager must have an adapter by the time of drawing, since getAdapter() is
		// dereferenced here.
		int count = mViewPager.getAdapter().getCount();
		float radius = CommonUtil.dp2Pixels(RADIUS_DP);
		float spacing = radius * 3;
		// left is the first circle's centre: with 4 pages, a 10 px radius and a 200 px width,
		// spacing is 30 and left is (200 - 90) / 2 = 55, giving centres at 55, 85, 115 and 145.
		float left = (getWidth() - spacing * (count - 1)) / 2;
		for (int i = 0; i < count; i++) {
			canvas.drawCircle(left + i * spacing, getHeight() / 2f, radius, i == mViewPager.getCurrentItem() ? paintFill : paintPage);
		}
	}

	@Override
	public void onPageSelected(int position) {
		invalidate();
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}
}
