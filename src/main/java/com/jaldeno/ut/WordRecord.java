/*
 * Holds one word with its romanised form, dictionary id and transcriptions; getTransCount adds up
 * the translation arrays of every meaning in every transcription.
 */
package com.jaldeno.ut;

public final class WordRecord
{
	public String m_Word;
	public String m_Roman;
	public int m_DictId;
	public Transcription[] m_Transcriptions;

	/**
	 * For example, two meanings holding 2 and 3 translations give 5; a null array at any level
	 * throws NullPointerException.
	 */
	public int getTransCount()
	{
		int translation_cnt = 0;

		for(Transcription t : m_Transcriptions)
			for(POSElement m : t.m_Meanings)
				translation_cnt += m.m_Translations.length;

		return translation_cnt;
	}
}
