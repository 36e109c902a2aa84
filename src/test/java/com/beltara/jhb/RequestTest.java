/*
 * Each test gets a JDK HttpServer on a free loopback port. /logo.png returns the app's logo file,
 * /ok a small JSON value, /missing status 500, and any other path a JSON error body. Probe, a
 * MainActivity subclass, records what reaches the response and error hooks. Replies arrive from
 * other threads, so tests spin the main looper with waitFor until the expected record shows up,
 * and hits shows whether a request was sent at all.
 */
package com.beltara.jhb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.StringRequest;
import com.beltara.jhb.base.BaseActivity;
import com.beltara.jhb.base.Consts;
import com.beltara.jhb.util.VolleyUtil;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.codehaus.jackson.JsonNode;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** BaseActivity's requests and VolleyUtil against a local HTTP server. */
@RunWith(RobolectricTestRunner.class)
public class RequestTest extends AppCase {

	/** A screen that records what reaches its hooks. */
	public static class Probe extends MainActivity {
		/**
		 * Each entry joins reqType and the body, so one assertion checks both which request it was
		 * and what it carried.
		 */
		final List<String> parsed = new ArrayList<String>();
		final List<Integer> failed = new ArrayList<Integer>();

		@Override
		protected void parseJsonResponse(JsonNode rootNode, int reqType) {
			parsed.add(reqType + " " + rootNode);
		}

		@Override
		protected void parseJsonResponse(JSONObject jsonObj, int reqType) {
			parsed.add(reqType + " " + jsonObj);
		}

		@Override
		protected void changeViewWhenError(int reqType) {
			failed.add(reqType);
		}
	}

	private HttpServer server;
	private String base;
	private final AtomicInteger hits = new AtomicInteger();
	private Probe probe;

