/*
 * Supplies BaseActivity with the layout and the app-name title, and registers itself as the record
 * button's click listener. onClick matches the view id before starting RecordLineActivity, so
 * clicks from any other view do nothing here.
 */
package com.beltara.jhb;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.beltara.jhb.base.BaseActivity;

/**
 * Main screen opened after the welcome screen; its button opens the route recorder.
 */
public class MainActivity extends BaseActivity {

	@Override
	protected int getLayoutResId() {
		return R.layout.activity_main;
	}

	@Override
	protected int getTitleStrId() {
		return R.string.app_name;
	}

	@Override
	protected void initContent() {
		findViewById(R.id.btn_record_line).setOnClickListener(this);
	}

	@Override
	protected boolean restoreState(Bundle savedInstanceState) {
		return true;
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.btn_record_line) {
			startActivity(new Intent(this, RecordLineActivity.class));
		}
	}
}
