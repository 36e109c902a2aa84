/*
 * Shows a splash image that slowly scales up for three seconds, then either opens MainActivity and
 * finishes or, on the first launch, reveals a set of intro pages. The first-launch check reads a
 * stored value from AccountUtil before the view is built, and the delayed task stores a new value
 * once the intro is shown. Back must be pressed twice within two seconds to close the screen.
 */
package com.beltara.jhb;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.beltara.jhb.adapter.WelcomAdapter;
import com.beltara.jhb.util.AccountUtil;
import com.beltara.jhb.view.CirclePageIndicator;

public class WelcomActivity extends FragmentActivity{

	private CirclePageIndicator mIndicatorCircle;
	private ImageView imgWelcom;
	private ViewPager mViewPager;
	private View view_welcom;
	private boolean is_first;
	private final Handler mHandler = new Handler();
	 
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_welcom);
		imgWelcom = (ImageView) findViewById(R.id.img_welcom);
		mViewPager = (ViewPager) findViewById(R.id.vp_welcom);
		view_welcom = findViewById(R.id.view_welcom);
		mIndicatorCircle = (CirclePageIndicator) findViewById(R.id.indicator_circle);
		// A stored value of -1 marks a first launch.
		is_first = AccountUtil.getFirstOpen(this) == -1;
		ScaleOutAnimation(imgWelcom);
		initView();
	}
	
	public void ScaleOutAnimation(View view) {
		// Grows the view to 110% over the same 3000 ms the splash stays up.
		view.animate().scaleY(1.1F).scaleX(1.1F).setDuration(3000);
	}
	
	private void initView(){
		
		// The pager is set up only on a first launch, the only case where its container is made
		// visible.
		if(is_first){
			WelcomAdapter imgAdapter = new WelcomAdapter(getSupportFragmentManager());
			mViewPager.setAdapter(imgAdapter);
			mIndicatorCircle.setViewPager(mViewPager);
		}
		mHandler.postDelayed(new Runnable(){

			@Override
			public void run() {
				imgWelcom.setVisibility(View.GONE);
				if(is_first){
					view_welcom.setVisibility(View.VISIBLE);
					AccountUtil.saveFirstOpen(WelcomActivity.this, 1);
				}else{
					Intent intent = new Intent(WelcomActivity.this,
							MainActivity.class);
					startActivity(intent);
					finish();
				}
			}
			
		}, 3000);
	}
	
	/**
	 * Starts at 0, so the first back press always shows the warning instead of exiting.
	 */
	private long willExitTime = 0;  //第一次点击返回键时间
	 
	@Override  
	public boolean onKeyDown(int keyCode, KeyEvent event) {  
		boolean result = true;
		if(keyCode==KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN){  
			// A press more than 2000 ms after the last warning warns again and restarts the
			// window; a second press within it finishes the screen.
			if(System.currentTimeMillis()-willExitTime > 2000){
			    Toast.makeText(WelcomActivity.this, "再按一次将退出", Toast.LENGTH_SHORT).show();
			    willExitTime = System.currentTimeMillis();
			}else{
				finish();
			}
		}else{
			result = super.onKeyDown(keyCode, event);
		}
		return result;  
	} 
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// A screen closed during the logo neither opens the main screen nor stays held by the task.
		mHandler.removeCallbacksAndMessages(null);
	}
	 
}
