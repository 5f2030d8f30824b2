/*
 * One part of speech under a pronunciation, holding its translations.
 */
package com.jaldeno.ut;

public final class POSElement
{
	/**
	 * Part of speech, one above the index that Dictionary.getPOF takes.
	 */
	public int m_POFS;
	public int m_Sex;
	public Translation[] m_Translations;
}
