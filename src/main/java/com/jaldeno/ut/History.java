/*
 * Keeps translation history in memory as records of two kinds: a dictionary word index with its
 * source language, or a source/target text pair with languages. Records are kept in insertion
 * order with the newest at the end. Most push variants move a matching record to the end; the
 * four-argument one skips exact duplicates. reload and store read and write the same tab-separated
 * file, preferring the card path over the app's files directory. find and get return the first
 * record that matches on languages and source text.
 */
package com.jaldeno.ut;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Stack;

public class History {

	/**
	 * Used as an ordered list; callers index it directly through get(), and HistoryView keeps
	 * positions into it.
	 */
	private final Stack<Record> sRecords = new Stack<Record>();

	public class Record {
		/**
		 * Word record: both texts are "" and lang_trg is -1, and store writes them as such.
		 */
		public Record(int _word, int _lang_src) {
			word = _word;
			lang_src = _lang_src;
			lang_trg = -1;			
			src_word = "";
			trg_word = "";
		}
		/**
		 * Text record with no target language; lang_trg stays -1.
		 */
		public Record(String src_word_, String trg_word_, int _lang_src) {
			word = -1;
			lang_src = _lang_src;
			lang_trg = -1;
			src_word = src_word_;
			trg_word = trg_word_;
		}		
		public Record(String src_word_, String trg_word_, int _lang_src, int _lang_trg) {
			word = -1;
			lang_src = _lang_src;
			lang_trg = _lang_trg;
			src_word = src_word_;
			trg_word = trg_word_;
		}		
		final public int word;
		final public int lang_src;
		final public int lang_trg;
		final public String src_word;
		final public String trg_word;
	} // class Record {

	/**
	 * Removes only the first record with the same word and language, then appends, so pushing
	 * again moves that word to the newest position.
	 */
	public void push(int _word, int _lang) {
		for (Record el : sRecords) {
			if( el.word == _word && el.lang_src == _lang) {
				sRecords.remove(el);
				break;
			}			
		}
		sRecords.add(new Record(_word, _lang));
	}

	/**
	 * An exact duplicate leaves the list unchanged and is not moved. The check runs only when both
	 * texts are non-empty, so records with an empty text are always appended.
	 */
	public void push(String src_word_, String trg_word_, int _lang_src, int _lang_trg) {
		if( src_word_.length() > 0 && trg_word_.length() > 0 )
			for (Record el : sRecords) {
				if( el.src_word.equals(src_word_) && el.trg_word.equals(trg_word_) && el.lang_src == _lang_src && el.lang_trg == _lang_trg) {
					return;
				}			
			}
		sRecords.add(new Record(src_word_, trg_word_, _lang_src, _lang_trg));
	}
	/**
	 * The match ignores lang_trg; the matching record is removed and appended again as the newest.
	 */
	public void push(String src_word_, String trg_word_, int _lang) {
		for (Record el : sRecords) {
			if( el.src_word.equals(src_word_) && el.trg_word.equals(trg_word_) && el.lang_src == _lang) {
				sRecords.remove(el);
				break;
			}			
		}
		sRecords.add(new Record(src_word_, trg_word_, _lang));
	}

	public Stack<Record> get() { return sRecords; }
	public Record get(final int id) { return sRecords.get(id); }

	public void clear() { sRecords.clear(); }
	public int count() { return sRecords.size();	}
	
