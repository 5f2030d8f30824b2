/*
 * Fills a suggestion strip under the search field from two sources: dictionary matches for the
 * typed text, and an online translation of the whole text. startSearch debounces input on timerRes
 * and then posts to the UI thread. In spell mode it asks the system spell checker, whose callback
 * maps suggestions to dictionary indices in m_res, or it falls back to Dictionary.spell;
 * showResults turns m_res into at most max_cnt words in listItems. getOnLineTranslate, debounced
 * on timerOnline, either replays a cached result or queries gxxxleTran. translationListener drops
 * stale results, records per-engine state, and through ttmodelChangeListener appends the query as
 * the online item. pickSuggestionManually opens a card for whichever item is chosen.
 */
package com.jaldeno.ut;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.textservice.SentenceSuggestionsInfo;
import android.view.textservice.SpellCheckerSession;
import android.view.textservice.SuggestionsInfo;
import android.view.textservice.TextInfo;
import android.view.textservice.TextServicesManager;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

@SuppressLint("NewApi")
public class ESpellCheck {
	public interface ModelChangeListener
	{
		void onModelChanged(TranslationEngineBase.TranslationEngineId engine, int rc, boolean timeout);
	}
	final String TAG = ESpellCheck.class.getSimpleName();
	/**
	 * Caps both the number of suggestions asked from the spell checker and the number of
	 * dictionary words shown.
	 */
	static final int max_cnt = 5;
	protected final ReadWriteLock mReadWriteLock = new ReentrantReadWriteLock();
	private SpellCheckerSession mScs = null;
	private SpellChecker mSpell = null;
	private int [] m_res;
	private Activity baseActivity = null;
	/**
	 * -1 means the list has no online item; otherwise it is that item's index in listItems.
	 */
	private int onLineResPosition = -1;
	private  String queryText = null;
	private boolean _spell = false;
	private boolean onLineDict = false;

	private Timer timerOnline = new Timer();
	private Timer timerRes = new Timer();

	List<String> listItems = null;
	EditText textView = null;
	Handler handler = null;

	AdditionalTranslationEngine gxxxleTran = null;
	TranslationEngineBase.TranslationEngineId current_engine = TranslationEngineBase.TranslationEngineId.GOOGLE;
	/**
	 * Per-engine state, indexed by engine ordinal and cleared together by reset.
	 */
	private String[] translations = new String[TranslationEngineBase.TranslationEngineId.total()];
	private boolean[]  was_timeout = new boolean[TranslationEngineBase.TranslationEngineId.total()];
	private int[] err_codes = new int[TranslationEngineBase.TranslationEngineId.total()];
	public String lastTranslationSource = "";
	/**
	 * Count of engines holding a non-null translation, recomputed after every result.
	 */
	volatile int nTranslations = 0;
	private ModelChangeListener modelChangeListener = null;

	CandidateView mCandidateView;

	public void reset(String src) {
		lastTranslationSource = src;
		for (int i=0; i<TranslationEngineBase.TranslationEngineId.total(); i++) {
			translations[i] = null; was_timeout[i] = false; err_codes[i] = 0;
		}
	}

	private void setTranslation(TranslationEngineBase.TranslationEngineId engine, String text) {
		translations[engine.ordinal()] = text;
	}

	public boolean isUpToDate(String src){
		// Compares references rather than contents, so a result counts only if it carries the very
		// String object last passed to reset.
		return src==lastTranslationSource;
	}

	public void setModelChangeListener(ModelChangeListener l){ modelChangeListener = l;}

	public String getTranslation(TranslationEngineBase.TranslationEngineId engine) {
		return translations[engine.ordinal()];
	}

	private void on_translationResult(TranslationEngineBase.TranslationEngineId engine, int errc, boolean timeout, String res, String src) {
		was_timeout[engine.ordinal()] = timeout;
		// A nonzero code is kept until the next reset, so a later result with code 0 does not
		// erase an earlier error.
		if (errc != 0)
			err_codes[engine.ordinal()] = errc;

		if (res != null && res.length() > 0) {
			// The first character is a flag and the rest is the text. For example, "+hola" sets
			// onLineDict to true and stores "hola"; any other first character sets it to false.
			onLineDict = res.substring(0, 1).equals("+");
			setTranslation(engine, res.substring(1));
		}

		int n=0;
		for (int i=0; i<translations.length; i++) {
			if (translations[i]!=null) n++;
		}
		nTranslations = n;
	}

