/*
 * Shows one dictionary word as a card: a header with the word, its romanization and a sound link,
 * plus an editable list of translations the user adds for that word. The header is built as HTML
 * in a WebView, or as native TextViews when the device has a font bug and either language uses a
 * custom font. Translations live in ListArticle as {text, part of speech, gender} triples.
 * StoreTranslation removes duplicates, sorts them and rewrites a tab-separated ".trans" file on
 * the card path or in internal storage, and ShowUserArticles reads that file back into the list.
 * If the card is opened for the second language, onCreate reverses the shared Dictionary, and
 * onBackPressed or a failed display reverses it again.
 */
package com.jaldeno.ut;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.Spannable;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ZoomButtonsController;

import com.google.ads.Ad;
import com.google.ads.AdListener;
import com.google.ads.AdRequest;
import com.google.ads.AdView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

public class CardViewUserMode extends Activity implements AdListener {
	/**
	 * Used with loadDataWithBaseURL; relative image names such as "btn_play.png" in the generated
	 * HTML resolve under the asset base URL.
	 */
	private static final String ENCODING = "utf-8";
	private static final String MIME_TYPE = "text/html";
	private static final String AUTHORITY = "file:///android_asset/";

	/**
	 * Gender choices for the spinner, where index 0 means none. Each non-empty code keeps a
	 * trailing space, and editUserWord matches stored values to these strings exactly, so stored
	 * genders must keep that space.
	 */
	private static final String[] g_arrGenders = { "", "m ", "n ", "f ", "mn ", "mf ", "nf ", "pl ", "mpl ", "npl ",
			"fpl ", "mfpl ", "mnpl ", "nfpl " };
	/**
	 * Part-of-speech choices; only "N " and "NPR " make the gender row visible.
	 */
	private static final String[] g_arrPartOfSpeech = { "", "A ", "ABBR ", "ADV ", "ART ", "AUX ", "CONJ ", "ID ",
			"INTRJ ", "N ", "NPR ", "NUM ", "PART ", "PHR ", "PREF ", "PREP ", "PRON ", "SUFF ", "V " };

	private ImageGetter m_imgGetter;

	private Typeface m_tf = null;

	/**
	 * Set when onCreate reversed the shared Dictionary, so that leaving the card reverses it back
	 * once.
	 */
	private boolean m_bNeedRevert = false;

	/**
	 * Index into m_dict.NotEmptyTrans taken from the intent; it stays -1 when absent, which
	 * finishes the activity. It is also part of the .trans file name.
	 */
	private int m_word = -1;
	/**
	 * Set equal to m_word by display; appendHtml adds the horizontal rule only when the two
	 * differ.
	 */
	private int m_walk_word = -1;

	private String m_text = "";

	/**
	 * Collects HTML lengths from displayAsWebView: first the size of the style block, then the
	 * size of each appended header.
	 */
	private Vector<Integer> m_article_offsets = new Vector<Integer>();
	private final String m_hor_delim = "<hr>";

	private final Dictionary m_dict = Dictionary.get();

	/**
	 * Language codes of the current first and second direction; both appear in the .trans file
	 * name, and handleURL compares a link's lang with m_lang to pick the direction.
	 */
	private int m_lang = m_dict.getLanguageCode(false).value;

	private int m_lang2 = m_dict.getLanguageCode(true).value;

	/**
	 * Each element is {translation, part of speech, gender}. Rows read from the file carry a
	 * fourth "@" field, which the adapter ignores.
	 */
	private Vector<String[]> ListArticle = new Vector<String[]>();

	/**
	 * Row index being edited, or -1 when the Yes button should append a new entry.
	 */
	private int edit_id = -1;