	/**
	 * Clears first. If either file exists, the card copy is read when present and the memory copy
	 * otherwise; if neither exists, an empty file is created on the card, or in memory when that
	 * fails.
	 */
	public void reload(String cacheFile)
	{
		clear();
		String SDCPath = Utility.getCardPath(Main.getAppContext(), false) + "/";
		String MEMPath = Main.getAppContext().getFilesDir() + "/";
		
		File fileSD = new File(SDCPath+cacheFile);
		File fileMEM = new File(MEMPath+cacheFile);
		
		boolean SDCardExists = fileSD.exists();
		boolean memoryExists = fileMEM.exists();

		if(SDCardExists || memoryExists) {
			File fileStore = new File(SDCPath, cacheFile);
			
			if(SDCardExists)
			{
				if(fileStore.exists())
					fileStore = new File(SDCPath, cacheFile);
				else
					fileStore = new File(MEMPath, cacheFile);	
			}
			else
				fileStore = new File(MEMPath, cacheFile);	
			
			try {
				FileReader fRd = new FileReader(fileStore);
				if (fRd != null) {
					BufferedReader reader = new BufferedReader(fRd);
					String str;
					while ((str = reader.readLine()) != null) {
						String _src = "";
						String _trg = "";
						int _lng_src = -1, _lng_trg = -1, _word = -1;
						try {
							// Fields are lang_src, lang_trg, src, trg and word, separated by tabs;
							// store adds a trailing "@" field that is not read. A parse error
							// keeps the fields read before it and leaves the rest at their
							// defaults.
							String[] parts = str.split("\t");
							_lng_src = Integer.parseInt(parts[0]);
							_lng_trg = Integer.parseInt(parts[1]);
							_src = parts[2];
							_trg = parts[3];
							_word = Integer.parseInt(parts[4]);
						} catch (Exception e) { 
							
						}
						// Example: "2\t-1\t\t\t15\t@" has empty texts, so it becomes word record
						// 15 with language 2. Lines that fit neither kind are skipped.
						if(_lng_src >= 0 && _src.length() != 0 && _trg.length() != 0)
						{
							sRecords.add(new Record(_src, _trg, _lng_src, _lng_trg));
						}
						else
							if(_word > -1 && _lng_src > -1)
								sRecords.add(new Record(_word, _lng_src));
					}
					reader.close();
					fRd.close();
				}
			} catch (Throwable e) { /* nothing */ }
		}
		else
		{
			boolean cr = false;
			try { cr = fileSD.createNewFile(); } catch (IOException e) { /* nothing */ }
			if(!cr)
				try { fileMEM.createNewFile();} catch (IOException e) { /* nothing */ }
		}
	}

	/**
	 * Picks the file the same way reload does: the card copy if it exists, otherwise memory. When
	 * neither exists it creates one on the card, or falls back to memory.
	 */
	public void store(String cacheFile)
	{
		String SDCPath = Utility.getCardPath(Main.getAppContext(), false) + "/";
		String MEMPath = Main.getAppContext().getFilesDir() + "/";

		File fileSD = new File(SDCPath+cacheFile);
		File fileMEM = new File(MEMPath+cacheFile);
		
		File fileStore;
		boolean SDCardExists = fileSD.exists();
		boolean memoryExists = fileMEM.exists();

		fileStore = new File(SDCPath, cacheFile);
		
		if(SDCardExists || memoryExists) {
			if(!SDCardExists || !fileStore.exists())
				fileStore = new File(MEMPath, cacheFile);
		} else {
			boolean cr = false;
			try { cr = fileSD.createNewFile(); } catch (IOException e) { /* nothing */ }
			if(!cr) {
				try {
					fileMEM.createNewFile();
					fileStore = new File(MEMPath, cacheFile);
				} catch (IOException e) { /* nothing */ }
			}
		}
		
		// When no file could be created nothing is written. Otherwise the file is deleted and
		// created again before appending, so it holds only the current records, oldest first.
		if (fileStore.exists())
		{
			try {
				fileStore.delete();
				fileStore.createNewFile();
				try (FileWriter wfile = new FileWriter(fileStore, true)) {
					for (Record el : sRecords) { 
						wfile.append(String.valueOf(el.lang_src)+"\t"+ String.valueOf(el.lang_trg)+"\t"+
									el.src_word + "\t"+ el.trg_word + "\t" +
									String.valueOf(el.word) + "\t"+"@\n");	
					}
					wfile.flush();
					wfile.close();
				} catch (IOException e) { e.printStackTrace(); }
			} catch (Throwable e) { 
				
			}
		}
	}

	/**
	 * Returns the target text of the first record matching both languages and the source text, or
	 * "" when none matches.
	 */
	public String find(int _lang_src, int _lang_trg, String src_word_) {
		for (Record el : sRecords) {
			if( el.src_word.equals(src_word_) && el.lang_src == _lang_src && el.lang_trg == _lang_trg ) {
				return el.trg_word;
			}			
		}
		return "";
	}

	/**
	 * Uses the same match as find but returns the record itself, or null.
	 */
	public Record get(int _lang_src, int _lang_trg, String src_word_) {
		for (Record el : sRecords) {
			if( el.src_word.equals(src_word_) && el.lang_src == _lang_src && el.lang_trg == _lang_trg ) {
				return el;
			}			
		}
		return null;
	}


}
