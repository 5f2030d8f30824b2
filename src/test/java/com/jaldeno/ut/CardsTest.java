/*
 * Robolectric tests that drive the app's screens through the same intents the app starts. Each
 * test first launches Main, which initialises the dictionary for the default pair, and then opens
 * cards, the user-translation editor, the history, search, the word list and the upgrade screen.
 * Host starts activities and hands back the intent each action started, so the steps follow the
 * order the app produces them. 9 is the source code of the default pair and 25 its Russian side,
 * matching the links the pages carry. User-translations mode is switched on by writing its
 * preference and launching Main again.
 */
package com.jaldeno.ut;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.ContextMenu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

/**
 * The cards and lists, opened as the app opens them.
 */
@RunWith(RobolectricTestRunner.class)
public class CardsTest {
	private ActivityController<Main> main;
	private Dictionary dict;

	@Before
	public void start() {
		main = Host.launch(null);
		dict = Dictionary.get();
	}

	private void userTranslationsMode() {
		// Settings.load reads this key in Main.onCreate, so Main is launched again for it to take
		// effect.
		Host.context().getSharedPreferences("preferences", 0).edit().putBoolean("editable_dict", true).commit();
		main = Host.launch(null);
	}

	private int id(String word, boolean reverse) {
		return dict.find(word, true, reverse);
	}

	private CardView card(String word, int lang) {
		// A word whose language is not the current source is looked up in the target list.
		Utility.openCard(main.get(), id(word, lang != dict.getLanguageCode(false).value), lang);
		return Host.start(Host.nextStarted());
	}

	private static String page(Activity card) {
		return Host.page(card, R.id.webView1);
	}

	@Test
	public void cardShowsTheEntry() {
		String page = page(card("cat", 9));
		// Every part must appear on the page: headword, transcription, part-of-speech tag, gender
		// tag, translations, romanisation and the say links. Each say link carries the entry id in
		// its own list and that list's language.
		for (String part : new String[] { "cat", "kæt", "[n]", "[f] ", "кошка", "koshka", "кот",
				"say&word=" + id("cat", false) + "&lang=9", "say&word=" + id("кошка", true) + "&lang=25" })
			assertTrue(part, page.contains(part));
	}

	@Test
	public void translationOpensItsCardAndBackRestoresTheDirection() {
		CardView cat = card("cat", 9);
		Host.tapLink(cat, R.id.webView1, Host.link(cat, R.id.webView1, "view&word=" + id("кошка", true) + "&lang=25"));
		CardView koshka = Host.start(Host.nextStarted());
		// Opening a Russian card turns the pair around, and leaving that card turns it back.
		assertEquals(eLang.LANG_RUSSIAN, dict.getLanguageCode(false));
		assertTrue(page(koshka).contains(">cat<"));
		koshka.onBackPressed();
		assertEquals(eLang.LANG_ENGLISH, dict.getLanguageCode(false));
	}

	@Test
	public void prevAndNextStepThroughTheEntries() {
		CardView card = card("apple", 9);
		// apple is the first entry with translations and write is the last, as DictionaryTest's
		// pruning checks show. So Prev is off on apple and Next is off on write.
		assertFalse(card.findViewById(R.id.btnPrev).isEnabled());
		card.findViewById(R.id.btnNext).performClick();
		assertTrue(page(card).contains(">bank<"));
		assertFalse(page(card).contains(">apple<"));
		assertTrue(card.findViewById(R.id.btnPrev).isEnabled());
		shadowOf(card).clickMenuItem(R.id.menu_prev);
		assertTrue(page(card).contains(">apple<"));
		assertFalse(card.findViewById(R.id.btnPrev).isEnabled());

		assertFalse(card("write", 9).findViewById(R.id.btnNext).isEnabled());
	}

	private CardViewUserMode editor(CardView card) {
		Host.tapLink(card, R.id.webView1, Host.link(card, R.id.webView1, "view_um"));
		return Host.start(Host.nextStarted());
	}

	private void add(CardViewUserMode editor, String text, int pos) {
		((EditText) editor.findViewById(R.id.editTextTranslate)).setText(text);
		((Spinner) editor.findViewById(R.id.spinnerPartOfSpeech)).setSelection(pos);
		editor.findViewById(R.id.btnYes).performClick();
	}

