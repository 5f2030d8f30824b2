/*
 * Plays audio for dictionary entries: recorded voice clips through AMRPlayer slots, and generated
 * 16-bit PCM samples through one AudioTrack. The constructor stores the instance in m_p and calls
 * LoadData, which reads each language's voice file names from Config, opens the files it finds
 * with tryPath and tryPathInt, and fills the player slots. playTV sets a rom id range and
 * playTVElement plays one entry from it. play schedules a Handler message for the end of the clip;
 * its callback checks whether another rom id remains for m_dict_id and, if so, m_Listener advances
 * m_rom_id and plays it. Stop releases the track and cancels the pending message before any new
 * playback.
 */
package com.jaldeno.ut;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Handler;
import android.os.Message;

import java.io.File;
import java.util.regex.Pattern;

/**
 * Static entry points act on the last instance constructed with a dictionary, in m_p. Every
 * static method is a no-op, or returns false, while m_p is null.
 */
public class TTSPlayer {
	/**
	 * Pending end-of-playback handler; Stop removes its message and sets it back to null.
	 */
	private static Handler mHandler = null;
	/**
	 * find() succeeds when a letter a to z appears anywhere in the word, in either case.
	 */
	private static final Pattern m_latin = Pattern.compile(".*[a-z].*", Pattern.CASE_INSENSITIVE);
	private static TTSPlayer		m_p = null;
	/**
	 * Plays the entry for the current m_rom_id and ends the chain once m_rom_id passes
	 * m_rom_fin_id.
	 */
	private static void playTVElement(int idx, boolean bReverse) {
		// For a single rom id 3 the range is 3..3, so after the chain advances to 4 nothing more
		// plays.
		if(m_p.m_rom_id > m_p.m_rom_fin_id)
			return;
		Dictionary.TVEntry e = Dictionary.getTVEntry(idx, bReverse, m_p.m_rom_id);
		if(e == null)
			return;
		// separate (non-united) voice files are indexed by the dictionary id
		if(e.file == 0 && !m_p.m_bUnitedVoice[bReverse ? 1 : 0])
			e.index = idx + 1;
		// Stopping first cancels the previous track and its pending callback, so an old callback
		// cannot chain into this entry.
		m_p.Stop();
		AMRPlayer player = m_p.GetPlayer(m_p.m_dict.getLang(bReverse).id.value, e.file);
		if(player != null)
			player.play(e.index);
	}
	/**
	 * rom_id -1 allows ids 0 through 255, any other value allows only that id; the entry and
	 * direction are kept for the chaining listener.
	 */
	public static void playTV(int idx, boolean bReverse, int rom_id) {
		if(m_p != null) {
			if(rom_id == -1) {
				m_p.m_rom_id = 0;
				m_p.m_rom_fin_id = 255;
			}
			else {
				m_p.m_rom_id = rom_id;
				m_p.m_rom_fin_id = rom_id;
			}
			m_p.m_dict_id  = idx;
			m_p.m_bReverse = bReverse;
			playTVElement(idx, bReverse);
		}
	}

	public static boolean canPlayTV(int idx, boolean bReverse, int rom_id) {
		if(m_p == null)
			return false;
		boolean bRet = false;
		int lang = m_p.m_dict.getLang(bReverse).id.value;
		// Applies the same index rule as playTVElement but only checks that the player can find
		// the index; with rom_id -1 only id 0 is checked.
		Dictionary.TVEntry e = Dictionary.getTVEntry(idx, bReverse, (rom_id == -1) ? 0 : rom_id);
		if(e != null) {
			int index = e.index;
			// separate (non-united) voice files are indexed by the dictionary id
			if(e.file == 0 && !m_p.m_bUnitedVoice[bReverse ? 1 : 0])
				index = idx + 1;
			AMRPlayer player = m_p.GetPlayer(lang, e.file);
			if(player != null && player.find(index) != null)
				bRet = true;
		} else
			return false;
		return bRet;
	}

