/*
 * One translated word, with its gender code and its romanised spelling.
 */
package com.jaldeno.ut;

public final class Translation
{
	/**
	 * Id of the translated word in the other direction's list.
	 */
	public int m_DictId;
	public String m_Translation;
	public int m_Sex;
	public int m_RomId;
	public String m_Romanisation;
}
