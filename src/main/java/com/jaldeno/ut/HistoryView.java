/*
 * Shows the history records whose source language is either language of the current dictionary,
 * with the newest at the top. onCreate collects the positions of those records in Main.history
 * into mActHistory. The adapter and the click listener both turn a list row into a history record
 * through mActHistory in reverse order. Tapping a row opens a card for the word or text pair and
 * closes the screen. Clear empties the history, saves it to ".history" and closes.
 */
package com.jaldeno.ut;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Vector;

public class HistoryView extends Activity {

	// indices into the global history of the records shown in the list
	private final Vector<Integer>	mActHistory = new Vector<Integer>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON);
		setContentView(R.layout.history);
		Dictionary dict = Dictionary.get();
		int i = 0;
		// i counts every record, so the stored values are positions in the full history, not in
		// the filtered list.
		for (History.Record rec : Main.history.get()) {
			if (rec.lang_src == dict.getLanguageCode(false).value) {
				mActHistory.add(i);
			} else
				if (rec.lang_src == dict.getLanguageCode(true).value) {
					mActHistory.add(i);
				}
			i++;
		}
		hookUI();
	}

	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	private void hookUI() {
		final Dictionary dict = Dictionary.get();
		final boolean[] isRtl = new boolean[] {
												dict.isRTL(false), dict.isRTL(true)
		};
		final Typeface[] tf = new Typeface[] {
												Utility.getTypefaces(getAssets(), dict, false),
												Utility.getTypefaces(getAssets(), dict, true)
		};
		ListView lv = (ListView) findViewById(R.id.wordList);
		if (lv != null) {
			lv.setAdapter(new BaseAdapter() {

				@Override
				public View getView(int position, View convertView, ViewGroup parent) {
					// Rows are reversed so the newest record is on top; with 5 entries, position 0
					// shows mActHistory[4].
					final int i = getCount() - position - 1;
					View view = convertView;
					TextView textView;
					try {
						// A recycled view is reused only when it is a TextView.
						if ((view == null) || !(view instanceof TextView)) {
							view = new TextView(HistoryView.this);
						}
						textView = (TextView) view;
						History ht = Main.history;
						History.Record rec = ht.get().get(mActHistory.get(i).intValue());
						// A record whose source is the dictionary's second language selects index
						// 1 for both the RTL flag and the typeface.
						boolean reverse = (rec.lang_src == dict.getLanguageCode(true).value);
						// Word records show their dictionary entry; text records show their source
						// text.
						String text = rec.word == -1 ? rec.src_word : dict.getEntry(rec.word, reverse);
						if (text == null) {
							text = "";
						}
						textView.setText(Utility.cleanupEntry(text, null));
						textView.setPadding(5, 5, 5, 5);
						textView.setGravity(isRtl[reverse ? 1 : 0] ? Gravity.RIGHT : Gravity.LEFT);
						textView.setTypeface(tf[reverse ? 1 : 0]);
						textView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
												parent.getResources().getDimension(R.dimen.list_item_size));
					} catch (Exception e) {
						// On any error the row is returned as it stands.
						return view;
					}
					return view;
				}

				@Override
				public long getItemId(int position) {
					return 0;
				}

				@Override
				public Object getItem(int position) {
					return null;
				}

				@Override
				public int getCount() {
					return mActHistory.size();
				}
			});
			lv.setOnItemClickListener(new ListView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// Uses the same reversal as getView, so the tapped row maps to the record that
					// was shown.
					final int i = mActHistory.get(mActHistory.size() - position - 1).intValue();
					History.Record rec = Main.history.get().get(i);
					if (rec.word == -1)
						Utility.openCardInternetMode(HistoryView.this, rec.src_word, rec.trg_word, rec.lang_src);
					else
					Utility.openCard(HistoryView.this, rec.word, rec.lang_src);
					finish();
				}
			});
			Utility.hookImageButton(this, R.id.btnOK, new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					finish();
				}
			});
			Utility.hookImageButton(this, R.id.btnClear, new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Both the history and the index list are emptied before saving, so the
					// adapter reports 0 rows.
					Main.history.clear();
					mActHistory.clear();
					Main.history.store(".history");
					ListView lv = (ListView) findViewById(R.id.wordList);
					((BaseAdapter) lv.getAdapter()).notifyDataSetChanged();
					finish();
				}
			});
		}
	}
}