	private AudioTrack	m_TTS = null;
	private Dictionary  m_dict = null;
	/**
	 * The directories are stored even when no dictionary exists, but m_p and the context are set
	 * only when one does.
	 */
	public  TTSPlayer(Context cx, String dataDir, String memDir) {
		m_dataDir = dataDir;
		m_memDir = memDir;
		// Assigned after the dictionary check, so the static methods stay no-ops without one.
		if((m_dict = Dictionary.get()) == null)
			return;
		m_p = this;
		m_context = cx;
		try {
			LoadData();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	
	public static void TTS(int idx, boolean bReverse) {
		if(m_p == null)
			return;
		play(m_p.m_dict.genTTS(idx, bReverse), 11025); // sample rate in Hz
	}

	/**
	 * Replaces mHandler with one that calls the listener after delay milliseconds, passing
	 * whatever m_TTS holds at that time.
	 */
	private static void addCallback(int delay, final OnPlaybackEnd listener) {
		mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				listener.onMarkerReached(m_p.m_TTS);
			}
		};


		mHandler.sendEmptyMessageDelayed(0, delay);
	}

	public static void play(final short[] res, int freq) {
		if(m_p == null || res == null || res.length == 0)
			return;
		m_p.Stop();
		try {
			// The buffer size is res.length*2 bytes, two bytes per 16-bit sample; in static mode
			// the whole clip is written before play.
			m_p.m_TTS = new AudioTrack(
					AudioManager.STREAM_MUSIC, 
					freq, 
					AudioFormat.CHANNEL_OUT_MONO, 
					AudioFormat.ENCODING_PCM_16BIT, 
					res.length*2,
					AudioTrack.MODE_STATIC
					);
			m_p.m_TTS.write(res, 0, res.length);

			OnPlaybackEnd listener = new OnPlaybackEnd() {
				public void	onMarkerReached (AudioTrack track) {
					if(	m_p != null) {
						m_p.Stop();
						// A voice entry with a next rom id left goes on to it.
						if(m_p.m_rom_id < m_p.m_rom_fin_id
								&& Dictionary.getTVEntry(m_p.m_dict_id, m_p.m_bReverse, m_p.m_rom_id + 1) != null)
							m_p.m_Listener.onMarkerReached(track);
					}
				}
			};

			if( listener != null) {
				// The delay is samples*1000/freq ms; 22050 samples at 11025 Hz give 2000 ms.
				addCallback(res.length * 1000 / freq, listener);
			}

			m_p.m_TTS.play();
		}
		catch (IllegalArgumentException | IllegalStateException e) {
			e.printStackTrace();
			// A failed track is released and dropped, so Stop never touches a half-built AudioTrack.
			if(m_p.m_TTS != null)
				m_p.m_TTS.release();
			m_p.m_TTS = null;
		}
	}
	
	/**
	 * Each part is cleared only when present, so repeated calls do nothing further.
	 */
	private void Stop() {
		if(m_TTS != null) {
			m_TTS.stop();
			m_TTS.release();
			m_TTS = null;
		}
  	    if(mHandler != null ) {
  	    	mHandler.removeMessages(0);
  	    	mHandler = null;
  	    }
	}
	
	/**
	 * The slot is file*2 plus 1 for the reverse language; file 1 in reverse gives slot 3, and an
	 * index past the array gives null.
	 */
	private AMRPlayer GetPlayer(int lang, int file) {
		boolean bReverse = (lang == m_p.m_dict.getLang(true).id.value);
		int index = file * 2 + (bReverse ? 1 : 0);
		if(index < m_players.length)
			return m_players[index];
		return null;
	}

	/**
	 * For Russian without lux data, a word containing any Latin letter is refused; otherwise the
	 * per-direction flag set by LoadData decides.
	 */
	public static boolean isTTSSupported(boolean bReverse, String word) {
		if(m_p == null || word == null || Defines.m_lite_protection)
			return false;
		if(!Utility.lux_data() && eLang.LANG_RUSSIAN.value == m_p.m_dict.getLang(bReverse).id.value) {
			if(m_latin.matcher(word).find())
				return false;
		}
		return m_p.m_tts[bReverse?1:0];
	}
	
