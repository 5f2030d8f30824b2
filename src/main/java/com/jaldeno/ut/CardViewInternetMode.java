/*
 * Shows a dictionary card for one source word and its target words, all read from the launching
 * intent. It records the pair in history and looks each word up in the shared dictionary. Each
 * target is marked with whether the dictionary already links it to the source word. display() then
 * renders the card in one of two ways: as HTML in a WebView, or as native TextViews when the
 * device has a font bug and a custom font is needed. Links in either form carry a com.jaldeno.ut
 * URI and are sent to handleURL, which opens other cards, plays sound or offers an upgrade.
 * Opening a user-mode page sets needRefresh, so onResume rebuilds the views when the user comes
 * back.
 */
package com.jaldeno.ut;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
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
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.ZoomButtonsController;

import com.google.ads.Ad;
import com.google.ads.AdListener;
import com.google.ads.AdRequest;
import com.google.ads.AdView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Locale;
import java.util.Vector;


public class CardViewInternetMode extends Activity implements AdListener {
	
    /**
     * Static, so the static on_off_line can use it. It is re-fetched in onCreate and onResume, and
     * a null result closes the activity.
     */
    private static Dictionary m_dict = Dictionary.get();
    private static final String MIME_TYPE  = "text/html";
    private static final String ENCODING   = "utf-8";
    /**
     * Base URL for the WebView page, so relative image sources such as "btn_add.png" resolve
     * against the app's assets.
     */
    private static final String AUTHORITY = "file:///android_asset/";
    private ImageGetter m_imgGetter;
    /**
     * Language code of the source word as passed in the intent extras; m_lang2_internet is the
     * other language of the dictionary pair.
     */
    private int m_lang_internet;
    private int m_lang2_internet;
    private String src_word_ = null;
    /**
     * Filled once in onCreate from the "; "-separated target string; onResume rebuilds the views
     * but not this list.
     */
    private Vector<Target_Words> trg_words = new Vector<Target_Words>();
    /**
     * Kept static so the static on_off_line can load string resources.
     */
    private static Resources resources;
    private int src_word_id = 0;
    /**
     * Holds the length of the style block followed by the length of each appended article; it is
     * cleared before a refresh.
     */
    private Vector<Integer> m_article_offsets = new Vector<Integer>();
    /**
     * Set by handleURL after it opens a user-mode page and cleared by display(), so views are
     * rebuilt at most once per return.
     */
    private boolean needRefresh = false;
    public static final String src_word = "src_word";
    public static final String trg_word = "trg_word";
    /**
     * Codes of the dictionary's first (getLanguageCode(false)) and second (getLanguageCode(true))
     * languages.
     */
    private static int m_lang;
    private static int m_lang2;

