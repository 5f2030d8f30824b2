/*
 * Runs an incremental dictionary search: edits to the searchString field start a background
 * SearchTask that asks Dictionary for up to max_cnt matching entry ids. The ids are stored in
 * m_res, which backs the word list, where each row shows the entry text for its id. Enter or a row
 * tap opens an entry card, the B key plays the entry's sound, and the translate and explain
 * buttons hand the selected entry or the typed text to another app. onCreate may prefill the query
 * and defer the search to onResume, which also rebinds every listener through hookUI. m_res is
 * read by the adapter, the key handlers and the cross buttons, and is written by the task's
 * onPostExecute and by the text watcher.
 */
package com.jaldeno.ut;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Locale;

public class SearchView extends Activity {
    /**
     * Extras key holding the initial query text.
     */
    final static String paramText = "search";

    /**
     * Entry ids from the last search, indexed by list position; null means nothing is shown.
     */
    private int[] m_res;
    private boolean bSearchOnResume = false;
    private ImageButton mBtnTranslate = null;
    private ImageButton mBtnExplain = null;
    private SearchTask mSearchTask = null;
    private TextWatcher mWatcher = null;
    /**
     * Result cap passed to the search; a result of exactly this length is treated as cut off.
     */
    private final int max_cnt = 100;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle params = getIntent().getExtras();

        if (params == null)
            finish();
        else {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON);

