/*
 * Sets up the dictionary, the voice player and the stored lists at start-up, then routes the
 * search field, the bottom buttons, the options menu and the drawer to the other screens. onCreate
 * runs its steps in a fixed order: Settings.load and the dictionary's initialize with the stored
 * pair come first, and finish() ends the activity if the dictionary cannot start. Typing goes to
 * ESpellCheck, while Enter opens the nearest card. Changing the pair stores it through Settings,
 * then refresh redraws the hint, the drawer and the suggestions. The static history and cache
 * lists are read on create and written on every pause.
 */
package com.jaldeno.ut;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The home screen: the search field with its suggestion bar, the bottom bar and the drawer.
 */
public class Main extends Activity {
	/**
	 * Set in onCreate, and null until the first Main has been created.
	 */
	private static Context m_appContext = null;
	/** Dictionary lookups, stored as ".history". */
	public static History history = new History();
	/** Online results, stored as ".cache". */
	public static History cache = new History();
	/** True right after a resume, so the next search runs without its delay. */
	public static boolean resumed = false;

	private ESpellCheck m_spell = null;

	public static Context getAppContext() {
		return m_appContext;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Stored first, so getAppContext works for every later start-up step.
		m_appContext = getApplicationContext();
		Settings.load(this);
		copyFonts();
		// Makes the app's folder on the memory card, which Utility.getCardPath names.
		new File(Utility.getCardPath(this, false)).mkdirs();
		SharedPreferences prefs = getSharedPreferences("preferences", 0);
		Dictionary dict = Dictionary.get();
		// A missing engine or a failed initialize leaves nothing to show, so the activity ends
		// before the layout is set. On the first run the stored pair falls back to the Defines
		// pair.
		if (dict == null || !dict.initialize(getPackageResourcePath(),
				prefs.getInt("source", Defines.m_def_lng1), prefs.getInt("target", Defines.m_def_lng2))) {
			finish();
			return;
		}
		new TTSPlayer(this, Utility.getCardPath(this, true), Utility.getMemPath(this));
		history.reload(".history");
		cache.reload(".cache");

		setContentView(R.layout.main);
		if (getActionBar() != null) {
			getActionBar().setDisplayHomeAsUpEnabled(true);
			getActionBar().setHomeAsUpIndicator(R.drawable.ic_drawer);
		}
		// Made before hookUI, because the text watcher calls it.
		m_spell = new ESpellCheck(this);
		hookUI();
		showPopup(prefs);
	}

	@Override
	protected void onResume() {
		super.onResume();
		resumed = true;
		// m_spell stays null when onCreate ended early, and refresh needs both it and the layout.
		if (m_spell != null)
			refresh();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Written on every pause so the lists outlive the process. onCreate reads them back with
		// reload.
		history.store(".history");
		cache.store(".cache");
	}

	/**
	 * The prompt shows once its date has come; 0 means the user has visited the site.
	 */
	private void showPopup(SharedPreferences prefs) {
		// -1 means no date is stored yet, so the first run stores the next date instead of showing
		// the prompt.
		long next = prefs.getLong(Popup.NEXT_SHOW_DATE, -1);
		if (next == -1)
			prefs.edit().putLong(Popup.NEXT_SHOW_DATE, Popup.getNextTime()).commit();
		else if (next != 0 && next <= System.currentTimeMillis()
				&& !getIntent().getBooleanExtra("isPopUpUpdateSkip", false))
			startActivity(new Intent(this, Popup.class));
	}

