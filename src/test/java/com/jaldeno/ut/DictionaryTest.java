/*
 * Checks the dictionary engine directly after Main has set it up for the default English to
 * Russian pair. The tests cover lookups in both lists, translation records, spelling suggestions,
 * partial search, pair changes, pruning of entries without translations, voice-entry mapping and
 * sound generation. All tests share the instance from Dictionary.get(), some change its pair, and
 * start launches Main before each test.
 */
package com.jaldeno.ut;

import static org.junit.Assert.*;

import java.io.RandomAccessFile;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The native engine through Dictionary, as Main sets it up for the default pair.
 */
@RunWith(RobolectricTestRunner.class)
public class DictionaryTest {
	private Dictionary dict;

	@Before
	public void start() {
		Host.launch(null);
		dict = Dictionary.get();
	}

	private int en(String word) {
		// Looks a word up in the current source list, which is English unless a test has reversed
		// the pair.
		return dict.find(word, true, false);
	}

	@Test
	public void initializesTheDefaultPair() {
		assertTrue(dict.isInited());
		assertEquals(eLang.LANG_ENGLISH, dict.getLanguageCode(false));
		assertEquals(eLang.LANG_RUSSIAN, dict.getLanguageCode(true));
		assertEquals("ru", dict.GetShortLngName(25));
		assertEquals(1251, dict.NgetCodePage(true));
		assertEquals("", dict.GetShortLngName(eLang.LANG_ITALIAN.value));
		assertEquals(eLang.LANG_MALTESE, eLang.fromAbbr3("mlt"));
	}

	@Test
	public void findsEntriesInBothLists() {
		assertEquals("cat", dict.getEntry(dict.find("CAT", true, false), false));
		// find with true ignores case while find_exact does not: CAT is found by find but gives -1
		// from find_exact.
		assertEquals(-1, dict.find_exact("CAT", true, false));
		assertEquals(en("cat"), dict.find_exact("cat", true, false));
		assertEquals("кошка", dict.getEntry(dict.find("КОШКА", true, true), true));
		// With false, find returns the nearest position even without a match, so ci gives city and
		// zzz gives the last entry. With true, computer gives -1.
		assertEquals("city", dict.getEntry(dict.find("ci", false, false), false));
		assertEquals(-1, dict.find("computer", true, false));
		assertEquals(dict.getCount(false) - 1, dict.find("zzz", false, false));
	}

	@Test
	public void translatesIntoNestedRecords() {
		WordRecord cat = dict.translate(en("cat"));
		assertEquals("cat", cat.m_Word);
		assertEquals(en("cat"), cat.m_DictId);
		assertEquals("kæt", cat.m_Transcriptions[0].m_Transcription);
		POSElement noun = cat.m_Transcriptions[0].m_Meanings[0];
		assertEquals("n", dict.getPOF(noun.m_POFS - 1));
		assertEquals(2, noun.m_Translations.length);
		Translation koshka = noun.m_Translations[0];
		assertEquals("кошка", koshka.m_Translation);
		// Gender codes render through CardView.getSex, here as "[f] " with its trailing space.
		assertEquals("[f] ", CardView.getSex(koshka.m_Sex));
		assertEquals("koshka", koshka.m_Romanisation);
		assertEquals("кошка", dict.getEntry(koshka.m_DictId, true));

		// bank has two meanings under one transcription, while read has two transcriptions with
		// different parts of speech.
		assertEquals(2, dict.translate(en("bank")).m_Transcriptions[0].m_Meanings.length);
		WordRecord read = dict.translate(en("read"));
		assertEquals("riːd", read.m_Transcriptions[0].m_Transcription);
		assertEquals("rɛd", read.m_Transcriptions[1].m_Transcription);
		assertEquals("adj", dict.getPOF(read.m_Transcriptions[1].m_Meanings[0].m_POFS - 1));

		// After Reverse the Russian list is the source, so find with reverse false reads it.
		dict.Reverse();
		WordRecord mir = dict.translate(dict.find("мир", true, false));
		assertEquals("mir", mir.m_Roman);
		assertEquals("peace", mir.m_Transcriptions[0].m_Meanings[0].m_Translations[0].m_Translation);
		assertEquals("world", mir.m_Transcriptions[0].m_Meanings[1].m_Translations[0].m_Translation);
		// An entry can have no translations at all.
		assertEquals(0, dict.translate(dict.find("дача", true, false)).getTransCount());
	}

	@Test
	public void spellsTheNearestEntries() {
		assertEquals(en("cat"), dict.spell("cat")[0]);
		int[] wor = dict.spell("wor");
		assertEquals(en("word"), wor[0]);
		assertEquals(en("world"), wor[1]);
		assertEquals(en("house"), dict.spell("hause")[0]);
		// Even a string close to no entry still yields suggestions.
		assertArrayEquals(new int[] { en("peace"), en("quickly") }, dict.spell("qqqqqqqq"));
	}

