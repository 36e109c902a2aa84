/*
 * Keeps one RequestQueue and one ImageLoader for the whole process, each created on first request
 * and then reused. Requests are checked for connectivity before they are queued: when offline, a
 * toast is shown and the request is dropped. Tags let cancelPendingRequests remove queued
 * requests. A single shared progress dialog is shown or updated by showProgressDialog and removed
 * by closeProgressDialog.
 */
package com.beltara.jhb.util;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;
import com.beltara.jhb.R;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;

public class VolleyUtil {

    /**
     * Applied by the three-argument addToRequestQueue when no tag is given, so
     * cancelPendingRequests(TAG) cancels all such requests.
     */
    public static final String TAG = "JinHuoBao--DC--"
            + VolleyUtil.class.getSimpleName();

    /**
     * Built from the Context of the first getRequestQueue or getImageLoader call.
     */
    private static RequestQueue mRequestQueue;
    private static ImageLoader mImageLoader;

    /**
     * One dialog is shared by all callers, so overlapping requests show in the same window.
     */
    private static ProgressDialog mProDialog;

    public static RequestQueue getRequestQueue(Context context) {
        if (mRequestQueue == null) {
            mRequestQueue = Volley.newRequestQueue(context);
        }

        return mRequestQueue;
    }

    public static ImageLoader getImageLoader(Context context) {
        // Makes sure the queue exists, because the ImageLoader is built on mRequestQueue directly.
        getRequestQueue(context);
        if (mImageLoader == null) {
            mImageLoader = new ImageLoader(mRequestQueue,
                    LruImageCache.getInstance());
        }
        return mImageLoader;
    }

    public static <T> void addToRequestQueue(Context context, Request<T> req,
                                             String tag) {
        // When offline, the request is never added, so none of its callbacks run.
        if (!isConnected(context)) {
            Toast.makeText(context, R.string.network_unavailable,
                    Toast.LENGTH_LONG).show();
            return;
        }

        // Both a null and an empty tag fall back to TAG.
        req.setTag(TextUtils.isEmpty(tag) ? TAG : tag);
        VolleyUtil.getRequestQueue(context).add(req);
    }

    /**
     * No tag is set here, so cancelPendingRequests reaches this request only through a tag the
     * caller set beforehand.
     */
    public static <T> void addToRequestQueue(Context context, Request<T> req) {
        if (!isConnected(context)) {
            Toast.makeText(context, R.string.network_unavailable,
                    Toast.LENGTH_LONG).show();
            return;
        }

        VolleyUtil.getRequestQueue(context).add(req);
    }

    /**
     * Does nothing before any queue has been created.
     */
    public static void cancelPendingRequests(Object tag) {
        if (mRequestQueue != null) {
            mRequestQueue.cancelAll(tag);
        }
    }

    public static boolean isConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();

        // A missing active network and one that is present but not connected both count as
        // offline.
        return networkInfo != null && networkInfo.isConnected();
    }

    /**
     * Joins the pairs as form-encoded UTF-8 text, so [a=1, b="x y"] becomes "a=1&b=x+y". A null
     * list gives null.
     */
    public static String getNVPString(ArrayList<NameValuePair> nameValuePair) {
        return nameValuePair == null ? null : URLEncodedUtils.format(
                nameValuePair, "utf-8");
    }

    public static void showProgressDialog(Context context, Request<?> req) {
        // A dialog built on another Context (a screen that may have closed) is replaced by one on
        // this Context.
        if (mProDialog == null || ((ContextWrapper) mProDialog.getContext()).getBaseContext() != context) {
            mProDialog = new ProgressDialog(context);
        }

        int numId;
        // Picks the message from the HTTP method. Methods without their own case, such as HEAD,
        // reuse the get-data text.
        switch (req.getMethod()) {
            case Request.Method.DELETE:
                numId = R.string.str_delete_data;
                break;
            case Request.Method.GET:
                numId = R.string.str_get_data;
                break;
            case Request.Method.POST:
                numId = R.string.str_post_data;
                break;
            case Request.Method.PUT:
                numId = R.string.str_put_data;
                break;
            default:
                numId = R.string.str_get_data;
        }
        CharSequence cs = context.getText(numId);

        // A hidden dialog is reset and shown. One already on screen only has its text replaced, so
        // with overlapping requests the last caller's message wins.
        if (!mProDialog.isShowing()) {
            mProDialog.dismiss();
            mProDialog.setMessage(cs);
            mProDialog.setIndeterminate(false);
            // Back presses cannot close the dialog, so closeProgressDialog is the way it goes
            // away.
            mProDialog.setCancelable(false);
            mProDialog.show();
        } else {
            mProDialog.setMessage(cs);
        }
    }

    public static void closeProgressDialog() {
        if (mProDialog != null) {
            mProDialog.dismiss();
            // Clearing the field makes the next showProgressDialog build a fresh dialog.
            mProDialog = null;
        }
    }

}