	/**
	 * CardView's page loads its fonts from the files folder.
	 */
	private void copyFonts() {
		try {
			for (String font : getAssets().list("fonts")) {
				File out = new File(getFilesDir(), font);
				// Files already present are kept, so each font is copied only once.
				if (out.exists())
					continue;
				InputStream is = getAssets().open("fonts/" + font);
				OutputStream os = new FileOutputStream(out);
				byte[] buf = new byte[8192];
				int len;
				while ((len = is.read(buf)) > 0)
					os.write(buf, 0, len);
				os.close();
				is.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private String getSearchText() {
		return ((EditText) findViewById(R.id.searchString)).getText().toString().trim();
	}

	private void hookUI() {
		final EditText fld = (EditText) findViewById(R.id.searchString);
		fld.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// An empty or blank field clears the bar instead of searching.
				String text = s.toString().trim();
				if (text.length() == 0)
					m_spell.clear_results();
				else
					m_spell.startSearch(text, true);
			}
		});
		fld.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// A hardware Enter sends a down and an up event. Only the down opens a card, and
				// the up is consumed so it does nothing else. A null event comes from an editor
				// action and opens the card too.
				if (event != null && event.getAction() != KeyEvent.ACTION_DOWN)
					return true;
				openNearest();
				return true;
			}
		});
		hookButton(R.id.btnDir, R.id.menu_direction);
		hookButton(R.id.btnPSearch, R.id.menu_search);
		hookButton(R.id.btnHistory, R.id.menu_history);
		hookButton(R.id.btnPrefs, R.id.menu_settings);

		ListView drawer = (ListView) findViewById(R.id.left_drawer);
		drawer.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				findViewById(R.id.left_drawer).setVisibility(View.GONE);
				onDrawerItem(id);
			}
		});
	}

	private void hookButton(int button, final int menuId) {
		Utility.hookImageButton(this, button, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onAction(menuId);
			}
		});
	}

	/**
	 * Enter opens the card of the nearest entry with translations.
	 */
	private void openNearest() {
		String text = getSearchText();
		if (text.length() == 0)
			return;
		Dictionary dict = Dictionary.get();
		// findNotEmptyTrans can return -1, as DictionaryTest shows for an unknown word, and
		// openCard receives that value unchanged.
		Utility.openCard(this, dict.findNotEmptyTrans(text, false, 1, false), dict.getLanguageCode(false).value);
	}

	/**
	 * Shows the current pair and rebuilds the drawer after the pair may have changed.
	 */
	private void refresh() {
		Dictionary dict = Dictionary.get();
		EditText fld = (EditText) findViewById(R.id.searchString);
		// The hint reads source, arrow, target, using the string resource named after each
		// language's id.
		fld.setHint(getString(Utility.getRId(dict.getLang(false).id.toString())) + " " + getString(R.string.arrow)
				+ " " + getString(Utility.getRId(dict.getLang(true).id.toString())));
		fld.setTypeface(Utility.getTypefaces(getAssets(), dict, false));
		((ListView) findViewById(R.id.left_drawer)).setAdapter(new AdapterDrawerList(this));
		String text = getSearchText();
		// Searching the current text again makes the bar show suggestions from the new pair.
		if (text.length() > 0)
			m_spell.startSearch(text, true);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.toolmenu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			View drawer = findViewById(R.id.left_drawer);
			// The home button toggles the drawer instead of navigating up.
			drawer.setVisibility(drawer.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
			return true;
		}
		// Ids that onAction does not know fall through to the framework.
		return onAction(item.getItemId()) || super.onOptionsItemSelected(item);
	}

	private boolean onAction(int id) {
		if (id == R.id.menu_direction) {
			// Reverse runs before storePair, so the stored pair is the new one, which onCreate
			// restores at the next start.
			Dictionary.get().Reverse();
			Settings.storePair(this);
			refresh();
		} else if (id == R.id.menu_search) {
			Intent intent = new Intent(this, SearchView.class);
			intent.putExtra(SearchView.paramText, getSearchText());
			startActivity(intent);
		} else if (id == R.id.menu_history) {
			startActivity(new Intent(this, HistoryView.class));
		} else if (id == R.id.menu_settings) {
			startActivity(new Intent(this, Settings.class));
		} else
			return false;
		return true;
	}

	private void onDrawerItem(long id) {
		// Both language rows open the same chooser; the destination row picks the target side.
		if (id == AdapterDrawerList.OPT_SRC_LNG || id == AdapterDrawerList.OPT_DST_LNG)
			selectLanguage(id == AdapterDrawerList.OPT_DST_LNG);
		else if (id == AdapterDrawerList.OPT_TV)
			Utility.call_truevoice(this);
		else if (id == AdapterDrawerList.OPT_IN_APP)
			Utility.goToUpdate(this);
		else if (id == AdapterDrawerList.OPT_PREFS)
			startActivity(new Intent(this, Settings.class));
		else if (id == AdapterDrawerList.OPT_ABOUT)
			startActivity(new Intent(this, About.class));
	}

	private void selectLanguage(final boolean reverse) {
		final Dictionary dict = Dictionary.get();
		// The chooser opens on the side's current language.
		final AdapterLangSelectList adapter = new AdapterLangSelectList(this, dict.getLang(reverse).id.value);
		new AlertDialog.Builder(this)
			.setTitle(reverse ? R.string.trgLangCaption : R.string.srcLangCaption)
			.setSingleChoiceItems(adapter, adapter.getSelection(), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					// When changePair reports no change, nothing is stored or refreshed.
					if (Settings.changePair(dict, ((Settings.SLang) adapter.getItem(which)).m_code, reverse)) {
						Settings.storePair(Main.this);
						refresh();
					}
				}
			})
			.show();
	}
}
