/*
 * Base for the app's screens. onCreate sets up an optional custom title bar, the content layout
 * and a back button, then calls the subclass hooks in a fixed order. Network calls go out through
 * either an async HTTP client or a Volley queue. Each call carries an integer reqType that is
 * passed back to parseJsonResponse or changeViewWhenError, so one activity can tell its requests
 * apart. Every response and error path closes the shared progress dialog first.
 */
package com.beltara.jhb.base;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.beltara.jhb.JHBApplication;
import com.beltara.jhb.R;
import com.beltara.jhb.util.CommonUtil;
import com.beltara.jhb.util.JHBAsyncHttpClient;
import com.beltara.jhb.util.VolleyUtil;
import com.loopj.android.http.TextHttpResponseHandler;

import java.io.IOException;
import java.util.ArrayList;

import org.apache.http.Header;
import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;
import org.codehaus.jackson.JsonNode;
import org.json.JSONObject;

public abstract class BaseActivity extends FragmentActivity implements OnClickListener {

	/**
	 * Built from the runtime class, so each subclass logs under its own name.
	 */
	protected final String TAG = Consts.APP_PREFIX+this.getClass().getSimpleName();
	
	protected boolean showLoading = true;
	
	protected boolean useVolley = false;
	
	public final ArrayList<NameValuePair> nameValuePair = new ArrayList<NameValuePair>();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		CommonUtil.debug(TAG, "onCreate()");
		// Window features must be requested before setContentView, so the title mode is chosen
		// here and the title layout is installed only afterward.
		int titleRes = getTitleLayout();
		if (titleRes > 0) {
			requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		} else {
			requestWindowFeature(Window.FEATURE_NO_TITLE);
		}
		setContentView(getLayoutResId());
		if (titleRes > 0) {
			getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, titleRes);
			setTitleResId(getTitleStrId());
		}
		// When a subclass reports it cannot restore its state, the activity closes and skips
		// content setup, titles and buttons.
		if (!restoreState(savedInstanceState)) {
			finish();
			return;
		}
		
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		
		initContent();
		refreshTitle();
		setCmdButtons();	
	}
	
	@Override
	public void onClick(View v) {
	}
	
	// return 0 to cancel custom title
	protected int getTitleLayout() {
		CommonUtil.debug(TAG, "getTitleLayout()");
		return R.layout.activity_title_detail;
	}

	protected void setTitleResId(int resid) {
		CommonUtil.debug(TAG, "setTitleResId()");
		TextView title = (TextView) findViewById(R.id.txt_title);
		if (title != null && resid > 0)  title.setText(resid);
	}
	
	protected void refreshTitle() {
		CommonUtil.debug(TAG, "refreshTitle()");
		Intent intent = getIntent();
		if (intent == null) return;
		// The TITLE extra is first read as a string resource id. Only when that id is not positive
		// is the same key read as plain text, and empty text leaves the title unchanged.
		int titleId = intent.getIntExtra(Consts.TITLE, -1);
		if (titleId > 0) {
			setTitle(titleId);
			return;
		}
		String name = intent.getStringExtra(Consts.TITLE);
		if (!TextUtils.isEmpty(name)) setTitle(name);
	}
	
	protected void setCmdButtons() {
		CommonUtil.debug(TAG, "setCmdButtons()");
		// The back area exists only in layouts that include it; when present, tapping it calls
		// closeThis, which subclasses can override.
		LinearLayout back = (LinearLayout)this.findViewById(R.id.back_layout);
		if (back != null) back.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				closeThis();
			}
		});
	}
	
	protected abstract int getLayoutResId();

	protected abstract int getTitleStrId();
	
	protected abstract void initContent();

	protected abstract boolean restoreState(Bundle savedInstanceState);
	
	/**
	 * Returns null for a null list. Otherwise it appends the auth-token pair to that same list
	 * when a token is set, then form-encodes every pair in UTF-8. For example, (page,1) with a
	 * token becomes page=1&auth_token= followed by the token.
	 */
	public static String getNVPString(ArrayList<NameValuePair> nameValuePair) {
		if (nameValuePair == null ) return  null;
		
		if (!TextUtils.isEmpty(Consts.CURRENT_USER_TOKEN)) {
			NameValuePair authToken = new BasicNameValuePair( Consts.JSON_AUTH_TOKEN, Consts.CURRENT_USER_TOKEN);
			nameValuePair.add(authToken);
		}
		return URLEncodedUtils.format(nameValuePair, Consts.UTF8);
	}
	
	protected void closeThis() {
		finish();
	}
	/*-----------------Progress Dialog-----------------*/
	private ProgressDialog mProDialog;
	
	public void showProgressDialog(String msg) {
		// The dialog is created lazily, attached to the parent activity when this one is embedded,
		// and reused while it exists.
		if (mProDialog == null) {
			if (getParent() != null) {
				mProDialog = new ProgressDialog(getParent());
			} else {
				mProDialog = new ProgressDialog(this);
			}
		}
		
		// A dialog already on screen only gets its message replaced, so repeated calls do not
		// stack dialogs.
		if (!mProDialog.isShowing()) {
			mProDialog.dismiss();
			mProDialog.setMessage(msg);
			mProDialog.setIndeterminate(false);
			mProDialog.setCancelable(true);
			mProDialog.show();
		} else {
			mProDialog.setMessage(msg);
		}
	}
	
	public void closeProgressDialog() {
		if (mProDialog != null) {
			mProDialog.dismiss();
			mProDialog = null;
		}
	}
	/*-----------------Request-----------------*/
	public void addRequest(int method, String url, final int reqType) {
		CommonUtil.debug(TAG, "addRequest method = " + method + ", url = " + url + ", reqType = " + reqType);
		// The text response is routed through checkResponse, which parses it as JSON; a failure
		// shows a network-error toast and calls changeViewWhenError with the same reqType.
		JHBAsyncHttpClient.addRequest(method, url, new TextHttpResponseHandler() {
			
			@Override
			public void onSuccess(int statusCode, Header[] header, String response) {
				checkResponse(response, reqType);
			}
			
			@Override
			public void onFailure(int statusCode, Header[] headers, String response, Throwable throwable) {
				CommonUtil.debug(TAG, "onFailure response = " + response + ", position = " + reqType);
				closeProgressDialog();
				Toast.makeText(BaseActivity.this, "网络异常，请检查您的网络", Toast.LENGTH_LONG).show();
				changeViewWhenError(reqType);
			}
		}, reqType);
	}
	
	public void addJsonRequest(int method, String url, JSONObject jsonObj, final int reqType) {
		CommonUtil.debug(TAG, "addJsonRequest method = " + method + ", url = " + url + ", json = " + jsonObj);
		// Volley's JSON path skips responseError: the JSONObject goes straight to the JSONObject
		// overload of parseJsonResponse.
		JsonObjectRequest jsObjRequest = new JsonObjectRequest(method, url, jsonObj,
				JSONlistener(reqType), errorListener(reqType));
		VolleyUtil.addToRequestQueue(JHBApplication.getInstance(), jsObjRequest, TAG);
	}
	
	protected Response.Listener<String> listener(final int reqType) {
		return new Response.Listener<String>() {
			
			@Override
			public void onResponse(String response) {
				checkResponse(response, reqType);
			}
		};
	}
	
	private void checkResponse(String response, int reqType) {
		// The dialog is closed before parsing so it goes away even when parsing fails or the
		// server reports an error; a parse IOException is only printed and the subclass hook is
		// not called.
		closeProgressDialog();
		if (response != null) {
			JsonNode rootNode;
			try {
				rootNode = CommonUtil.jsonToNode(response);
				if (rootNode != null && !responseError(rootNode)) parseJsonResponse(rootNode, reqType);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Hook for subclasses; the base version only logs. It receives only responses that parsed and
	 * carried no error message.
	 */
	protected void parseJsonResponse(JsonNode rootNode, int reqType) {
		CommonUtil.debug(TAG, "parseJsonResponse position = " + reqType + ", node = " + rootNode);
	}

	protected Response.ErrorListener errorListener(final int reqType) {
		return new Response.ErrorListener() {
			
			@Override
			public void onErrorResponse(VolleyError error) {
				CommonUtil.debug(TAG, "onErrorResponse error = " + error + ", position = " + reqType);
				closeProgressDialog();
				Toast.makeText(BaseActivity.this, "网络异常，请检查您的网络", Toast.LENGTH_LONG).show();
				changeViewWhenError(reqType);
			}
		};
	}
	
	/**
	 * A non-empty error field is shown as a long toast and reported as an error; for example, an
	 * error field of bad shows bad and stops parsing, while any other response passes on to
	 * parseJsonResponse.
	 */
	protected boolean responseError(JsonNode rootNode) {
		boolean hasError = true;
		CommonUtil.debug(TAG, "responseError node = " + rootNode);
		String errormsg = CommonUtil.getStringFieldValue(rootNode, Consts.JSON_ERROR, "");
		if (!errormsg.isEmpty()) {
			Toast.makeText(this, errormsg, Toast.LENGTH_LONG).show();
		} else {
			hasError = false;
		}
			
		
		return hasError;
	}
	
	protected Response.Listener<JSONObject> JSONlistener(final int reqType) {
		return new Response.Listener<JSONObject>() {
			
			@Override
			public void onResponse(JSONObject response) {
				closeProgressDialog();
				if (response != null) {
					parseJsonResponse(response, reqType);
				}
			}
		};
	}
	
	protected void parseJsonResponse(JSONObject jsonObj, int reqType) {
		CommonUtil.debug(TAG, "parseJsonResponse jsonObj = " + jsonObj);
	}
	
	/**
	 * Hook called after a network failure on either client; the base version only logs.
	 */
	protected void changeViewWhenError(int reqType) {
		CommonUtil.debug(TAG, "hideListViewHeader position = " + reqType);
	}
}