            setContentView(R.layout.search);
            if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH ) {
                View toolbar = findViewById(R.id.bottomBar);
                toolbar.setVisibility(View.GONE);
            }

            if (params.containsKey(paramText)) {
                CharSequence seq = params.getCharSequence(paramText);
                // A non-empty prefill only sets a flag because the watcher is attached later in
                // hookUI, so this setText starts no search by itself.
                if (seq.length() > 0) {
                    EditText fld = (EditText) findViewById(R.id.searchString);
                    fld.setText(seq);
                    bSearchOnResume = true;
                } else if (!Utility.lux_interface())
                    RaiseKbd();
            } else if (!Utility.lux_interface())
                RaiseKbd();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (bSearchOnResume) {
            startSearch();
            // Cleared so a later resume does not search again.
            bSearchOnResume = false;
        }
        if (Utility.lux_data()) {
            Dictionary dict = Dictionary.get();

            // When the short name comes back empty, the three-letter abbreviation of the language
            // is used instead.
            String loc = dict.GetShortLngName(dict.NgetLanguageCode(false)).toLowerCase(Locale.US);
            if (loc.length() == 0)
                loc = dict.getLang(false).id.abbr3.toLowerCase(Locale.US);

            MetaState mEditMetaState = new MetaState(this, findViewById(R.id.searchString));
            // Cyrillic code page switches the input meta state
            mEditMetaState.setMetaState(dict.NgetCodePage(false) == 1251 ? MetaState.ALT_ON : MetaState.ALT_OFF, loc);
        }
        hookUI();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    private void RaiseKbd() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // Shows the keyboard with no show flags.
        imm.toggleSoftInput(0, InputMethodManager.HIDE_IMPLICIT_ONLY);
    }

    @Override
    public void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);
    }

    private void hookUI() {
        final Dictionary dict = Dictionary.get();
        // isRtl and tf are captured here and reused by every row the adapter builds.
        final boolean isRtl = dict.isRTL(false);
        final Typeface tf = Utility.getTypefaces(getAssets(), dict, false);

        final EditText fld = (EditText) findViewById(R.id.searchString);
        final ListView lv = (ListView) findViewById(R.id.wordList);

        fld.setTypeface(tf);
        
        // The previous resume's watcher is replaced, so each change starts one search.
        if (mWatcher != null)
            fld.removeTextChangedListener(mWatcher);
        // Kept in mWatcher so the next hookUI call can detach this exact instance.
        fld.addTextChangedListener(mWatcher = new TextWatcher() {

            @Override
            public void afterTextChanged(Editable s) {
                // A search starts from two characters. Shorter text cancels a running search and
                // clears the list when a result is shown.
                if(s.length() > 1)
                    startSearch();
                else {
                    if(mSearchTask != null)
                        mSearchTask.cancel(true);
                    if(m_res != null) {
                        m_res = null;
                        SyncList();
                    }
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                    int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                    int count) {

            }
        });
        
        fld.setOnKeyListener(new View.OnKeyListener() {

            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only key releases on own_device_lux_interface devices are handled; returning
                // false still lets the field process the key normally.
                if (event.getAction() == KeyEvent.ACTION_UP
                        && Utility.own_device_lux_interface()) {
                    switch (keyCode) {
                    case KeyEvent.KEYCODE_BUTTON_B:
                        PlayKey(lv);
                        break;

                    // With no results, Enter searches; otherwise it opens the selected row or,
                    // when nothing is selected, the first visible one.
                    case KeyEvent.KEYCODE_ENTER:
                        if (m_res == null)
                            startSearch();
                        else {
                            int id = lv
                                    .getSelectedItemPosition();
                            if (id == AdapterView.INVALID_POSITION)
                                id = lv.getFirstVisiblePosition();

                            // A position past the results triggers a fresh search; for example,
                            // with 3 results and position 5, startSearch runs instead of opening a
                            // card.
                            if (m_res.length <= id)
                                startSearch();
                            else
                                Utility
                                        .openCard(
                                                SearchView.this,
                                                m_res[id],
                                                dict
                                                        .getLanguageCode(
                                                                false).value);
                        }
                        break;
                    }
                }
                return false;
            }

        });

        Utility.hookImageButton(this, R.id.btnBack,
                new View.OnClickListener() {
                    public void onClick(View v) {
                        finish();
                    }
                });

        final boolean bTranslateVisible = Utility
                .isIntentAvailable(getApplicationContext(), Utility
                        .getCrossIntentName(false));
        // The click listener is bound only once, but visibility is recomputed on every hookUI call
        // from whether a matching intent resolves.
        if (mBtnTranslate == null) {
            mBtnTranslate = (ImageButton) findViewById(R.id.btnTranslate);
            mBtnTranslate.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Utility.intentCross(v.getContext(), getCrossString(), false);
                }
            });
        }
        mBtnTranslate.setVisibility(bTranslateVisible ? View.VISIBLE
                : View.GONE);

        final boolean bExplainVisible = Utility.isIntentAvailable(
                getApplicationContext(), Utility.getCrossIntentName(true));
        if (mBtnExplain == null) {
            mBtnExplain = (ImageButton) findViewById(R.id.btnExplain);
            mBtnExplain.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Utility.intentCross(v.getContext(), getCrossString(), true);
                }
            });
        }
        mBtnExplain.setVisibility(bExplainVisible ? View.VISIBLE : View.GONE);

        // A new adapter is set on each hookUI call; rows are driven purely by position into m_res,
        // so getItem and getItemId carry no data.
        lv.setAdapter(new BaseAdapter() {
            public int getCount() {
                return m_res == null ? 0 : m_res.length;
            }

            public Object getItem(int position) {
                return null;
            }

            public long getItemId(int position) {
                return 0;
            }

            public View getView(int position, View convertView,
                    ViewGroup parent) {
                TextView v;

                // Only a recycled TextView can be reused, because every row is a bare TextView.
                if (null == convertView
                        || !(convertView instanceof TextView))
                    // Create a layout for each row
                    v = new TextView(SearchView.this);
                else
                    // Recycle an old layout
                    v = (TextView) convertView;

                // Rows outside the current results show empty text instead of failing.
                String val = "";
                if (m_res != null && m_res.length > position) {
                    val = dict.getEntry(m_res[position], false);
                }

                v.setText(Utility.cleanupEntry(val, null));
                v.setGravity(isRtl ? Gravity.RIGHT : Gravity.LEFT);
                v.setPadding(5, 5, 5, 5);
                v.setTypeface(tf);
                // The size is applied in pixels because getDimension already returns pixels.
                v.setTextSize(TypedValue.COMPLEX_UNIT_PX, parent.getResources().getDimension(R.dimen.list_item_size));
                return v;
            }
        });

        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view,
                    int position, long id) {
                // A position outside the results passes -1 as the entry id.
                Utility.openCard(SearchView.this, (m_res != null)
                        && (m_res.length > position) ? m_res[position] : -1,
                        dict.getLanguageCode(false).value);
            }
        });
        
        lv.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Hide the soft keyboard once the list starts scrolling
                if(scrollState != AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                    InputMethodManager imm = (InputMethodManager)getSystemService(
                            Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(fld.getWindowToken(), 0);
                }
            }
            
        });

        lv.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_UP
                        && Utility.own_device_lux_interface()) {
                    switch (keyCode) {
                    case KeyEvent.KEYCODE_BUTTON_B:
                        PlayKey(lv);
                        break;
                    // The C key sends focus back to the search field from the list.
                    case KeyEvent.KEYCODE_BUTTON_C:
                        EditText fld = (EditText) findViewById(R.id.searchString);
                        fld.requestFocus();
                    }
                }
                return false;
            }
        });
    }

    /**
     * Plays the sound for the selected row, or the first visible row when nothing is selected,
     * mapped through m_res to its entry id. TTSPlayer.playTV is used when it reports it can play
     * the entry; otherwise the request goes to Utility.CallTTS. Nothing happens with no results or
     * with a position past their end.
     */
    private void PlayKey(ListView lv) {
        if (m_res != null) {
            int id = lv.getSelectedItemPosition();
            if (id == AdapterView.INVALID_POSITION)
                id = lv.getFirstVisiblePosition();
            if (m_res.length > id) {
                id = m_res[id];
                if (TTSPlayer.canPlayTV(id, false, 0))
                    TTSPlayer.playTV(id, false, 0);
                else
                    Utility.CallTTS(SearchView.this, id, false);
            }
        }
    }
    
    /* Creates the menu items */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.toolmenu_partial, menu);
        return super.onCreateOptionsMenu(menu);
    }

    /* Handles item selections */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case R.id.menu_back:
            finish();
            break;
        case R.id.menu_history:
            startActivity(new Intent(this.getApplicationContext(),HistoryView.class));
            finish();
            break;
        case R.id.menu_settings:
            startActivity(new Intent(this.getApplicationContext(), Settings.class));
            finish();
            break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Returns the typed text when no row is selected, the selected entry's text when the selection
     * is within the results, and an empty string otherwise or when the list is missing.
     */
    private String getCrossString() {
        Dictionary dict = Dictionary.get();

        String toSearch = "";
        ListView lv = (ListView) findViewById(R.id.wordList);
        if (lv != null) {
            int id = lv.getSelectedItemPosition();
            if (id == AdapterView.INVALID_POSITION) {
                EditText fld = (EditText) findViewById(R.id.searchString);
                if (fld != null)
                    toSearch = fld.getText().toString();
            } else if (m_res != null && m_res.length > id)
                toSearch = dict.getEntry(m_res[id], false);
        }
        return toSearch;
    }

    private void startSearch() {
        EditText fld = (EditText) findViewById(R.id.searchString);
        String query = fld.getText().toString();
        if(query.length() == 0)
            return;
        // Cancelling the running task keeps its result from being posted, since a cancelled
        // AsyncTask skips onPostExecute, so only the newest query fills the list.
        if(mSearchTask != null && mSearchTask.getStatus() ==  AsyncTask.Status.RUNNING)
            mSearchTask.cancel(true);
        mSearchTask = new SearchTask(this);
        mSearchTask.execute(query);
    }

    /**
     * Makes the list re-query the adapter so it re-reads the current m_res.
     */
    private void SyncList() {
        ListView lv = (ListView) findViewById(R.id.wordList);
        if (lv != null && lv.getAdapter() != null)
            ((BaseAdapter) lv.getAdapter()).notifyDataSetChanged();
    }
    
    /**
     * Performs the dictionary search off the UI thread and delivers the result on it; the query is
     * kept so onPostExecute can check its length.
     */
    private class SearchTask extends AsyncTask <String, Void, int[]> {
        private String m_query = null;
        final private SearchView m_parent;
        
        public SearchTask(SearchView parent)
        {
            m_parent = parent;
        }
        @Override
        protected int[] doInBackground(String... params) {    
            Dictionary dict = Dictionary.get();
            m_query = params[0];
            // Asks for at most max_cnt ids; the result may be null when nothing matches.
            return dict.partialSearchNotEmptyTrans(m_query, max_cnt);
        }
        @Override
        protected void onPreExecute() { 
            super.onPreExecute();
        }

        protected void onProgressUpdate(Void... progress) {
            super.onProgressUpdate(progress); 
        }
        
        @Override
        protected void onPostExecute(int[] result) {
            m_res = result;
            
            // A two-letter query that hits the limit is too broad to show
            if(m_res != null && m_res.length == max_cnt && m_query.length() == 2) {
                m_res = null;
                SyncList();
            } else {
                SyncList();
                if(m_res ==  null || m_res.length == max_cnt)
                    Toast.makeText(m_parent, m_res ==  null ? getString(R.string.search_returned_no_results) : getString(R.string.more_than_d_entries_found, max_cnt), Toast.LENGTH_SHORT).show();
            }
        }

        /**
         * Left empty, so a cancelled search leaves m_res and the list as they were.
         */
        protected void onCancelled(int[] result) {
        }

    }
}
