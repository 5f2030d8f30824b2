/*
 * Runs the app end to end as one test. It launches Main and, if the text system property is set,
 * types that text, prints the suggestions and presses Enter. It then keeps building each activity
 * the app queued until none is left, so the screen it ends on is the last one in that chain. The
 * visible texts of that screen are printed by walking its view tree, and a 480 by 800 picture is
 * saved.
 */
package com.jaldeno.ut;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.text.Html;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.FileServer;
import stubs.TranslateServer;

/**
 * Starts the app with Robolectric as its host (README: the start command). It does the host's
 * part: a connected network, the stand-in servers on this machine with the app's settings pointed
 * at them, the launcher's start of Main, the typing of -Dtext and Enter, and the start of each
 * activity that the app asks for. Then it prints the texts of the screen it ends on and writes its
 * picture to target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
	@Test
	public void run() throws Exception {
		TranslateServer translator = new TranslateServer();
		FileServer files = new FileServer(new File("stubs/voices"), "voices");
		Host.setting(GxxxleTranslator.URL_SETTING, translator.url());
		Host.setting(DownloadTask.URL_SETTING, files.url());
		Host.connectNetwork();

		Activity screen = Host.launch(null).get();
		// The text property defaults to empty, which skips typing and Enter and shows Main as
		// launched.
		String text = System.getProperty("text", "");
		if (text.length() > 0) {
			EditText field = (EditText) screen.findViewById(R.id.searchString);
			field.setText(text);
			// Three seconds give online suggestions time to arrive before they are printed.
			Host.settle(3000);
			System.out.println("Suggestions for \"" + text + "\": " + ((CandidateView) screen.findViewById(R.id.candidateView)).m_suggestions);
			field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
			field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
		}
		// Each started activity may queue another. The loop ends when none is queued, with a 500
		// ms settle after each start.
		for (Intent next; (next = Host.nextStarted()) != null;) {
			screen = Host.start(next);
			Host.settle(500);
		}
		System.out.println("Screen: " + screen.getClass().getSimpleName());
		printTexts(screen.getWindow().getDecorView());
		savePicture(screen, new File("target/screen.png"));
		translator.stop();
		files.stop();
	}

	private static void printTexts(View v) {
		// A view that is not visible is skipped together with all its children.
		if (v.getVisibility() != View.VISIBLE)
			return;
		if (v instanceof WebView) {
			String page = shadowOf((WebView) v).getLastLoadDataWithBaseURL().data;
			// Style blocks are dropped, and br, hr and div tags become newlines before
			// Html.fromHtml. U+FFFC, the placeholder for objects such as images, is then removed
			// and blank lines are skipped.
			page = page.replaceAll("(?s)<style>.*?</style>", "").replaceAll("(?i)<(br/?|hr|div)[^>]*>", "\n");
			for (String line : Html.fromHtml(page).toString().replace("\uFFFC", "").split("\n"))
				if (line.trim().length() > 0)
					System.out.println("  " + line.trim());
		} else if (v instanceof TextView) {
			TextView tv = (TextView) v;
			// When the text is empty the hint is printed in brackets; for example, an empty search
			// field prints (English → Russian).
			if (tv.getText().length() > 0 || tv.getHint() != null)
				System.out.println("  " + (tv.getText().length() > 0 ? tv.getText() : "(" + tv.getHint() + ")"));
		} else if (v instanceof CandidateView && !((CandidateView) v).m_suggestions.isEmpty())
			System.out.println("  " + ((CandidateView) v).m_suggestions);
		// Children are printed after their parent, depth first, in child order.
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); ++i)
				printTexts(((ViewGroup) v).getChildAt(i));
	}

	private static void savePicture(Activity screen, File file) throws Exception {
		View root = screen.getWindow().getDecorView();
		// Exact 480 by 800 specs size the whole window to the bitmap it is drawn into; PNG is
		// lossless, so the quality of 100 has no effect.
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);
		Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Picture: " + file);
	}
}
