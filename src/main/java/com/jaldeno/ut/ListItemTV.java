/*
 * A list row for one voice language, showing its name and an icon button whose image records
 * whether the voice is installed. setLabel must run after the row's layout is inflated, because it
 * looks up the label and button by id and stores the entry in m_lang, which the click handlers
 * read later. Tapping the installed icon leads to reqDeleteFile, which removes the files and
 * switches the row back to the download icon. Any other icon leads to showDownloadDialog, then
 * tryDownload, where checkSpace must pass before a DownloadTask is started for the chosen folder.
 */
package com.jaldeno.ut;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Environment;
import android.os.StatFs;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

@SuppressWarnings("deprecation")
public class ListItemTV extends RelativeLayout {
	private AdapterTVSelectList.TVLang m_lang = null;
	private Context m_context;

	public ListItemTV(Context context) {
		super(context);
		m_context = context;
	}

	public ListItemTV(Context context, AttributeSet attrs) {
		super(context, attrs);
		m_context = context;
	}

	public void setLabel(final AdapterTVSelectList.TVLang lang) {
		m_lang = lang;
		final TextView tv = (TextView) findViewById(R.id.lblLabel);
		tv.setText(m_lang.m_name);
		final Config.TVConf conf = Config.get(m_context.getAssets()).getEntry(m_lang.m_code);
		final String SDCPath = Utility.getCardPath(m_context,true) + "/";
		final boolean bExternal = Utility.VoiceExists(m_context, conf, SDCPath);
		final ImageButton iv = (ImageButton) findViewById(R.id.ivPict);
		iv.setImageResource(m_lang.m_rId);
		// The button is disabled only when all three hold: the icon shows installed, the voice is
		// not on the card path, and Utility.isOwnDevice() is true; in that case the installed
		// voice cannot be deleted from here.
		if (m_lang.m_rId == R.drawable.img_yes && !bExternal && Utility.isOwnDevice()) {
			iv.setEnabled(false);
		}
		iv.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (m_lang != null) {
					if (m_lang.m_rId == R.drawable.img_yes) {
						final String s = Utility.getMemPath(m_context) + "/";
						// The voice is looked for when the icon is tapped, so one downloaded after
						// the row was drawn is found. Deletion targets the card path if the voice
						// is there, otherwise internal memory.
						reqDeleteFile(Utility.VoiceExists(m_context, conf, SDCPath) ? SDCPath : s, conf, m_lang.m_name);
					}
					else
						showDownloadDialog(conf);
				}
			}
		});
	}

	private void showDownloadDialog(final Config.TVConf lang) {
		if (!Utility.isNetworkConnected(m_context))
			Toast.makeText(m_context, R.string.no_connection, Toast.LENGTH_SHORT).show();
		else {
			String state = Environment.getExternalStorageState();
			// The card or internal-memory choice appears only when external storage is mounted and
			// the protection type is not NOOK; otherwise the download goes straight to internal
			// memory.
			if (Environment.MEDIA_MOUNTED.equals(state) && Defines.m_protection != Defines.ProtectionType.NOOK) {
				CharSequence items[] = {m_context.getString(R.string.StrSDcard), m_context.getString(R.string.DownloadTargetMem)};

				new AlertDialog.Builder(m_context)
					.setTitle(R.string.DownloadTarget)
					.setSingleChoiceItems(items, -1, new DialogInterface.OnClickListener() {
	
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Index 0 is the first item, the SD card, so any other choice selects
							// internal memory.
							tryDownload(lang, which == 0);
							dialog.dismiss();
						}
					})
					.setNegativeButton(m_context.getString(android.R.string.cancel), null)
					.show();
			} else {
				tryDownload(lang, false);
			}
		}
	}

	private void tryDownload(Config.TVConf lang, boolean isSD) {
		final String path = isSD ? Utility.getCardPath(m_context,true) : Utility.getMemPath(m_context);
		String state = Environment.getExternalStorageState();
		// The mount state is checked again here because the card may have been removed between the
		// dialog and the choice.
		if (isSD && !Environment.MEDIA_MOUNTED.equals(state)) {
			final AlertDialog.Builder b = new AlertDialog.Builder(m_context);
			b.setTitle(m_context.getString(R.string.StrSDcard));
			b.setMessage(m_context.getString(R.string.StrSDcardReadOnly));
			b.setPositiveButton(m_context.getString(android.R.string.ok), null);
			b.show();
		} else if (!checkSpace(path, lang.asize_total)) {
			new AlertDialog.Builder(m_context)
				.setTitle(R.string.StrBtnDownload)
				.setMessage(m_context.getString(R.string.DownloadNoSpace, lang.asize_total / 1024 / 1024))
				.setPositiveButton(m_context.getString(android.R.string.ok), null)
				.show();
		} else {
			// A "/" is appended because both path helpers are used here without a trailing
			// separator; the task gets m_lang and the button so it can update this row.
			DownloadTask downloadTask = new DownloadTask(m_context, m_lang, (ImageButton) findViewById(R.id.ivPict), path + "/");
			downloadTask.execute();
		}
	}

	private boolean checkSpace(String path, int needed) {
		boolean result = false;
		try {
			StatFs stat = new StatFs(path);
			final int n = stat.getAvailableBlocks();
			final int m = stat.getBlockSize();
			// The cast to long comes before the multiplication because the product can exceed the
			// int range: 2,000,000 free blocks of 4096 bytes is 8,192,000,000. The space needed
			// must be strictly less than the free space, and an IllegalArgumentException from
			// StatFs leaves the result false, so the download is refused.
			final long av = (long)n * m;
			result = needed < av;
		}
		catch (IllegalArgumentException e) {
		}
		return result;
	}

	private void reqDeleteFile(final String path, final Config.TVConf tvconf, String title) {
		new AlertDialog.Builder(m_context)
				.setTitle(title)
				.setMessage(m_context.getString(R.string.DeleteSnd))
				.setNegativeButton(m_context.getString(android.R.string.cancel), null)
				.setPositiveButton(m_context.getString(android.R.string.yes), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Utility.deleteFiles(path, tvconf);
						// Changing the shared m_lang entry makes later taps on this row take the
						// download path instead of delete.
						m_lang.m_rId = R.drawable.btn_download;
						final ImageButton iv = (ImageButton)findViewById(R.id.ivPict);
						iv.setImageResource(m_lang.m_rId);
						// After the files are deleted, TTSPlayer is told that the files were
						// released and that the set of voice files changed.
						TTSPlayer.onReleaseFiles();
						TTSPlayer.onTVFilesChanged();
					}
				}).show();
	}

}