	/**
	 * Drops a TextView's selected state when it loses focus.
	 */
	private View.OnFocusChangeListener mClearSelection = new View.OnFocusChangeListener() {
		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			if (!hasFocus && v instanceof TextView) {
				((TextView) v).setSelected(false);
			}
		}
	};

	/**
	 * Puts the toolbar into the same state afterTextChanged gives an empty field: Yes/No disabled,
	 * part-of-speech and gender rows hidden.
	 */
	private void UpdateToolBar() {
		findViewById(R.id.btnYes).setEnabled(false);
		findViewById(R.id.btnNo).setEnabled(false);
		findViewById(R.id.PartOfSpeech).setVisibility(View.GONE);
		findViewById(R.id.Gender).setVisibility(View.GONE);
		if (Utility.lux_interface()) {
			findViewById(R.id.btnOK).setVisibility(View.GONE);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.card_um);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON);

		resources = getResources();
		Bundle extras = getIntent().getExtras();

		// Only a NumberFormatException is caught here; the extras are expected to be present.
		try {
			if (extras.containsKey(Utility.WORD)) {
				m_word = extras.getInt(Utility.WORD);
			}
			if (extras.containsKey(Utility.LANG)) {
				int lang = extras.getInt(Utility.LANG);
				// Opening the card for the current second language flips the dictionary so that
				// language becomes the first. The codes are re-read because the file name and
				// handleURL depend on them.
				if (lang == m_lang2) {
					m_bNeedRevert = true;
					m_dict.Reverse();
					m_lang = m_dict.getLanguageCode(false).value;
					m_lang2 = m_dict.getLanguageCode(true).value;
				}
			}
			if (extras.containsKey(Utility.TEXT)) {
				m_text = extras.getString(Utility.TEXT);
			}
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}

		// Without a word index there is nothing to show.
		if (-1 == m_word) {
			finish();
		} else {

			UpdateToolBar();

			Spinner sg = (Spinner) findViewById(R.id.spinnerGender);

			ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.rowlayout, R.id.label,
					g_arrGenders);
			sg.setAdapter(adapter);

			Spinner pos = (Spinner) findViewById(R.id.spinnerPartOfSpeech);

			ArrayAdapter<String> adapter_pos = new ArrayAdapter<String>(this, R.layout.rowlayout, R.id.label,
					g_arrPartOfSpeech);
			pos.setAdapter(adapter_pos);

			// display fills ListArticle before hookUI attaches the list adapter; the adapter reads
			// ListArticle directly, so the loaded rows show once it is set.
			display();

			hookUI();
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		hookUI();
	}

	@SuppressLint("NewApi")
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// intercept the Back Key event - in order to make the same func
		// under SDK <5
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ECLAIR) {
			if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {
				onBackPressed();
			}
		}
		// else ...Native onBackPressed treatment works fine
		return super.onKeyDown(keyCode, event);
	}

	@SuppressLint("NewApi")
	@Override
	public void onBackPressed() {
		// Undoes the reversal made in onCreate so the caller sees the dictionary direction it had
		// before.
		if (m_bNeedRevert) {
			m_dict.Reverse();
		}
		// super.onBackPressed is reached only on SDK versions above 4.
		if (Build.VERSION_CODES.DONUT < Build.VERSION.SDK_INT) {
			super.onBackPressed();
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		// The edit/delete menu is offered only for the translation list.
		if (v.getId() == R.id.wordList_um) {
			MenuInflater inflator = getMenuInflater();
			inflator.inflate(R.menu.toolmenu_um, menu);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {

		// The adapter maps rows one-to-one onto ListArticle, so info.position indexes that vector
		// directly.
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();

		if (item.getItemId() == R.id.menu_delete) {
			deleteUserWord(info.position);
		}

		if (item.getItemId() == R.id.menu_edit) {
			editUserWord(info.position);
		}

		return true;
	}

	/**
	 * Binds all interactive parts: ad banners, the translation list and its menus, the edit field,
	 * the spinners and the OK/Yes/No buttons.
	 */
	private void hookUI() {
		if (Defines.m_lite_protection)
			showAdJaldeno();
		else
			hideAdAll();

		m_tf = Utility.getTypefaces(getAssets(), m_dict, false);

		ListView lv = (ListView) findViewById(R.id.wordList_um);

		if (lv != null) {

			// Each row is a TextView built from ListArticle. getItem and getItemId carry no data,
			// so row positions are the only link to the vector.
			lv.setAdapter(new BaseAdapter() {

				@Override
				public int getCount() {
					return ListArticle.size();
				}

				@Override
				public Object getItem(int position) {
					return null;
				}

				@Override
				public long getItemId(int position) {
					return 0;
				}

				@Override
				public View getView(int position, View convertView, ViewGroup parent) {
					final TextView v;
					if (convertView != null && convertView instanceof TextView) {
						v = (TextView) convertView;
					} else {
						v = new TextView(CardViewUserMode.this);
					}

					String sex;
					if (ListArticle.get(position)[2].trim().length() == 0) {
						sex = "";
					} else {
						sex = "\u00a0[" + ListArticle.get(position)[2].trim() + "]";
					}

					String type;
					if (ListArticle.get(position)[1].trim().length() == 0) {
						type = "";
					} else {
						type = ListArticle.get(position)[1].trim() + "\u00a0";
					}

					v.setText(Utility.cleanupEntry(type + ListArticle.get(position)[0] + sex, "  "));
					// Row alignment follows the first language's direction.
					v.setGravity(m_dict.isRTL(false) ? Gravity.RIGHT : Gravity.LEFT);
					v.setPadding(5, 5, 5, 5);
					v.setTypeface(m_tf);
					v.setTextColor(Color.RED);

					v.setTextSize(TypedValue.COMPLEX_UNIT_PX, parent.getResources()
							.getDimension(R.dimen.list_item_size));

					return v;
				}

			});
			// A short tap loads the row into the editor, as the context menu's edit item does.
			lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					editUserWord(position);
				}
			});
			registerForContextMenu(lv);

			// Returning false leaves the long press unconsumed, so the registered context menu
			// still opens.
			lv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
				@Override
				public boolean onItemLongClick(AdapterView<?> parent, View view, int pos, long id) {
					return false;
				}
			});

		}

		final EditText fld = (EditText) findViewById(R.id.editTextTranslate);
		if (fld != null) {

			// An empty field disables Yes/No, hides both spinner rows and resets them to index 0,
			// so a cleared field never keeps a stale part of speech or gender.
			fld.addTextChangedListener(new TextWatcher() {
				public void afterTextChanged(Editable s) {
					String text = fld.getText().toString();
					boolean enabled = true;

					if (text.length() == 0) {
						enabled = false;
					}

					findViewById(R.id.btnYes).setEnabled(enabled);
					findViewById(R.id.btnNo).setEnabled(enabled);

					if (enabled) {
						findViewById(R.id.PartOfSpeech).setVisibility(View.VISIBLE);
					} else {
						findViewById(R.id.PartOfSpeech).setVisibility(View.GONE);
						Spinner pos = (Spinner) findViewById(R.id.spinnerPartOfSpeech);
						pos.setSelection(0);

						findViewById(R.id.Gender).setVisibility(View.GONE);
						Spinner sg = (Spinner) findViewById(R.id.spinnerGender);
						sg.setSelection(0);

					}
				}

				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}

				public void onTextChanged(CharSequence s, int start, int before, int count) {
				}
			});

			// Text passed in the intent pre-fills the field, which also runs the watcher above and
			// enables the buttons.
			if (m_text.length() > 0) {
				fld.setText(m_text);

			}
		}
		Spinner pos = (Spinner) findViewById(R.id.spinnerPartOfSpeech);
		if (pos != null) {

			pos.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
					// Gender applies only to nouns and proper nouns; any other choice hides the
					// row and clears the gender to the empty entry.
					if (g_arrPartOfSpeech[position].equals("N ") || g_arrPartOfSpeech[position].equals("NPR ")) {
						findViewById(R.id.Gender).setVisibility(View.VISIBLE);
					} else {
						findViewById(R.id.Gender).setVisibility(View.GONE);
						Spinner sg = (Spinner) findViewById(R.id.spinnerGender);
						sg.setSelection(0);
					}
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {
				}

			});
		}
		Utility.hookImageButton(this, R.id.btnOK, new View.OnClickListener() {
			@SuppressLint("NewApi")
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		// Builds a triple from the editor and either appends it or replaces row edit_id. It then
		// writes the file and reloads the list, which comes back de-duplicated and sorted.
		Utility.hookImageButton(this, R.id.btnYes, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String[] tmp = new String[3];
				tmp[0] = ((EditText) findViewById(R.id.editTextTranslate)).getText().toString();
				tmp[1] = ((Spinner) findViewById(R.id.spinnerPartOfSpeech)).getSelectedItem().toString();
				tmp[2] = ((Spinner) findViewById(R.id.spinnerGender)).getSelectedItem().toString();
				if (edit_id == -1) {
					ListArticle.add(tmp);
				} else {
					ListArticle.remove(edit_id);
					ListArticle.insertElementAt(tmp, edit_id);
				}
				// After a successful store the list is re-read from the file, and the selection
				// moves to the last row or to the edited index.
				if (StoreTranslation()) {
					ShowUserArticles();
					ListView lv = (ListView) findViewById(R.id.wordList_um);
					if (edit_id == -1) {
						lv.setSelection(ListArticle.size() - 1);
					} else {
						lv.setSelection(edit_id);
					}
				} else {
					// When storing fails only a newly appended row is taken back out; a replaced
					// row stays replaced in memory.
					if (edit_id == -1) {
						ListArticle.remove(ListArticle.size() - 1);
					}
				}

				// Resets the editor and edit_id so the next Yes adds a new entry.
				ClearEdit();
			}
		});
		Utility.hookImageButton(this, R.id.btnNo, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ClearEdit();
			}
		});

	}

	/**
	 * Clears the field and both spinners and leaves edit mode.
	 */
	protected void ClearEdit() {
		EditText fld = (EditText) findViewById(R.id.editTextTranslate);
		fld.setText("");
		Spinner spn = (Spinner) findViewById(R.id.spinnerGender);
		spn.setSelection(0);
		Spinner spn_pos = (Spinner) findViewById(R.id.spinnerPartOfSpeech);
		spn_pos.setSelection(0);
		edit_id = -1;
	}

	/**
	 * Removes the row, rewrites the file and reloads. When the last row is removed,
	 * StoreTranslation deletes the file.
	 */
	protected void deleteUserWord(int pos) {
		ListArticle.remove(pos);
		edit_id = -1;
		StoreTranslation();
		ShowUserArticles();
	}

	/**
	 * Loads row pos into the editor and remembers it in edit_id. Spinner values are found by exact
	 * string match, so a stored value missing from the arrays leaves that spinner where it was.
	 */
	protected void editUserWord(int pos) {
		edit_id = pos;

		((EditText) findViewById(R.id.editTextTranslate)).setText(ListArticle.get(pos)[0]);
		int index = 0;

		for (String tmp : g_arrGenders) {
			if (tmp.equals(ListArticle.get(pos)[2])) {
				((Spinner) findViewById(R.id.spinnerGender)).setSelection(index);
				break;
			}
			index++;
		}

		index = 0;
		for (String tmp : g_arrPartOfSpeech) {
			if (tmp.equals(ListArticle.get(pos)[1])) {
				((Spinner) findViewById(R.id.spinnerPartOfSpeech)).setSelection(index);
				break;
			}
			index++;
		}
		if (ListArticle.get(pos)[1].equals("N ") || ListArticle.get(pos)[1].equals("NPR ")) {
			findViewById(R.id.Gender).setVisibility(View.VISIBLE);
		} else {
			findViewById(R.id.Gender).setVisibility(View.GONE);
			Spinner sg = (Spinner) findViewById(R.id.spinnerGender);
			sg.setSelection(0);
		}
	}

	/**
	 * Rewrites this word's translations to "<m_lang>_<m_lang2>_<m_word>.trans", for example
	 * 3_7_120.trans. The card directory is used when it exists and the file can be created and
	 * written there, otherwise internal storage. Returns false on an I/O failure; when neither
	 * directory exists nothing is written and it returns true.
	 */
	protected boolean StoreTranslation() {
		String SDCPath = Utility.getCardPath(getApplicationContext(), false) + "/";
		String MEMPath = getFilesDir() + "/";

		File fileSD = new File(SDCPath);
		File fileMEM = new File(MEMPath);

		String path = SDCPath;

		boolean SDCardExists;

		if (fileSD.exists() && fileSD.isDirectory())
			SDCardExists = true;
		else
			SDCardExists = false;

		boolean memoryExists;
		if (fileMEM.exists() && fileMEM.isDirectory())
			memoryExists = true;
		else
			memoryExists = false;

		if (SDCardExists || memoryExists) {

			File fileStore = new File(SDCPath + Integer.toString(m_lang) + "_" + Integer.toString(m_lang2) + "_"
					+ Integer.toString(m_word) + ".trans");
			boolean SDFileWritable = true;
			// Creating the card file first tests whether the card location is writable before
			// committing to it.
			if (!fileStore.exists())
				try {
					fileStore.createNewFile();
				} catch (IOException e) {
					SDFileWritable = false;
				}

			// Falls back to internal storage and remembers that directory for the marker files.
			if (!SDCardExists || !fileStore.canWrite() || !SDFileWritable) {
				fileStore = new File(MEMPath + Integer.toString(m_lang) + "_" + Integer.toString(m_lang2) + "_"
						+ Integer.toString(m_word) + ".trans");
				path = MEMPath;
			}

			// Delete and recreate so the append-mode writer below starts from an empty file.
			if (fileStore.exists()) {
				fileStore.delete();
			}

			try {
				fileStore.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
				return false;

			}

			// Drops duplicates by comparing fullRecord, so two rows with the same type, text and
			// gender collapse into one.
			List<UserRecord> userList = new ArrayList<UserRecord>();
			for (String[] tmp : ListArticle) {
				boolean find = false;
				UserRecord tmp_ = new UserRecord(tmp[0], tmp[1], tmp[2]);
				for (UserRecord tmp__ : userList) {
					if (tmp__.fullRecord.equals(tmp_.fullRecord)) {
						find = true;
						break;
					}

				}
				if (!find) {
					userList.add(tmp_);
				}
			}
			// fullRecord starts with the type, so rows group by part of speech, then text, then
			// gender. An empty type gives a key starting with "@", which sorts before "A…", so
			// untyped rows come first.
			Collections.sort(userList, order);

			// Removing the vector from itself empties it before the sorted unique rows are copied
			// back.
			ListArticle.removeAll(ListArticle);

			Iterator<UserRecord> iter = userList.iterator();
			while (iter.hasNext()) {
				UserRecord tmp = iter.next();
				String[] tmp_ = new String[3];
				tmp_[0] = tmp.trans;
				tmp_[1] = tmp.type;
				tmp_[2] = tmp.sex;
				ListArticle.add(tmp_);
			}
			((BaseAdapter) ((ListView) findViewById(R.id.wordList_um)).getAdapter()).notifyDataSetChanged();

			// Each line is "text\ttype\tgender\t@". The trailing "@" field keeps empty type and
			// gender fields when ShowUserArticles splits on tabs, because split drops only
			// trailing empty strings.
			try (FileWriter wfile = new FileWriter(fileStore, true)) {
				Iterator<String[]> iter_ = ListArticle.iterator();
				while (iter_.hasNext()) {
					String[] tmp = iter_.next();
					wfile.append(tmp[0] + "\t" + tmp[1] + "\t" + tmp[2] + "\t@\n");
				}
				wfile.flush();
				wfile.close();
			} catch (IOException e2) {
				e2.printStackTrace();
				return false;
			}

			// An empty list leaves no file behind, so ShowUserArticles finds nothing to load.
			if (ListArticle.size() == 0) {
				fileStore.delete();
			}

			// Marker files sit in the same directory as the translation file and are created only
			// if absent. A failure here returns false even though the translation file was already
			// written.
			File needSend = new File(path + "need.send");
			File needBackup = new File(path + "need.backup");
			if (!needSend.exists()) {
				try {
					needSend.createNewFile();
				} catch (IOException e1) {
					e1.printStackTrace();
					return false;
				}
			}
			if (!needBackup.exists()) {
				try {
					needBackup.createNewFile();
				} catch (IOException e1) {
					e1.printStackTrace();
					return false;
				}
			}

		}
		return true;

	}

	/**
	 * One translation row. fullRecord ("type@text@gender@") is the key used for duplicate
	 * detection and ordering.
	 */
	static class UserRecord {
		String trans;
		String type;
		String sex;
		String fullRecord;

		public UserRecord(String trans, String type, String sex) {
			this.trans = trans;
			this.type = type;
			this.sex = sex;
			fullRecord = this.type + "@" + this.trans + "@" + this.sex + "@";
		}
	}

	/**
	 * Orders rows by plain string comparison of fullRecord.
	 */
	static Comparator<UserRecord> order = new Comparator<UserRecord>() {
		public int compare(UserRecord o1, UserRecord o2) {
			return o1.fullRecord.compareTo(o2.fullRecord);
		}
	};

	/**
	 * Replaces ListArticle with the lines of this word's .trans file. The card copy is preferred
	 * when it exists, otherwise the internal copy is used. Any error while reading is swallowed
	 * and leaves whatever rows were read so far.
	 */
	private void ShowUserArticles() {
		ListArticle.removeAll(ListArticle);

		String SDCPath = Utility.getCardPath(getApplicationContext(), false) + "/";
		String MEMPath = getFilesDir() + "/";

		File fileSD = new File(SDCPath + Integer.toString(m_lang) + "_" + Integer.toString(m_lang2) + "_"
				+ Integer.toString(m_word) + ".trans");
		File fileMEM = new File(MEMPath + Integer.toString(m_lang) + "_" + Integer.toString(m_lang2) + "_"
				+ Integer.toString(m_word) + ".trans");

		boolean SDCardExists = fileSD.exists();
		boolean memoryExists = fileMEM.exists();

		if (SDCardExists || memoryExists) {
			File fileStore = new File(SDCPath, Integer.toString(m_lang) + "_" + Integer.toString(m_lang2) + "_"
					+ Integer.toString(m_word) + ".trans");
			// Uses internal storage when the card copy is absent.
			if (!SDCardExists || !fileStore.exists()) {
				fileStore = new File(MEMPath, Integer.toString(m_lang) + "_" + Integer.toString(m_lang2) + "_"
						+ Integer.toString(m_word) + ".trans");
			}
			try {
				FileReader fRd = new FileReader(fileStore);
				if (fRd != null) {
					BufferedReader reader = new BufferedReader(fRd);
					String str;

					while ((str = reader.readLine()) != null) {
						// simple parsing
						String[] str_ = str.split("\t");
						ListArticle.add(str_);
					}
					reader.close();
					fRd.close();
				}
				ListView lv = (ListView) findViewById(R.id.wordList_um);
				((BaseAdapter) lv.getAdapter()).notifyDataSetChanged();

			} catch (Throwable e) {
			}
		}
	}

	/**
	 * Wraps a header in a div with the given CSS class, or none if the class is empty. An empty
	 * tag yields "". For example ("[abc]", "rom", "") gives <div class="rom">[abc]</div>.
	 */
	private static String formatHeader(final String tag, String text_class, final String sound) {
		String res = "";
		if (text_class.length() > 0) {
			if (tag.length() != 0)
				res = "<div class=\"" + text_class + "\">" + tag + sound + "</div>";
		} else {
			if (tag.length() != 0)
				res = "<div>" + tag + sound + "</div>";
		}
		return res;
	}

	/**
	 * Builds CSS declarations for one language side: its custom font with fallbacks, a 20px size
	 * when lux_data holds, and right-to-left alignment for RTL languages.
	 */
	private String getCSSTags(boolean reverse) {
		final Dictionary.Lang lang = m_dict.getLang(reverse);
		String res = "";

		final String font = eLang.getFont(lang.id, false);
		if (font != null) {
			res += "font-family: '" + font + "', Verdana, sans-serif;";
		}

		if (Utility.lux_data()) {
			res += "font-size: 20px;";
		}

		if (lang.isRTL) {
			res += "text-align:right; direction:rtl;";
		}
		return res;
	}

	/**
	 * Looks up the headword through NotEmptyTrans. A missing record or word undoes the dictionary
	 * reversal and closes the card; otherwise it renders the header and loads the saved
	 * translations.
	 */
	private void display() {
		m_walk_word = m_word;
		final WordRecord rec = m_dict.translate(m_dict.NotEmptyTrans.get(m_word));
		if (rec == null || rec.m_Word == null) {
			// The caller gets back the direction this card reversed.
			if (m_bNeedRevert)
				m_dict.Reverse();
			finish();
		} else {
			// Native TextViews are used only when the font bug is present and at least one of the
			// two languages has a custom font.
			if (Utility.hasFontBug()
					&& (eLang.getFont(m_dict.getLang(false).id, false) != null || eLang.getFont(
							m_dict.getLang(true).id, false) != null)) {
				displayAsAndroidView(rec);
				ShowUserArticles();

			} else {
				displayAsWebView(rec);
				ShowUserArticles();
			}
		}
	}

	/**
	 * Adds the headword in bold at 1.2x and, if present, its bracketed romanization. With reverse
	 * fixed at false, the first language's typeface and direction are always used.
	 */
	private void appendView(LinearLayout sheet, WordRecord rec) {
		final Typeface[] tf = new Typeface[] { Utility.getTypefaces(getAssets(), m_dict, false),
				Utility.getTypefaces(getAssets(), m_dict, true) };
		final boolean[] isRtl = new boolean[] { m_dict.isRTL(false), m_dict.isRTL(true) };

		final boolean reverse = false;

		final String strword = Utility.cleanupEntry(rec.m_Word, null);
		addLine(sheet, "<b>" + strword + "</b>", tf[reverse ? 1 : 0], 15, 0, 1.2f, isRtl[reverse ? 1 : 0]);

		if (rec.m_Roman.length() != 0) {
			addLine(sheet,
					formatHeader("[" + rec.m_Roman + "]", "", ""), tf[reverse ? 1 : 0], 0, 0, 1.0f,
					isRtl[reverse ? 1 : 0]);
		}
	}

	/**
	 * Builds a frame that holds a scroll view with the text sheet and, on top, a layer anchoring
	 * the zoom buttons at the bottom right.
	 */
	private void displayAsAndroidView(WordRecord rec) {
		final LinearLayout ll = (LinearLayout) findViewById(R.id.webView2_1); // main
																				// layout

		if (ll == null) {
			finish();
		} else {
			final FrameLayout frame = new FrameLayout(this);
			frame.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT));
			ll.addView(frame);

			final ScrollView sv = new ScrollView(this);
			sv.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT));
			frame.addView(sv);

			// Behaves as a plain LinearLayout; the parent argument is not stored.
			@SuppressWarnings("unused")
			class SizeLinearLayout extends LinearLayout {
				public SizeLinearLayout(Context context, FrameLayout parent) {
					super(context);
				}
			}

			final LinearLayout sheet = new SizeLinearLayout(this, frame);
			sheet.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT));
			sheet.setOrientation(LinearLayout.VERTICAL);
			sv.addView(sheet);

			appendView(sheet, rec);

			sheet.setPadding(0, 0, 0, 35);

			@SuppressWarnings("unused")
			class ZoomLinearLayout extends LinearLayout {
				public ZoomButtonsController m_zoomer;

				public ZoomLinearLayout(Context context) {
					super(context);
				}

				@Override
				protected void onDetachedFromWindow() {
					super.onDetachedFromWindow();
					if (m_zoomer != null) {
						m_zoomer.setVisible(false);
					}
				}

				@SuppressLint("NewApi")
				@Override
				protected void onVisibilityChanged(View v, int visibility) {
					super.onVisibilityChanged(v, visibility);
					if (m_zoomer != null)
						if (visibility != View.VISIBLE) {
							m_zoomer.setVisible(false);
						}
				}

			}

			final ZoomLinearLayout zoomlayer = new ZoomLinearLayout(this);
			final ZoomButtonsController zcb = new ZoomButtonsController(zoomlayer);
			zoomlayer.m_zoomer = zcb;

			zcb.setOnZoomListener(new ZoomButtonsController.OnZoomListener() {
				// Zoom steps run from 0 to 6 starting at 2. getZoom maps a step to 0.75 + step/8:
				// step 0 is 0.75, step 2 is 1.0 and step 6 is 1.5.
				private int zoom = 2;
				private int max_zoom = 6;

				private final float getZoom(int factor) {
					return 0.75f + factor / 8.0f;
				}

				@Override
				public void onZoom(boolean zoomIn) {
					final int old_factor = zoom;
					zoom += zoomIn ? 1 : -1;
					// Clamps the step to 0..max_zoom; at a limit the step does not change and no
					// resize happens.
					zoom = (zoom > max_zoom) ? max_zoom : ((zoom < 0) ? 0 : zoom);
					if (old_factor != zoom) {
						final float old_zoom = getZoom(old_factor);
						zcb.setZoomInEnabled(max_zoom != zoom);
						zcb.setZoomOutEnabled(0 != zoom);
						for (int i = 0; sheet.getChildCount() != i; i++) {

							final View v = sheet.getChildAt(i);
							if (v instanceof TextView) {
								TextView tv = (TextView) v;
								// Scales each size by new/old factor so steps do not compound. For
								// example, 20px going from step 2 to 3 becomes 20 × 1.125 / 1.0 =
								// 22.5px.
								tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, tv.getTextSize() * getZoom(zoom) / old_zoom);
							}

						}
					}
				}

				@Override
				public void onVisibilityChanged(boolean visible) {
					zcb.setVisible(visible);
				}

			});
			zcb.setZoomSpeed(500L);
			zcb.setAutoDismissed(true);
			zcb.setVisible(true);
			zoomlayer.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT));
			zoomlayer.setGravity(Gravity.RIGHT | Gravity.BOTTOM);
			frame.addView(zoomlayer);

			// Any touch shows the zoom buttons again. Returning false lets the touch continue to
			// links and scrolling.
			final View.OnTouchListener awaker = new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					zcb.setVisible(true);
					return false;
				}
			};

			// Only the lines already on the sheet get the listener.
			for (int i = 0; sheet.getChildCount() != i; i++) {
				final View v = sheet.getChildAt(i);
				v.setOnTouchListener(awaker);
			}

			frame.setOnTouchListener(awaker);

			ll.forceLayout();
		}

	}

	/**
	 * Creates the drawable cache on first use and reuses it for later lines.
	 */
	private ImageGetter getImageGetter() {
		if (m_imgGetter == null) {
			m_imgGetter = new ImageGetter();
		}
		return m_imgGetter;
	}

	/**
	 * Renders one HTML line into a TextView. Each URLSpan is replaced by a ClickableSpan over the
	 * same range and flags, so a tap goes to handleURL instead of opening a browser.
	 */
	private void addLine(LinearLayout sheet, String text, Typeface font, int padding_top, int padding_bottom,
			float size_mult, boolean rtl) {
		TextView tv = new TextView(this, null);
		tv.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		tv.setTypeface(font);

		final Spanned html = Html.fromHtml(text, getImageGetter(), null);
		final URLSpan[] spans = html.getSpans(0, html.length(), URLSpan.class);
		// The Spanned from Html.fromHtml is used as a Spannable so its spans can be replaced in
		// place.
		final Spannable spanable = (Spannable) html;

		for (URLSpan span : spans) {
			final String url = span.getURL();
			spanable.setSpan(new ClickableSpan() {

				@Override
				public void onClick(View widget) {
					handleURL(url);
				}
			}, html.getSpanStart(span), html.getSpanEnd(span), html.getSpanFlags(span));
			spanable.removeSpan(span);
		}

		tv.setText(html);
		tv.setLineSpacing(0.2f, 1.1f);
		// The default text size is scaled by 1.1 and then by size_mult.
		tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, tv.getTextSize() * 1.1f * size_mult);
		tv.setHighlightColor(Color.TRANSPARENT);
		tv.setPadding(15, padding_top, 2, padding_bottom);
		tv.setMovementMethod(LinkMovementMethod.getInstance());

		sheet.addView(tv);
	}

	/**
	 * Appends the headword header, with its play link and an optional romanization line, and
	 * records how many characters this header added.
	 */
	private void appendHtml(final StringBuilder b, WordRecord rec) {
		final boolean reverse = false;
		final int oldsize = b.length();
		final String strword = Utility.cleanupEntry(rec.m_Word, null);

		final String play_btn = makePlayButton(rec.m_DictId, reverse, -1, strword);

		if (m_word != m_walk_word) {
			b.append(m_hor_delim);
		}

		b.append(formatHeader(strword, reverse ? "sec" : "fst", play_btn)).append("\n");
		if (rec.m_Roman.length() != 0) {
			b.append(formatHeader("[" + rec.m_Roman + "]", "rom", "")).append("<br/>").append("\n");
		}

		m_article_offsets.add(b.length() - oldsize);

	}

	/**
	 * Assembles a style block and the header HTML and loads it into a new WebView added to the
	 * main layout.
	 */
	private void displayAsWebView(WordRecord rec) {
		final LinearLayout sv = (LinearLayout) findViewById(R.id.webView2_1); // main
																					// layout
		if (sv == null) {
			finish();
		} else {
			final StringBuilder b = new StringBuilder(2048);
			b.append("<style>\n");

			try {
				// With lux_data, system font files for each language are declared only if they
				// exist under /system/fonts.
				if (Utility.lux_data()) {
					String font_name = null;
					String font_path = null;
					font_name = eLang.getFont(m_dict.getLang(false).id, false);
					if (font_name != null) {
						font_path = "/system/fonts/" + eLang.getFont(m_dict.getLang(false).id, true);
						if (new File(font_path).exists()) {

							b.append("@font-face {\n").append("   font-family: ").append(font_name).append(";\n ")
									.append("   src: url('file:/").append(font_path).append("'); \n").append("}\n");
						}
					}
					font_name = eLang.getFont(m_dict.getLang(true).id, false);
					if (font_name != null) {
						font_path = "/system/fonts/" + eLang.getFont(m_dict.getLang(true).id, true);
						if (new File(font_path).exists()) {

							b.append("@font-face {\n").append("   font-family: ").append(font_name).append(";\n ")
									.append("   src: url('file:/").append(font_path).append("'); \n").append("}\n");
						}

					}
				}
				// Every asset font gets a face named after its file name up to the first dot,
				// pointing at a copy in the files directory. For example "FreeSerif.ttf" becomes
				// family FreeSerif. Each name must contain a dot, or substring throws.
				for (final String font : getAssets().list("fonts")) {
					b.append("@font-face {\n")
							.append("   font-family: ")
							.append(font
									.substring(0, font.indexOf('.')))
							.append(";\n ")

							.append("   src: url('file:/")
							.append(getFilesDir().getAbsolutePath()).append("/").append(font).append("'); \n")
							.append("}\n");

				}

			} catch (IOException e) {
				e.printStackTrace();
			}

			// fst/from use the first language's CSS and sec/to the second's. "to" gets a right
			// margin when the second language is RTL.
			b.append(new StringBuilder()
					.append(".phon {\n\tdisplay: inline;\n\tfont-family: 'sildunir', Verdana, sans-serif;\nword-wrap:break-word;}\n")
					.append(".rom {\n\tdisplay: inline;\n\tfont-family: 'FreeSerif', Verdana, sans-serif;\nword-wrap:break-word;}\n")
					.append(".fst {")
					.append(getCSSTags(false)).append("}\n").append(".sec {").append(getCSSTags(true)).append("}\n")
					.append(".from {").append(getCSSTags(false)).append("}\n").append(".to   {")
					.append(getCSSTags(true)).append(m_dict.getLang(true).isRTL ? " margin-right: 10pt;" : "")
					.append("}\n").append("</style>\n").toString());

			m_article_offsets.add(b.length());
			appendHtml(b, rec);

			final WebView webview = new WebView(this);
			// Link taps go to URLHandler and from there to handleURL.
			webview.setWebViewClient(new URLHandler());
			webview.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.MATCH_PARENT));

			webview.getSettings().setBuiltInZoomControls(true);
			webview.getSettings().setLightTouchEnabled(false);

			webview.loadDataWithBaseURL(AUTHORITY, b.toString(), MIME_TYPE, ENCODING, null);
			sv.addView(webview); // add WebView to the layout

		}
	}

	/**
	 * Set in onCreate and read by handleURL for the upgrade dialog text.
	 */
	private static Resources resources;

	/**
	 * Returns an HTML link with an icon, or "" when no sound is available and the app is not in
	 * lite mode. In lite mode the link asks for the upgrade dialog; otherwise it is "play" when
	 * canPlayTV holds and "say" for TTS. The word, lang and rom_id parameters are added for
	 * handleURL.
	 */
	private String makePlayButton(final int word, final boolean reverse, final int rom_id, final String string) {
		final boolean tv = TTSPlayer.canPlayTV(word, reverse, rom_id);
		final boolean tts = string != null && TTSPlayer.isTTSSupported(reverse, string);
		String s = "";

		if (Defines.m_lite_protection || tv || tts) {
			final String btnPath;
			final Uri.Builder qb = new Uri.Builder();
			qb.scheme("com.jaldeno.ut");
			if (Defines.m_lite_protection) {
				qb.encodedQuery("upgrade_dlg");
				btnPath = "btn_soundoff.png";
			} else {
				qb.encodedQuery((tv ? "play" : "say"));
				if (tv) {
					btnPath = ("btn_play_tv.png");
				} else {
					btnPath = ("btn_play.png");
				}
			}
			qb.appendQueryParameter("word", Integer.toString(word));
			qb.appendQueryParameter("lang", Integer.toString(m_dict.getLanguageCode(reverse).value));
			qb.appendQueryParameter("rom_id", Integer.toString(rom_id));
			s = "&nbsp;&nbsp;&nbsp;<a href = \"" + qb.toString() + "\"><img src=\"" + btnPath + "\"></a>";
		}
		return s;
	}

	private void handleURL(final String url) {
		// The whole link is parsed as a query, so the word and lang parameters can be read
		// whatever its scheme. A missing parameter makes parseInt throw NumberFormatException.
		final Uri data = new Uri.Builder().encodedQuery(url).build();
		final int word = Integer.parseInt(data.getQueryParameter("word"));
		final int lang = Integer.parseInt(data.getQueryParameter("lang"));
		// Actions are chosen by substring in the order view, play, say, upgrade_dlg, so the first
		// match wins.
		if (url.contains("view")) {
			Utility.openCardUserMode(this, word, lang);
		} else

		if (url.contains("play")) {
			// A lang different from m_lang means the second-language side, so reverse is passed as
			// true.
			TTSPlayer.playTV(word, lang != m_lang, Integer.parseInt(data.getQueryParameter("rom_id")));
		} else

		if (url.contains("say")) {
			Utility.CallTTS(this, word, lang != m_lang);
		} else

		if (url.contains("upgrade_dlg")) {
			final AlertDialog.Builder b = new AlertDialog.Builder(this);
			b.setMessage(resources.getString(R.string.strAvailableInFullVersion));
			b.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					Utility.goToUpdate(CardViewUserMode.this);
				}
			});
			b.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
				}
			});
			b.show();

		}
	}

	/**
	 * Keeps link handling inside the activity: every intercepted URL goes to handleURL and the
	 * WebView does not load it.
	 */
	@SuppressWarnings("unused")
	private final class URLHandler extends WebViewClient {

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			try {
				handleURL(url);
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
			return true;
		}

		@Override
		public boolean shouldOverrideKeyEvent(WebView view, KeyEvent event) {
			// Only key-up events are forwarded to the activity's onKeyUp.
			return event.getAction() == KeyEvent.ACTION_UP ? CardViewUserMode.this.onKeyUp(event.getKeyCode(), event)
					: false;
		}

	}

	/**
	 * On lux devices, keys drive the WebView card: Enter follows a focused link, page keys scroll
	 * and button B plays sound. The first child of the main layout must be a WebView; in the
	 * native-view layout the cast fails and the key is ignored.
	 */
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if (Utility.own_device_lux_interface()) {
			final LinearLayout sv = (LinearLayout) findViewById(R.id.webView2_1);
			if (sv.getChildCount() > 0) {
				try {
					final WebView article = (WebView) sv.getChildAt(0);

					switch (keyCode) {
					case KeyEvent.KEYCODE_ENTER: {
						final WebView.HitTestResult res = article.getHitTestResult();
						if (res != null && res.getType() == WebView.HitTestResult.SRC_ANCHOR_TYPE
								&& res.getExtra() != null) {
							handleURL(res.getExtra());
						}
						break;
					}
					case KeyEvent.KEYCODE_PAGE_UP:
						article.pageUp(false);
						break;
					case KeyEvent.KEYCODE_PAGE_DOWN:
						article.pageDown(false);
						break;
					case KeyEvent.KEYCODE_BUTTON_B: {
						final WebView.HitTestResult res = article.getHitTestResult();
						if (res != null) {
							final int hit_type = res.getType();
							final String url = res.getExtra();

							// Button B follows any focused link except card-opening "view" links.
							// Otherwise it plays the headword, by TV when possible and by TTS if
							// not.
							if (hit_type == WebView.HitTestResult.SRC_ANCHOR_TYPE && url != null
									&& !url.contains("view")) {
								handleURL(url);
							} else

							if (hit_type == WebView.HitTestResult.UNKNOWN_TYPE
									|| hit_type == WebView.HitTestResult.SRC_ANCHOR_TYPE
									|| hit_type == WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE) {
								// word playback
								try {
									if (TTSPlayer.canPlayTV(m_dict.NotEmptyTrans.get(m_word), false, -1)) {
										TTSPlayer.playTV(m_dict.NotEmptyTrans.get(m_word), false, -1);
									} else {
										Utility.CallTTS(this, m_dict.NotEmptyTrans.get(m_word), false);
									}
								} catch (NumberFormatException e) {
									e.printStackTrace();
								}
							}
						}
						break;
					}
					}
				} catch (ClassCastException e) {
				}
			}

		}
		return super.onKeyUp(keyCode, event);
	}

	/**
	 * Hides both the network banner and the house banner.
	 */
	private void hideAdAll() {
		hideAd();
		hideAdJaldeno();
	}

	private void hideAd() {
		final AdView adLayout = (AdView) findViewById(R.id.adView);
		adLayout.setEnabled(false);
		adLayout.setVisibility(View.GONE);
	}

	/**
	 * Attaches this activity as the listener and loads an ad on the UI thread.
	 */
	private void showAd() {
		final AdView adLayout = (AdView) findViewById(R.id.adView);
		adLayout.setAdListener(this);
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				adLayout.setEnabled(true);
				adLayout.setVisibility(View.VISIBLE);
				adLayout.loadAd(new AdRequest());
			}
		});
	}

	/**
	 * Supplies the preloaded button drawables for HTML images. Bounds are set once at intrinsic
	 * size, and any unrecognized name gets the play-tv image.
	 */
	private class ImageGetter implements Html.ImageGetter {

		private Drawable btn_play;
		private Drawable btn_soundoff;
		private Drawable btn_play_tv;
		private Drawable btn_add;

		private ImageGetter() {
			btn_play = getResources().getDrawable(R.drawable.btn_play);
			btn_play.setBounds(0, 0, btn_play.getIntrinsicWidth(), btn_play.getIntrinsicHeight());

			btn_soundoff = getResources().getDrawable(R.drawable.btn_soundoff);
			btn_soundoff.setBounds(0, 0, btn_soundoff.getIntrinsicWidth(), btn_soundoff.getIntrinsicHeight());

			btn_play_tv = getResources().getDrawable(R.drawable.btn_play_tv);
			btn_play_tv.setBounds(0, 0, btn_play_tv.getIntrinsicWidth(), btn_play_tv.getIntrinsicHeight());

			btn_add = getResources().getDrawable(R.drawable.btn_add);
			btn_add.setBounds(0, 0, btn_add.getIntrinsicWidth(), btn_add.getIntrinsicHeight());
		}

		@Override
		public Drawable getDrawable(final String source) {
			return source.equals("btn_soundoff.png") ? btn_soundoff : (source.equals("btn_add.png") ? btn_add
					: (source.equals("btn_play.png") ? btn_play : btn_play_tv));
		}
	}

	@Override
	public void onDismissScreen(Ad arg0) {
	}

	@Override
	public void onFailedToReceiveAd(Ad arg0, AdRequest.ErrorCode arg1) {
	}

	@Override
	public void onLeaveApplication(Ad arg0) {
	}

	@Override
	public void onPresentScreen(Ad arg0) {
	}

	/**
	 * Once a network ad arrives, the house banner is no longer needed.
	 */
	@Override
	public void onReceiveAd(Ad arg0) {
		hideAdJaldeno();
	}

	private void hideAdJaldeno() {
		final View adJaldeno = findViewById(R.id.adViewJaldeno);
		adJaldeno.setEnabled(false);
		adJaldeno.setVisibility(View.GONE);
	}

	/**
	 * Shows the house banner only while the AdView still has zero height, then requests a network
	 * ad in either case. Tapping the banner opens the update screen.
	 */
	public void showAdJaldeno() {
		final AdView adLayout = (AdView) findViewById(R.id.adView);
		if (adLayout.getHeight() == 0) {
			final View adJaldeno = findViewById(R.id.adViewJaldeno);
			adJaldeno.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View v) {
					Utility.goToUpdate(v.getContext());
					if (!Defines.m_lite_protection) {
						hideAdAll();
					}
				}
			});
			adJaldeno.setEnabled(true);
			adJaldeno.setVisibility(View.VISIBLE);
		}
		showAd();
	}

	/**
	 * WebView that watches flings. onFling returns true for a long, fast horizontal swipe when a
	 * neighbouring word index exists, and for a vertical swipe that starts at the top or bottom
	 * edge of the article.
	 */
	public class GesturedWebView extends WebView {
		private static final int SWIPE_MIN_DISTANCE = 200;
		private static final int SWIPE_THRESHOLD_VELOCITY = 200;
		/**
		 * Scroll position recorded at the last vertical fling; an edge swipe counts only if the
		 * view was already at that position.
		 */
		private int mPrevYPos = 0;

		GestureDetector gd;

		public GesturedWebView(Context context) {
			super(context);
			gd = new GestureDetector(context, sogl);
		}

		@Override
		public boolean onTouchEvent(MotionEvent event) {
			gd.onTouchEvent(event);
			return super.onTouchEvent(event);
		}

		GestureDetector.SimpleOnGestureListener sogl = new GestureDetector.SimpleOnGestureListener() {

			@Override
			public boolean onFling(MotionEvent event1, MotionEvent event2, float velocityX, float velocityY) {

				// Mainly horizontal flings reset mPrevYPos and need at least 200 in both velocity
				// and distance.
				if (Math.abs(event2.getX() - event1.getX()) > Math.abs(event2.getY() - event1.getY())) {
					mPrevYPos = 0;
					if (Math.abs(velocityX) < SWIPE_THRESHOLD_VELOCITY)
						return false;
					if (event1.getX() - event2.getX() > SWIPE_MIN_DISTANCE) {
						if ((m_walk_word + 1) < m_dict.NotEmptyTrans.size()) {
							return true;
						}
					} else {
						if (event2.getX() - event1.getX() > SWIPE_MIN_DISTANCE) {
							if (m_word > 0) {
								return true;
							}
						}
					}

				} else {
					final int yPos = getScrollY();

					if (event2.getY() - event1.getY() > SWIPE_MIN_DISTANCE) {
						// Scroll Down && we are at the top of the article
						if (yPos == 0 && mPrevYPos == 0 && m_word > 0)
							return true;
					} else {
						if (event1.getY() - event2.getY() > SWIPE_MIN_DISTANCE) {
							// Scroll up && we are at the bottom of the article
							if (yPos == mPrevYPos
									&& (int) (getContentHeight() * getScale()) == getHeight() + yPos
									&& m_walk_word + 1 < m_dict.NotEmptyTrans.size()) {
								return true;
							}
						}
					}
					mPrevYPos = yPos;
					return false;
				}
				return false;
			}
		};

	}

}
