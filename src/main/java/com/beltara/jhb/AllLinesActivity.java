/*
 * initContent loads every record cached under LocalCacheDB.TYPE_LINES_POINTS, decodes each one
 * into a DCLine with CommonUtil.stringToObj and keeps only its name. That single list then backs
 * the ListView adapter and answers onItemClick, which returns the picked name under Consts.NAME
 * with Consts.ACTIVITY_RESULT_SUCCESS.
 */
package com.beltara.jhb;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.beltara.jhb.base.BaseActivity;
import com.beltara.jhb.base.Consts;
import com.beltara.jhb.data.DCLine;
import com.beltara.jhb.db.LocalCacheDB;
import com.beltara.jhb.util.CommonUtil;

import java.util.ArrayList;

/**
 * Lists the names of the stored routes; picking one returns its name to the caller.
 */
public class AllLinesActivity extends BaseActivity implements AdapterView.OnItemClickListener {

	/**
	 * Row positions index this list directly, so it must hold exactly the names shown, in the same
	 * order.
	 */
	private final ArrayList<String> names = new ArrayList<String>();

	@Override
	protected int getLayoutResId() {
		return R.layout.activity_all_lines;
	}

	@Override
	protected int getTitleStrId() {
		return R.string.title_all_lines;
	}

	@Override
	protected boolean restoreState(Bundle savedInstanceState) {
		return true;
	}

	@Override
	protected void initContent() {
		ArrayList<String> lines = LocalCacheDB.getInstance(this).getContent(LocalCacheDB.TYPE_LINES_POINTS);
		if (lines != null) {
			for (String line : lines) {
				try {
					// A record that fails to decode is logged and skipped, so it gets no row; a
					// null result from getContent leaves the list empty.
					names.add(CommonUtil.stringToObj(line, DCLine.class).name);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		ListView lvLines = (ListView) findViewById(R.id.lv_lines);
		lvLines.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names));
		lvLines.setOnItemClickListener(this);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Intent data = new Intent();
		data.putExtra(Consts.NAME, names.get(position));
		setResult(Consts.ACTIVITY_RESULT_SUCCESS, data);
		finish();
	}
}