	@Test
	public void partialSearchKeepsEntriesWithTranslations() {
		int[] all = dict.partialSearch("ar", 10);
		assertTrue(Arrays.toString(all), contains(all, en("aardvark")));
		int[] kept = dict.partialSearchNotEmptyTrans("ar", 10);
		assertFalse(contains(kept, en("aardvark")));
		assertTrue(contains(kept, en("dictionary")));
		// Returns null, not an empty array, when nothing matches.
		assertNull(dict.partialSearchNotEmptyTrans("qqq", 10));
	}

	private static boolean contains(int[] a, int v) {
		for (int x : a)
			if (x == v)
				return true;
		return false;
	}

	@Test
	public void changesAndReversesThePair() {
		assertTrue(dict.ChangePair(eLang.LANG_GERMAN.value, eLang.LANG_FRENCH.value, false));
		// A second call with the same pair returns false, and so does a pair with one language on
		// both sides.
		assertFalse(dict.ChangePair(eLang.LANG_GERMAN.value, eLang.LANG_FRENCH.value, false));
		assertEquals("chat", dict.translate(dict.find("Katze", true, false)).m_Transcriptions[0].m_Meanings[0].m_Translations[0].m_Translation);
		assertTrue(dict.Reverse());
		assertEquals(eLang.LANG_FRENCH, dict.getLanguageCode(false));
		assertEquals("Katze", dict.translate(dict.find("chat", true, false)).m_Transcriptions[0].m_Meanings[0].m_Translations[0].m_Translation);
		assertFalse(dict.ChangePair(eLang.LANG_FRENCH.value, eLang.LANG_FRENCH.value, false));
	}

	@Test
	public void prunesEntriesWithoutTranslations() {
		assertEquals(en("apple"), dict.getFirstNotEmptyTrans());
		// NotEmptyTrans is seeded with entries that lack translations. The getters skip those
		// entries and remove them from the list.
		dict.NotEmptyTrans.add(0, en("aardvark"));
		assertEquals(en("apple"), dict.getFirstNotEmptyTrans());
		dict.NotEmptyTrans.add(1, en("serendipity"));
		dict.NotEmptyTrans.add(1, en("aardvark"));
		assertEquals(en("bank"), dict.getSecondNotEmptyTrans());
		assertEquals(en("bank"), (int) dict.NotEmptyTrans.get(1));
		assertEquals(en("write"), dict.getLastNotEmptyTrans());
		assertFalse(dict.NotEmptyTrans.contains(en("aardvark")));
		// findNotEmptyTrans moves from serendipity to the next entry with translations, sleep, and
		// drops serendipity from the list. A word that is not found gives -1.
		assertEquals(en("sleep"), dict.findNotEmptyTrans("serendipity", true, 1, false));
		assertFalse(dict.NotEmptyTrans.contains(en("serendipity")));
		assertEquals(-1, dict.findNotEmptyTrans("computer", true, 1, false));
	}

	@Test
	public void mapsEntriesToVoiceRecords() {
		Dictionary.TVEntry e = Dictionary.getTVEntry(en("cat"), false, 0);
		assertEquals(0, e.file);
		// The voice index is the entry id plus one. Any other value for the third argument, or an
		// id of -1, gives null.
		assertEquals(en("cat") + 1, e.index);
		assertNull(Dictionary.getTVEntry(en("cat"), false, 1));
		assertNull(Dictionary.getTVEntry(-1, false, 0));
	}

	@Test
	public void speaksAndDecodesVoices() throws Exception {
		assertTrue(loud(dict.genTTS(en("cat"), false)));
		assertTrue(loud(dict.genTTS(dict.find("кошка", true, true), true)));

		AMRPlayer bank = new AMRPlayer();
		assertTrue(bank.open("stubs/voices/db_9.amr"));
		// The same id-plus-one index finds the entry's frame block in the voice bank file.
		AMRPlayer.snd_desc desc = bank.find(en("cat") + 1);
		byte[] frames = new byte[desc.size];
		try (RandomAccessFile f = new RandomAccessFile("stubs/voices/db_9.amr", "r")) {
			f.seek(desc.offset);
			f.readFully(frames);
		}
		short[] pcm = dict.genAMR(frames);
		// Decoded output is a whole multiple of 320 samples. A null input and a one-byte buffer
		// both give null.
		assertEquals(0, pcm.length % 320);
		assertTrue(loud(pcm));
		assertNull(dict.genAMR(null));
		assertNull(dict.genAMR(new byte[] { (byte) 0x50 }));
	}

	private static boolean loud(short[] pcm) {
		int peak = 0;
		for (short s : pcm)
			peak = Math.max(peak, Math.abs(s));
		// Output counts as sound only with more than 1000 samples and a peak above 1000, so
		// silence or a short buffer fails.
		return pcm.length > 1000 && peak > 1000;
	}
}