    private View.OnFocusChangeListener mClearSelection = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            if (!hasFocus && v instanceof TextView) {
                ((TextView)v).setSelected(false);
            }
        }
    };

    @Override
    protected void onResume() {
        super.onResume();

        // Without a dictionary nothing can be rendered, so the activity closes instead.
        m_dict = Dictionary.get();
        if (null == m_dict) {
            finish();
        } else {
            m_lang = m_dict.getLanguageCode(false).value;
            m_lang2 = m_dict.getLanguageCode(true).value;

            // The container is emptied and the offsets cleared first; otherwise display() would
            // add a second view beside the old one and the offsets would keep growing.
            if (needRefresh) {
                LinearLayout container = (LinearLayout)findViewById(R.id.webView1);
                container.removeAllViews();
                // Removing the vector's own elements from itself empties it.
                m_article_offsets.removeAll(m_article_offsets);

                display();
                hookUI();
            }
        }
    }

    /**
     * Used only when the lux interface is off; the whole toolbar row is hidden in the other case.
     */
    private void UpdateToolBar()
    {
    	findViewById(R.id.btnTranslate).setVisibility(View.GONE);
        findViewById(R.id.btnExplain).setVisibility(View.GONE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        m_dict = Dictionary.get();
        if (null == m_dict) {
            finish();
        } else {
            // If the language lookup throws, the activity finishes and returns at once, so nothing
            // below runs with unset languages.
            try {
                resources = getResources();
                m_lang = m_dict.getLanguageCode(false).value;
                m_lang2 = m_dict.getLanguageCode(true).value;
            }
            catch (Exception e) {
                finish();
                return;
            }

            src_word_ = getIntent().getExtras().getString(src_word);
        	String trg_word_= getIntent().getExtras().getString(trg_word);
            
            m_lang_internet = getIntent().getExtras().getInt(Utility.LANG);
            // Picks whichever dictionary language is not the source word's. Example: m_lang=1,
            // m_lang2=7 and LANG=7 give m_lang2_internet=1.
            m_lang2_internet = (m_lang == m_lang_internet ? m_lang2 : m_lang);

            // A missing word becomes "***", which makes the check below finish the activity; a
            // real word spelled "***" is rejected the same way.
            src_word_ = (src_word_ != null ? src_word_ : "***");
            trg_word_ = (trg_word_ != null ? trg_word_ : "***");

            String lng_name_src = m_dict.GetShortLngName(m_dict.NgetLanguageCode(false));
            Locale loc_src = new Locale(lng_name_src);

            if (src_word_.equals("***") || trg_word_.equals("***")) {
                finish();
                return;
            }
            
            // The pair is pushed to history before any lookup, so it is recorded even if neither
            // word is in the dictionary.
            Main.history.push(src_word_, trg_word_, m_lang_internet, m_lang2_internet);            
            
            // The last argument is true when the source word belongs to the dictionary's second
            // language; -1 means not found.
            src_word_id = m_dict.find_exact(src_word_, true, m_lang_internet == m_lang2);

            // Retries in lower case, using the locale built from the first language's short name,
            // only when the exact form failed and lowercasing changes it. For example "Haus" fails
            // and "haus" is tried; on success src_word_ keeps the lowercase form for display.
            if (src_word_id == -1 && !src_word_.toLowerCase(loc_src).equals(src_word_)) {
                src_word_id = m_dict.find_exact(src_word_.toLowerCase(loc_src), true, m_lang_internet == m_lang2);
                if (src_word_id != -1) {
                    src_word_ = src_word_.toLowerCase(loc_src);
                }
            }
            
            // Targets are split on semicolon plus space, and empty pieces are skipped. For example
            // "a; b; ; c" yields a, b and c.
            String[] tmp = trg_word_.split("; ");
            for (int i = 0; i < tmp.length; i++) {
            	if (tmp[i].length() > 0)
            	{
                    int id;
                    boolean reverse = true;
                    boolean exist = false;
                    // If the source is in the first language, each target is looked up on the
                    // reverse side, and exist means the source record lists the target's id.
                    // Otherwise the target is looked up forward, and exist means the target record
                    // lists the source id. reverse records which side the id belongs to, for links
                    // and sound.
                    if (m_lang_internet == m_lang)
                    {
                    	id = m_dict.find_exact(tmp[i], true, true);
                    	
                    	if (src_word_id > -1 && id > - 1) {
                    		WordRecord rec = m_dict.translate(src_word_id);
                    		
                    		// Translations are scanned only when the record has transcriptions or
                    		// the dictionary is not editable; otherwise exist stays false.
                    		if (rec.getTransCount() > 0 || !Settings.Editable_Dict) {
                    			
                    			for (Transcription t : rec.m_Transcriptions)                    	
                            		for (POSElement e : t.m_Meanings)
                            			for (Translation tr : e.m_Translations)
                            				if (tr.m_DictId == id) {
                            					exist = true;
                            				}                        
                    		}
                    	}
                    	
                    }
                    else {
                    	reverse = false;
                    	id = m_dict.find_exact(tmp[i], true, false);
                    	
                    	if (id != -1 && src_word_id > -1) {
                    		WordRecord rec = m_dict.translate(id);
                    		
                    	    if (rec.getTransCount() > 0 || !Settings.Editable_Dict) {
                                
                            	for (Transcription t : rec.m_Transcriptions)                    	
                            		for (POSElement e : t.m_Meanings)
                            			for (Translation tr : e.m_Translations)
                            				if (tr.m_DictId == src_word_id) {
                            					exist = true;
                            				}
                            }
                    	}
                    	
                    }
                    // Every non-empty target is kept, even with id -1; such entries are shown
                    // later as plain text without links.
                    trg_words.add(new Target_Words(tmp[i], id, exist, reverse));
            	}	
            }

            // The layout is inflated only after validation, so the early finish paths never build
            // views.
            setContentView(R.layout.card);

            getWindow().addFlags(
                    android.view.WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON);

            // The lux interface hides the whole toolbar row; otherwise only the translate and
            // explain buttons are hidden.
            if (Utility.lux_interface()) {
            	findViewById(R.id.linearLayout2).setVisibility(View.GONE);
            }
            else {
            	UpdateToolBar();
            }
            
            // display() fills the webView1 container, and hookUI() then wires the buttons and ads
            // of the inflated layout.
            display();
            hookUI();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Only buttons and ads are rewired here; the card content is not rebuilt.
        hookUI();
    }

    @SuppressLint("NewApi") @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Below ECLAIR the framework does not call onBackPressed, so a first (non-repeated) back
        // press calls it by hand.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ECLAIR)
            if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
                onBackPressed();
            }
        return super.onKeyDown(keyCode, event);
    }

    @SuppressLint("NewApi") @Override
    public void onBackPressed() {
        // super.onBackPressed runs only above ECLAIR_MR1; on older levels this override does
        // nothing itself.
        if (Build.VERSION_CODES.ECLAIR_MR1 < Build.VERSION.SDK_INT)
            super.onBackPressed();
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.toolmenu_card, menu);
        return super.onCreateOptionsMenu(menu);
    }
    
    /**
     * The translate and explain actions both pass this string to Utility.intentCross.
     */
    private String getCrossString() {
        return "";
    }

    
    /**
     * Translate, explain, prev and next are hidden and disabled on every preparation; bEnable is
     * false, so none of them can be enabled here.
     */
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean bTranslateVisible = false;
        boolean bExplainVisible = false;
        boolean bEnable = false;

        menu.findItem(R.id.menu_translate).setVisible(bTranslateVisible);
        menu.findItem(R.id.menu_translate).setEnabled(bTranslateVisible && bEnable);

        menu.findItem(R.id.menu_explain  ).setVisible(bExplainVisible);
        menu.findItem(R.id.menu_explain  ).setEnabled(bExplainVisible && bEnable);

        menu.findItem(R.id.menu_prev).setVisible(false);
        menu.findItem(R.id.menu_next).setVisible(false);

        menu.findItem(R.id.menu_prev).setEnabled(false);
        menu.findItem(R.id.menu_next).setEnabled(false);

        return super.onPrepareOptionsMenu(menu);
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // Translate and explain are hidden by onPrepareOptionsMenu, so in practice only menu_back
        // navigates.
        if (itemId == R.id.menu_translate) {
            Utility.intentCross(this, getCrossString(), false);
        }
        else if (itemId == R.id.menu_explain) {
            Utility.intentCross(this, getCrossString(), true);
        }
        else if (itemId == R.id.menu_back) {
            goHome(this);
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Called after each rebuild and each configuration change. It shows the ads in lite mode and
     * hides them otherwise, rewires the three buttons and hides prev/next.
     */
    private void hookUI() {
        if (Defines.m_lite_protection) {
            showAdJaldeno();
        }
        else {
            hideAdAll();
        }
        Utility.hookImageButton(this, R.id.btnOK        , new View.OnClickListener() { public void onClick(View v) { goHome(CardViewInternetMode.this); } });
        Utility.hookImageButton(this, R.id.btnTranslate , new View.OnClickListener() { public void onClick(View v) { Utility.intentCross(CardViewInternetMode.this, getCrossString(), false); } });
        Utility.hookImageButton(this, R.id.btnExplain   , new View.OnClickListener() { public void onClick(View v) { Utility.intentCross(CardViewInternetMode.this, getCrossString(), true); } });

        findViewById(R.id.btnPrev).setVisibility(View.GONE);
        findViewById(R.id.btnNext).setVisibility(View.GONE);
    }

    /**
     * An empty tag yields an empty string. Otherwise the tag and sound are wrapped in a div,
     * classed only if text_class is non-empty; for example ("cat", "fst", "") gives <div
     * class="fst">cat</div>.
     */
    private static String formatHeader(String tag, String text_class, String sound)
    {
        if (text_class.length() > 0)
        {
            return tag.length() == 0 ? "" : "<div class=\""+text_class+"\">" + tag + sound + "</div>";
        }
        else
        {
            return tag.length() == 0 ? "" : "<div>" + tag + sound + "</div>";
        }
    }
    /**
     * needRefresh is cleared first. The native path is taken only when Utility.hasFontBug() is
     * true and at least one of the two languages has a custom font.
     */
    private void display()
    {
    	needRefresh = false;
        if (Utility.hasFontBug() &&
                ((null != eLang.getFont(m_dict.getLang(false).id, false)) ||
                 (null != eLang.getFont(m_dict.getLang(true) .id, false)))) {
            displayAsAndroidView();
        } else {
            displayAsWebView();
        }

    }

    /**
     * Adds three lines: the bold source word (size ×1.2, top padding 15), the targets line, and
     * the offline link line. reverse is fixed to false, so tf[0] and isRtl[0] serve the source and
     * index 1 the targets.
     */
    private void appendView(LinearLayout sheet) {
        boolean reverse = false;
        Typeface[] tf = new Typeface[] {Utility.getTypefaces(this.getAssets(), m_dict, false  ),
                                        Utility.getTypefaces(this.getAssets(), m_dict, true)};
        boolean[] isRtl = new boolean[] {m_dict.isRTL(false), m_dict.isRTL(true)};

        addLine(sheet, "<b>"+src_word_+"</b>", tf[reverse?1:0], 15, 0, 1.2f, isRtl[reverse?1:0]);
        StringBuilder b = new StringBuilder(1024);


        String s;
        // A play button is built only for a source word found in the dictionary. Its second
        // argument is true when the source is not in the first language.
        if (src_word_id == -1)
        {
            s = "";
        } else {
            s = CardView.makePlayButton(src_word_id, (m_lang_internet != m_lang), -1, src_word_);
        }

        if (s.length() != 0)
        {
            b.append(s).append("<br/><br/>");
        }
        
        for (int i=0; i<trg_words.size(); i++)
        {
        	// Targets are joined by "; ". Found ones get a view link, a play button and, in an
        	// editable dictionary, an add button unless already linked; unfound ones are plain
        	// text.
        	b.append(i == 0 ? "" : "; ");

        	if (trg_words.get(i).id != -1)
        	{
                // Only this native path passes the text through cleanupEntry before building the
                // view tag.
                String strword = Utility.cleanupEntry(trg_words.get(i).text, null);

                b.append(CardView.makeViewTag(trg_words.get(i).id, strword, false, false, trg_words.get(i).reverse));
                b.append(CardView.makePlayButton(trg_words.get(i).id, trg_words.get(i).reverse, -1, trg_words.get(i).text));
	        	if (Settings.Editable_Dict && !trg_words.get(i).exist) {
	        		b.append(makeAddButton(trg_words.get(i).id));
	        	}
        	}
        	else {
        		b.append(trg_words.get(i).text);
        	}
        }
        

        addLine(sheet, b.toString(), tf[!reverse?1:0], 0, 0, 1f, isRtl[!reverse?1:0]);

        StringBuilder offLineText = new StringBuilder(1024);

        // on_off_line returns "" when there is no offline card, but the line is still added as an
        // empty TextView.
        offLineText.append(on_off_line(src_word_, false));
        addLine(sheet, offLineText.toString(), tf[!reverse?1:0], 0, 0, 1f, isRtl[!reverse?1:0]);
           }

    /**
     * Nests container → FrameLayout → ScrollView → vertical sheet of lines. A zoom layer fills the
     * same frame on top, with its buttons placed bottom-right.
     */
    private void displayAsAndroidView() {
        final LinearLayout container = (LinearLayout)findViewById(R.id.webView1);
        if (null == container) {
            finish();
            return;
        }
        FrameLayout frame = new FrameLayout(CardViewInternetMode.this);
        frame.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
        container.addView(frame);

        ScrollView sv = new ScrollView(CardViewInternetMode.this);
        sv.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
        frame.addView(sv);

        // The FrameLayout passed in is not used; the class behaves as a plain LinearLayout.
        class SizeLinearLayout extends LinearLayout {
            public SizeLinearLayout(Context context, FrameLayout cnt) {
                super(context);
            }
        }
        final LinearLayout sheet = new SizeLinearLayout(this, frame);

        sheet.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        sheet.setOrientation(LinearLayout.VERTICAL);
        sv.addView(sheet);

        appendView(sheet);
        
        sheet.setPadding(0,0,0,35);

        // Hides the zoom buttons when the layer is detached or stops being visible, so the
        // floating controls do not outlive the card.
        class ZoomLinearLayout extends LinearLayout {
            public ZoomButtonsController m_zoomer;
            public ZoomLinearLayout(Context c) {
                super(c);
            }
            @Override protected void onDetachedFromWindow() {
                super.onDetachedFromWindow();
                if (m_zoomer != null)
                    m_zoomer.setVisible(false);
            }
            @SuppressLint("NewApi") @Override protected void onVisibilityChanged(View v, int visibility) {
                super.onVisibilityChanged(v, visibility);
                if (m_zoomer != null && visibility != View.VISIBLE)
                    m_zoomer.setVisible(false);
            }
        }
        ZoomLinearLayout zoomlayer = new ZoomLinearLayout(this);

        final ZoomButtonsController zcb = new ZoomButtonsController(zoomlayer);
        zoomlayer.m_zoomer = zcb;
        zcb.setOnZoomListener(new ZoomButtonsController.OnZoomListener() {
            // Zoom factor range is 0..6, starting at 2. getZoom maps it to 0.75 + f/8: 0→0.75,
            // 2→1.0, 6→1.5.
            private int zoom = 2;
            private int max_zoom = 6;

            private float getZoom(int factor) {
                return 0.75f + (float)factor / 8;
            }

            public void onZoom(boolean zoomIn) {
                int old_factor = zoom;
                zoom = zoom + (zoomIn ? 1 : -1);

                // Clamps to the range, so pressing at a limit leaves the factor unchanged and the
                // block below is skipped.
                zoom = zoom > max_zoom ? max_zoom : (zoom < 0 ? 0 : zoom);

                if (old_factor != zoom) {
                    float old_zoom = getZoom(old_factor);

                    // Each button is disabled at its limit, so the user sees when no further zoom
                    // is possible.
                    zcb.setZoomInEnabled(max_zoom != zoom);
                    zcb.setZoomOutEnabled(0 != zoom);
                    // Only direct TextView children of the sheet are scaled; every line added by
                    // addLine is one.
                    for (int i=0; sheet.getChildCount()!=i; ++i) {
                        View v = sheet.getChildAt(i);
                        if (v instanceof TextView) {
                            TextView tv = (TextView)v;
                            // Each size is scaled by the ratio of the new zoom to the old one.
                            // Going from factor 2 to 3 multiplies by 1.125/1.0, so sizes always
                            // stay relative to the unzoomed base. The unit is pixels, matching what
                            // getTextSize returns.
                            tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, tv.getTextSize() * getZoom(zoom) / old_zoom);
                        }
                    }
                }
            }

            public void onVisibilityChanged(boolean visible) {
                zcb.setVisible(visible);
            }
        });

        // Sets the delay, in milliseconds, between repeated zoom callbacks while a button is held.
        zcb.setZoomSpeed(500);

        // The buttons hide themselves after a timeout, and the touch listener below shows them
        // again.
        zcb.setAutoDismissed(true);
        zcb.setVisible(true);
        zoomlayer.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
        zoomlayer.setGravity( android.view.Gravity.RIGHT |
                              android.view.Gravity.BOTTOM);
        frame.addView(zoomlayer);

        // Returns false so the touch still reaches links and scrolling after the zoom buttons are
        // shown.
        View.OnTouchListener awaker = new View.OnTouchListener() {

            public boolean onTouch(View v, MotionEvent event) {
                zcb.setVisible(true);
                return false;
            }
        };

        // Attached to each line and to the frame, so a touch anywhere on the card brings the
        // buttons back.
        for (int i=0; sheet.getChildCount()!=i; ++i) {
            View v = sheet.getChildAt(i);
            v.setOnTouchListener(awaker);
        }

        frame.setOnTouchListener(awaker);
        container.forceLayout();

    }
    
    /**
     * Created lazily once per activity and shared by every addLine call, so the drawables are
     * loaded only once.
     */
    private ImageGetter getImageGetter() {
    	if (m_imgGetter == null) {
    		m_imgGetter = new ImageGetter();
    	}
        return m_imgGetter;
    }
    
    /**
     * Parses the HTML and swaps each URLSpan for a ClickableSpan calling handleURL. Custom-scheme
     * links thus use the same dispatcher as the WebView path instead of starting an intent.
     */
    private void addLine(LinearLayout sheet, String text, Typeface font, int padding_top, int padding_bottom, float size_mult, boolean rtl) {
        TextView tv = new TextView(this, null);
        tv.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        tv.setTypeface(font);

        Spanned html = Html.fromHtml(text, getImageGetter(), null);
        // Spans are collected before any change; each replacement keeps the original start, end
        // and flags.
        URLSpan[] spans = html.getSpans(0, html.length(), URLSpan.class);
        Spannable spanable = (Spannable)html;
        for (URLSpan span : spans) {
            final String url = span.getURL();
            spanable.setSpan(new ClickableSpan() {
                @Override
                public void onClick(View v) {
                    handleURL(url);
                }
            }, html.getSpanStart(span), html.getSpanEnd(span), html.getSpanFlags(span));
            spanable.removeSpan(span);
        }
        tv.setText(html);


        // Adds 0.2 px to each line plus a 1.1 line-height multiplier.
        tv.setLineSpacing(0.2f, 1.1f);
        // Scales the current pixel size by 1.1 × size_mult. For example 20 px becomes 26.4 px for
        // the source line (×1.2) and 22 px for the others.
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, tv.getTextSize() * 1.1f * size_mult);
        // A transparent highlight stops a tapped link from flashing a colour.
        tv.setHighlightColor(android.graphics.Color.TRANSPARENT);

        // 15 px left and 2 px right, with vertical padding taken from the caller.
        tv.setPadding(15, padding_top, 2, padding_bottom);
        tv.setMovementMethod(LinkMovementMethod.getInstance());
        sheet.addView(tv);
    }

    /**
     * Emits the source header with class "fst", the play button on its own line, the targets
     * wrapped in class "sec", and the offline link. It then records how many characters this call
     * appended.
     */
    private void appendHtml(StringBuilder b) {
        boolean reverse = false;
        int oldsize = b.length();

        String strword = Utility.cleanupEntry(src_word_, null);
        String play_btn;

        if (src_word_id == -1)
        {
            play_btn = "";
        } else {
        	play_btn = CardView.makePlayButton(src_word_id, m_lang_internet != m_lang, -1, strword);
        }

        boolean bAddtoTransc = true;
        // bAddtoTransc is always true, so the header gets no sound and the play button is appended
        // below it instead.
        b.append(formatHeader(strword, (reverse ? "sec" : "fst"), (bAddtoTransc ? "" : play_btn))).append("\n");

        if (play_btn.length() > 0) {
            b.append(play_btn).append("<br/>\n");
        }
        b.append("<br/>\n");

        for (int i=0; i<trg_words.size(); i++) {
        	b.append(i == 0 ? "" : "; ");
            b.append("<font class=\"").append((!reverse ? "sec" : "fst")).append("\">")
                .append((trg_words.get(i).id == -1) ? trg_words.get(i).text : CardView.makeViewTag(trg_words.get(i).id, trg_words.get(i).text, false, false, trg_words.get(i).reverse))
                .append("</font>");

            b.append((trg_words.get(i).id == -1) ? "" : CardView.makePlayButton(trg_words.get(i).id, trg_words.get(i).reverse, -1, trg_words.get(i).text));
            if (Settings.Editable_Dict && !trg_words.get(i).exist) {
            	// The add button is offered only for targets found in the dictionary and not yet
            	// linked, and only in an editable dictionary.
            	b.append((trg_words.get(i).id == -1) ? "" :makeAddButton(trg_words.get(i).id));
            }
            
        }
        
        b.append("<br/>\n");
        b.append(on_off_line(strword, false));

        // Stores the article length, not an absolute position; the style block's length is stored
        // first by displayAsWebView.
        m_article_offsets.add(b.length() - oldsize);
    }   
    
    /**
     * Looks for a file named "<m_lang2_internet>_<m_lang_internet>_<word>.trans" on the card path
     * or in the files directory; for languages 7 and 1 and word 42 this is "7_1_42.trans". If a
     * line's first tab-separated field equals the source word, no button is returned. Otherwise an
     * add link is built.
     */
    private String makeAddButton(int word) {

    	String SDCPath = Utility.getCardPath(getApplicationContext(), false) + "/";
        String MEMPath = getFilesDir() + "/";
        File fileSD = new File(SDCPath + Integer.toString(m_lang2_internet) + "_" + Integer.toString(m_lang_internet) + "_" + Integer.toString(word) + ".trans");
        File fileMEM = new File(MEMPath + Integer.toString(m_lang2_internet) + "_" + Integer.toString(m_lang_internet) + "_" + Integer.toString(word) + ".trans");
        boolean SDCardExists = fileSD.exists();
        boolean memoryExists = fileMEM.exists();
        if (SDCardExists || memoryExists) {
            File fileStore = new File(SDCPath, Integer.toString(m_lang2_internet) + "_" + Integer.toString(m_lang_internet) + "_" + Integer.toString(word) + ".trans");
            // fileStore is the same path as fileSD, so the card copy is read when present and the
            // files-directory copy otherwise.
            if (!SDCardExists || !fileStore.exists()) {
                fileStore = new File(MEMPath, Integer.toString(m_lang2_internet) + "_" + Integer.toString(m_lang_internet) + "_" + Integer.toString(word) + ".trans");
            }

            FileReader fRd;
            String str;
            try {
                fRd = new FileReader(fileStore);
                if (fRd != null) {
                    BufferedReader reader = new BufferedReader(fRd);
                    while (true)
                    {
                        str = reader.readLine();

                        if (str == null) break;
                        String[] trans = str.split("\t");
                        // the translation for this source word is already stored
                        if (trans[0].equals(src_word_)) {
                        	reader.close();
                        	return "";
                        }
                    }
                    reader.close();
                    fRd.close();
                }

                // Reached only when no line matched. Any exception while reading or refreshing the
                // list is swallowed, and the add button is still built.
                ListView lv = (ListView)findViewById(R.id.wordList_um);
                BaseAdapter adapter = (BaseAdapter)lv.getAdapter();
                adapter.notifyDataSetChanged();
            } catch (Throwable e) {}
        }
    	
    	// Yields a URI such as com.jaldeno.ut:?view_um_add&word=42&lang=7&text=…, which handleURL
    	// routes to the user-mode add screen.
    	Uri.Builder qb = new Uri.Builder();
        qb.scheme("com.jaldeno.ut");
        qb.encodedQuery("view_um_add");
        
        String btnPath = "btn_add.png";

        // The localized label is shown in parentheses after the button image.
        String strAdd = getResources().getString(R.string.strAddTranslation);

        qb.appendQueryParameter("word", Integer.toString(word));
        qb.appendQueryParameter("lang", Integer.toString(m_lang2_internet));
        qb.appendQueryParameter("text", src_word_);
        
        return
                "&nbsp;<a href = \"" +
                qb.toString() +
                "\">" +
                "<img src=\"" + btnPath + "\">(" +
                strAdd + ")</a>";
    }

    /**
     * Builds a style block, appends the article with appendHtml, and loads it into a new WebView.
     * The container must exist, or the activity finishes.
     */
    private void displayAsWebView() {
        final LinearLayout container = (LinearLayout)findViewById(R.id.webView1);
        if (null == container) {
            finish();
            return;
        }

        StringBuilder b = new StringBuilder(2048);


        b.append("<style>\n");
        try {

            // A system font is declared only when lux_data() holds, the language has a font name,
            // and the file exists under /system/fonts.
            if(Utility.lux_data())
            {
                String font_name = eLang.getFont(m_dict.getLang(false).id, false);
                if (null != font_name) {
                    String font_path = "/system/fonts/" + eLang.getFont(m_dict.getLang(false).id, true);
                    if (new File(font_path).exists())
                        b.append("@font-face {\n")
                        .append("   font-family: ").append(font_name).append(";\n ")
                        .append("   src: url('file://").append(font_path).append("'); \n")
                        .append("}\n");
                }

                font_name = eLang.getFont(m_dict.getLang(true).id, false);
                if (null != font_name) {
                    String font_path = "/system/fonts/" + eLang.getFont(m_dict.getLang(true).id, true);
                    if (new File(font_path).exists())
                        b.append("@font-face {\n")
                        .append("   font-family: ").append(font_name).append(";\n ")
                        .append("   src: url('file://").append(font_path).append("'); \n")
                        .append("}\n");
                }
            }
            // Each asset in "fonts" gets a family named by its file name up to the first dot, so
            // "FreeSerif.ttf" becomes FreeSerif. The source points at a file of the same name in
            // the app's files directory, not in the assets.
            for (String font : getAssets().list("fonts")) {
                b.append("@font-face {\n")
                .append("   font-family: ").append(font.substring(0, font.indexOf('.'))).append(";\n ")
                .append("   src: url('file://").append(getFilesDir().getAbsolutePath()).append("/").append(font).append("'); \n")
                .append("}\n");
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        // .phon and .rom pick the phonetic and romanization fonts. .fst/.from and .sec/.to take
        // the CSS of the first and second language, and .to adds a right margin when the second
        // language is RTL.
        b.append(".phon {\n"+
                "\tdisplay: inline;\n"+
                "\tfont-family: 'sildunir', Verdana, sans-serif;\n"+
                "word-wrap:break-word;}\n")
                .append(".rom {\n"+
                        "\tdisplay: inline;\n"+
                        "\tfont-family: 'FreeSerif', Verdana, sans-serif;\n"+
                        "word-wrap:break-word;}\n")

                .append(".fst {")
                .append(CardView.getCSSTags(false)).append("}\n")
                .append(".sec {")
                .append(CardView.getCSSTags(true)).append("}\n")

                .append(".from {")
                .append(CardView.getCSSTags(false)).append("}\n")
                .append(".to   {")
                .append(CardView.getCSSTags(true)).append(m_dict.getLang(true).isRTL ? " margin-right: 10pt;" : "").append("}\n")
                .append("</style>\n");

        // The first offset is the style block's length, which marks where the article begins.
        m_article_offsets.add(b.length());

        appendHtml(b);

        WebView webview = new GesturedWebView(CardViewInternetMode.this);
        // URLHandler intercepts every link, so all navigation goes through handleURL.
        webview.setWebViewClient(new URLHandler());
        
        webview.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
        // Built-in pinch zoom replaces the zoom controller used by the native path.
        webview.getSettings().setBuiltInZoomControls(true);
        webview.getSettings().setLightTouchEnabled(false);
        webview.loadDataWithBaseURL(AUTHORITY, b.toString(), MIME_TYPE , ENCODING, null);

        container.addView(webview);
    }

    /**
     * Passes each touch to a GestureDetector whose fling handler returns false, then lets the
     * WebView handle it normally. The detector's result is ignored.
     */
    public class GesturedWebView extends WebView {

        GestureDetector.SimpleOnGestureListener sogl = new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onFling(MotionEvent event1, MotionEvent event2, float velocityX, float velocityY) {
                return false;
            }
        };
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

    }

    /**
     * Starts Main with CLEAR_TOP and the isPopUpUpdateSkip extra, unless the context is a
     * WordList.
     */
    private void goHome(final Context ctx) {
        if (!(ctx instanceof WordList)) {
            Intent intent = new Intent(ctx, Main.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("isPopUpUpdateSkip", true);
            ctx.startActivity(intent);
        }
    }

    /**
     * Always returns true, consuming the search key. It goes home only when the "val" flag in the
     * "preferences" store is set.
     */
    @Override
    public boolean onSearchRequested() {
        if (getSharedPreferences("preferences", 0).getBoolean("val", false))
        {
            goHome(this);
        }
        return true;
    }


    /**
     * Every URL must carry numeric word and lang parameters, because both are parsed before any
     * branch. URLHandler catches the NumberFormatException, but the ClickableSpan path does not.
     */
    private void handleURL(String url) {
        boolean reverse = true;
        // The whole URL is set as the query, so the part before the first '&' is just an unmatched
        // parameter and word, lang and text are found after it.
        final Uri data = new Uri.Builder().encodedQuery(url).build();
        final int word = Integer.parseInt(data.getQueryParameter("word"));
        final int lang = Integer.parseInt(data.getQueryParameter("lang"));
        final String text = data.getQueryParameter("text");
        final String text2 = data.getQueryParameter("text2");
        
        // "_locked" or "upgrade_dlg" anywhere in the URL shows the full-version dialog instead of
        // following the link.
        if (!url.contains("_locked") && !url.contains("upgrade_dlg"))
        {
        	// The order matters: "view" is a substring of "view_int", "view_um_add" and "view_um",
        	// so the more specific tests must come first. Likewise "view_um_add" must be tested
        	// before "view_um".
        	if (url.contains("view_int")) {
                Utility.openCardInternetMode(this, text, text2, lang);
            }
            else if (url.contains("view_um_add")) {

            	Utility.openCardUserModeAdd(this, word, lang, text);
                // Marks the card for rebuilding in onResume once the user returns from the
                // user-mode page.
                needRefresh = true;
            }
            else if (url.contains("view_um")) {

                Utility.openCardUserMode(this, word, lang);
                needRefresh = true;
            }
            else if (url.contains("view")) {

                Utility.openCard(this, word, lang);
            }
            else if (url.contains("play")) {
                // Sound is reversed only when lang is not the first language; this branch also
                // needs a numeric rom_id parameter.
                TTSPlayer.playTV(word, (lang == m_lang) ? false : reverse,
                                 Integer.parseInt(data.getQueryParameter("rom_id")));
            }
            else if (url.contains("say")) {
                Utility.CallTTS(this, word, (lang == m_lang) ? false : reverse);
            }
        }
        else
        {
        	// OK leads to the upgrade screen; cancel just dismisses the dialog.
        	AlertDialog.Builder b = new AlertDialog.Builder(this);
            b.setMessage(resources.getString(R.string.strAvailableInFullVersion));
            b.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                	Utility.goToUpdate(CardViewInternetMode.this);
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
     * Returns true for every URL, so the WebView never loads one itself. Key-up events are sent to
     * the activity's onKeyUp, and load errors are ignored.
     */
    private final class URLHandler extends WebViewClient {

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
            if (event.getAction() == KeyEvent.ACTION_UP)
                return CardViewInternetMode.this.onKeyUp(event.getKeyCode(), event);
            return false;
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description,
                String failingUrl) {
        }
    }

    /**
     * Applies only with the device's own lux interface. Button B follows the focused anchor unless
     * it is a "view" link, while Enter follows any focused anchor.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (Utility.own_device_lux_interface()) {
            LinearLayout container = (LinearLayout)findViewById(R.id.webView1);
            if (container.getChildCount() > 0) {
                try {
                    WebView article = (WebView)container.getChildAt(0);
                    switch (keyCode) {
                    case KeyEvent.KEYCODE_BUTTON_B:
                        WebView.HitTestResult res = article.getHitTestResult();
                        if (null != res)
                        {
                            int hit_type = res.getType();
                            String url = res.getExtra();

                            if (hit_type == WebView.HitTestResult.SRC_ANCHOR_TYPE &&
                                    url != null && !url.contains("view")) {
                                handleURL(url);
                            }
                        }
                        break;
                    case KeyEvent.KEYCODE_ENTER:
                        res = article.getHitTestResult();
                        if (null != res &&
                                res.getType() == WebView.HitTestResult.SRC_ANCHOR_TYPE &&
                                res.getExtra() != null) {
                            handleURL(res.getExtra());
                        }
                        break;
                    }
                } catch (ClassCastException e) {
                }
            }
        }
        return super.onKeyUp(keyCode, event);
    }

    /**
     * Builds the link to the offline card, or to the online one when online is true. It returns ""
     * when there is no non-empty translation (offline) or no cache entry (online). Offline, it
     * also returns "" when the found record's word differs from word, compared case-sensitively.
     */
    private static String on_off_line(String word, boolean online) {
    	int id = m_dict.findNotEmptyTrans(word, true, 1, true);
        if ((online && Main.cache.find(m_lang, m_lang2, word).length() == 0) ||
            (!online && id < 0))
            return "";
        else {
            if (!online) {
                WordRecord rec = m_dict.translate(id);
                if (!rec.m_Word.equals(word)) {
                    return "";
                }
            }
            Uri.Builder qb = new Uri.Builder();
            qb.scheme("com.jaldeno.ut");
            // The query is "view", plus "_int" when online, plus "_locked" in lite mode. A
            // lite-mode tap therefore shows the upgrade dialog.
            qb.encodedQuery(new StringBuilder().append("view").append(online ? "_int" : "").append((Defines.m_lite_protection)?"_locked":"").toString());
            qb.appendQueryParameter("word", Integer.toString(id));
            qb.appendQueryParameter("lang", Integer.toString(m_dict.getLanguageCode(false).value));

            // Cached texts are added only online; substring(1) drops the first character of the
            // cached target string.
            History.Record rec = Main.cache.get(m_lang, m_lang2, word);
            if (null != rec && online) {
                qb.appendQueryParameter("text", rec.src_word);
                qb.appendQueryParameter("text2", rec.trg_word.substring(1));
            }
            // For an RTL second language the label is wrapped in the Unicode right-to-left
            // embedding and pop-directional-formatting marks.
            return "<br/><a href=\"" + qb.toString() + "\">" +
               (m_dict.isRTL(true) ? "\u202b" : "") +
               "<i>" + (online ? resources.getString(R.string.strShowOnline) : resources.getString(R.string.strShowOffline)) + "</i>" +
               (m_dict.isRTL(true) ? "\u202c" : "") +
               "</a><br/>";
        }
    }

    /**
     * Loads four drawables once and sets their bounds to their intrinsic size; Html only draws
     * images whose bounds are set.
     */
    private class ImageGetter implements Html.ImageGetter {

    	private Drawable btn_play;
    	private Drawable btn_soundoff;
    	private Drawable btn_play_tv;
    	private Drawable btn_add;
    	
    	private ImageGetter() {
    		 btn_play = getResources().getDrawable(R.drawable.btn_play);
           	 btn_play.setBounds(0,0, btn_play.getIntrinsicWidth(), btn_play.getIntrinsicHeight());
            
    		 btn_soundoff = getResources().getDrawable(R.drawable.btn_soundoff);
           	 btn_soundoff.setBounds(0,0, btn_soundoff.getIntrinsicWidth(), btn_soundoff.getIntrinsicHeight());
           	 
    		btn_play_tv = getResources().getDrawable(R.drawable.btn_play_tv);
          	btn_play_tv.setBounds(0,0, btn_play_tv.getIntrinsicWidth(), btn_play_tv.getIntrinsicHeight());
          	
    		btn_add = getResources().getDrawable(R.drawable.btn_add);
          	btn_add.setBounds(0,0, btn_add.getIntrinsicWidth(), btn_add.getIntrinsicHeight());
         }

    	
        /**
         * Any source other than the three named files gets the btn_play_tv image.
         */
        public Drawable getDrawable(String source) {
        	return (source.equals("btn_soundoff.png")) ? btn_soundoff : ((source.equals("btn_add.png")) ? btn_add : (source.equals("btn_play.png") ? btn_play : btn_play_tv));
        }

    }

    /**
     * Hides both the ad network view and the in-house banner.
     */
    private void hideAdAll() {
        hideAd();
        hideAdJaldeno();
    }
    private void hideAd() {
        AdView adLayout = (AdView)findViewById(R.id.adView);
        adLayout.setEnabled(false);
        adLayout.setVisibility(View.GONE);
    }

    /**
     * The listener lets onReceiveAd hide the in-house banner once a real ad arrives; the view is
     * enabled, shown and loaded on the UI thread.
     */
    private void showAd() {
        final AdView adLayout = (AdView)findViewById(R.id.adView);
        adLayout.setAdListener(this);

        runOnUiThread(new Runnable() {
            public void run() {
                adLayout.setEnabled(true);
                adLayout.setVisibility(View.VISIBLE);
                adLayout.loadAd(new AdRequest());
            }
        });
    }

    public void onDismissScreen(Ad ad) {
    }

    public void onFailedToReceiveAd(Ad ad, AdRequest.ErrorCode errorCode) {
    }

    public void onLeaveApplication(Ad ad) {
    }

    public void onPresentScreen(Ad ad) {
    }

    /**
     * A received ad replaces the in-house banner.
     */
    public void onReceiveAd(Ad ad) {
        hideAdJaldeno();
    }

    private void hideAdJaldeno() {
        View adJaldeno = findViewById(R.id.adViewJaldeno);
        adJaldeno.setEnabled(false);
        adJaldeno.setVisibility(View.GONE);
    }

    /**
     * The in-house banner is shown only while the ad view has no height, meaning no ad is laid out
     * yet. A request for a real ad is made in every case.
     */
    public void showAdJaldeno() {
        AdView adLayout = (AdView)findViewById(R.id.adView);
        if (adLayout.getHeight() == 0) {
            View adJaldeno = findViewById(R.id.adViewJaldeno);
            adJaldeno.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        Utility.goToUpdate(view.getContext());
                        // After the upgrade screen, both ads are hidden if lite protection is no
                        // longer on.
                        if (!Defines.m_lite_protection)
                            hideAdAll();
                    }
                });
            adJaldeno.setEnabled(true);
            adJaldeno.setVisibility(View.VISIBLE);
        }
        showAd();
    }



/**
 * One target word: its text as given, its dictionary id (-1 if not found), whether the dictionary
 * already links it to the source word, and which direction its id was looked up in.
 */
public static class Target_Words
    {
        String text;
        int id;
        boolean exist;
        boolean reverse;
        
        
        public Target_Words(String _text, int _id, boolean _exist, boolean _reverse) {
        	text = _text;
        	id = _id;
        	exist = _exist;
        	reverse = _reverse;
        }
    }

}