	@Before
	public void startServer() throws Exception {
		final byte[] png = Files.readAllBytes(Paths.get("src/main/res/drawable/logo.png"));
		// Port 0 lets the system pick a free port, which is read back below to build base.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			hits.incrementAndGet();
			String path = exchange.getRequestURI().getPath();
			byte[] body = path.equals("/logo.png") ? png : path.equals("/ok") ? "{\"value\":1}".getBytes()
					: "{\"error\":\"登录已过期\"}".getBytes(StandardCharsets.UTF_8);
			// Only /missing gets status 500; /error answers 200 with an error field, so it takes
			// the reply-level error path instead of the network one.
			exchange.sendResponseHeaders(path.equals("/missing") ? 500 : 200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
		probe = Robolectric.buildActivity(Probe.class).setup().get();
	}

	@After
	public void stopServer() {
		server.stop(0);
	}

	@Test
	public void addRequestParsesRepliesWithoutError() throws Exception {
		probe.addRequest(Request.Method.GET, base + "/ok", 1);
		waitFor(() -> !probe.parsed.isEmpty());
		assertEquals(List.of("1 {\"value\":1}"), probe.parsed);

		// A 200 reply carrying an error field is shown as a toast and not passed to
		// parseJsonResponse, as the final size check confirms.
		probe.addRequest(Request.Method.POST, base + "/error", 2);
		waitFor(() -> "登录已过期".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("登录已过期", ShadowToast.getTextOfLatestToast());

		// A 500 status counts as a failed request: changeViewWhenError gets its reqType and a
		// generic network toast appears.
		probe.addRequest(Request.Method.DELETE, base + "/missing", 3);
		waitFor(() -> !probe.failed.isEmpty());
		assertEquals(List.of(3), probe.failed);
		assertEquals("网络异常，请检查您的网络", ShadowToast.getTextOfLatestToast());
		assertEquals(1, probe.parsed.size());
	}

	@Test
	public void addJsonRequestParsesRepliesAndReportsFailures() throws Exception {
		probe.addJsonRequest(Request.Method.GET, base + "/ok", null, 4);
		waitFor(() -> !probe.parsed.isEmpty());
		assertEquals(List.of("4 {\"value\":1}"), probe.parsed);

		probe.addJsonRequest(Request.Method.PUT, base + "/missing", new JSONObject(), 5);
		waitFor(() -> !probe.failed.isEmpty());
		assertEquals(List.of(5), probe.failed);
		assertEquals("网络异常，请检查您的网络", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void requestWhileOfflineIsDroppedWithToast() throws Exception {
		ConnectivityManager cm = (ConnectivityManager) probe.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network the request is refused before sending. The toast is already up
		// when the call returns, and after waiting the server still counts no hit.
		shadowOf(cm).setActiveNetworkInfo(null);
		probe.addJsonRequest(Request.Method.GET, base + "/ok", null, 6);
		assertEquals(probe.getString(R.string.network_unavailable), ShadowToast.getTextOfLatestToast());
		Thread.sleep(200);
		idle(100);
		assertEquals(0, hits.get());
		assertTrue(probe.parsed.isEmpty());
	}

	@Test
	public void tokenIsAddedOnlyWhenSet() {
		ArrayList<NameValuePair> pairs = new ArrayList<NameValuePair>(List.of(new BasicNameValuePair("a", "1")));
		// With the token empty, the pairs are encoded alone.
		assertEquals("a=1", BaseActivity.getNVPString(pairs));
		Consts.CURRENT_USER_TOKEN = "t k";
		// Once a token is set, auth_token is appended and form-encoded, with the space becoming a
		// plus sign.
		assertEquals("a=1&auth_token=t+k", BaseActivity.getNVPString(pairs));
	}

	@Test
	public void progressDialogNamesTheMethod() {
		// The message follows the request method, and the second call reuses the dialog already
		// shown, changing only its text.
		VolleyUtil.showProgressDialog(probe, new StringRequest(Request.Method.POST, base, null, null));
		ProgressDialog dialog = (ProgressDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals(probe.getString(R.string.str_post_data), shadowOf(dialog).getMessage().toString());
		VolleyUtil.showProgressDialog(probe, new StringRequest(Request.Method.DELETE, base, null, null));
		assertEquals(probe.getString(R.string.str_delete_data), shadowOf(dialog).getMessage().toString());
		VolleyUtil.closeProgressDialog();
		assertFalse(dialog.isShowing());

		// A dialog tied to a destroyed activity is not reused: the next call makes a new dialog on
		// probe and shows it.
		ActivityController<MainActivity> closed = Robolectric.buildActivity(MainActivity.class).setup();
		VolleyUtil.showProgressDialog(closed.get(), new StringRequest(Request.Method.GET, base, null, null));
		closed.pause().stop().destroy();
		VolleyUtil.showProgressDialog(probe, new StringRequest(Request.Method.GET, base, null, null));
		// A dialog wraps its context in a theme wrapper, so getBaseContext reaches the activity.
		assertSame(probe, ((ContextWrapper) ShadowDialog.getLatestDialog().getContext()).getBaseContext());
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void cancelledRequestsGetNoReply() throws Exception {
		final List<String> replies = new ArrayList<String>();
		StringRequest request = new StringRequest(Request.Method.GET, base + "/ok",
				reply -> replies.add(reply), (VolleyError error) -> replies.add("error"));
		VolleyUtil.addToRequestQueue(probe, request, "tag");
		// Volley delivers no reply to a cancelled request; the sleep and idle give any late answer
		// time to arrive.
		VolleyUtil.cancelPendingRequests("tag");
		Thread.sleep(300);
		idle(100);
		assertTrue(request.isCanceled());
		assertTrue(replies.isEmpty());
	}

	@Test
	public void imageLoaderKeepsImagesInLruImageCache() throws Exception {
		final Bitmap[] loaded = new Bitmap[1];
		ImageLoader loader = VolleyUtil.getImageLoader(probe);
		loader.get(base + "/logo.png", new ImageLoader.ImageListener() {
			@Override
			public void onResponse(ImageLoader.ImageContainer container, boolean immediate) {
				loaded[0] = container.getBitmap();
			}

			@Override
			public void onErrorResponse(VolleyError error) {
			}
		});
		waitFor(() -> loaded[0] != null);
		assertNotNull(loaded[0]);
		// getImageLoader backs the loader with LruImageCache. isCached with 0 and 0 looks up the
		// key for an unscaled image, which is the size get(url, listener) asks for.
		assertTrue(loader.isCached(base + "/logo.png", 0, 0));
	}
}
