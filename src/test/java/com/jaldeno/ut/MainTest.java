/*
 * Drives Main through its search field, suggestion bar, bottom buttons, menu and drawer. Each test
 * checks the intent Main queues, the Dictionary language pair, and what is stored in preferences,
 * Main.history and Main.cache. Before each test a new TranslateServer is started, its URL is
 * stored under GxxxleTranslator.URL_SETTING and Main is launched on a connected network; the last
 * server is stopped after the test. Typing settles 700 ms so local lookups finish, and waitFor is
 * added wherever an online answer must arrive.
 */
package com.jaldeno.ut;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import stubs.TranslateServer;

/**
 * The home screen as the launcher starts it, with the stand-in translation server.
 */
@RunWith(RobolectricTestRunner.class)
public class MainTest {
	/**
	 * One test replaces this server with a new one, so the field always holds the one that stop()
	 * must end.
	 */
	private TranslateServer server;
	private ActivityController<Main> main;
	private Dictionary dict;

	@Before
	public void start() throws Exception {
		server = new TranslateServer();
		Host.setting(GxxxleTranslator.URL_SETTING, server.url());
		Host.connectNetwork();
		main = Host.launch(null);
		dict = Dictionary.get();
	}

	@After
	public void stop() {
		server.stop();
	}

	private EditText field() {
		return (EditText) main.get().findViewById(R.id.searchString);
	}

	private CandidateView bar() {
		return (CandidateView) main.get().findViewById(R.id.candidateView);
	}

	private void type(String text) {
		field().setText(text);
		// setText alone only changes the text; the 700 ms of looper runs let whatever it sets off
		// reach the bar.
		Host.settle(700);
	}

	private void enter() {
		// A down and an up event are both sent, as a real Enter key press produces.
		field().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		field().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
	}

	@Test
	public void typingShowsDictionaryAndOnlineSuggestions() {
		type("phone");
		// The wait is for a second entry, the online one; the dictionary entry "one" is already at
		// index 0.
		Host.waitFor(() -> bar().m_suggestions.size() > 1);
		assertEquals("[one, phone]", bar().m_suggestions.toString());
		Host.tapCandidate(bar(), 1);
		Intent online = Host.nextStarted();
		assertEquals(CardViewInternetMode.class.getName(), online.getComponent().getClassName());
		assertEquals("phone", online.getStringExtra("src_word"));
		assertEquals("телефон", online.getStringExtra("trg_word"));
		// The online result is kept in Main.cache under codes 9 and 25, which are the English and
		// Russian codes the other tests use.
		assertEquals("+телефон", Main.cache.find(9, 25, "phone"));

		type("phone");
		// No wait is needed here: index 0 is the dictionary entry, and the card it opens carries
		// that entry's index in Utility.WORD.
		Host.tapCandidate(bar(), 0);
		Intent card = Host.nextStarted();
		assertEquals(CardView.class.getName(), card.getComponent().getClassName());
		assertEquals(dict.find("one", true, false), card.getIntExtra(Utility.WORD, -1));
	}

	@Test
	public void aWordTheDictionaryLacksIsOfferedOnline() {
		type("computer");
		Host.waitFor(() -> bar().m_suggestions.size() > 2);
		// Two dictionary entries come first, so the online entry for "computer" is at index 2.
		assertEquals("[city, day, computer]", bar().m_suggestions.toString());
		Host.tapCandidate(bar(), 2);
		assertEquals("компьютер", Host.nextStarted().getStringExtra("trg_word"));
	}

	@Test
	public void aFailedLookupIsAskedAgain() throws Exception {
		// The first lookup fails with no server, and the second gets an answer with no terms. The
		// third, from the real server, must still reach the bar, so neither earlier outcome may
		// block the word.
		server.stop();
		type("phone");
		Host.settle(2000);
		// sized is true, so this answer is sent with a Content-Length.
		com.sun.net.httpserver.HttpServer empty = Host.serve("{\"dict\":[{\"terms\":[]}],\"sentences\":[]}", true);
		Host.setting(GxxxleTranslator.URL_SETTING, Host.url(empty));
		type("phone");
		Host.settle(2000);
		empty.stop(0);
		server = new TranslateServer();
		Host.setting(GxxxleTranslator.URL_SETTING, server.url());
		type("phone");
		Host.waitFor(() -> bar().m_suggestions.size() > 1);
		Host.tapCandidate(bar(), 1);
		assertEquals("телефон", Host.nextStarted().getStringExtra("trg_word"));
	}

	@Test
	public void enterOpensTheNearestCard() {
		type("serendipity");
		enter();
		Intent card = Host.nextStarted();
		// "serendipity" has no entry, so Enter opens the card of "sleep" in language 9.
		assertEquals(dict.find("sleep", true, false), card.getIntExtra(Utility.WORD, -1));
		assertEquals(9, card.getIntExtra(Utility.LANG, -1));
	}

	@Test
	public void anEmptySearchOpensNothing() {
		type("cat");
		// Clearing the field must also clear the suggestions, and Enter on an empty field must
		// queue no intent.
		type("");
		assertTrue(bar().m_suggestions.isEmpty());
		enter();
		assertNull(Host.nextStarted());
	}

	@Test
	public void directionButtonSwapsAndStoresThePair() {
		main.get().findViewById(R.id.btnDir).performClick();
		assertEquals(eLang.LANG_RUSSIAN, dict.getLanguageCode(false));
		// After the swap Russian is the source, so code 25 is stored under "source" and the hint
		// shows Russian first.
		assertEquals(25, Host.context().getSharedPreferences("preferences", 0).getInt("source", 0));
		assertEquals("Russian → English", field().getHint().toString());
		// The menu item does the same swap, so English becomes the source again.
		shadowOf(main.get()).clickMenuItem(R.id.menu_direction);
		assertEquals(eLang.LANG_ENGLISH, dict.getLanguageCode(false));
	}

