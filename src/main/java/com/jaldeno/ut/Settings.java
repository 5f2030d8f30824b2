/*
 * Runs the settings screen and also serves other classes through static helpers. FillLangList
 * builds the language list that the spinners and Main's chooser use. changePair puts a language on
 * one side, storePair saves the pair, and load reads the two flags. Every change on the screen is
 * written at once through store, which also saves the pair, so there is no separate save step.
 * Both spinners share one language array, and each selection goes through changePair, so choosing
 * the language already on the other side swaps the pair.
 */
package com.jaldeno.ut;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * The language pair, the user-translations mode and online translation. Both flags are kept in
 * "preferences" and read at start-up by load.
 */
public class Settings extends Activity {
	/**
	 * Both flags are static so other screens can read them without this activity. Their starting
	 * values match the fallbacks in load.
	 */
	public static boolean Editable_Dict = false;
	public static boolean Enabled_Internet = true;

	private static final String EDITABLE_DICT = "editable_dict";
	private static final String ENABLED_INTERNET = "enabled_internet";

	public static class SLang {
		public int m_code;
		public String m_name;
		/**
		 * A drawable shown beside the name, or 0 for none.
		 */
		public int m_snd_id;
	}

	/**
	 * The languages that the dictionary data holds, in eLang order. The engine names only those.
	 */
	public static SLang[] FillLangList(Context ctx, Dictionary dict) {
		ArrayList<SLang> langs = new ArrayList<SLang>();
		Config conf = Config.get(ctx.getAssets());
		for (eLang lang : eLang.values()) {
			// The first test keeps a constant only when fromInt maps its value back to that same
			// constant, so constants sharing a value appear once. The second drops languages that
			// the engine gives no short name, such as Italian in DictionaryTest.
			if (lang == eLang.fromInt(lang.value) && dict.GetShortLngName(lang.value).length() > 0) {
				SLang item = new SLang();
				item.m_code = lang.value;
				item.m_name = ctx.getString(Utility.getRId(lang.toString()));
				// A language with a Config entry gets the play icon.
				item.m_snd_id = conf != null && conf.getEntry(lang.value) != null ? R.drawable.btn_play_tv : 0;
				langs.add(item);
			}
		}
		return langs.toArray(new SLang[langs.size()]);
	}

	/**
	 * Folder where a dictionary data file may stand in place of the one in the assets.
	 */
	public static String getDictBase(Context ctx) {
		return Utility.getCardPath(ctx, false);
	}

	/**
	 * Keys that the user has entered for extra dictionaries; none by default.
	 */
	public static String getDictKeys(Context ctx) {
		return ctx.getSharedPreferences("preferences", 0).getString("dict_keys", "");
	}

	public static String getVoiceBase(Context ctx) {
		return Utility.getCardPath(ctx, true);
	}

	public static void load(Context ctx) {
		SharedPreferences prefs = ctx.getSharedPreferences("preferences", 0);
		Editable_Dict = prefs.getBoolean(EDITABLE_DICT, false);
		Enabled_Internet = prefs.getBoolean(ENABLED_INTERNET, true);
	}

	/**
	 * Keeps the current pair where Main reads it at start-up.
	 */
	static void storePair(Context ctx) {
		Dictionary dict = Dictionary.get();
		ctx.getSharedPreferences("preferences", 0).edit()
			.putInt("source", dict.getLang(false).id.value)
			.putInt("target", dict.getLang(true).id.value)
			.commit();
	}

	private void store() {
		getSharedPreferences("preferences", 0).edit()
			.putBoolean(EDITABLE_DICT, Editable_Dict)
			.putBoolean(ENABLED_INTERNET, Enabled_Internet)
			.commit();
		// Also saves the pair, since a change on this screen may have altered it.
		storePair(this);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settings);
		final Dictionary dict = Dictionary.get();
		final SLang[] langs = FillLangList(this, dict);
		hookSpinner(R.id.lang1Spinner, langs, false);
		hookSpinner(R.id.lang2Spinner, langs, true);

		CheckBox myTrans = (CheckBox) findViewById(R.id.BtnMyTransOnOff);
		myTrans.setChecked(Editable_Dict);
		myTrans.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton button, boolean checked) {
				Editable_Dict = checked;
				// The same pair with bMyTrans rebuilds the entry lists for the new mode.
				dict.ChangePair(dict.getLang(false).id.value, dict.getLang(true).id.value, true);
				store();
			}
		});
		CheckBox internet = (CheckBox) findViewById(R.id.BtnEnabledInternet);
		internet.setChecked(Enabled_Internet);
		internet.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton button, boolean checked) {
				Enabled_Internet = checked;
				store();
			}
		});
		findViewById(R.id.TrueVoice).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Utility.call_truevoice(Settings.this);
			}
		});
		findViewById(R.id.About).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(Settings.this, About.class));
			}
		});
		findViewById(R.id.BtnCancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	private void hookSpinner(int id, final SLang[] langs, final boolean reverse) {
		final Dictionary dict = Dictionary.get();
		Spinner spinner = (Spinner) findViewById(id);
		spinner.setAdapter(new ArrayAdapter<SLang>(this, R.layout.lang_item_row, langs) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// The closed spinner shows the same row, with its icon, as the open list.
				return getDropDownView(position, convertView, parent);
			}

			@Override
			public View getDropDownView(int position, View convertView, ViewGroup parent) {
				// Reuses a recycled row when the spinner passes one.
				View row = convertView != null ? convertView
						: LayoutInflater.from(getContext()).inflate(R.layout.lang_item_row, parent, false);
				((TextView) row.findViewById(R.id.txtTitle)).setText(langs[position].m_name);
				((ImageView) row.findViewById(R.id.imgIcon)).setImageResource(langs[position].m_snd_id);
				return row;
			}
		});
		// The selection is set before the listener is attached. A selection callback for the
		// side's current language reaches changePair, and ChangePair returns false for an
		// unchanged pair, so nothing is stored.
		showLang(spinner, langs, reverse);
		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				if (changePair(dict, langs[position].m_code, reverse)) {
					store();
					// A swap moves the other side too.
					showLang((Spinner) findViewById(reverse ? R.id.lang1Spinner : R.id.lang2Spinner), langs, !reverse);
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
	}

	private static void showLang(Spinner spinner, SLang[] langs, boolean reverse) {
		int current = Dictionary.get().getLang(reverse).id.value;
		// The spinner is left as it is when the side's language is not in the list.
		for (int i = 0; i < langs.length; ++i)
			if (langs[i].m_code == current)
				spinner.setSelection(i, false);
	}

	/**
	 * Puts code on one side of the pair; picking the other side's language swaps the pair.
	 */
	static boolean changePair(Dictionary dict, int code, boolean reverse) {
		int lang1 = dict.getLang(false).id.value;
		int lang2 = dict.getLang(true).id.value;
		// Example: with English to Russian, picking Russian for the source side (reverse false)
		// matches lang2. The pair is reversed to Russian to English rather than made Russian to
		// Russian.
		if (code == (reverse ? lang1 : lang2))
			return dict.Reverse();
		// ChangePair returns false when the pair stays the same, as DictionaryTest checks.
		return reverse ? dict.ChangePair(lang1, code, false) : dict.ChangePair(code, lang2, false);
	}
}
