/*
 * Reads and changes the Alt meta state of a view's text and passes the Alt flag and a locale to
 * the active input method. getMetaState reads the meta bits from the text only when it is
 * Spannable and returns 0 otherwise. setMetaState first clears those bits, then, on devices whose
 * bilingual property is "1", simulates a left-Alt press and release on the view. It then sends a
 * private command to the input method. The bilingual property is read once through reflection and
 * cached in static fields shared by all instances.
 */
package com.jaldeno.ut;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.Spannable;
import android.text.method.MetaKeyKeyListener;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import java.lang.reflect.Method;

public class MetaState {
	public MetaState(Activity act, View view) {
		mAct = act;
		mView = view;
	}

	public int getMetaState() {
		int state = 0;
		if (mView instanceof TextView) {
			CharSequence cs = ((TextView) mView).getText();
			if (cs instanceof Spannable) {
				state = MetaKeyKeyListener.getMetaState(cs);
			}
		}
		return state;
	}

	public void setMetaState(int newState, String loc) {
		// The Alt state and locale are also passed to the input method
		// through a private command.

		if (mView instanceof TextView) {
			// Simulate Alt via event exchange

			final int code = KeyEvent.KEYCODE_ALT_LEFT;
			final KeyEvent evt_down = new KeyEvent(KeyEvent.ACTION_DOWN, code);
			final KeyEvent evt_up = new KeyEvent(KeyEvent.ACTION_UP, code);

			CharSequence cs = ((TextView) mView).getText();
			if (cs instanceof Spannable) {
				MetaKeyKeyListener.resetMetaState((Spannable) cs);

				// The key is simulated only when the ALT_ON bit (512) is set in newState, so
				// passing ALT_OFF just leaves the state cleared.
				if ((newState & ALT_ON) != 0 && isBilingual()) {
					mView.requestFocus();
					mView.onKeyDown(code, evt_down);
					mView.onKeyUp(code, evt_up);
				}
			}

			final InputMethodManager imm = (InputMethodManager) mAct.getSystemService(Context.INPUT_METHOD_SERVICE);
			Bundle data = new Bundle();
			data.putLong("ALT", ((newState & ALT_ON) != 0 ? 1 : 0));
			data.putString("Locale", loc);
			// The command name is this object's toString(), and ALT is sent as 1 or 0 even when no
			// key was simulated.
			imm.sendAppPrivateCommand(mView, this.toString(), data);
		}
	}

	private boolean isBilingual() {
		// The cache is filled only after a successful read; if reflection throws, the property
		// stays null, the method returns false, and the next call tries again.
		if (msBilingualProp == null) {
			try {
				Class<?> c = Class.forName("android.os.SystemProperties");
				Method get = c.getMethod("get", String.class, String.class);

				// get is a static method, so the receiver passed to invoke is not used; "unknown"
				// is returned when the property is unset and compares unequal to "1".
				msBilingualProp = (String) (get.invoke(c, "ro.product.keyboard.bilingual", "unknown"));
				msIsBilingual = msBilingualProp.equals("1");
			} catch (Exception e) {
			}
		}
		return msIsBilingual;
	}

	private static String msBilingualProp = null;
	private static boolean msIsBilingual = false;
	private Activity mAct;
	private View mView;
	public final static int ALT_OFF = 0;
	public final static int ALT_ON = 512;
}
