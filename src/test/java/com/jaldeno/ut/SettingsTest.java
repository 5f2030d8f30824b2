/*
 * Exercises Settings, voice downloads, spoken pronunciation, About and Popup by clicking what Main
 * and Settings show and starting each queued intent with Host.start. Setup runs a TranslateServer
 * and a FileServer over stubs/voices under "voices", then stores both URLs in the settings before
 * launching Main. Downloads are followed through their progress dialog until it closes. Playback
 * is observed through Host.playing and the samples kept in ShadowSpeaker.lastWritten.
 */
package com.jaldeno.ut;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioTrack;
import android.os.Environment;
import android.speech.tts.TextToSpeech;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Spinner;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import stubs.FileServer;
import stubs.TranslateServer;

/**
 * Settings, TrueVoice downloads, pronunciation, About and Popup, reached as the app reaches them.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	private TranslateServer translator;
	private FileServer files;
	private ActivityController<Main> main;
	private Dictionary dict;

	@Before
	public void start() throws Exception {
		translator = new TranslateServer();
		files = new FileServer(new File("stubs/voices"), "voices");
		Host.setting(GxxxleTranslator.URL_SETTING, translator.url());
		Host.setting(DownloadTask.URL_SETTING, files.url());
		Host.connectNetwork();
		main = Host.launch(null);
		dict = Dictionary.get();
	}

	@After
	public void stop() {
		translator.stop();
		files.stop();
	}

	private Settings openSettings() {
		main.get().findViewById(R.id.btnPrefs).performClick();
		// The Settings intent queued by the button click is built as a real activity so its views
		// can be used.
		return Host.start(Host.nextStarted());
	}

	private String cardPage(String word, boolean reverse) {
		// With reverse set, the word is looked up on the other side of the pair and the card gets
		// that side's language code.
		Utility.openCard(main.get(), dict.find(word, true, reverse), dict.getLanguageCode(reverse).value);
		CardView card = Host.start(Host.nextStarted());
		return Host.page(card, R.id.webView1);
	}

	@Test
	public void settingsChangeThePairThatMainShows() {
		Settings settings = openSettings();
		Spinner lang1 = (Spinner) settings.findViewById(R.id.lang1Spinner);
		assertEquals(5, lang1.getAdapter().getCount());
		for (int i = 0; i < lang1.getAdapter().getCount(); ++i)
			if (((Settings.SLang) lang1.getAdapter().getItem(i)).m_code == eLang.LANG_SPANISH.value)
				lang1.setSelection(i);
		// The settle gives the Spinner's selection time to reach its listener before the pair is
		// checked.
		Host.settle(100);
		assertEquals(eLang.LANG_SPANISH, dict.getLanguageCode(false));
		Spinner lang2 = (Spinner) settings.findViewById(R.id.lang2Spinner);
		for (int i = 0; i < lang2.getAdapter().getCount(); ++i)
			if (((Settings.SLang) lang2.getAdapter().getItem(i)).m_code == eLang.LANG_SPANISH.value)
				lang2.setSelection(i);
		Host.settle(100);
		// Spanish was already the source, so choosing it as the target moves Russian to the
		// source; lang1 then shows Russian.
		assertEquals(eLang.LANG_RUSSIAN, dict.getLanguageCode(false));
		assertEquals(eLang.LANG_RUSSIAN.value, ((Settings.SLang) lang1.getSelectedItem()).m_code);
		// lang1 takes the position lang2 holds, which is Spanish. Cancel then closes Settings, yet
		// the test expects Main and a full relaunch to show Spanish → Russian.
		lang1.setSelection(lang2.getSelectedItemPosition());
		Host.settle(100);
		settings.findViewById(R.id.BtnCancel).performClick();
		assertTrue(settings.isFinishing());
		// Main is paused and resumed before its hint is read.
		main.pause().resume();
		assertEquals("Spanish → Russian", ((android.widget.EditText) main.get().findViewById(R.id.searchString)).getHint().toString());

		main.pause().stop().destroy();
		main = Host.launch(null);
		assertEquals(eLang.LANG_SPANISH, Dictionary.get().getLanguageCode(false));
	}

	@Test
	public void userTranslationsModeShowsItsLinks() {
		// "aardvark" has no user translation, yet once the editable mode is on its card must
		// contain a view_um link.
		assertFalse(dict.NotEmptyTrans.contains(dict.find("aardvark", true, false)));
		openSettings().findViewById(R.id.BtnMyTransOnOff).performClick();
		assertTrue(Settings.Editable_Dict);
		assertTrue(cardPage("aardvark", false).contains("view_um"));

		main.pause().stop().destroy();
		// The flag is cleared in memory before the relaunch, so finding it true again shows it was
		// read back from storage.
		Settings.Editable_Dict = false;
		main = Host.launch(null);
		assertTrue(Settings.Editable_Dict);
	}

	@Test
	public void withInternetOffNoOnlineSuggestion() {
		openSettings().findViewById(R.id.BtnEnabledInternet).performClick();
		assertFalse(Settings.Enabled_Internet);
		((android.widget.EditText) main.get().findViewById(R.id.searchString)).setText("phone");
		// With Internet use off, 2500 ms pass and only the dictionary entry "one" is offered.
		Host.settle(2500);
		assertEquals("[one]", ((CandidateView) main.get().findViewById(R.id.candidateView)).m_suggestions.toString());
	}

	/** The TrueVoice row of a language in the dialog that Settings opens, and its icon. */
	private ImageButton voiceButton(String language) {
		// Each call opens Settings and the voice dialog again. getView with a null convertView
		// builds a fresh row, whose button is returned.
		openSettings().findViewById(R.id.TrueVoice).performClick();
		ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		for (int i = 0; i < list.getAdapter().getCount(); ++i)
			if (list.getAdapter().getItem(i).toString().equals(language))
				return (ImageButton) list.getAdapter().getView(i, null, list).findViewById(R.id.ivPict);
		throw new AssertionError(language);
	}

	private int icon(ImageButton button) {
		// Icons are compared by the resource id their drawable was created from.
		return shadowOf(button.getDrawable()).getCreatedFromResId();
	}

	/** Downloads a voice to the card (choice 0) or to memory (choice 1). */
	private void download(ImageButton button, int choice) {
		// Storage is reported mounted, and both the memory and card paths report 100000 blocks
		// with 50000 free.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowStatFs.registerStats(Utility.getMemPath(Host.context()), 100000, 50000, 50000);
		ShadowStatFs.registerStats(Utility.getCardPath(Host.context(), true), 100000, 50000, 50000);
		button.performClick();
		AlertDialog target = (AlertDialog) ShadowDialog.getLatestDialog();
		// Choice 0 targets the card and choice 1 the memory. After 100 ms the latest dialog must
		// be the progress dialog, and the test waits for it to close.
		shadowOf(target.getListView()).performItemClick(choice);
		Host.settle(100);
		final android.app.Dialog progress = ShadowDialog.getLatestDialog();
		assertTrue(progress instanceof android.app.ProgressDialog);
		Host.waitFor(() -> !progress.isShowing());
	}

	@Test
	public void voiceDownloadsPlaysAndIsDeleted() {
		ImageButton button = voiceButton("English");
		assertEquals(R.drawable.btn_download, icon(button));
		download(button, 0);
		assertEquals(R.drawable.img_yes, icon(button));
		File bank = new File(Utility.getCardPath(Host.context(), true), "db_9.amr");
		// The saved bank must match the served file byte for byte in length.
		assertEquals(new File("stubs/voices/db_9.amr").length(), bank.length());

		int cat = dict.find("cat", true, false);
		Utility.openCard(main.get(), cat, 9);
		CardView card = Host.start(Host.nextStarted());
		assertTrue(Host.page(card, R.id.webView1).contains("btn_play_tv.png"));
		// The play link for "cat" is found by its ?play&word=<index>& part. The track it starts
		// must play at 16000 Hz, with the last write filling its whole buffer.
		Host.tapLink(card, R.id.webView1, Host.link(card, R.id.webView1, "?play&word=" + cat + "&"));
		AudioTrack track = Host.playing();
		assertEquals(16000, track.getSampleRate());
		assertEquals(track.getBufferSizeInFrames(), ShadowSpeaker.lastWritten.length);
		assertEquals(AudioTrack.PLAYSTATE_PLAYING, track.getPlayState());

		// Clicking the button of a downloaded voice asks for confirmation. The positive button
		// deletes the bank, resets the icon and makes canPlayTV false.
		button.performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.settle(100);
		assertFalse(bank.exists());
		assertEquals(R.drawable.btn_download, icon(button));
		assertFalse(TTSPlayer.canPlayTV(cat, false, -1));
	}

	@Test
	public void downloadFailsHarmlesslyWithoutServerOrNetwork() throws Exception {
		files.stop();
		ImageButton button = voiceButton("Russian");
		// With the file server stopped, the download fails: the icon is unchanged and no db_25.amr
		// appears in memory.
		download(button, 1);
		assertEquals(R.drawable.btn_download, icon(button));
		assertFalse(new File(Utility.getMemPath(Host.context()), "db_25.amr").exists());
		// This server sends no Content-Length; after this download, too, the icon is expected to
		// stay btn_download.
		com.sun.net.httpserver.HttpServer unsized = Host.serve("not the whole bank", false);
		Host.setting(DownloadTask.URL_SETTING, Host.url(unsized));
		download(button, 1);
		unsized.stop(0);
		assertEquals(R.drawable.btn_download, icon(button));

		org.robolectric.Shadows.shadowOf((android.net.ConnectivityManager) Host.context()
				.getSystemService(android.content.Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		button.performClick();
		assertEquals(Host.context().getString(R.string.no_connection), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void speechRequestReachesAudioTrack() {
		int cat = dict.find("cat", true, false);
		Utility.openCard(main.get(), cat, 9);
		CardView card = Host.start(Host.nextStarted());
		Host.tapLink(card, R.id.webView1, Host.link(card, R.id.webView1, "?say"));
		// The say link starts a service with the word and "en" rather than playing it directly.
		Intent speak = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals("cat", speak.getStringExtra(SVOXPlayer.TEXT_TO_SPEECH));
		assertEquals("en", speak.getStringExtra(SVOXPlayer.LANG_NAME));
		SVOXPlayer service = Robolectric.buildService(SVOXPlayer.class, speak).create().startCommand(0, 1).get();
		// Nothing plays until the service is told its engine is ready.
		assertNull(Host.playing());
		service.onInit(TextToSpeech.SUCCESS);
		AudioTrack track = Host.playing();
		// After a successful init the track plays at 11025 Hz, with more than 2000 samples
		// written.
		assertEquals(11025, track.getSampleRate());
		assertTrue(ShadowSpeaker.lastWritten.length > 2000);
		assertEquals(AudioTrack.PLAYSTATE_PLAYING, track.getPlayState());

		SVOXPlayer failed = Robolectric.buildService(SVOXPlayer.class, speak).create().startCommand(0, 2).get();
		// A second request, start id 2, whose engine fails must leave Host.playing returning
		// something other than the first track.
		failed.onInit(TextToSpeech.ERROR);
		assertNotSame(track, Host.playing());
	}

	@Test
	public void aboutAndPopupButtonsAct() {
		About about = Robolectric.buildActivity(About.class).setup().get();
		about.findViewById(R.id.Logo).performClick();
		assertEquals(Intent.ACTION_VIEW, Host.nextStarted().getAction());
		about.findViewById(R.id.Catalog).performClick();
		assertEquals(Defines.catalog_class, Host.nextStarted().getComponent().getPackageName());
		// With checkActivities on, Robolectric refuses activities that nothing resolves. The
		// second click must then queue nothing, and the setting is turned off again afterwards.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		about.findViewById(R.id.Catalog).performClick();
		assertNull(Host.nextStarted());
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false);

		Popup later = Robolectric.buildActivity(Popup.class).setup().get();
		later.findViewById(R.id.btn_later).performClick();
		assertTrue(later.isFinishing());
		// Later finishes the popup and stores a show date after the current time.
		assertTrue(Host.context().getSharedPreferences("preferences", 0).getLong(Popup.NEXT_SHOW_DATE, 0) > System.currentTimeMillis());
		Popup visit = Robolectric.buildActivity(Popup.class).setup().get();
		visit.findViewById(R.id.btn_visit).performClick();
		// Visit clears the show date to 0 and opens a VIEW intent.
		assertEquals(0, Host.context().getSharedPreferences("preferences", 0).getLong(Popup.NEXT_SHOW_DATE, -1));
		assertEquals(Intent.ACTION_VIEW, Host.nextStarted().getAction());
	}
}
