/*
 * Test helpers that play the device and its launcher. They write shared preferences, report a
 * connected Wi‑Fi network through Robolectric's ConnectivityManager shadow, launch Main with the
 * launcher's intent, and start whatever activity the app has queued. They also run small HTTP
 * servers on free local ports. Preferences and network are set before launch so they are in place
 * when the activity is set up. settle and waitFor run the main looper in real time, so results
 * that background threads post to it get delivered.
 */
package com.jaldeno.ut;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.MotionEvent;
import android.webkit.WebView;
import android.widget.LinearLayout;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * The host's part in the tests and the start: what a device and its launcher do for the app.
 */
class Host {
	static Context context() {
		return RuntimeEnvironment.getApplication();
	}

	static void connectNetwork() {
		ConnectivityManager cm = (ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE);
		// The network is reported as connected and available, with type TYPE_WIFI and subtype 0.
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
	}

	static void setting(String key, String value) {
		// Mode 0 is MODE_PRIVATE. commit writes synchronously, so the value is stored before the
		// next launch or read.
		context().getSharedPreferences("preferences", 0).edit().putString(key, value).commit();
	}

	static ActivityController<Main> launch(Intent extras) {
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(context(), Main.class);
		if (extras != null)
			launch.putExtras(extras);
		// setup() takes the activity through create, start, post-create, resume and visible, as a
		// real launch would.
		return Robolectric.buildActivity(Main.class, launch).setup();
	}

	/** A server on this machine that answers every request with body, giving its length only when sized. */
	static HttpServer serve(final String body, final boolean sized) throws IOException {
		// Port 0 lets the system pick a free port, so url() must read back the port actually
		// bound.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
			// A length of 0 makes the server use chunked encoding with no Content-Length. Because
			// of that, an empty body is chunked even when sized is true.
			exchange.sendResponseHeaders(200, sized ? bytes.length : 0);
			exchange.getResponseBody().write(bytes);
			exchange.close();
		});
		server.start();
		return server;
	}

	static String url(HttpServer server) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}

	/** Runs the main looper while background work (timers, downloads, requests) goes on. */
	static void settle(long millis) {
		// Each round idles the main looper and then sleeps 20 ms so other threads can progress;
		// settle(700) makes about 35 rounds. The final idle runs anything posted during the last
		// sleep.
		for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end;) {
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until a condition holds, for at most ten seconds. */
	static void waitFor(java.util.function.BooleanSupplier condition) {
		// The condition is checked before each 50 ms settle. If it never holds, the method returns
		// silently after about ten seconds and the caller's next assertion reports the failure.
		for (long end = System.currentTimeMillis() + 10000; !condition.getAsBoolean() && System.currentTimeMillis() < end;)
			settle(50);
	}

	/** The activity that the app last asked for, or null. */
	static Intent nextStarted() {
		// The call removes the intent from Robolectric's queue, so each intent is returned once; a
		// second call gives the next one, or null.
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	/** Starts the activity that an intent names, as the system would. */
	@SuppressWarnings("unchecked")
	static <T extends Activity> T start(Intent intent) {
		try {
			// The intent must name an explicit component, since its class name is loaded by
			// reflection and built as the activity.
			return Robolectric.buildActivity((Class<T>) Class.forName(intent.getComponent().getClassName()), intent)
					.setup().get();
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	/** Taps the suggestion bar on its item i. */
	static void tapCandidate(CandidateView bar, int i) {
		bar.measure(0, 0);
		// The bar is measured unconstrained, laid out 4000 pixels wide and drawn before its
		// m_wordX and m_wordWidth are read.
		bar.layout(0, 0, 4000, bar.getMeasuredHeight());
		bar.draw(new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(4000, bar.getMeasuredHeight(),
				android.graphics.Bitmap.Config.ARGB_8888)));
		// The tap lands on the middle of item i; for example, a word at 100 with width 60 is
		// tapped at x=130, y=5.
		float x = bar.m_wordX[i] + bar.m_wordWidth[i] / 2f;
		bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, 5, 0));
		bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, 5, 0));
	}

	/** The track that TTSPlayer plays now, or null. */
	static android.media.AudioTrack playing() {
		try {
			java.lang.reflect.Field player = TTSPlayer.class.getDeclaredField("m_p");
			java.lang.reflect.Field track = TTSPlayer.class.getDeclaredField("m_TTS");
			player.setAccessible(true);
			track.setAccessible(true);
			// m_p is read as a static field (get with null), and m_TTS is then read from the
			// object it holds.
			return (android.media.AudioTrack) track.get(player.get(null));
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	/** The page that a card shows in its container. */
	static String page(Activity card, int container) {
		// Only the last page loaded through loadDataWithBaseURL is seen here.
		return shadowOf(webView(card, container)).getLastLoadDataWithBaseURL().data;
	}

	private static WebView webView(Activity card, int container) {
		// The card's WebView is taken to be the first child of the LinearLayout with the given id.
		return (WebView) ((LinearLayout) card.findViewById(container)).getChildAt(0);
	}

	/** The first link of the page whose address holds part, as the page gives it. */
	static String link(Activity card, int container, String part) {
		String page = page(card, container);
		// From the first occurrence of part, the scan goes back to the quote that opens the
		// attribute and forward to the one that closes it. For example, href="a?play&amp;w=5" with
		// part "?play" gives a?play&w=5.
		int start = page.lastIndexOf('"', page.indexOf(part)) + 1;
		return page.substring(start, page.indexOf('"', start)).replace("&amp;", "&");
	}

	/** Taps a link of a card's page: the page hands it to its WebViewClient. */
	static void tapLink(Activity card, int container, String url) {
		WebView view = webView(card, container);
		// The URL goes straight to the page's WebViewClient, as a tap on the link would send it;
		// the return value is ignored.
		shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, url);
	}
}