	public static void onReleaseFiles() {
		if(m_p == null)
			return;
		// Every player is released and its slot cleared before LoadData reopens the files.
		for(int i = 0;  m_p.m_players.length != i; ++i)
			if(m_p.m_players[i] != null) {
				m_p.m_players[i].release();
				m_p.m_players[i] = null;
			}
		try {
			m_p.LoadData();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public static void onTVFilesChanged() {
		if(m_p == null)
			return;
		try {
			m_p.LoadData();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	
	
	/**
	 * Four slots indexed by file*2 plus direction; file 1 holds "pd_" files, file 0 all others.
	 */
	private 						AMRPlayer[] m_players = new AMRPlayer[4];
	/**
	 * Per direction, true once a "db_" file is opened; entries from file 0 then keep their own
	 * index, otherwise the dictionary id plus one is used.
	 */
	private 						boolean[]   m_bUnitedVoice = new boolean[2];
	private String 					m_dataDir = "";
	private String 					m_memDir = "";
	private boolean 				m_bReverse = false;
	/**
	 * Current rom id, the last rom id allowed (inclusive), and the dictionary entry being played.
	 */
	private int     				m_rom_id = 0;
	private int     				m_rom_fin_id = 0;
	private int     				m_dict_id = 0;
	private boolean[]   			m_tts = new boolean[2];
	private Context 				m_context = null;
	/**
	 * Pauses 200 ms, then advances to the next rom id and plays that element.
	 */
	private AudioTrack.OnPlaybackPositionUpdateListener m_Listener = new AudioTrack.OnPlaybackPositionUpdateListener() {
		@Override
		public void	onMarkerReached (AudioTrack track) {
			// very-very bad time-delay (pause)
			try {
				Thread.sleep(200);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
            m_p.m_rom_id++;
            playTVElement(m_p.m_dict_id, m_p.m_bReverse);
        }

		@Override
		public void onPeriodicNotification (AudioTrack track) {
		}
	};
	
	/**
	 * On the app's own device, "8k_" files are looked for only under the voice base from Settings,
	 * "pd_" files under pictdict and "db_" files under dict, with memDir tried before dataDir;
	 * elsewhere memDir and dataDir are tried at their root. The first file that opens wins.
	 */
	private boolean tryPath(String path, boolean bReverse) {
		if(Utility.isOwnDevice()) {
			if(path.contains("8k_")) {
				if(tryPathInt(bReverse, Settings.getVoiceBase(m_context) + "/" + path))
					return true;
				return false;
			}

			String subDir = "/";
			if(path.contains("pd_"))
				subDir += "pictdict/";
			else if(path.contains("db_"))
				subDir += "dict/";
			if(tryPathInt(bReverse, m_memDir + subDir + path) || tryPathInt(bReverse, m_dataDir + subDir + path))
				return true;
			return false;
		}
		if(tryPathInt(bReverse, m_memDir + "/" + path))
			return true;
		if(tryPathInt(bReverse, m_dataDir + "/" + path))
			return true;
		return false;
	}
	
	/**
	 * Returns true only if the file exists and opens; the slot is chosen from the name, "pd_"
	 * meaning file 1.
	 */
	private boolean tryPathInt(boolean bReverse, String audiodb) {
		if (new File(audiodb).exists()) {
			AMRPlayer p = new AMRPlayer();
			if(p.open(audiodb)) {
				int file = 0;
				if(audiodb.contains("pd_"))
					file = 1;
				else if(audiodb.contains("db_"))
					m_bUnitedVoice[bReverse ? 1 : 0] = true;
				else if(!audiodb.contains("8k_"))
					System.out.println("Unknown true-voice file type");
				int index = file * 2 + (bReverse ? 1 : 0);
				if (index < m_players.length)
					m_players[index] = p;
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Always returns true; each configured name is a format pattern that receives the language id,
	 * and a later file of the same kind replaces the earlier one in its slot.
	 */
	private boolean LoadData() {
		// load voice data and set "m_tts" appropriately
		Config conf = Config.get(m_context.getAssets());
		int nLang1 = m_dict.getLang(false).id.value;
		int nLang2 = m_dict.getLang(true ).id.value;
		Config.TVConf c1 = conf.getEntry(nLang1);
		Config.TVConf c2 = conf.getEntry(nLang2);
		// Slots are released and, with the united flags, cleared first so that files missing now
		// do not stay in use.
		for(int i = 0;  m_players.length != i; ++i) {
			if(m_players[i] != null)
				m_players[i].release();
			m_players[i] = null;
		}

		m_bUnitedVoice[0] = m_bUnitedVoice[1] = false;
		if(c1 != null) {
			for(Config.TVConf.TVFile f : c1.audio)
				tryPath(String.format(f.file, nLang1), false);
		}
		if(c2 != null) {
		  	for(Config.TVConf.TVFile f : c2.audio)
		  		tryPath(String.format(f.file, nLang2), true);
		}
		// The TTS flags come from the dictionary alone, whether or not any voice file was found.
		m_tts[0] = m_dict.isTTSSupported(nLang1);
		m_tts[1] = m_dict.isTTSSupported(nLang2);
		return true;
	}

}