	private static String rows(Activity editor) {
		ListView list = (ListView) editor.findViewById(R.id.wordList_um);
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < list.getAdapter().getCount(); ++i)
			b.append(((TextView) list.getAdapter().getView(i, null, list)).getText().toString().replace('\u00a0', ' ').trim()).append('|');
		return b.toString();
	}

	@Test
	public void userTranslationsShowInBothDirections() throws Exception {
		userTranslationsMode();
		Utility.openCard(main.get(), id("дача", true), 25);
		ActivityController<CardView> dacha = Robolectric.buildActivity(CardView.class, Host.nextStarted()).setup();
		CardViewUserMode editor = editor(dacha.get());
		add(editor, "house", 9);
		// While the Russian card is open the pair is reversed, so id with reverse false reads the
		// Russian list. The file name joins both language codes and that id.
		File trans = new File(Utility.getCardPath(Host.context(), false), "25_9_" + id("дача", false) + ".trans");
		assertEquals("house\tN \t\t@\n", new String(Files.readAllBytes(trans.toPath()), StandardCharsets.UTF_8));
		editor.onBackPressed();
		// A fresh editor built from the same intent shows the saved row.
		assertEquals("N house|", rows(Robolectric.buildActivity(CardViewUserMode.class, editor.getIntent()).setup().get()));

		// Pausing and resuming the card makes it show the new translation.
		dacha.pause().resume();
		String page = page(dacha.get());
		assertTrue(page.contains(">house<"));
		assertTrue(page.contains("word=" + id("house", true) + "&lang=9"));
		dacha.get().onBackPressed();
		assertEquals(eLang.LANG_ENGLISH, dict.getLanguageCode(false));
		// The house card lists дача, so the user translation also shows from the English side.
		assertTrue(page(card("house", 9)).contains(">дача<"));
	}

	@Test
	public void editorAddsEditsAndDeletesRows() {
		userTranslationsMode();
		CardViewUserMode editor = editor(card("aardvark", 9));
		View yes = editor.findViewById(R.id.btnYes);
		EditText field = (EditText) editor.findViewById(R.id.editTextTranslate);
		// Yes is enabled only while the field holds text.
		assertFalse(yes.isEnabled());
		field.setText("x");
		assertTrue(yes.isEnabled());
		field.setText("");
		assertFalse(yes.isEnabled());

		add(editor, "муравьед", 9);
		add(editor, "трубкозуб", 9);
		assertEquals("N муравьед|N трубкозуб|", rows(editor));
		ListView list = (ListView) editor.findViewById(R.id.wordList_um);
		// Tapping a row loads it into the field, and the next Yes replaces that row instead of
		// adding a new one.
		shadowOf(list).performItemClick(0);
		assertEquals("муравьед", field.getText().toString());
		field.setText("муравьедик");
		editor.findViewById(R.id.btnYes).performClick();
		assertEquals("N муравьедик|N трубкозуб|", rows(editor));

		shadowOf(list).performItemClick(0);
		// The menu item carries the menu info for row 0, as a long press on that row would.
		final AdapterView.AdapterContextMenuInfo first = new AdapterView.AdapterContextMenuInfo(list.getChildAt(0), 0, 0);
		editor.onContextItemSelected(new RoboMenuItem(R.id.menu_delete) {
			@Override
			public ContextMenu.ContextMenuInfo getMenuInfo() {
				return first;
			}
		});
		assertEquals("N трубкозуб|", rows(editor));
		add(editor, "ориктероп", 9);
		// After the delete, Yes adds a row rather than overwriting the one that is left.
		assertEquals(2, list.getAdapter().getCount());
		assertTrue(rows(editor).contains("трубкозуб"));
	}

	@Test
	public void onlineCardLinksWordsTheDictionaryHolds() {
		Utility.openCardInternetMode(main.get(), "good", "хороший; добрый", 9);
		Activity good = Host.start(Host.nextStarted());
		String page = page(good);
		// The online text separates translations with "; ", and хороший, which the dictionary
		// holds, is linked to its entry.
		assertTrue(page.contains("view&word=" + id("хороший", true) + "&lang=25"));
		assertTrue(page.contains("добрый"));
		// The online result enters the history with 25 as its target language.
		assertEquals(25, Main.history.get().lastElement().lang_trg);

		userTranslationsMode();
		Utility.openCardInternetMode(main.get(), "is", "есть", 9);
		// In user-translations mode the online card offers a link to add the result.
		assertTrue(page(Host.start(Host.nextStarted())).contains("view_um_add"));
	}

	@Test
	public void historyListsNewestFirstReopensAndClears() {
		card("cat", 9);
		card("dog", 9);
		Utility.openCardInternetMode(main.get(), "phone", "телефон", 9);
		Host.start(Host.nextStarted());
		// Destroying Main runs onPause, which writes the history. Clearing the list in memory and
		// launching again shows that the entries come back from the file.
		main.pause().stop().destroy();
		Main.history.clear();
		main = Host.launch(null);

		main.get().findViewById(R.id.btnHistory).performClick();
		HistoryView history = Host.start(Host.nextStarted());
		// Newest first: the online entry, opened last, heads the list.
		assertEquals("phone|dog|cat|", rows(history, R.id.wordList));
		ListView list = (ListView) history.findViewById(R.id.wordList);
		shadowOf(list).performItemClick(0);
		Intent phone = Host.nextStarted();
		// The online entry reopens with its stored translation in the intent.
		assertEquals("телефон", phone.getStringExtra("trg_word"));

		history = Host.start(new Intent(Host.context(), HistoryView.class));
		history.findViewById(R.id.btnClear).performClick();
		assertEquals(0, ((ListView) history.findViewById(R.id.wordList)).getAdapter().getCount());
		// Clear empties the shared Main.history, not only the list on screen.
		assertEquals(0, Main.history.count());

		Main.history.push("good morning", "доброе утро", 9);
		main.pause().stop().destroy();
		main = Host.launch(null);
		// An entry pushed directly survives a destroy and relaunch in the same way.
		assertEquals("доброе утро", Main.history.get(0).trg_word);
	}

	private static String rows(Activity screen, int list) {
		ListView lv = (ListView) screen.findViewById(list);
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < lv.getAdapter().getCount(); ++i)
			b.append(((TextView) lv.getAdapter().getView(i, null, lv)).getText()).append('|');
		return b.toString();
	}

	@Test
	public void searchListsEntriesContainingTheText() {
		ActivityController<SearchView> screen = Robolectric.buildActivity(SearchView.class,
				new Intent(Host.context(), SearchView.class).putExtra(SearchView.paramText, "oo")).setup();
		final SearchView search = screen.get();
		// Counted before pausing, so the check shows that resuming does not add another text
		// watcher each time.
		int watchers = shadowOf((EditText) search.findViewById(R.id.searchString)).getWatchers().size();
		screen.pause().resume().pause().resume();
		assertEquals(watchers, shadowOf((EditText) search.findViewById(R.id.searchString)).getWatchers().size());
		// The search fills the list later, so the test waits until rows appear before reading
		// them.
		Host.waitFor(() -> ((ListView) search.findViewById(R.id.wordList)).getAdapter().getCount() > 0);
		// Every entry containing "oo", in list order.
		assertEquals("book|good|moon|school|", rows(search, R.id.wordList));
		shadowOf((ListView) search.findViewById(R.id.wordList)).performItemClick(1);
		assertEquals(id("good", false), Host.nextStarted().getIntExtra(Utility.WORD, -1));
		shadowOf(search).clickMenuItem(R.id.menu_history);
		assertEquals(HistoryView.class.getName(), Host.nextStarted().getComponent().getClassName());
		// Opening the history from search also finishes the search screen.
		assertTrue(search.isFinishing());
	}

	@Test
	public void wordListOpensEveryEntry() {
		WordList words = Robolectric.buildActivity(WordList.class).setup().get();
		// The list holds every source entry and a position equals its entry id, so item 6 opens
		// entry 6.
		assertEquals(dict.getCount(false), words.getListView().getAdapter().getCount());
		shadowOf(words.getListView()).performItemClick(6);
		assertEquals(6, Host.nextStarted().getIntExtra(Utility.WORD, -1));
	}

	@Test
	public void upgradeScreenActsAndStaysUnpaid() {
		Utility.goToUpdate(main.get());
		Intent direct = Host.nextStarted();
		assertTrue(direct.getBooleanExtra(UpdateApp.paramDirectPurchase, false));
		Host.start(direct);
		// Running the direct-purchase screen leaves m_lite_protection false.
		assertFalse(Defines.m_lite_protection);

		UpdateApp upgrade = Robolectric.buildActivity(UpdateApp.class).setup().get();
		assertEquals("ENG-188", ((TextView) upgrade.findViewById(R.id.btn_lang_pair)).getText().toString());
		upgrade.findViewById(R.id.btn_buy_full).performClick();
		// Buying returns to Main, while starting the lite version only closes the screen.
		assertEquals("com.jaldeno.ut.Main", Host.nextStarted().getComponent().getClassName());
		upgrade.findViewById(R.id.btn_start_lite).performClick();
		assertTrue(upgrade.isFinishing());
	}
}