	private final TranslationEngineBase.TranslationListener translationListener = new TranslationEngineBase.TranslationListener() {

		@Override
		public void translationReady(final int rc, final TranslationEngineBase.TranslationEngineId engine, final String res, final String src)
		{
			// Engine callbacks may arrive on any thread, so all model updates run on the handler's
			// thread, which is the thread that built this object.
			handler.post(new Runnable() {
				@Override public void run() {
					if (isUpToDate(src)) {
						Dictionary dict = Dictionary.get();
						// Only successful results are cached, keyed by the source text and both
						// language codes, for getOnLineTranslate to replay.
						if (rc == 0)
							Main.cache.push(src, res, dict.getLanguageCode(false).value, dict.getLanguageCode(true).value );
						on_translationResult(engine, rc, false, res, src);

						ModelChangeListener l = modelChangeListener;
						if (l != null) l.onModelChanged(engine, rc, false);
					}
				}
			});
		}

		@Override
		public void translationTimeout(final TranslationEngineBase.TranslationEngineId engine, final String src)
		{
			handler.post(new Runnable() {
				 @Override public void run() {
					if (isUpToDate(src)) {
						on_translationResult(engine, 0, true, null, src);

						ModelChangeListener l = modelChangeListener;
						if (l != null) l.onModelChanged(engine, 0, true);
					}
				}
			});
		}
	};


	// Model
	private ModelChangeListener ttmodelChangeListener = new ModelChangeListener() {

		@Override
		public void onModelChanged(TranslationEngineBase.TranslationEngineId engine, int rc, boolean timeout) {

			// Timeouts and errors add nothing to the list; only a usable translation shows the
			// online item.
			if (timeout || rc!=0)
				return;

			showOnLineResults();
		}
	};

	ESpellCheck(Activity base) {
		baseActivity = base;
		textView = (EditText) baseActivity.findViewById(R.id.searchString);
		mCandidateView = (CandidateView)baseActivity.findViewById(R.id.candidateView);
		mCandidateView.setService(this);
		// Handler() binds to the calling thread's looper, so the constructor must run on the UI
		// thread for the posted view updates to be valid.
		handler = new Handler();
		gxxxleTran = new GxxxleTranslator();
		setModelChangeListener(ttmodelChangeListener);

		listItems = new ArrayList<String>();
	}

	private class SpellChecker implements SpellCheckerSession.SpellCheckerSessionListener {

		@Override
		public void onGetSuggestions(SuggestionsInfo[] results) {
			// A set keeps each dictionary index once, so m_res ends up in the set's iteration
			// order, not the checker's ranking. Only the first SuggestionsInfo is read.
			HashSet<Integer> exacts = new HashSet<Integer>();
			if (results.length>0){
				Dictionary dict = Dictionary.get();
				for (int i = 0; i < results[0].getSuggestionsCount(); i++) {
					int j = dict.find(results[0].getSuggestionAt(i), true, false);
					if (j!=-1 && !exacts.contains(j)) {
						exacts.add(j);
					}
				}

				if (exacts.size()>0) {
					m_res = new int[exacts.size()];
					int i=0;
					for(Integer k : exacts) {
						m_res[i++] = k;
					}
					baseActivity.runOnUiThread(new Runnable(){
						public void run() {
							showResults();
						}
					});
					// When the checker found dictionary words, no online translation is requested
					// for this query.
					return;
				}
			}

			// With no dictionary match, the local spell lookup and the online translation are used
			// instead.
			m_res = Dictionary.get().spell(queryText);
			getOnLineTranslate(queryText, true);

			baseActivity.runOnUiThread(new Runnable(){
				public void run() {
					showResults();
				}
			});
		}

		@Override
		public void onGetSentenceSuggestions(SentenceSuggestionsInfo[] results) {
		}
	}

	public void pickSuggestionManually(int index) {

		try {
			if(index == onLineResPosition) {
				Dictionary dict = Dictionary.get();
				m_res = null;
				Utility.openCardInternetMode(baseActivity, queryText, getTranslation(current_engine), dict.getLanguageCode(false).value);
			}
			else if(m_res!=null && index>=0 && (index<m_res.length || (onLineResPosition == 0 && index==m_res.length))) {
				// When the online item sits at index 0, every dictionary item is shifted down one.
				// For example, index 2 maps to m_res[1].
				int id = m_res[onLineResPosition==0?index-1:index];
				m_res = null;
				textView.setText(listItems.get(index));
				textView.setSelection(textView.getText().length());
				Utility.openCard(baseActivity, id, Dictionary.get().getLanguageCode(false).value);
			}

			listItems.clear();
		}catch (Exception e) {
			// Any failure, such as an index no longer matching a changed list, reruns the last
			// search to rebuild the list.
			startSearch(queryText, _spell);
		}
	}

	public void clear_results() {
		queryText = "";
		m_res = null;

		// A cancelled Timer cannot be reused, which is why both scheduling methods always create a
		// new Timer before scheduling.
		timerOnline.cancel();
		timerOnline.purge();

		timerRes.cancel();
		timerRes.purge();

		mCandidateView.hide();
	}