	@Test
	public void bottomButtonsOpenTheirScreens() {
		// "ca" is typed first so the search screen receives it as SearchView.paramText.
		type("ca");
		main.get().findViewById(R.id.btnPSearch).performClick();
		Intent search = Host.nextStarted();
		assertEquals(SearchView.class.getName(), search.getComponent().getClassName());
		assertEquals("ca", search.getStringExtra(SearchView.paramText));
		main.get().findViewById(R.id.btnHistory).performClick();
		assertEquals(HistoryView.class.getName(), Host.nextStarted().getComponent().getClassName());
		main.get().findViewById(R.id.btnPrefs).performClick();
		assertEquals(Settings.class.getName(), Host.nextStarted().getComponent().getClassName());
	}

	private void drawerItem(long option) {
		// The home item opens the drawer, and the item is then found by its id rather than its
		// position. The test fails if no item has that id.
		shadowOf(main.get()).clickMenuItem(android.R.id.home);
		ListView drawer = (ListView) main.get().findViewById(R.id.left_drawer);
		assertTrue(drawer.isShown());
		for (int i = 0; i < drawer.getAdapter().getCount(); ++i)
			if (drawer.getAdapter().getItemId(i) == option) {
				shadowOf(drawer).performItemClick(i);
				return;
			}
		fail("no drawer item " + option);
	}

	@Test
	public void drawerOptionsOpenTheirScreens() {
		drawerItem(AdapterDrawerList.OPT_PREFS);
		assertEquals(Settings.class.getName(), Host.nextStarted().getComponent().getClassName());
		drawerItem(AdapterDrawerList.OPT_ABOUT);
		assertEquals(About.class.getName(), Host.nextStarted().getComponent().getClassName());
		drawerItem(AdapterDrawerList.OPT_TV);
		AlertDialog voices = (AlertDialog) ShadowDialog.getLatestDialog();
		// The OPT_TV dialog is expected to list two entries.
		assertEquals(2, voices.getListView().getAdapter().getCount());
	}

	@Test
	public void drawerLanguageChoiceChangesThePair() {
		drawerItem(AdapterDrawerList.OPT_SRC_LNG);
		AlertDialog langs = (AlertDialog) ShadowDialog.getLatestDialog();
		ListView list = langs.getListView();
		// The dialog lists five languages. Choosing German as the source keeps Russian as the
		// target and stores code 7, and the first drawer row then shows German.
		assertEquals(5, list.getAdapter().getCount());
		for (int i = 0; i < list.getAdapter().getCount(); ++i)
			if (((Settings.SLang) list.getAdapter().getItem(i)).m_code == eLang.LANG_GERMAN.value)
				shadowOf(list).performItemClick(i);
		assertEquals(eLang.LANG_GERMAN, dict.getLanguageCode(false));
		assertEquals(eLang.LANG_RUSSIAN, dict.getLanguageCode(true));
		assertEquals(7, Host.context().getSharedPreferences("preferences", 0).getInt("source", 0));
		ListView drawer = (ListView) main.get().findViewById(R.id.left_drawer);
		assertEquals("German", ((ListItem) drawer.getAdapter().getItem(0)).m_descr);

		// German is now picked as the target while it is also the source, and the assertions
		// expect the pair to swap to Russian → German.
		drawerItem(AdapterDrawerList.OPT_DST_LNG);
		list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		for (int i = 0; i < list.getAdapter().getCount(); ++i)
			if (((Settings.SLang) list.getAdapter().getItem(i)).m_code == eLang.LANG_GERMAN.value)
				shadowOf(list).performItemClick(i);
		assertEquals(eLang.LANG_RUSSIAN, dict.getLanguageCode(false));
		assertEquals(eLang.LANG_GERMAN, dict.getLanguageCode(true));
	}

	@Test
	public void historyAndCacheSurviveARestart() {
		type("phone");
		Host.waitFor(() -> Main.cache.count() > 0);
		// The card for "cat" is started so that an entry is written to the history before Main is
		// destroyed.
		Host.start(cardFor("cat"));
		main.pause().stop().destroy();
		// Both lists are emptied in memory after destroy, so whatever the relaunch shows must have
		// been read back from storage.
		Main.history.clear();
		Main.cache.clear();
		main = Host.launch(null);
		assertEquals(dict.find("cat", true, false), Main.history.get().lastElement().word);
		assertEquals("+телефон", Main.cache.find(9, 25, "phone"));
	}

	private Intent cardFor(String word) {
		// Language 9 is passed with the dictionary index of the word, and the intent that openCard
		// queues is returned.
		Utility.openCard(main.get(), dict.find(word, true, false), 9);
		return Host.nextStarted();
	}

	@Test
	public void popupShowsWhenDueUnlessSkipped() {
		// The launch in setup queued nothing, since no show date was stored yet.
		assertNull(Host.nextStarted());
		// A show date of 1 ms lies in the past, so the popup becomes due at the next launch unless
		// the isPopUpUpdateSkip extra is true.
		Host.context().getSharedPreferences("preferences", 0).edit().putLong(Popup.NEXT_SHOW_DATE, 1).commit();
		Intent skip = new Intent().putExtra("isPopUpUpdateSkip", true);
		Host.launch(skip);
		assertNull(Host.nextStarted());
		Host.launch(null);
		assertEquals(Popup.class.getName(), Host.nextStarted().getComponent().getClassName());
	}
}
