/*
 * One pronunciation of a word, with the meanings grouped under it.
 */
package com.jaldeno.ut;

public final class Transcription
{
	public String m_Transcription;
	public POSElement[] m_Meanings;
}