	private void getOnLineTranslate(final String src, boolean spell) {
		// Right after a resume a cached result is shown at once; otherwise it waits 500 ms.
		// Main.resumed is cleared at the end, so only the first call after a resume skips the
		// wait.
		final int timeout = Main.resumed ? 0 : 500;
		final Dictionary dict = Dictionary.get();
		/* google_result_cache search */
		final String cacheResult = Main.cache.find(dict.NgetLanguageCode(false), dict.NgetLanguageCode(true), src);
		if(cacheResult.length()>0) {
			// Replacing the pending task means rapid typing only shows the result for the last
			// query.
			timerOnline.cancel(); timerOnline.purge(); timerOnline = new Timer();
			// Created on the calling UI thread so the TimerTask, which runs on the timer's own
			// thread, can post back to it.
			final Handler uiHandler = new Handler();
			timerOnline.schedule(new TimerTask() {
				@Override
				public void run() {
					uiHandler.post(new Runnable(){
						@Override
						public void run() {
							// reset comes first so that isUpToDate accepts this replay for src.
							reset(src);
							translationListener.translationReady(0,
										TranslationEngineBase.TranslationEngineId.GOOGLE, cacheResult,
										src);
						}
					});
				}
			},timeout);
		}
		else if (Settings.Enabled_Internet && Utility.isNetworkConnected(baseActivity)){
			timerOnline.cancel(); timerOnline.purge(); timerOnline = new Timer();
			final Handler uiHandler = new Handler();
			timerOnline.schedule(new TimerTask() {
				@Override
				public void run() {
					uiHandler.post(new Runnable(){
						@Override
						public void run() {
							Dictionary dict = Dictionary.get();
							String lng_src = dict.GetShortLngName(dict.NgetLanguageCode(false));
							String lng_trg = dict.GetShortLngName(dict.NgetLanguageCode(true));
							gxxxleTran.setLangPair(lng_src, lng_trg);
							reset(src);
							gxxxleTran.translateEx(src, translationListener);
						}
					});
				}
			}, spell? 1000 : 500);
		}

		Main.resumed = false;
	}

	private void showOnLineResults() {
		mReadWriteLock.readLock().lock();
		try {
			// The query is appended only if it is non-empty and not already listed. Its index is
			// the list size before the add, so it lands last among the items present at that
			// moment.
			if(listItems.indexOf(queryText)==-1 && queryText.length() > 0) {
				onLineResPosition =listItems!=null?listItems.size():0;

				listItems.add(queryText);

				mCandidateView.setOnlinePosition(onLineResPosition);
				mCandidateView.setSuggestions(listItems, true, true);
				mCandidateView.setOnLineDict(onLineDict);
				mCandidateView.setVisibility(View.VISIBLE);
			}
		} finally {
			mReadWriteLock.readLock().unlock();
		}
	}

	private void showResults() {
		// An empty result also runs clear_results, which cancels pending timers and hides the
		// strip.
		if(m_res==null || m_res.length == 0)
			clear_results();
		else {
			mReadWriteLock.readLock().lock();
			try {
				// storing some reasonable amount of results
				Dictionary dict = Dictionary.get();
				// At most max_cnt indices are read. For example, 8 matches show the first 5, and
				// entries whose text is already listed are skipped.
				for (int i = 0; i < (m_res.length <= max_cnt ? m_res.length : max_cnt); i++) {
					if(listItems.indexOf(dict.getEntry(m_res[i], false))==-1)
						listItems.add(dict.getEntry(m_res[i], false));
				}

				mCandidateView.setSuggestions(listItems, true, true);
				mCandidateView.setVisibility(View.VISIBLE);
			} finally {
				mReadWriteLock.readLock().unlock();
			}
		}
	}

	public void startSearch(final String query, final boolean spell) {
		final int delay = Main.resumed ? 0 : 500;
		// Each call cancels the pending search, so only the last call within the delay runs.
		timerRes.cancel(); timerRes.purge(); timerRes = new Timer();
		final Handler uiHandler = new Handler();
		timerRes.schedule(new TimerTask() {
			@Override
			public void run() {
				uiHandler.post(new Runnable(){
					@Override
					public void run() {
						queryText = query;
						_spell = spell;
						onLineResPosition = -1;
						mCandidateView.setOnlinePosition(onLineResPosition);
						listItems.clear();

						if(spell) {
							if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
								TextServicesManager tsm = (TextServicesManager)baseActivity.getSystemService(Context.TEXT_SERVICES_MANAGER_SERVICE);
								if (mSpell==null) mSpell = new SpellChecker();
								Dictionary dict = Dictionary.get();
								String lng_name = dict.GetShortLngName(dict.NgetLanguageCode(false));
								Locale loc = new Locale(lng_name);
								// A session is tied to one locale, so the previous one is closed
								// and a new one opened for the current source language on every
								// spell search.
								if (mScs!=null) mScs.close();
								mScs = tsm.newSpellCheckerSession(null, loc, mSpell, false);
							}

							if(mScs!=null) {
								// Results arrive later in SpellChecker.onGetSuggestions. If that
								// callback falls back, it calls getOnLineTranslate again, and the
								// new timer replaces this one.
								mScs.getSuggestions(new TextInfo(queryText), max_cnt);
								getOnLineTranslate(queryText, spell);
							}
							else {
								if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
									Log.e(TAG, "Couldn't obtain the spell checker service.");
								// Without a session, the local spell lookup fills m_res
								// synchronously and the list is drawn at once.
								m_res = Dictionary.get().spell(queryText);
								getOnLineTranslate(queryText, spell);
								showResults();
							}
						}
						else
							getOnLineTranslate(queryText, spell);
					}
				});
			}
		}, delay);
	}
}
