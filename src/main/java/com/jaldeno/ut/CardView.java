/*
 * Shows a dictionary card for one word and, below it, the articles of the words that follow it in
 * the dictionary's list of entries with translations, until the screen is full. The word arrives
 * as a dictionary id in the intent. display() turns it into an index into m_dict.NotEmptyTrans,
 * first reversing the shared dictionary if the card's language is on the other side. Most cards
 * are one HTML string in m_content, loaded into a WebView; m_article_offsets records where the
 * style header ends and how long each article is, so display_update, appendArticle and
 * deleteArticle can add or cut whole articles. When the device has a font problem or Bengali is
 * involved, the same content is built as TextViews in a scrolling layout instead. Links of the
 * com.jaldeno.ut scheme in either rendering go to handleURL, which opens other cards, editors,
 * speech or the upgrade dialog.
 */
package com.jaldeno.ut;

import android.util.Base64;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Picture;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.Spannable;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.ZoomButtonsController;

import com.google.ads.Ad;
import com.google.ads.AdListener;
import com.google.ads.AdRequest;
import com.google.ads.AdView;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Vector;

public class CardView extends Activity implements AdListener{
	/**
	 * Shared by every instance and by the static helpers below. onCreate and onResume fetch it
	 * again and finish the activity when it is null.
	 */
	private static Dictionary        m_dict = Dictionary.get();
	/**
	 * Language code of the card's source side. The LANG extra may override it, and display()
	 * reverses the dictionary until its source side matches this value.
	 */
	private static int m_lang;
	/**
	 * Target-side language code, read again after every reversal. Together with m_lang it names
	 * the .trans files and keys the online cache lookups.
	 */
	private static int m_lang2;
	/**
	 * Kept static so the static on_off_line can read strings; set in onCreate.
	 */
	static Resources resources;
	private static final String      MIME_TYPE   = "text/html";
	private static final String      ENCODING    = "utf-8";
	/**
	 * Base URL for loaded HTML, so relative image sources such as btn_play.png resolve against the
	 * app's assets.
	 */
	private static final String      AUTHORITY   = "file:///android_asset/";
	/**
	 * Short name of the target language, used to build loc_trg, the locale for lowercasing target
	 * words before a second lookup.
	 */
	String lng_name_trg;	
	Locale loc_trg;
	/**
	 * Created on first use by getImageGetter and then reused for every line.
	 */
	private ImageGetter m_imgGetter;

	/**
	 * Set when display() reversed the shared dictionary for this card. Back navigation undoes the
	 * reversal, and goHome saves the reversed languages instead.
	 */
	private boolean  m_bNeedRevert      = false;
	private boolean lastDeleted = false;
	private boolean lastAppend = false;
	/**
	 * Holds the dictionary id from the intent until display() replaces it with that id's index in
	 * NotEmptyTrans. From then on it is the index of the first article shown, and it is turned
	 * back into an id before each later display() call.
	 */
	private int		 m_word             = -1;
	/**
	 * Index in NotEmptyTrans of the last article appended. Moving to the next article is possible
	 * while m_walk_word + 1 is below the list size.
	 */
	private int		 m_walk_word        = -1;
	/**
	 * In the WebView path, element 0 is the length of the style header, which is where articles
	 * start. Each later element is the character length of one article in m_content, in order.
	 * Example: a 500-char header and articles of 300 and 200 chars give [500, 300, 200].
	 */
	private Vector<Integer> m_article_offsets = new Vector<Integer>();

	/**
	 * Separator placed in front of every article except the first. display_update strips it or
	 * moves it when articles shift.
	 */
	final private String m_hor_delim     = "<hr>";
	/**
	 * Set to 1 by URLHandler.onPageStarted and cleared by the picture listener, so each page load
	 * is examined by that listener once.
	 */
	private int iter = 0;
	/**
	 * The HTML currently loaded in the WebView, that is, the builder displayAsWebView fills.
	 * display() empties it before a rebuild.
	 */
	private StringBuilder m_content = null;
	/**
	 * Snapshot of m_content taken by the picture listener after an append or a settle. It is
	 * compared with m_content to tell whether the page has changed.
	 */
	private StringBuilder m_content_old = new StringBuilder(2048);
	/**
	 * Set after a user-mode edit link is followed, so onResume rebuilds the card with the edited
	 * translations.
	 */
	private boolean needRefresh = false;
	/**
	 * True after moving forward, which makes the picture listener scroll the WebView to the bottom
	 * of the content. A configuration change clears it.
	 */
	private boolean forward_ = false;

