package com.jaldeno.ut;

import android.os.Handler;

/**
 * Base translation engine that stores a language pair and keeps at most one pending timeout. Its
 * engine methods return fixed defaults (init false, time estimate 0.0) and do nothing, for
 * subclasses to override. A subclass calls scheduleTimeout when it sends a request, cancelTimeout
 * when a result arrives, and stillRelevant to discard results for an older request. If not
 * cancelled, the timeout runs on the Handler's thread after TIMEOUT_MILLIS and reports
 * translationTimeout to the last listener.
 */
public class OnlineTranslator implements AdditionalTranslationEngine {
	protected String sl = "";
	protected String tl = "";
	protected Handler mHandler;
	protected Runnable timeoutRunnable;
	private Object shortTimeLock;
	private Object prolongedLock;
	private TranslationEngineBase.TranslationListener mLastListener;
	private TranslationEngineBase.TranslationEngineId mLastTranslationEngineId;
	private String mLastSrc;
    public static final int TIMEOUT_MILLIS = 2000;

	public OnlineTranslator() {
		// new Handler() binds to the Looper of the constructing thread, so the object must be
		// created on a thread that has one, and the timeout runs on that thread.
		mHandler = new Handler();
		shortTimeLock = new Object();
		prolongedLock = new Object();
		timeoutRunnable = new Runnable() {
			@Override
			public void run() {
				TranslationEngineBase.TranslationListener wrapperTranslationListener;
				TranslationEngineBase.TranslationEngineId lastTranslationEngineId;
				String lastSrc;
				// The fields are copied under the lock and the listener is called outside it, so a
				// callback that schedules or cancels again cannot deadlock here.
				synchronized(shortTimeLock) {
					wrapperTranslationListener = mLastListener;
					lastTranslationEngineId = mLastTranslationEngineId;
					lastSrc = mLastSrc;
				}
				// cancelTimeout sets all three fields to null, so a timeout that is already
				// running after a cancel reports nothing.
				if (wrapperTranslationListener != null && lastTranslationEngineId != null && lastSrc != null) {
					wrapperTranslationListener.translationTimeout(lastTranslationEngineId, lastSrc);
				}
			}
		};
	}

	public void setLangPair(String srcl, String trgl) {
		sl = srcl;
		tl = trgl;
	}

	public String getSrcLang() {
		return sl;
	}

	public String getTrgLang() {
		return tl;
	}

	public boolean init(TranslationEngineBase.ResultListener l) {
		return false;
	}

	public void translateEx(String src, TranslationEngineBase.TranslationListener listener) {
	}

	public void fini() {
	}

	public double estimateTranslationTime(int words) {
		return 0.0;
	}

	public boolean isEnabled(TranslationEngineBase.TranslationEngineId eid) {
		// An engine counts as enabled when its ordinal comes before the TOTAL_NUMBER sentinel.
		return eid.ordinal() < TranslationEngineBase.TranslationEngineId.TOTAL_NUMBER.ordinal();
	}

	protected void scheduleTimeout(TranslationEngineBase.TranslationListener listener, TranslationEngineBase.TranslationEngineId eid, String src) {
		// prolongedLock makes the clearing, storing and posting one step relative to
		// cancelTimeout. shortTimeLock guards only the three fields that the runnable and
		// stillRelevant read.
		synchronized (prolongedLock) {
			cancelTimeout();
			synchronized (shortTimeLock) {
				mLastListener = listener;
				mLastTranslationEngineId = eid;
				mLastSrc = src;
			}
			mHandler.postDelayed(timeoutRunnable, TIMEOUT_MILLIS);
		}
	}

	protected void cancelTimeout() {
		synchronized (prolongedLock) {
			synchronized (shortTimeLock) {
				mLastListener = null;
				mLastTranslationEngineId = null;
				mLastSrc = null;
			}
			mHandler.removeCallbacks(timeoutRunnable);
		}
	}

	protected boolean stillRelevant(String src) {
		synchronized (shortTimeLock) {
			// This compares references, so it is true only for the same String object passed to
			// scheduleTimeout, not for an equal copy.
			return src == mLastSrc;
		}
	}
}
