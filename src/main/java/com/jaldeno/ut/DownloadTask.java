/*
 * Downloads every audio file listed in a language's config entry into a target folder, while a
 * horizontal progress dialog shows the running byte total. The constructor builds the dialog and
 * looks up the config entry. onPreExecute shows the dialog. doInBackground then walks the file
 * list. For each file, downloadFile streams it into a ".tmp" sibling, and onDownload checks the
 * byte count before renaming it to the final name. Progress fields written on the worker thread
 * are read by onProgressUpdate on the UI thread. On success, onPostExecute marks the language as
 * installed and tells TTSPlayer the files changed. Cancelling the dialog cancels the task, and
 * onCancelled removes any partial temp file.
 */
package com.jaldeno.ut;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.PowerManager;
import android.widget.ImageButton;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

// Description: Downloading TTS Audio files from given config

public class DownloadTask extends AsyncTask<Void, Void, Integer> {
	/** The "preferences" key of the address the voice files are under, and its default. */
	public static final String URL_SETTING = "download_url";
	/**
	 * downloadFile joins this base and each file's url by plain concatenation, so a stored setting
	 * needs the trailing slash this default has.
	 */
	public static final String BASE_URL = "http://downloads.example/";

	@SuppressLint("NewApi")
	public DownloadTask(Context context, AdapterTVSelectList.TVLang lang, ImageButton button, String trgFolder) {

		m_context = context;
		m_lang = lang;
		m_button = button;

		mProgressDialog = new ProgressDialog(m_context);
		mProgressDialog.setMessage(m_context.getString(R.string.StrBtnDownload));
		mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		// Back press cancels the dialog, which fires the listener below. Touches outside are
		// ignored so a stray tap cannot abort a download.
		mProgressDialog.setCancelable(true);
		mProgressDialog.setCanceledOnTouchOutside(false);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			mProgressDialog.setProgressNumberFormat(m_context.getResources().getString(R.string.download_file_format));

		mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				// Passing true interrupts the worker, and isCancelled() in the read loop then
				// returns true.
				DownloadTask.this.cancel(true);
			}
		});

		// The entry for the language code supplies both the file list and asize_total, which is
		// used for the dialog's maximum.
		m_conf = Config.get(m_context.getAssets()).getEntry(lang.m_code);

		m_trgFolder = trgFolder;
	}

	@Override
	protected Integer doInBackground(Void... params) {
		// 1 means every file is present, 0 means a download failed; onPostExecute only acts on 1.
		Integer success = 1;

		// take CPU lock to prevent CPU from going off if the user
		// presses the power button during download
		PowerManager pm = (PowerManager) m_context.getSystemService(Context.POWER_SERVICE);
		PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getClass().getName());
		wl.acquire();

		m_totaldownloaded = 0;
		for (Config.TVConf.TVFile file : m_conf.audio) {
			if (file.file.length()==0) continue;

			// The folder and file name are joined directly, so trgFolder must end with a path
			// separator.
			m_trgPath = m_trgFolder + file.file;
			File check_file = new File(m_trgPath);
			// A file already on disk with exactly the expected size counts toward progress without
			// being fetched, so rerunning after a failure resumes with the missing files.
			if (check_file.exists() && check_file.length() == file.asize) {
				// no need to download more than once
				m_totaldownloaded += check_file.length();
				publishProgress();
			}
			else {
				m_tmpPath = m_trgPath + ".tmp";

				// A file that failed or came short is left neither whole nor as a temp file.
				if(!downloadFile(file) || !onDownload()) {
					deleteTmpFile();
					success = 0;
					break;
				}
			}
		}
		wl.release();

		return success;
	}

	private boolean downloadFile(Config.TVConf.TVFile file) {

		HttpURLConnection connection = null;
		OutputStream output = null;
		InputStream input = null;

		boolean success = true;
		try {
			// The base address comes from the "preferences" store under URL_SETTING, falling back
			// to BASE_URL.
			URL url = new URL(m_context.getSharedPreferences("preferences", 0).getString(URL_SETTING, BASE_URL) + file.url);
			connection = (HttpURLConnection) url.openConnection();
			connection.connect();

			// expect HTTP 200 OK, so we don't mistakenly save error report instead of the file
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
				return false;

			// length of file to be downloaded
			m_fileLength = connection.getContentLength();

			// download the file
			input = connection.getInputStream();
			output = new FileOutputStream(m_tmpPath);

			byte data[] = new byte[4096];
			m_downloaded = 0;
			int count;
			while ((count = input.read(data)) != -1) {
				// allow canceling with back button
				if (isCancelled())
					return false;

				m_downloaded += count;
				m_totaldownloaded += count;
				// publishing the progress....
				if (m_fileLength > 0) // only if total length is known
					publishProgress();
				output.write(data, 0, count);
			}
		} catch (Exception e) {
			success =  false;
		} finally {
			if (connection != null)
				connection.disconnect();
			// A failure while closing also marks the file as failed, because the written data may
			// be incomplete.
			try {
				if (output != null)
					output.close();
				if (input != null)
					input.close();
			} catch (IOException ignored) {
				success =  false;
			}
		}

		return success;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();

		mProgressDialog.setIndeterminate(false);
		// The maximum is kept in thousands of bytes, e.g. asize_total 2,500,000 gives 2500, and
		// progress uses the same scale.
		mProgressDialog.setMax(m_conf.asize_total / 1000);
		mProgressDialog.setProgress(0);

		mProgressDialog.show();
	}

	@Override
	protected void onProgressUpdate(Void... progress) {
		super.onProgressUpdate(progress);
		mProgressDialog.setIndeterminate(false);
		mProgressDialog.setMax(m_conf.asize_total  / 1000);
		mProgressDialog.setProgress(m_totaldownloaded  / 1000 );
	}

	@Override
	protected void onPostExecute(Integer result) {
		mProgressDialog.dismiss();
		// Only a full success switches the button icon and makes TTSPlayer release and reload its
		// files.
		if (result==1) {
			m_lang.m_rId = R.drawable.img_yes;
			m_button.setImageResource(m_lang.m_rId);

			TTSPlayer.onReleaseFiles();
			TTSPlayer.onTVFilesChanged();
		}
	}

	private boolean onDownload() {
		// Accepts only when the bytes read equal the reported length, e.g. 40960 read against
		// Content-Length 40960. An unknown length (-1) or zero is always rejected, and the temp
		// file is deleted.
		if (m_downloaded == m_fileLength && m_fileLength != 0) {
			renameTmpFile();
			return true;
		}
		else {
			deleteTmpFile();
			return false;
		}
	}

	/**
	 * Runs instead of onPostExecute once the task is cancelled, so the language is not marked as
	 * installed.
	 */
	@Override
	protected void onCancelled(Integer id) {
		deleteTmpFile();
	}

	private void deleteTmpFile() {
		// nothing to delete if no download has been started yet
		if (m_tmpPath == null) {
			return;
		}
		File file = new File(m_tmpPath);
		if (file.exists()) {
			file.delete();
		}
	}

	private void renameTmpFile() {
		File file = new File(m_tmpPath);
		if (file.exists()) {
			file.renameTo(new File(m_trgPath));
		}
	}

	/**
	 * Written by the worker thread during downloads and read on the UI thread in onProgressUpdate.
	 */
	int m_fileLength, m_downloaded, m_totaldownloaded;
	private final Context m_context;
	private final AdapterTVSelectList.TVLang m_lang;
	private final ImageButton m_button;
	private final Config.TVConf m_conf;
	private final String m_trgFolder;
	private final ProgressDialog mProgressDialog;
	/**
	 * Stays null until the first download starts; deleteTmpFile relies on that.
	 */
	private String m_trgPath = null, m_tmpPath = null;
}