	// Drops the selection of a text view when it loses focus
	private View.OnFocusChangeListener mClearSelection = new View.OnFocusChangeListener() {
		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			if (!hasFocus && v instanceof TextView) {
				((TextView) v).setSelected(false);
			}
		}
	};

	/**
	 * Reads both language codes from the shared dictionary again on every resume. When needRefresh
	 * is set, it empties the container and the offsets and rebuilds the card for the same word.
	 */
	@Override
	protected void onResume(){
		super.onResume();
		m_dict = Dictionary.get();
		if (m_dict == null) {
			finish();
			return;
		}


		m_lang = m_dict.getLanguageCode(false).value;
		m_lang2 = m_dict.getLanguageCode(true).value;
		lng_name_trg = m_dict.GetShortLngName(m_dict.NgetLanguageCode(true));
		loc_trg = new Locale(lng_name_trg);
		if(needRefresh){
			LinearLayout sv = (LinearLayout) findViewById(R.id.webView1); 
			sv.removeAllViews();
			m_article_offsets.removeAll(m_article_offsets);
			// display() expects an id, as in onConfigurationChanged.
			m_word = m_dict.NotEmptyTrans.get(m_word);
			display();
			hookUI();
		}
	}

	/**
	 * Shows the translate and explain buttons only when a matching cross intent can be resolved.
	 * display() calls it again after reversing the dictionary.
	 */
	private void UpdateToolBar(){
		boolean bTranslateVisible = Utility.isIntentAvailable(getApplicationContext(), Utility.getCrossIntentName(false));
		boolean bExplainVisible = Utility.isIntentAvailable(getApplicationContext(), Utility.getCrossIntentName(true));

		findViewById(R.id.btnTranslate).setVisibility(bTranslateVisible?View.VISIBLE:View.GONE);
		findViewById(R.id.btnExplain).setVisibility(bExplainVisible?View.VISIBLE:View.GONE);
	}
	
	/**
	 * Finishes at once when there is no dictionary, when the language codes cannot be read, or
	 * when the intent has no WORD extra and m_word stays -1. The lux interface hides the toolbar
	 * entirely; otherwise its cross buttons follow the available intents.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		m_dict = Dictionary.get();
		if (m_dict == null) {
			finish();
			return;
		}
		try{
			resources = getResources();
			m_lang = m_dict.getLanguageCode(false).value;
			m_lang2 = m_dict.getLanguageCode(true).value;
		}catch(Exception e){
			finish();
			return;
		}

		lng_name_trg = m_dict.GetShortLngName(m_dict.NgetLanguageCode(true));
		loc_trg = new Locale(lng_name_trg);		

		setContentView(R.layout.card);
		// Lets the device lock even while the screen is being kept on.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON);

		Bundle extras = getIntent().getExtras();
		try{
			if(extras.containsKey(Utility.WORD)) m_word = extras.getInt(Utility.WORD);
			if(extras.containsKey(Utility.LANG)) m_lang = extras.getInt(Utility.LANG);
		}catch(NumberFormatException nfe){
			nfe.printStackTrace();
		}

		if(-1 == m_word){
			finish();
			return;
		}
		final View toolbar_layout = findViewById(R.id.linearLayout2);
		if (Utility.lux_interface()) {
			toolbar_layout.setVisibility(View.GONE);
		}else{
			UpdateToolBar();			
		}
		
		display();
		hookUI();
	}
	/**
	 * m_word is an index at this point, so it is mapped back to an id before display() indexes it
	 * again. forward_ is cleared so the rebuilt page is not scrolled to its end.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {		
		super.onConfigurationChanged(newConfig);		
		m_word = m_dict.NotEmptyTrans.get(m_word);
		forward_ = false;
		display();
		hookUI();
		
	}

	/**
	 * Before Eclair the platform does not call onBackPressed, so the back key is routed to it
	 * here. The event still goes on to the default handler.
	 */
	@SuppressLint("NewApi") @Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ECLAIR  && keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0){
			onBackPressed();
		}
		return super.onKeyDown(keyCode, event);		
	}
	
	/**
	 * Undoes the dictionary reversal made by display() and refreshes m_lang2. The superclass
	 * method exists only above Donut, so it is called only there.
	 */
	@SuppressLint("NewApi") @Override
	public void onBackPressed() {
		if(m_bNeedRevert){
			m_dict.Reverse();
			m_lang2 = m_dict.getLanguageCode(true).value;
			m_bNeedRevert = false;
		}
		if(Build.VERSION_CODES.DONUT < Build.VERSION.SDK_INT)
			super.onBackPressed();
	}			


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.toolmenu_card, menu);
		return super.onCreateOptionsMenu(menu);
	}

	
	/**
	 * Cleaned entry text of the current word (m_word used as an index), which the cross translate
	 * and explain intents receive.
	 */
	private String getCrossString(){
		return Utility.cleanupEntry(getEntry(m_dict.NotEmptyTrans.get(m_word),false), null);
	}
	
	/**
	 * Translate and explain are visible when their intent exists and enabled only when there is
	 * text to send. Previous depends on the first article (m_word) and next on the last appended
	 * one (m_walk_word), so next is disabled while the page already reaches the list's end.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		boolean bEnable = getCrossString().length() > 0;
		boolean bTranslateVisible = Utility.isIntentAvailable(getApplicationContext(), Utility.getCrossIntentName(false));
		boolean bExplainVisible = Utility.isIntentAvailable(getApplicationContext(), Utility.getCrossIntentName(true));

		menu.findItem(R.id.menu_translate).setVisible(bTranslateVisible);
		menu.findItem(R.id.menu_translate).setEnabled(bTranslateVisible && bEnable);
		menu.findItem(R.id.menu_explain).setVisible(bExplainVisible);
		menu.findItem(R.id.menu_explain).setEnabled(bExplainVisible && bEnable);
		menu.findItem(R.id.menu_prev).setEnabled(m_word > 0);
		menu.findItem(R.id.menu_next).setEnabled(m_walk_word + 1 < m_dict.NotEmptyTrans.size());
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Each item mirrors a toolbar button, and the event is still passed to the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == R.id.menu_back) {
			goHome(this);
		}
		else if (id == R.id.menu_translate) {
			Utility.intentCross(this, getCrossString(),false);
		}
		else if (id == R.id.menu_explain) {
			Utility.intentCross(this, getCrossString(),true);
		}
		else if (id == R.id.menu_prev) {
			display_update(false);
		}
		else if (id == R.id.menu_next) {
			display_update(true);
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * In the lite build this shows the house banner and the ad network banner, otherwise it hides
	 * both. It then wires the toolbar buttons to the same actions as the options menu. It runs
	 * after display(), so the enable states use the final m_word and m_walk_word.
	 */
	private void hookUI(){

		if(Defines.m_lite_protection){
			showAdJaldeno();
		}else{
			hideAdAll();
		}
		Utility.hookImageButton(this, R.id.btnOK, new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				goHome(CardView.this);
			}
		});

		Utility.hookImageButton(this, R.id.btnTranslate, new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				Utility.intentCross(CardView.this, CardView.this.getCrossString(), false);
			}
		});

		Utility.hookImageButton(this, R.id.btnExplain, new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				Utility.intentCross(CardView.this, CardView.this.getCrossString(), true);
			}
		});

		findViewById(R.id.btnPrev).setEnabled(m_word > 0);
		Utility.hookImageButton(this, R.id.btnPrev, new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				CardView.this.display_update(false);
			}
		});

		findViewById(R.id.btnNext).setEnabled(m_walk_word + 1 < m_dict.NotEmptyTrans.size());
		Utility.hookImageButton(this, R.id.btnNext, new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				CardView.this.display_update(true);
			}
		});
	}

	/**
	 * Supplies drawables for the <img> tags inside Html.fromHtml text. Bounds are set to the
	 * intrinsic size once, because a drawable without bounds is drawn with zero size.
	 */
	private class ImageGetter implements Html.ImageGetter {
		private Drawable btn_play,btn_soundoff,btn_play_tv;

		private ImageGetter() {
			btn_play = getResources().getDrawable(R.drawable.btn_play);
			btn_play.setBounds(0, 0, btn_play.getIntrinsicWidth(), btn_play.getIntrinsicHeight());
			btn_soundoff = getResources().getDrawable(R.drawable.btn_soundoff);
			btn_soundoff.setBounds(0, 0, btn_soundoff.getIntrinsicWidth(), btn_soundoff.getIntrinsicHeight());
			btn_play_tv = getResources().getDrawable(R.drawable.btn_play_tv);
			btn_play_tv.setBounds(0, 0, btn_play_tv.getIntrinsicWidth(), btn_play_tv.getIntrinsicHeight());
		}

		/**
		 * btn_soundoff.png and btn_play.png map to their own drawables. Any other source,
		 * btn_play_tv.png included, gets the TV button.
		 */
		public Drawable getDrawable(String source) {
			return source.equals("btn_soundoff.png") ? btn_soundoff : (source.equals("btn_play.png")?btn_play:btn_play_tv);
		}
	}

	/**
	 * The dictionary is asked for pofIndex - 1, so the stored part-of-speech value is treated as
	 * one-based.
	 */
	private String getPOS(int pofIndex){
		String pof = m_dict.getPOF(pofIndex - 1);
		return formatTag(pof, formatPOS(pof),true);
	}

	/**
	 * Normalises a free-text type from user data (trimmed, lowercased in the US locale) before
	 * coloring it.
	 */
	private String getPOS(String str){
		String pof = str.trim().toLowerCase(Locale.US);
		return formatTag(pof, formatPOS(pof),true);
	}


	/**
	 * Colors by the tag's first letter. Anything starting with a is green and anything starting
	 * with n is red; only the exact tag v, in any case, is blue. For example adj gives green, noun
	 * gives red, and verb gives an empty color.
	 */
	private String formatPOS(String pof) {
		String color = "";
		if(pof.startsWith("a"))
			color = "green";
		else if(pof.startsWith("n"))
			color = "red";
		else if(0 == pof.compareToIgnoreCase("v"))
			color = "blue";
		return color;
	} 

	

	/**
	 * Index 0 means no gender and yields an empty string. The other entries are bracketed labels
	 * with a trailing space.
	 */
	private final static String g_arrGenders[] = {"", "[m] ", "[n] ", "[f] ", "[mn] ", "[mf] ", "[nf] ", "[pl] ",
		"[mpl] ", "[npl] ",	"[fpl] ", "[mfpl] ", "[mnpl] ", "[nfpl] "};

	/**
	 * Indexes at or past the table length yield an empty string.
	 */
	static String getSex(int index){
		return index < g_arrGenders.length ? g_arrGenders[index] : "";
	}

	/**
	 * A null or empty tag produces no markup, so an absent part of speech adds nothing.
	 */
	private static String formatTag(String tag, String color, boolean bNobr){
		if (tag == null || tag.length() == 0) return "";
		return "<font color=\"" + color + "\">[" + tag + "]</font>";
	}

	/**
	 * Same as formatTag without the brackets; callers add brackets themselves where needed.
	 */
	private static String formatTag_(String tag, String color, boolean bNobr){
		if (tag == null || tag.length() == 0) return "";
		return "<font color=\"" + color + "\">" + tag + "</font>";

	}

	/**
	 * Puts the romanisation in the rom CSS class. Empty input yields nothing.
	 */
	static String formatRomTag(String tag, boolean reverse){
		if (tag == null || tag.length() == 0) return "";
		return "<font color=\"black\" class=\"rom\">[" + tag + "]</font>";
	}

	/**
	 * The sound markup goes inside the same div, after the text. An empty tag drops the whole
	 * header, sound included.
	 */
	private static String formatHeader(String tag, String text_class, String sound){
		if (text_class.length() > 0){
			return (tag.length() == 0 ? "" : "<div class=\"" + text_class + "\">" + tag + sound + "</div>") ;
		}

		return (tag.length() == 0 ? "" : "<div>" + tag + sound + "</div>") ;
	}

	/**
	 * Builds CSS declarations for one side of the dictionary. It adds the side's custom font with
	 * fallbacks when eLang lists one, a 20px size under lux_data, right or left alignment with a
	 * matching direction for RTL or LTR, and word wrapping.
	 */
	static String getCSSTags(boolean reverse){
		Dictionary.Lang lang = m_dict.getLang(reverse);
		String res = "";
		String font;
		font = eLang.getFont(lang.id, false);
		if(font != null) res += "font-family: '" + font + "', Verdana, sans-serif;";
		
		if (Utility.lux_data()) res += "font-size: 20px;";
		if(lang.isRTL) {
			res += "text-align:right; direction:rtl;";
		} else {
			res += "text-align:left; direction:ltr;";
		}

		res += "word-wrap:break-word;";
		return res;
	}


	private String getEntry(int key, boolean reverse){
		return m_dict.getEntry(key, reverse);
	}

	/**
	 * Turns m_word from an id into an index, resets the walk to that one article and renders it. A
	 * reversal made here is remembered in m_bNeedRevert and the toolbar is refreshed. An id
	 * missing from NotEmptyTrans, or one that translates to no record, finishes the activity.
	 */
	private void display(){
		if(m_lang != m_dict.getLanguageCode(false).value){
			m_dict.Reverse();
			m_lang2 = m_dict.getLanguageCode(true).value;
			m_bNeedRevert = true;
			UpdateToolBar();
		}


		m_word = m_dict.NotEmptyTrans.indexOf(m_word);
		if(-1 == m_word){
			finish();
			return;
		}
		// The walk starts at the shown word; each later append moves it forward.
		m_walk_word = m_word;

		WordRecord rec = m_dict.translate(m_dict.NotEmptyTrans.get(m_word));
		if (rec == null || rec.m_Word == null) {
			// The caller gets back the direction this card reversed.
			if(m_bNeedRevert)
				m_dict.Reverse();
			finish();
		} else {
			// Each displayed card is recorded in history by its id and the card's language.
			Main.history.push(m_dict.NotEmptyTrans.get(m_word), m_lang);			
			
			// Rebuilds after a configuration change come here with the previous page's content and
			// offsets still present, so both are emptied before the new header is recorded.
			if (m_content != null)
			{
				m_content.delete(0, m_content.length());
				m_article_offsets.removeAll(m_article_offsets);
			}			
			needRefresh = false;
						
			// The native TextView path is used when the platform font bug is present and either
			// language has a custom font, or when either language is Bengali. Every other case
			// uses the WebView.
			if((Utility.hasFontBug()&&
					(eLang.getFont(m_dict.getLang(false).id, false) != null
					|| eLang.getFont(m_dict.getLang(true).id, false) != null))
					|| m_dict.getLang(false).id == eLang.LANG_BENGALI
					|| m_dict.getLang(true).id == eLang.LANG_BENGALI){
				displayAsAndroidView(rec);
			}else{
				displayAsWebView(rec);
			}
		}
	}

	/**
	 * Moves the page one article forward or back without a rebuild, by editing m_content through
	 * m_article_offsets and reloading the WebView. If the container is empty, it just reopens a
	 * card for m_word. In the native path the first child is a FrameLayout, so the cast to WebView
	 * throws after m_word has moved. The catch then falls through to open a fresh card for the new
	 * word and finish this one.
	 */
	private void display_update(boolean forward){
		final LinearLayout sv = (LinearLayout)findViewById(R.id.webView1);
		if(sv.getChildCount() <= 0) {
			Utility.openCard(this, m_dict.NotEmptyTrans.get(m_word), m_lang);
			finish();
			return;
		}
		forward_ = forward;
		try{
			// Forward reads the word after the last appended article; back reads the word before
			// the first one. A record with no word leaves everything unchanged.
			WordRecord rec = m_dict.translate(m_dict.NotEmptyTrans.get(forward ? m_walk_word + 1 : m_word - 1));
			if(rec.m_Word == null) return;
			m_word += forward ? 1 : -1;
			WebView article = (WebView) sv.getChildAt(0);
			if(forward){
				m_walk_word++;
				if(!Settings.Editable_Dict){
					// Without an editable dictionary, words with no translations are removed from
					// the shared NotEmptyTrans list in place. The next entry then slides into
					// m_walk_word and is tried instead.
					while(rec.getTransCount() == 0){m_dict.NotEmptyTrans.remove(m_walk_word); rec = m_dict.translate(m_dict.NotEmptyTrans.get(m_walk_word));}
				}
				// The new article goes to the end and the first article is cut, so the page keeps
				// its number of articles. Example: offsets [500, 300, 200] plus a 250-char append
				// become [500, 300, 200, 250]. Deleting chars 500 to 800 and removing index 1 then
				// leaves [500, 200, 250].
				appendHtml(m_content, rec);
				m_content.delete(m_article_offsets.firstElement(), m_article_offsets.firstElement() + m_article_offsets.get(1));
				m_article_offsets.remove(1);
				// The new first article still starts with its <hr>. That separator is removed and
				// its length is subtracted from the article's recorded length, so in the example
				// 200 becomes 196.
				if(m_content.length() > m_article_offsets.firstElement() + m_hor_delim.length()
				   && m_content.subSequence(m_article_offsets.firstElement(), m_article_offsets.firstElement() + m_hor_delim.length()).equals(m_hor_delim)){
					m_content.delete(m_article_offsets.firstElement(), m_article_offsets.firstElement() + m_hor_delim.length());
					m_article_offsets.setElementAt(m_article_offsets.get(1)-m_hor_delim.length(), 1);
				}

				findViewById(R.id.btnPrev).setEnabled(m_word > 0);
				findViewById(R.id.btnNext).setEnabled(m_walk_word + 1 < m_dict.NotEmptyTrans.size());
			}else{
				// When the page holds more than one article and its content is at least
				// three-quarters of the view's height, the last article is cut first and next
				// becomes available again.
				if(m_article_offsets.size() > 2 && article.getContentHeight() * 4 >= article.getHeight() * 3){
					m_content.delete(m_content.length() - m_article_offsets.lastElement(), m_content.length());
					m_article_offsets.remove(m_article_offsets.size() - 1);
					m_walk_word--;
					findViewById(R.id.btnNext).setEnabled(true);
				}
				StringBuilder b = new StringBuilder(2048);
				if(!Settings.Editable_Dict){
					// Going back over empty words removes each one from NotEmptyTrans and steps
					// both indexes down, because the entries after it shift by one.
					while(rec.getTransCount() == 0){m_dict.NotEmptyTrans.remove(m_word);m_word--;m_walk_word--; rec = m_dict.translate(m_dict.NotEmptyTrans.get(m_word));}
				}
				appendHtml(b, rec);
				// appendHtml gave the article a leading <hr>, since m_word differs from
				// m_walk_word here. The separator is moved to the end, where it sits between this
				// article and the old first one.
				if(b.length() >= m_hor_delim.length() && b.substring(0, m_hor_delim.length()).equalsIgnoreCase(m_hor_delim)) b.delete(0, m_hor_delim.length());
				b.append(m_hor_delim);
				// The article is inserted right after the style header. When the article has
				// translations, its recorded length leaves out the trailing <hr>, and that
				// delimiter's length is added to the following article's entry instead.
				m_content.insert(m_article_offsets.firstElement(), b);
				m_article_offsets.remove(m_article_offsets.size() - 1);
				m_article_offsets.insertElementAt(b.length() - ((rec.getTransCount() > 0 ? m_hor_delim.length() : 0)), 1);
				if(m_article_offsets.size() > 2) m_article_offsets.setElementAt(m_article_offsets.get(2) + ((rec.getTransCount() > 0 ? m_hor_delim.length() : 0)), 2);

				findViewById(R.id.btnPrev).setEnabled(m_word > 0);
				findViewById(R.id.btnNext).setEnabled(m_walk_word + 1 < m_dict.NotEmptyTrans.size());
			}
			// Reloading replaces the whole page; the posted runnable asks the container for a new
			// layout on a later pass of the UI queue.
			article.loadDataWithBaseURL(AUTHORITY, m_content.toString(), MIME_TYPE, ENCODING, null);

			sv.post(new Runnable(){
				public void run(){
					sv.requestLayout();
				}
			});
			return;
		}catch(ClassCastException e){
		}
		Utility.openCard(this, m_dict.NotEmptyTrans.get(m_word), m_lang);
		finish();
	}

	/**
	 * Native counterpart of appendHtml that adds TextViews to the sheet. reverse is fixed at
	 * false, so index 0 of tf and isRtl is the source language (headword, romanisation) and index
	 * 1 is the target (meanings). Built-in translations are shown when the record has any or the
	 * dictionary is not editable; otherwise the user's .trans file supplies them.
	 */
	private void appendView(LinearLayout sheet, WordRecord rec){
		final boolean reverse = false;
		final Typeface[] tf = {	Utility.getTypefaces(getAssets(), m_dict, false),
		Utility.getTypefaces(getAssets(), m_dict, true) };
		final boolean[] isRtl = { m_dict.isRTL(false), m_dict.isRTL(true) };
		String strword = Utility.cleanupEntry(rec.m_Word, null);
		addLine(sheet, "<b>" + strword + "</b>", tf[ reverse ? 1 : 0], 15, 0, 1.2f, isRtl[ reverse ? 1 : 0]);
		if(rec.m_Roman.length() != 0)
			addLine(sheet, formatHeader("["+rec.m_Roman+"]", "", ""), tf[ reverse ? 1 : 0], 0, 0, 1.f, isRtl[ reverse ? 1 : 0]);
		if(rec.getTransCount() > 0 || !Settings.Editable_Dict){
			for(Transcription t : rec.m_Transcriptions){			
				if (t.m_Transcription != null && t.m_Transcription.length() != 0){
					// Phonetics use the bundled phonetic font, left to right, at 1.1 times the
					// base size.
					addLine(sheet, "[" + t.m_Transcription + "]", getPhoneticsTF(), 0, 0, 1.1f,false);
				}

				StringBuilder b = new StringBuilder(1024);
				// In the lite build makePlayButton always returns the upgrade button, so a play
				// line appears even for words without audio.
				String pb = makePlayButton(rec.m_DictId,reverse, -1, strword);
				if(pb.length() != 0)
					b.append(pb).append("<br/><br/>");
				for(POSElement e : t.m_Meanings){
					// Each meaning starts with its part of speech and gender in italics. One line
					// per translation follows, with its own gender, link, play button and
					// romanisation.
					b.append("<i>").append(getPOS(e.m_POFS)).append(getSex(e.m_Sex)).append("</i><br/>");
					for(Translation t1 : e.m_Translations){
						b.append("\u0095 ");
						b.append(getSex(t1.m_Sex));
						b.append(makeViewTag(t1.m_DictId, t1.m_Translation,false,false,true));
						b.append(makePlayButton(t1.m_DictId,true, t1.m_RomId, getEntry(t1.m_DictId,true))).append("&nbsp");
						b.append(formatRomTag(t1.m_Romanisation,true));
						b.append("<br/>");
					}
				}
				addLine(sheet, b.toString(), tf[ !reverse? 1 : 0], 0, 0, 1.f, isRtl[ !reverse? 1 : 0]);
			}
			if(Settings.Editable_Dict){
				// User translations are grouped by type: a change of type starts a new block with
				// its part-of-speech heading, and entries in the same block are separated by
				// semicolons. last_type starts as '***', so a first record with any other type
				// opens a block.
				ArrayList<Dictionary.UserTransArrayRecord> temp = m_dict.UserTrans.get(rec.m_DictId).getIndex();
				String last_type = "***";
				boolean bFirstTranslationBlock = true;
				for(Dictionary.UserTransArrayRecord record:temp){
					StringBuilder b = new StringBuilder(1024);
					int id = record.id;
					String tr = m_dict.getEntry(record.id, true);
					String type = record.type;
					if(!type.trim().equals(last_type)){
						b.append("<br/>\n");
						if(type.trim().length() > 0)
							b.append("<i>").append(getPOS(type)+"<br/>\n").append("</i>");
						last_type = type.trim();
						bFirstTranslationBlock = true;
					}
					if (bFirstTranslationBlock) {
						bFirstTranslationBlock = false;
					} else {
						b.append(";\n&nbsp");
					}                                
					b.append("<font class=\"").append(!reverse ? "sec" : "fst").append("\">").append(makeViewTag(id, tr,false,true,true)).append("</font>");
					String pb = makePlayButton(id, reverse, -1, strword);
					if(pb.length() != 0)
						b.append(pb);
					addLine(sheet, b.toString(), tf[ !reverse? 1 : 0], 0, 0, 1.f, isRtl[ !reverse? 1 : 0]);
				}
			}
		}
		else{
			// User translations live in a file named <m_lang>_<m_lang2>_<dictId>.trans, for
			// example 3_7_1024.trans, in the card path or the app's files directory. The card-path
			// copy is read when it exists.
			String SDCPath = Utility.getCardPath(getApplicationContext(),false)+"/";
			String MEMPath = getFilesDir() + "/";
			File fileSD = new File(SDCPath + Integer.toString(m_lang)+"_"+Integer.toString(m_lang2)+"_"+Integer.toString(rec.m_DictId) + ".trans");
			File fileMEM = new File(MEMPath + Integer.toString(m_lang)+"_"+Integer.toString(m_lang2)+"_"+Integer.toString(rec.m_DictId) + ".trans");
			boolean SDCardExists =	fileSD.exists();
			boolean memoryExists = fileMEM.exists();	
			String pb = makePlayButton(rec.m_DictId,reverse, -1, strword);
			StringBuilder b_ = new StringBuilder(1024);
			if(pb.length() != 0)
				b_.append(pb).append("<br/><br/>");
			addLine(sheet, b_.toString(), tf[ !reverse? 1 : 0], 0, 0, 1.f, isRtl[ !reverse? 1 : 0]);
			if(SDCardExists||memoryExists){					
				// fileStore first points at the card-path copy and switches to the files directory
				// when that copy is missing.
				File fileStore = new File(SDCPath, Integer.toString(m_lang)+"_"+Integer.toString(m_lang2)+"_"+Integer.toString(rec.m_DictId) + ".trans");
				if(!SDCardExists||!fileStore.exists())
					fileStore = new File(MEMPath, Integer.toString(m_lang)+"_"+Integer.toString(m_lang2)+"_"+Integer.toString(rec.m_DictId) + ".trans");
				try (FileReader fRd = new FileReader(fileStore)) {
					String last_type = "***";
					boolean bFirstTranslationBlock = true;
					boolean bFirstTranslationType = true;
					if(fRd != null){
						BufferedReader reader = new BufferedReader(fRd);
						String line = "";
						while((line = reader.readLine()) != null){	

							StringBuilder b = new StringBuilder(1024); 

							// Each line holds the target word, the type and a note, separated by
							// tabs. split drops trailing empty fields, so a line that ends up with
							// fewer than three fields throws. The Throwable catch then stops
							// reading and keeps the lines already added.
							final String[] fields = line.split("\t");
							if(!fields[1].trim().equals(last_type)){
								if (bFirstTranslationType) {
									bFirstTranslationType = false;								
								} else {
									b.append("<br/>\n");
								}   
								bFirstTranslationBlock = true;
								if(fields[1].trim().length() > 0)
									b.append("<i>").append(getPOS(fields[1])+"<br/>\n").append("</i>");
								last_type = fields[1].trim();
							}
							String trg_word_ = fields[0];
							// Target words are looked up as written and, failing that, lowercased
							// in the target locale. A lowercase hit replaces the displayed text,
							// so the link and the play button use the dictionary's form.
							int trg_word_id = m_dict.find(trg_word_, true, true);
							if(trg_word_id == -1&&!trg_word_.toLowerCase(loc_trg).equals(trg_word_)){
								trg_word_id = m_dict.find(trg_word_.toLowerCase(loc_trg), true, true);
								if(trg_word_id!=-1)
									trg_word_ = trg_word_.toLowerCase(loc_trg);
							}

							if (bFirstTranslationBlock) {
								bFirstTranslationBlock = false;
							} else {
								b.append(";\n&nbsp");
							}                                
							String play_btn_trg = trg_word_id == -1?"":makePlayButton(trg_word_id, true, -1, trg_word_);
							b.append("<font class=\"").append(!reverse ? "sec" : "fst").append("\">").append(m_dict.isRTL(true)?"\u202C":"");
							// Known words become red view links; unknown words are plain red text
							// with no play button.
							if(trg_word_id != -1){
								b.append(makeViewTag(trg_word_id,trg_word_,false,true, true));
							}else{
								b.append(formatTag_(fields[0],"red",true));
							}
							b.append(m_dict.isRTL(true)?"\u202E":"").append("</font>");
							if(fields[2].length() > 0) 
								b.append("\u00A0").append(formatTag_("["+fields[2].trim()+"]", "red", true));
							b.append(play_btn_trg).append("&nbsp");
							addLine(sheet, b.toString(), tf[ !reverse? 1 : 0], 0, 0, 1.f, isRtl[ !reverse? 1 : 0]);
						}

						reader.close();
						fRd.close();
					}
				} catch (Throwable e) {
				}

				StringBuilder b = new StringBuilder(1024);
				// The edit link uses the view_um route, which opens the user-mode editor and sets
				// needRefresh.
				b.append("<br/>\n").append(makeViewTag(rec.m_DictId, "<i>"+getString(R.string.edit_record) + "</i>",true,false,false)).append("<br/>\n");
				addLine(sheet, b.toString(), tf[ !reverse? 1 : 0], 0, 0, 1.f, isRtl[ !reverse? 1 : 0]);

				StringBuilder b1 = new StringBuilder(1024);
				b1.append(on_off_line(strword,true));
				addLine(sheet, b1.toString(), tf[ !reverse? 1 : 0], 0, 0, 1.f, isRtl[ !reverse? 1 : 0]);


			}
		}

	}

	/**
	 * Builds a link that switches the card to online mode (b true) or offline mode (b false), or
	 * returns an empty string. Online needs a cached result for the word in Main.cache. Offline
	 * needs a non-empty translation whose headword equals word exactly. Both callers here pass
	 * true. The route is view plus _int when online, plus _locked in the lite build, which
	 * handleURL sends to the upgrade dialog.
	 */
	private static String on_off_line(String word, boolean b){
		int id = m_dict.findNotEmptyTrans(word, true, 1, true);
		String s;
		if((b && Main.cache.find(m_lang, m_lang2, word).length() == 0)
			||(!b && id < 0)) s = "";
		else{
			if(!b){
				WordRecord rec = m_dict.translate(id);
				if(!rec.m_Word.equals(word)) 
					return "";
			}
			Uri.Builder qb = new Uri.Builder();
			qb.scheme("com.jaldeno.ut");			
			qb.encodedQuery("view"+(b?"_int":"")+(Defines.m_lite_protection?"_locked":""));
			qb.appendQueryParameter("word", Integer.toString(id));
			qb.appendQueryParameter("lang", Integer.toString(m_dict.getLanguageCode(false).value));
			History.Record rec = Main.cache.get(m_lang, m_lang2, word);
			// Online links carry the cached source and target texts, and the target text drops its
			// first character.
			if(rec != null && b){
				qb.appendQueryParameter("text", rec.src_word);
				qb.appendQueryParameter("text2", rec.trg_word.substring(1));
			}		
			// When the target language is right-to-left, the label is wrapped in directional
			// embedding marks.
			s = "<br/><a href=\"" + qb.toString() + "\">"
			+ (m_dict.isRTL(true)?"\u202B":"")
			+ "<i>" + (b?resources.getString(R.string.strShowOnline):resources.getString(R.string.strShowOffline)) +"</i>"
			+ (m_dict.isRTL(true)?"\u202C":"")
			+ "</a><br/>";
		}
		return s;
	}

	/**
	 * Builds a frame holding a ScrollView with the article sheet, with a zoom overlay stacked on
	 * top in the same frame. appendView adds the first article, and the sheet's size callbacks add
	 * more while it is shorter than the frame.
	 */
	@SuppressLint("NewApi") 
	private void displayAsAndroidView(WordRecord rec){
		LinearLayout ll = (LinearLayout)findViewById(R.id.webView1);
		if(ll == null)  {
			finish();
			return;
		}		
		
		FrameLayout frame = new FrameLayout(this);
		frame.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		ll.addView(frame);
		ScrollView sv = new ScrollView(this);
		sv.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		frame.addView(sv);

		// Each size change posts a layout request, captures the parent's height once and calls
		// paint(). Appending an article changes the size again, so the chain continues until the
		// sheet is as tall as the frame or the list runs out.
		class SizeLinearLayout extends LinearLayout{
			private FrameLayout mParent;
			private int nParentHeight = 0;
			public SizeLinearLayout(Context context, FrameLayout parent) {
				super(context);
				mParent = parent;
			}

			@Override
			protected void onSizeChanged(int xNew, int yNew, int xOld, int yOld) {
				super.onSizeChanged(xNew, yNew, xOld, yOld);              
				post(new Runnable(){
					public void run(){
						requestLayout();
					}
				});
				if(nParentHeight == 0){
					nParentHeight = mParent.getHeight();
				}
				paint();
			}

			// Keeps appending articles while the sheet is shorter than its parent
			protected void paint() {
				if(nParentHeight>this.getHeight()){
					if(m_walk_word + 1 < m_dict.NotEmptyTrans.size()){
						m_walk_word++;
						CardView.this.findViewById(R.id.btnNext).setEnabled( m_walk_word + 1 < m_dict.NotEmptyTrans.size());
						WordRecord rec = m_dict.translate(m_dict.NotEmptyTrans.get(m_walk_word));
						// As in display_update, words with no translations are removed from the
						// shared list in place before rendering.
						if(!Settings.Editable_Dict){
							while(rec.getTransCount() == 0){m_dict.NotEmptyTrans.remove(m_walk_word); rec = m_dict.translate(m_dict.NotEmptyTrans.get(m_walk_word));}
						}
						// A themed list divider 3 pixels high is added before the appended
						// article.
						if(m_word != m_walk_word){			        	         
							View dividerView = new View(getContext());       
							LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 3);
							dividerView.setLayoutParams(lp);
							TypedArray array = getContext().getTheme().obtainStyledAttributes(new int[]{android.R.attr.listDivider});
							Drawable draw = array.getDrawable(0);
							array.recycle();
							dividerView.setBackgroundDrawable(draw);
							addView(dividerView);
						}
						appendView(this, rec);
					}
				}
			}
		}
		final SizeLinearLayout sheet = new SizeLinearLayout(this, frame);
		sheet.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		sheet.setOrientation(LinearLayout.VERTICAL);

		sv.addView(sheet);

		appendView(sheet, rec);

		sheet.setPadding(0, 0, 0, 35);

		// Hides the zoom controls when the overlay leaves the window or is no longer visible.
		class ZoomLinearLayout extends LinearLayout{
			public ZoomButtonsController m_zoomer; 
			public ZoomLinearLayout(Context context) {
				super(context);
			}

			@Override
			protected void onDetachedFromWindow() {
				super.onDetachedFromWindow();
				if (m_zoomer != null)
					m_zoomer.setVisible(false);
			}

			
			@SuppressLint("NewApi") 
			@Override
			protected void onVisibilityChanged(View v, int visibility) {
				super.onVisibilityChanged(v, visibility);
				if (m_zoomer != null && visibility != VISIBLE)
					m_zoomer.setVisible(false);
			}
		}
		ZoomLinearLayout zoomlayer = new ZoomLinearLayout(this); 
		final ZoomButtonsController zcb = new ZoomButtonsController(zoomlayer);
		zoomlayer.m_zoomer = zcb;
		zcb.setOnZoomListener(new ZoomButtonsController.OnZoomListener() {
			// Zoom steps run from 0 to 6, starting at 2. getZoom maps a step to a scale of 0.75 +
			// step/8, so step 0 is 0.75, step 2 is 1.0 and step 6 is 1.5.
			private int zoom = 2;
			private int max_zoom = 6; 
			private float getZoom(int factor){
				return 0.75f + ((float)factor)/8f;
			}

			@Override
			public void onZoom(boolean zoomIn) {
				int old_factor = zoom;
				zoom += zoomIn?1:-1; 
				zoom = zoom > max_zoom ? max_zoom : (zoom < 0 ? 0 : zoom);
				// Only a real change rescales. Each TextView's current pixel size is multiplied by
				// the new scale over the old one; for example, going from step 2 to 3 multiplies
				// by 1.125/1.0.
				if(old_factor != zoom){
					float old_zoom = getZoom(old_factor);
					zcb.setZoomInEnabled(max_zoom != zoom);
					zcb.setZoomOutEnabled(zoom != 0);
					for(int i = 0;sheet.getChildCount() != i;++i){
						View v = sheet.getChildAt(i);          	
						if(v instanceof TextView){
							TextView tv = (TextView)v;                		
							tv.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, tv.getTextSize() * getZoom(zoom) / old_zoom);
						}
					}
				}
			} 

			@Override
			public void onVisibilityChanged(boolean visible) {                
				zcb.setVisible(visible);
			}
		});
		zcb.setZoomSpeed(500);
		zcb.setAutoDismissed(true);
		zcb.setVisible(true);
		
		zoomlayer.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		zoomlayer.setGravity(Gravity.BOTTOM | Gravity.RIGHT);
		frame.addView(zoomlayer);
		
		// A touch on any row present now, or on the frame, shows the controls again. Returning
		// false lets the touch go on to scrolling and links.
		View.OnTouchListener awaker = new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				zcb.setVisible(true);
				return false;
			}
		};
		for(int i = 0;sheet.getChildCount() != i;++i){
			View v = sheet.getChildAt(i);
			v.setOnTouchListener(awaker);
		}
		frame.setOnTouchListener(awaker);
		
		ll.forceLayout();
	}

	/**
	 * Loads the bundled phonetic font from the assets on each call.
	 */
	private static Typeface getPhoneticsTF(){
		return Typeface.createFromAsset(Main.getAppContext().getAssets(), "fonts/sildunir.ttf");
	}
	
	private ImageGetter getImageGetter(){
		if (m_imgGetter == null){
			m_imgGetter = new ImageGetter();
		}
		return m_imgGetter;
	}
	
	/**
	 * Converts the HTML to styled text with the shared image getter. Every URLSpan is then swapped
	 * for a ClickableSpan over the same range and flags, so taps go to handleURL instead of
	 * opening the URL. Text size is the TextView default times 1.1 times size_mult, with 15 px
	 * left padding.
	 */
	private void addLine(LinearLayout sheet, final String text, final Typeface font, int padding_top, int padding_bottom, float size_mult, boolean rtl){
		final TextView tv = new TextView(this, null);
		tv.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		tv.setTypeface(font);
		Spanned html = Html.fromHtml(text, getImageGetter(), null);
		URLSpan[] spans = html.getSpans(0, html.length(), URLSpan.class);
		Spannable spanable = (Spannable)html;
		for (final URLSpan span : spans) {
			final String url = span.getURL(); 
			spanable.setSpan(new ClickableSpan()
			{
				@Override
				public void onClick(View widget)
				{
					handleURL(url);
				}
			}, html.getSpanStart(span), html.getSpanEnd(span), html.getSpanFlags(span));
			spanable.removeSpan(span);
		}
		tv.setText(html);
		tv.setLineSpacing(0.2f,1.1f);
		tv.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, tv.getTextSize() * 1.1f * size_mult);
		
		// A transparent highlight color hides the tap highlight on links.
		tv.setHighlightColor(Color.TRANSPARENT);
		tv.setPadding(15, padding_top, 2, padding_bottom);   
		tv.setMovementMethod(LinkMovementMethod.getInstance());
		sheet.addView(tv);
	}

	/**
	 * Appends one word's article to b as HTML and records its length as a new entry in
	 * m_article_offsets, which every WebView caller relies on. The article starts with <hr> unless
	 * it is the first one, that is, unless m_word equals m_walk_word.
	 */
	private void appendHtml(StringBuilder b, WordRecord rec){
		final boolean reverse = false;
		int oldsize = b.length();
		String strword = Utility.cleanupEntry(rec.m_Word, null);
		String play_btn = makePlayButton(rec.m_DictId,reverse, -1, strword);
		// The play button goes after the transcription when the first transcription exists;
		// otherwise it goes into the headword line.
		boolean bAddtoTransc = true;
		if(rec.m_Transcriptions.length == 0 || rec.m_Transcriptions[0].m_Transcription == null || rec.m_Transcriptions[0].m_Transcription.length() == 0)
			bAddtoTransc = false;
		if(m_word != m_walk_word) b.append(m_hor_delim);

		b.append(formatHeader(strword, reverse ? "sec" : "fst", bAddtoTransc ? "" : play_btn)).append("\n");
		if(rec.m_Roman.length() != 0)
			b.append(formatHeader("[" + rec.m_Roman + "]", "rom", "")).append("<br/>").append("\n");

		if(rec.getTransCount() > 0 || !Settings.Editable_Dict){
			boolean bFirstBlock = true;
			for( Transcription t : rec.m_Transcriptions){
				if(bAddtoTransc){
					if(bFirstBlock)
						bFirstBlock = false;
					else
						b.append("<br/>");
					// With the font bug, phonetics are drawn to a bitmap and embedded as a
					// data-URI image instead of text.
					if(!Utility.hasFontBug())
						b.append("<font class=\"phon\">[").append(t.m_Transcription).append("]</font>\n");
					else
						b.append("<img src=\"").append(getPhonImage("["+t.m_Transcription+"]")).append("\"/>\n");
					if(play_btn.length() > 0)
						b.append(play_btn).append("<br/>\n");
				}

				for(POSElement e : t.m_Meanings){
					b.append("<i>").append(getPOS(e.m_POFS)).append(getSex(e.m_Sex)).append("</i>\n");
					b.append("<br/>\n");

					boolean bFirstTranslationBlock = true;
					for(Translation t1 : e.m_Translations){
						// Translations of one meaning share a div in the target class and are
						// joined by semicolons. The div is closed only if at least one translation
						// was written.
						if(bFirstTranslationBlock) {
							bFirstTranslationBlock = false;
							b.append("<div class=\"").append(!reverse ? "sec" : "fst").append("\">");
						} else {
							b.append(";\n&nbsp");
						}
						String sex = getSex(t1.m_Sex);
						if(sex.length()>0)
							b.append(sex);
						b.append("<font class=\"").append(!reverse ? "sec" : "fst").append("\">").append(makeViewTag(t1.m_DictId, t1.m_Translation,false,false,true)).append("</font>");
						// For RTL targets the play button comes before the romanisation; for LTR
						// targets the romanisation comes first.
						if (m_dict.isRTL(true))
						{
							b.append(makePlayButton(t1.m_DictId, !reverse, t1.m_RomId, getEntry(t1.m_DictId, !reverse))).append("&nbsp");
							b.append(formatRomTag(t1.m_Romanisation, !reverse));                
							b.append("\n");
						}
						else
						{
							b.append(" ").append(formatRomTag(t1.m_Romanisation, !reverse));
							b.append(makePlayButton(t1.m_DictId, !reverse, t1.m_RomId, getEntry(t1.m_DictId, !reverse)));
						}
					}
					if (!bFirstTranslationBlock) {
						b.append("</div>");
					}
					b.append("<br/>\n");
				}
			}


			if(Settings.Editable_Dict){
				ArrayList<Dictionary.UserTransArrayRecord> temp = m_dict.UserTrans.get(rec.m_DictId).getIndex();

				String last_type = "***";
				boolean bFirstTranslationBlock = true;
				for(Dictionary.UserTransArrayRecord record:temp){
					int id = record.id;
					String tr = m_dict.getEntry(record.id, true);
					String type = record.type;

					if(!type.trim().equals(last_type)){
						b.append("<br/>\n");
						if(type.trim().length() > 0)
							b.append("<i>").append(getPOS(type)+"<br/>\n").append("</i>");
						last_type = type.trim();
						bFirstTranslationBlock = true;
					}
					if (bFirstTranslationBlock) {
						bFirstTranslationBlock = false;
					} else {
						b.append(";\n&nbsp");
					}                                
					b.append("<font class=\"").append(!reverse ? "sec" : "fst").append("\">").append(makeViewTag(id, tr,false,true,true)).append("</font>");
					b.append(makePlayButton(id, !reverse, -1, getEntry(id, !reverse)));

				}
			}
		}
		// With an editable dictionary the .trans file is read even when built-in translations
		// exist. count tallies the lines added from it.
		if(Settings.Editable_Dict){
			String SDCPath = Utility.getCardPath(getApplicationContext(),false)+"/";
			String MEMPath = getFilesDir() + "/";
			File fileSD = new File(SDCPath + Integer.toString(m_lang)+"_"+Integer.toString(m_lang2)+"_"+Integer.toString(rec.m_DictId) + ".trans");
			File fileMEM = new File(MEMPath + Integer.toString(m_lang)+"_"+Integer.toString(m_lang2)+"_"+Integer.toString(rec.m_DictId) + ".trans");
			boolean SDCardExists =	fileSD.exists();
			boolean memoryExists = fileMEM.exists();	
			int count = 0;
			if(SDCardExists||memoryExists){					
				File fileStore = new File(SDCPath, Integer.toString(m_lang)+"_"+Integer.toString(m_lang2)+"_"+Integer.toString(rec.m_DictId) + ".trans");
				if(!SDCardExists||!fileStore.exists())
					fileStore = new File(MEMPath, Integer.toString(m_lang)+"_"+Integer.toString(m_lang2)+"_"+Integer.toString(rec.m_DictId) + ".trans");
				try (FileReader fRd = new FileReader(fileStore)) {
					String last_type = "***";
					boolean bFirstTranslationBlock = true;
					boolean bFirstTranslationType = true;
					if(fRd != null){
						BufferedReader reader = new BufferedReader(fRd);
						String line = "";
						while((line = reader.readLine()) != null){

							final String[] fields = line.split("\t");
							if(!fields[1].trim().equals(last_type)){
								if (bFirstTranslationType) {
									bFirstTranslationType = false;								
								} else {
									b.append("<br/>\n");
								}   
								bFirstTranslationBlock = true;
								if(fields[1].trim().length() > 0)
									b.append("<i>").append(getPOS(fields[1])+"<br/>\n").append("</i>");
								last_type = fields[1].trim();
							}
							if (bFirstTranslationBlock) {
								bFirstTranslationBlock = false;
							} else {
								b.append(";\n&nbsp");
							}                                
							String trg_word_ = fields[0];
							int trg_word_id = m_dict.find(trg_word_, true,true);
							if(trg_word_id == -1&&!trg_word_.toLowerCase(loc_trg).equals(trg_word_)){
								trg_word_id = m_dict.find(trg_word_.toLowerCase(loc_trg), true,true);
								if(trg_word_id!=-1)
									trg_word_ = trg_word_.toLowerCase(loc_trg);
							}

							String play_btn_trg = trg_word_id == -1 ? "" : makePlayButton(trg_word_id, true, -1, trg_word_);
							b.append("<font class=\"").append(!reverse ? "sec" : "fst").append("\">").append(m_dict.isRTL(true)?"\u202C":"");
							if(trg_word_id != -1){
								b.append(makeViewTag(trg_word_id,trg_word_,false,true, true));
							}else{
								b.append(formatTag_(fields[0],"red",true));
							}
							b.append(m_dict.isRTL(true)?"\u202E":"").append("</font>");

							if(fields[2].length() > 0) 
								b.append("\u00A0").append(formatTag_("["+fields[2].trim()+"]", "red", true));
							b.append(play_btn_trg).append("&nbsp");


							count++;
						}

						reader.close();
						fRd.close();
					}
				} catch (Throwable e) {
				}
			}

			// The edit link appears when there are no built-in translations or when the file added
			// at least one line.
			if(rec.getTransCount() == 0 || count > 0){					
				b.append("<br/>\n").append(makeViewTag(rec.m_DictId, "<i>"+getString(R.string.edit_record) + "</i>",true,false,false)).append("<br/>\n");
			}
		}


		// The online-mode link comes last, so it is counted in this article's length.
		b.append(on_off_line(strword,true));
		m_article_offsets.add(b.length() - oldsize);
	}

	/**
	 * WebView that turns flings into card navigation while passing every touch on for normal
	 * scrolling and zooming.
	 */
	public class GesturedWebView extends WebView
	{
		/**
		 * Scroll position seen at the previous vertical fling. A horizontal fling resets it to 0.
		 */
		private int mPrevYPos = 0;
		GestureDetector gd;
		private static final int SWIPE_MIN_DISTANCE = 200;
		private static final int SWIPE_THRESHOLD_VELOCITY = 200;

		public GesturedWebView(Context context)
		{
			super(context);
			gd = new GestureDetector(context, sogl);
		}

		@Override
		public boolean onTouchEvent(MotionEvent event)
		{
			gd.onTouchEvent(event);  
			return super.onTouchEvent(event);
		}

		GestureDetector.SimpleOnGestureListener sogl = new GestureDetector.SimpleOnGestureListener()
		{
			@Override
			public boolean onFling(MotionEvent event1, MotionEvent event2, float velocityX, float velocityY)
			{      
				boolean handled = false;
				// Horizontal flings need a speed of at least 200 and a distance over 200 px. Right
				// to left goes to the next article and left to right to the previous one, each
				// only when such an article exists.
				if (Math.abs(event2.getX() - event1.getX()) > Math.abs(event2.getY() - event1.getY())){
					mPrevYPos = 0;
					if (Math.abs(velocityX) < SWIPE_THRESHOLD_VELOCITY)	handled = false;				
					else if (event1.getX() - event2.getX() > SWIPE_MIN_DISTANCE) {
						if (m_walk_word + 1 < m_dict.NotEmptyTrans.size()){
							display_update(true);
							handled = true;
						}
					} else if (event2.getX() - event1.getX() > SWIPE_MIN_DISTANCE) {
						if (m_word > 0){
							display_update(false);
							handled = true;
						}
					}
				}else{
					// Going back needs a downward pull of over 200 px, with both this fling and
					// the previous vertical one made at scroll position 0 or above the top.
					int yPos = getScrollY();
					if (event2.getY() - event1.getY() > SWIPE_MIN_DISTANCE)
					{
						if (yPos <= 0 && mPrevYPos <= 0){
							if (m_word > 0){
								display_update(false);
								return true;
							}
						}
					}
					else if (event1.getY() - event2.getY() > SWIPE_MIN_DISTANCE)
					{
						// Going forward needs the view to be scrolled and the scaled content
						// bottom to be within the visible area, that is, content height times
						// scale at most height plus scroll.
						if (yPos > 0 && ((int)(getContentHeight()*getScale()) <= getHeight() + yPos)){
							if (m_walk_word + 1 < m_dict.NotEmptyTrans.size()){
								display_update(true);
								return true;
							}
						}
					}
					mPrevYPos = yPos;
				}

				return handled;
			}
		};
	}

	private void displayAsWebView(WordRecord rec){
		final LinearLayout sv = (LinearLayout)findViewById(R.id.webView1);
		if(sv == null) {
			finish();
			return;
		}		
		StringBuilder b = new StringBuilder(2048);
		m_content = b;
		sv.removeAllViews();
		b.append("<style>\n");
		if (Utility.lux_data()){
			String font_name = eLang.getFont(m_dict.getLang(false).id, false);
			if(font_name != null){
				String font_path = "/system/fonts/" + eLang.getFont(m_dict.getLang(false).id, true);
				File tmpFile = new File(font_path);
				if(tmpFile.exists()){
					b.append("@font-face {\n")
					.append("   font-family: ").append(font_name).append(";\n ")
					.append("   src: url('file://").append(font_path).append("'); \n")
					.append("}\n");
				}
			}
			font_name = eLang.getFont(m_dict.getLang(true).id, false);				
			if(font_name != null){

				String font_path = "/system/fonts/" + eLang.getFont(m_dict.getLang(true).id, true);
				File tmpFile = new File(font_path);
				if(tmpFile.exists()){
					b.append("@font-face {\n")
					.append("   font-family: ").append(font_name).append(";\n ")
					.append("   src: url('file://").append(font_path).append("'); \n")
					.append("}\n");
				}
			}						
		}		

		try {
			for(String font : getAssets().list("fonts")){
				if(font.length() > 0 && font.indexOf('.') >= 0)
					b.append("@font-face {\n")
					.append("   font-family: ").append(font.substring(0, font.indexOf('.'))).append(";\n ")
					.append("   src: url('file://").append(getFilesDir().getAbsolutePath()).append("/").append(font).append("'); \n")
					.append("}\n");						
			}
		} catch (IOException e1) {
			e1.printStackTrace();
		}					

		// fst and from style the source language, sec and to the target; to also gets a right
		// margin for RTL targets.
		b.append(".phon {\n\tdisplay: inline;\n\tfont-family: 'sildunir', Verdana, sans-serif;\n").append("word-wrap:break-word;")
		.append("}\n")
		.append(".rom {\n\tdisplay: inline;\n\tfont-family: 'FreeSerif', Verdana, sans-serif;\n").append("word-wrap:break-word;").append("}\n")
		.append(".fst {").append(getCSSTags(false)).append("}\n")
			.append(".sec {").append(getCSSTags(true)).append("}\n")
			.append(".from {").append(getCSSTags(false)).append("}\n")
			.append(".to   {").append(getCSSTags(true)).append(m_dict.getLang(true).isRTL?" margin-right: 10pt;":"").append("}\n")
			.append("</style>\n");
		m_article_offsets.add(b.length());
		appendHtml(b, rec);
		
		final WebView webview = new GesturedWebView(this);
		webview.setWebViewClient(new URLHandler());
		webview.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		webview.getSettings().setBuiltInZoomControls(true);
		webview.getSettings().setLightTouchEnabled(false);
		webview.loadDataWithBaseURL(AUTHORITY, b.toString(), MIME_TYPE, ENCODING,null);
		webview.reload();

		// After each page load, the first new picture decides whether to grow or shrink the page.
		// ch is the content height converted to device pixels by the display density. If the
		// content or its height changed: content that fits the container gets one more article,
		// whose reload repeats the check; content that overflows loses one article only when
		// neither flag is set and the content differs from the snapshot; otherwise the snapshot
		// and flags are reset. When moving forward, the view is then scrolled to the bottom.
		webview.setPictureListener(new WebView.PictureListener() {
			@Override
			public void onNewPicture(WebView view, Picture picture) {
				if(iter != 0){
					iter = 0;
					int sv_h = sv.getHeight();
					int ch = (int)(view.getContentHeight() * getResources().getDisplayMetrics().density);
					if(!m_content_old.toString().equals(m_content.toString()) || (ch != ch_old)){
						if(ch_old <= sv_h && lastAppend){
							lastAppend = false;
						}
						if(ch <= sv_h){
							
							appendArticle(view);
							m_content_old.replace(0,  m_content_old.length(), m_content.toString());
							lastAppend = true;
							lastDeleted = false; 
						}
						else if(ch > sv_h&&!lastAppend&&!lastDeleted&&!m_content_old.toString().equals(m_content.toString())){
							deleteArticle(view);
							lastAppend = false;
							lastDeleted = true;
						}
						else{
							m_content_old.replace(0,  m_content_old.length(), m_content.toString());
							lastAppend = false;
							lastDeleted = false;					    	
						}
						ch_old = ch;
						if(forward_)
							view.scrollTo(0, ch - sv_h);
					}	
				}   				         
			}
		});
		sv.addView(webview);
	}

	/**
	 * Content height in device pixels seen at the previous check.
	 */
	private int ch_old = 0;
	/**
	 * Adds the next word's article to m_content and reloads. At the end of the list it lets the
	 * WebView fill the container height instead and returns false. Empty words are first removed
	 * from NotEmptyTrans, as in display_update.
	 */
	private boolean appendArticle(WebView view) {
		boolean result = true;
		if(m_walk_word + 1 < m_dict.NotEmptyTrans.size()){
			m_walk_word++;
			findViewById(R.id.btnNext).setEnabled( m_walk_word + 1 < m_dict.NotEmptyTrans.size());
			WordRecord rec = m_dict.translate(m_dict.NotEmptyTrans.get(m_walk_word));
			if(!Settings.Editable_Dict){
				while(rec.getTransCount() == 0 && m_walk_word < m_dict.NotEmptyTrans.size()){m_dict.NotEmptyTrans.remove(m_walk_word); rec = m_dict.translate(m_dict.NotEmptyTrans.get(m_walk_word));}
			}
			appendHtml(m_content, rec);
			view.loadDataWithBaseURL(AUTHORITY, m_content.toString(), MIME_TYPE, ENCODING,null);
		}
		else{
			ViewGroup.LayoutParams lp = view.getLayoutParams();
			lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
			view.setLayoutParams(lp);  
			result = false;
		}    	
		return result;
	}   

	/**
	 * Cuts the last article using its recorded length from the end of m_content and steps
	 * m_walk_word back before reloading. For example, offsets [500, 300, 200] drop the last 200
	 * chars and become [500, 300].
	 */
	private boolean deleteArticle(WebView view){
		m_content.delete(m_content.length() - m_article_offsets.lastElement(), m_content.length());
		m_article_offsets.remove(m_article_offsets.size() - 1);
		m_walk_word--;
		view.loadDataWithBaseURL(AUTHORITY, m_content.toString(), MIME_TYPE, ENCODING,null);
		return true;
	}

	/**
	 * Anchor to a card, or to the user-mode editor when UM is set, for id. UM_hyper colors it red,
	 * and RTL targets get directional embedding marks around the text. The reverse flag picks
	 * which side's language code goes into the link.
	 */
	static String makeViewTag(int id, String text,boolean UM, boolean UM_hyper, boolean reverse){
		return "<a href=\"" + makeViewUrl(id,UM,reverse) + "\"" + (UM_hyper?" style=\"color:#FF0000\"":"")+ ">"
		+ (m_dict.isRTL(true) ? "\u202B":"")
		+ text
		+ (m_dict.isRTL(true) ? "\u202C":"")
		+ "</a>";
	}

	/**
	 * Measures the text in the phonetic font at 18 px and draws it into a bitmap exactly as big as
	 * those bounds. Drawing at -left, -top puts the glyphs' top-left corner at pixel 0,0.
	 */
	static Bitmap renderPhon(String text){
		Rect bounds = new Rect();
        Paint paint = new Paint();
        paint.setTypeface(getPhoneticsTF());
        paint.setTextSize(18.f);
        paint.setSubpixelText(true);
        paint.setAntiAlias(true);
        paint.getTextBounds(text, 0, text.length(), bounds);
        
        Canvas c = new Canvas();
        int w = bounds.width();
        int h = bounds.height();
        Bitmap img = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        c.setBitmap(img);
        c.drawText(text, -bounds.left, -bounds.top, paint);
        return img;
	}
	
    /**
     * Encodes the bitmap as a PNG at full quality, then as Base64 inside a data URI that an <img>
     * tag can use directly.
     */
    @SuppressLint("InlinedApi")
    private static String getImageTag(Bitmap img){
    	ByteArrayOutputStream out = new ByteArrayOutputStream();
    	img.compress(Bitmap.CompressFormat.PNG, 100, out);
    	String image64 = Base64.encodeToString(out.toByteArray(), Base64.DEFAULT);
    	return image64 != null ? String.format("data:image/png;base64,%1$s", image64) : "";
    }
    
	static String getPhonImage(String text){
		Bitmap bmp = renderPhon(text);
		return bmp == null ? "" : getImageTag(bmp);
	}
	
	/**
	 * The query starts with view, or view_um for the user-mode editor, followed by word and lang
	 * parameters that handleURL reads back.
	 */
	private static String makeViewUrl(int word, boolean UM, boolean reverse){
		Uri.Builder qb = new Uri.Builder();
		qb.scheme("com.jaldeno.ut");
		qb.encodedQuery("view" + (UM?"_um":""));
		qb.appendQueryParameter("word", Integer.toString(word));
		qb.appendQueryParameter("lang", Integer.toString(m_dict.getLanguageCode(reverse).value));
		return qb.toString();
	}

	/**
	 * Lite builds always get an upgrade button with the sound-off image. Otherwise there is no
	 * button unless the word can be played by TV or TTS. TV takes precedence, giving the play
	 * route and the TV image; TTS gives the say route and the plain play image. rom_id travels in
	 * the link for the TV route.
	 */
	static String makePlayButton(int word, boolean reverse, int rom_id, String string){
		boolean tv = TTSPlayer.canPlayTV(word, reverse, rom_id);
		boolean tts = (string != null && TTSPlayer.isTTSSupported(reverse, string));
		
		if(!Defines.m_lite_protection && !tv && !tts) return "";

		Uri.Builder qb = new Uri.Builder();
		qb.scheme("com.jaldeno.ut");
		String btnPath;
		if(Defines.m_lite_protection){
			qb.encodedQuery("upgrade_dlg");
			btnPath = "btn_soundoff.png";
		}else{
			qb.encodedQuery(tv ? "play" : "say");
			btnPath = (tv ? "btn_play_tv.png" : "btn_play.png"); 
		}
		qb.appendQueryParameter("word", Integer.toString(word));
		qb.appendQueryParameter("lang", Integer.toString(m_dict.getLanguageCode(reverse).value));
		qb.appendQueryParameter("rom_id", Integer.toString(rom_id));
		return "&nbsp;&nbsp;&nbsp;<a href = \"" + qb.toString() + "\"><img src=\"" + btnPath + "\"></a>";
	}
	
	/**
	 * Returns to Main with CLEAR_TOP and isPopUpUpdateSkip set to true. If this card reversed the
	 * dictionary, the reversed languages and the position are saved first.
	 */
	private void goHome(Context ctx) {

		if(!(ctx instanceof WordList)){
			if(m_bNeedRevert) storeSettings();
			Intent intent = new Intent(ctx, Main.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra("isPopUpUpdateSkip", true);
			ctx.startActivity(intent);
		}
	}
	
	/**
	 * Saves both language ids and shifts the stored positions: the old position_a becomes
	 * position_b, and m_word, an index into NotEmptyTrans, becomes position_a. Nothing is written
	 * when the dictionary is missing or not initialised.
	 */
	private void storeSettings(){

		if(Dictionary.get() == null || !Dictionary.get().isInited()) return;
		SharedPreferences.Editor editor = getSharedPreferences("preferences",     0).edit();
		editor.putInt("source",     Dictionary.get().getLang(false).id.value);
		editor.putInt("target",     Dictionary.get().getLang(true).id.value);
		int pos_a = getSharedPreferences("preferences",0).getInt( "position_a" , 0);
		editor.putInt( "position_a" , m_word);
		editor.putInt( "position_b" , pos_a);		

		editor.commit();
	}

	/**
	 * Always consumes the search key. It goes home only when the val preference is true.
	 */
	@Override
	public boolean onSearchRequested() {
		SharedPreferences prefs = getSharedPreferences("preferences", 0);
		if(prefs.getBoolean("val", false)) goHome(this);
		return true;
	}

	/**
	 * The whole URL is set as an encoded query, so getQueryParameter can read word and lang
	 * wherever they appear. A link without numeric word and lang throws NumberFormatException
	 * here, which URLHandler catches. The checks run from most to least specific: _locked or
	 * upgrade_dlg first, then view_int, view_um_add, view_um and plain view, because view is
	 * contained in every longer route name. play and say come last.
	 */
	private void handleURL(String url){
		Uri data = new Uri.Builder().encodedQuery(url).build();      		
		int word = Integer.parseInt(data.getQueryParameter("word"));
		int lang = Integer.parseInt(data.getQueryParameter("lang"));
		String text = data.getQueryParameter("text");
		String text2 = data.getQueryParameter("text2");

		if(url.contains("_locked") || (url.contains("upgrade_dlg"))){
			AlertDialog.Builder b = new AlertDialog.Builder(CardView.this);
			b.setMessage(resources.getString(R.string.strAvailableInFullVersion));
			b.setPositiveButton(getString(android.R.string.ok), 
					new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					Utility.goToUpdate(CardView.this);
				}
			});
			b.setNegativeButton(android.R.string.cancel,
					new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {		                 
				}
			});
			b.show(); 
		} else if(url.contains("view_int")) {
			Utility.openCardInternetMode(CardView.this, text, text2, lang);
		} else if(url.contains("view_um_add")) {
			Utility.openCardUserModeAdd(CardView.this, word, lang, text);
			// needRefresh makes onResume rebuild the card once the editor returns.
			needRefresh = true;
		} else if(url.contains("view_um")) {
			Utility.openCardUserMode(CardView.this, word,lang);
			needRefresh = true;
		} else if(url.contains("view")) {
			// Our protocol? => Translate!
			Utility.openCard(CardView.this, word, lang);
		} else if(url.contains("play")) {
			// The speech side is chosen by comparing the link's language with the card's source
			// language.
			TTSPlayer.playTV(word, lang != m_lang, Integer.parseInt(data.getQueryParameter("rom_id")));						
		} else if(url.contains("say")) { 
			Utility.CallTTS(CardView.this, word, lang != m_lang);
		}
	}

	/**
	 * Returning true keeps the WebView from navigating, so every link goes through handleURL.
	 * onPageStarted arms the picture listener through iter, and key-up events are passed to the
	 * activity's onKeyUp.
	 */
	private final class URLHandler extends WebViewClient{
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			try {
				handleURL(url);
			}
			catch (NumberFormatException nfe){
				nfe.printStackTrace();
			}
			return true;
		}
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			iter = 1;
		}
		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
		}

		@Override
		public boolean shouldOverrideKeyEvent(WebView view, KeyEvent event) {
			return (event.getAction()== KeyEvent.ACTION_UP?onKeyUp(event.getKeyCode(), event):false);
		}
	}

	/**
	 * Acts only on the lux device. Enter follows the focused anchor. Button B follows a focused
	 * anchor that is not a view link; when nothing or an image anchor is focused, it speaks the
	 * current word by TV or TTS. The page keys scroll one page and move to the previous or next
	 * word once the view cannot scroll further. A child that is not a WebView makes the cast
	 * throw, and the key is then ignored here.
	 */
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if (Utility.own_device_lux_interface()){
			LinearLayout sv = (LinearLayout)findViewById(R.id.webView1);		
			if(sv.getChildCount() > 0){
				try{
					WebView article = (WebView) sv.getChildAt(0);
					switch(keyCode){		
					case KeyEvent.KEYCODE_ENTER:{	
						WebView.HitTestResult res = article.getHitTestResult();
						if( res != null && res.getType() == WebView.HitTestResult.SRC_ANCHOR_TYPE && res.getExtra() != null){
							String url = res.getExtra();
							handleURL(url);
						}
					}break;
					case KeyEvent.KEYCODE_BUTTON_B:{
						String url = "";
						WebView.HitTestResult res = article.getHitTestResult();
						int hit_type = WebView.HitTestResult.UNKNOWN_TYPE;
						if( res != null ){	
							hit_type = res.getType();
							url = res.getExtra();
							if(hit_type == WebView.HitTestResult.SRC_ANCHOR_TYPE && url != null && !url.contains("view")){
								handleURL(url);
								break;
							}
						}
						if( hit_type == WebView.HitTestResult.UNKNOWN_TYPE
							||	(hit_type == WebView.HitTestResult.SRC_ANCHOR_TYPE && url != null && !url.contains("view"))
							|| hit_type == WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE){
							try{
								if(TTSPlayer.canPlayTV(m_dict.NotEmptyTrans.get(m_word), false, -1)){
									TTSPlayer.playTV(m_dict.NotEmptyTrans.get(m_word), false, -1);
								}else
									Utility.CallTTS(CardView.this, m_dict.NotEmptyTrans.get(m_word), false);

							}
							catch (NumberFormatException nfe){
								nfe.printStackTrace();
							}
							//hook the sound
						}					
					}break;
					case KeyEvent.KEYCODE_PAGE_UP:{						
						if(!article.pageUp(false) && m_word > 0) 	display_update(false);	
					}break;
					case KeyEvent.KEYCODE_PAGE_DOWN:{
						if(!article.pageDown(false) && m_walk_word + 1 < m_dict.NotEmptyTrans.size()) display_update(true);			
					}break;
					default:break;
					}
				}catch(ClassCastException e){}
			}
		}			
		return super.onKeyUp(keyCode, event);
	}

	/**
	 * Hides both the ad network banner and the house banner.
	 */
	private void hideAdAll(){
		hideAd();
		hideAdJaldeno();
	}
	
	private void hideAd(){
		AdView adLayout = (AdView)findViewById(R.id.adView);
		adLayout.setEnabled(false);
		adLayout.setVisibility(View.GONE);
		
	}

	/**
	 * Registers this activity as the ad listener and loads an ad on the UI thread. A received ad
	 * hides the house banner through onReceiveAd.
	 */
	private void showAd(){
		final AdView adLayout = (AdView)findViewById(R.id.adView);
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

	@Override
	public void onReceiveAd(Ad arg0) {
		hideAdJaldeno();
	}
	
	private void hideAdJaldeno(){
		View adJaldeno = findViewById(R.id.adViewJaldeno);
		adJaldeno.setEnabled(false);
		adJaldeno.setVisibility(View.GONE);
	}
	
	/**
	 * The house banner is shown only while the ad view still has no height. Tapping it opens the
	 * upgrade page and hides all ads when the build is no longer lite. showAd runs in either case.
	 */
	public void showAdJaldeno(){
		final AdView adLayout = (AdView)findViewById(R.id.adView);
		if (adLayout.getHeight() == 0){
			View adJaldeno = findViewById(R.id.adViewJaldeno);
			adJaldeno.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					Utility.goToUpdate(view.getContext());
					if (!Defines.m_lite_protection)
						hideAdAll();
				}
			});
			adJaldeno.setEnabled(true);
			adJaldeno.setVisibility(View.VISIBLE);
		}
		showAd();
	}
}
