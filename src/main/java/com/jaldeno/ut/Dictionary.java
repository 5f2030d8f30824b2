/*
 * Wraps a native dictionary engine behind a lazily created singleton that get() returns only if
 * every JNI library loaded in the static block. initialize() resets the native side with a
 * language pair, caches both Lang objects, and rebuilds NotEmptyTrans (candidate word indices) and
 * UserTrans (per-word user records read from .trans files). Unless Settings.Editable_Dict is set,
 * the navigation and search methods call translate() and drop words with zero translations from
 * NotEmptyTrans as they meet them. ChangePair and Reverse switch the native pair, refresh the
 * cached languages and rebuild both lists. They read m_lang directly, so a language getter or a
 * successful initialize must have filled it first.
 */
package com.jaldeno.ut;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.os.Build;
import android.util.Log;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Vector;

@SuppressLint("NewApi")
public class Dictionary{
    
    public final static String TAG = Dictionary.class.getSimpleName();
    
    /**
     * Starts as word indices 0..count-1 in ascending order. Entries shrink away once found to have
     * no translations, so a position in this vector and a word index differ, which is why callers
     * use indexOf.
     */
    public Vector<Integer> NotEmptyTrans = new Vector<Integer>();
    /**
     * One UserTransArray per word index, in word order, so the position returned by find()
     * addresses that word's list directly.
     */
    public ArrayList<UserTransArray> UserTrans = new ArrayList<UserTransArray>();
    /**
     * The countVisibleElements value for which findNotEmptyTrans last checked the tail of
     * NotEmptyTrans; updateFirstAndLastRecords resets it to 0 so the next search checks the tail
     * again.
     */
    public int NotEmptyTransPrepared = 0;
    
    public static class UserTransArrayRecord {
        int id;
        String trans;
        String type;
        String fullRecord;
        
        public UserTransArrayRecord(int _id,
                String _trans, String _type) {
            this.id = _id;
            this.trans = _trans;
            this.type = _type;
            // Type comes first, then trans, each followed by '@'. For example type "n" and trans
            // "cat" give "n@cat@", so sorting by this string groups records by type and then by
            // trans.
            this.fullRecord = _type + "@" + _trans+"@";
        }   
    }
    
    public static class UserTransArray {
        public int id;
        /**
         * Records for one word, re-sorted with order after every insert in updateUserIndex.
         */
        ArrayList<UserTransArrayRecord> index;
        
        public UserTransArray(int _id,
                ArrayList<UserTransArrayRecord> _index) {
            this.id = _id;
            this.index = _index;
        }

        public UserTransArray(int _id) {
            this.id = _id;
            this.index = new ArrayList<UserTransArrayRecord>();
        }

        public ArrayList<UserTransArrayRecord> getIndex() {
            return index;
        }
    }
    
    /**
     * Plain String.compareTo on fullRecord, which is lexicographic and case-sensitive.
     */
    static Comparator<UserTransArrayRecord> order = new Comparator<UserTransArrayRecord>() {

        @Override
        public int compare(UserTransArrayRecord lhs,
                UserTransArrayRecord rhs) {
            return lhs.fullRecord.compareTo(rhs.fullRecord);
        }
    };

    public class Lang {
        public final eLang id;
        public final int RId;
        public final boolean isRTL;

        /**
         * eLang.fromInt and Utility.getRId may throw. Callers catch Exception, so an m_lang slot
         * assigned before the throw keeps its new value.
         */
        public Lang(int idx) throws Exception {
            id = eLang.fromInt(idx);
            RId = Utility.getRId(id.toString());
            isRTL = NisRTL(idx);
        }
    }
    
    public static class TVEntry {
        public TVEntry(int _file, int _index){
            file = _file;
            index = _index;
        }
        
        public int file;
        public int index;
    }
    
    private static boolean m_bJNILoaded = false;
    private static Dictionary m_p= null;
    private Lang[] m_lang = new Lang[2];
    private boolean bInited = false;    
    private final Context m_context = Main.getAppContext();
    
    static
    {
        final String[] libNames = {
        		"locale", "amr", "tts", "dbplus",
        		"ut-jni"
        };
        
        Log.i(TAG, "Loading native libraries");
        String libPath;
        // nativeLibraryDir exists from Gingerbread on; older systems fall back to dataDir +
        // "/lib".
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.GINGERBREAD)
          libPath = Main.getAppContext().getApplicationInfo().nativeLibraryDir;
        else
    		libPath = Main.getAppContext().getApplicationInfo().dataDir+"/lib";

        // Set to true before the loop. Any library that fails clears it, but the loop still tries
        // the remaining libraries.
        m_bJNILoaded = true;
        for(String libName: libNames)
        try {
        	// The explicit branch builds a full file path, e.g. "tts" becomes libPath +
        	// "/libtts.so"; the other branch lets the system resolve the bare name.
        	if(Utility.isOwnDevice() && !Utility.lux_data())
        		System.load(libPath+"/lib"+libName+".so");
        	else
                System.loadLibrary(libName);
        }
        catch(UnsatisfiedLinkError e) {
            Log.e(TAG, "Library not loaded: "+ libName);
            Log.e(TAG, e.getMessage());
            m_bJNILoaded = false;
        }        
        
    }
    
    private Dictionary(){
    }
    
    @Override
    protected void finalize() throws Throwable {
        try{ release(); }
        finally{ super.finalize(); }
    }
    
    /**
     * Returns null for the whole process if loading failed. The constructor does no native setup,
     * so initialize must still be called.
     */
    public static final synchronized Dictionary get() {
        if(!m_bJNILoaded) return null;
        if(m_p == null)
            m_p = new Dictionary();
        return m_p;
    }
    
    /**
     * Queries both language codes from native on every call rather than trusting the cache. The
     * result is null if Lang construction throws.
     */
    public synchronized eLang getLanguageCode(boolean bReverse){
    	eLang res = null;
    	try {
			m_lang[0] = new Lang(NgetLanguageCode(false));
	        m_lang[1] = new Lang(NgetLanguageCode(true));
	        res  = m_lang[bReverse ? 1:0].id;
		} catch (Exception e) {
			e.printStackTrace();
		}
        return res;
    }
    
    public synchronized boolean isRTL(boolean bReverse){
    	boolean res = false;
    	try {
			m_lang[0] = new Lang(NgetLanguageCode(false));
	        m_lang[1] = new Lang(NgetLanguageCode(true));
	        res  = m_lang[bReverse ? 1:0].isRTL;
		} catch (Exception e) {
			e.printStackTrace();
		}
        return res;
    }
    
    /**
     * Returns false without touching native state when the pair is unchanged (unless bMyTrans
     * forces a reload) or when both languages are the same.
     */
    public boolean ChangePair(int lang1, int lang2, boolean bMyTrans){
        boolean res=false;
        
        if (lang1==m_lang[0].id.value && lang2==m_lang[1].id.value && !bMyTrans)
            return res;
        if (lang1==lang2)
            return res;

        setDict(lang1, lang2);
        
        // A request that is the current pair swapped just swaps the cached Lang objects. For
        // example, current (3,7) and a request for (7,3) leads here.
        if ((lang1 == m_lang[1].id.value) && (lang2 == m_lang[0].id.value))
        {
            Lang tmp_lang = m_lang[0];
            m_lang[0]=m_lang[1];
            m_lang[1]=tmp_lang;
        }
        else {
            // Only the side whose id differs from the old cached value is read again from native.
            if (lang1!=m_lang[0].id.value)
            {
                try {
                    m_lang[0] = new Lang(NgetLanguageCode(false));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (lang2!=m_lang[1].id.value)
            {
                try {
                    m_lang[1] = new Lang(NgetLanguageCode(true));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        // setDict has switched the dictionary, so TTSPlayer file state is released and notified
        // before the word lists are rebuilt.
        TTSPlayer.onReleaseFiles();
        TTSPlayer.onTVFilesChanged();
        getNotEmptyTrans();
        res = true;
        
        return res;
    }
    
    /**
     * Passes the current pair swapped, so ChangePair takes the swap branch.
     */
    public boolean Reverse(){
        return ChangePair(m_lang[1].id.value, m_lang[0].id.value, false);
    }
    
    /**
     * Collects ids of config entries for which Utility.NeedVoiceUpdate is true. It returns null
     * both when no config exists and when nothing needs an update, never an empty vector.
     */
    public Vector<Integer> checkAudio(){
        Vector<Integer> res = null;
        Config conf = Config.get(m_context.getAssets());
        if(conf==null) return res;
        res = new Vector<Integer>();
        for(int i=0; i<conf.getSize(); ++i)
            if(Utility.NeedVoiceUpdate(m_context, conf.get(i)))
                res.add(conf.get(i).id);
        if(res.size()<=0) res = null;
        
        return res;
    }
        
    public native WordRecord translate(int index);
    public native short[] genTTS(int index, boolean bReverse);
    public native short[] genAMR(byte[] data);
    public native long getCount(boolean bReverse);
    public native String getEntry(int index, boolean bReverse);
    public synchronized native int find(String beginning, boolean bExact, boolean bExactSeek);
    public native int[] spell(String str);
    public native int[] partialSearch(String str, int max_cnt);
    public native String getPOF(int index);
    public native String GetTTSWord(int index, boolean bReverse);
    public native String GetShortLngName(int langId);
    public native short GetLngId(String name);
    public native boolean isTTSSupported(int langId);
    public native int getTVIndex(int _idx, boolean bReverse, long lParam);
    public native int NgetCodePage(boolean bReverse);
    public native boolean NisRTL(int langId);
    protected synchronized native void setDict(int lang1, int lang2);
    
    
    private native boolean init(String apkfile, String orgDictBase, String dictKeys, int l1, int l2, String ttsExt);
    private native void release();
    public native int NgetLanguageCode(boolean bReverse);
    public native boolean checkKey(String serial);

    
    /**
     * Maps a word index to a file number and an index inside that file through native getTVIndex.
     * Returns null for a negative input, unloaded libraries or a negative native result.
     */
    public static TVEntry getTVEntry(int _idx, boolean bReverse, int rom_id){
        TVEntry entry = null;
        if(_idx<0) return entry;
        if(Dictionary.get()==null) return entry;
        _idx = Dictionary.get().getTVIndex(_idx, bReverse, rom_id);
        if(_idx<0) return entry;
        int file = 0;
        // indices at or above this offset belong to the second file
        if(_idx>=1342177280) {
            // For example, a native result of 1342177290 gives file 1 and index 10; a smaller
            // non-negative result stays file 0 with its index unchanged.
            file = 1;
            _idx -= 1342177280;
        }
        entry = new TVEntry(file, _idx);
        return entry;
    }

    /**
     * Reads the whole asset into memory in 1 KB chunks until read returns -1; any IOException
     * yields null.
     */
    public byte[] getData(final String file) {
        try (InputStream is = m_context.getAssets().open(file)) {
            ByteArrayOutputStream os = new ByteArrayOutputStream();
            byte []buf = new byte[1024];
            int len;
            while((len = is.read(buf))>0)
                os.write(buf, 0, len);
            return os.toByteArray();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Returns the asset's start offset within its containing file, or -1 when openFd throws
     * IOException.
     */
    public long getFileOffset(final String file) {
        try (AssetFileDescriptor afd = m_context.getAssets().openFd(file)) {
            return afd.getStartOffset();
        }
        catch(IOException e) {
            e.printStackTrace();
        }
        return -1;
    }

    /**
     * Returns the asset's length, or -1 when openFd throws IOException.
     */
    public long getFileSize(final String file) {
        try (AssetFileDescriptor afd = m_context.getAssets().openFd(file)) {
            return afd.getLength();
        }
        catch(IOException e) {
            e.printStackTrace();
        }
        return -1;
    }

    /**
     * Releases any previous native state before calling init. When Utility.lux_data() is true,
     * init gets an empty apk path and ".bin" instead of apkfile and ".mp3". If the language lookup
     * then throws, native state is released again and false is returned.
     */
    public boolean initialize(String apkfile, int lang1, int lang2) {
        release();
        bInited = init(Utility.lux_data() ? "" : apkfile, Settings.getDictBase(m_context), Settings.getDictKeys(m_context), lang1, lang2, Utility.lux_data() ? ".bin" : ".mp3");
        if(bInited) {
            try {
                m_lang[0] = new Lang(NgetLanguageCode(false));
                m_lang[1] = new Lang(NgetLanguageCode(true));
                
                getNotEmptyTrans();
            } catch (Exception e) {
                e.printStackTrace();
                release();
                bInited = false;
            }
        }
        return bInited;
    }
    
    /**
     * removeAll with the collection itself empties it. getCount(false) is evaluated on every loop
     * test, and each word gets an empty user list.
     */
    public void getNotEmptyTrans() {
        
        NotEmptyTrans.removeAll(NotEmptyTrans);
        UserTrans.removeAll(UserTrans);
            
        for(int i = 0; i < getCount(false); i++) {
            NotEmptyTrans.add(i);
            UserTrans.add(new UserTransArray(i));
        }
        // Only the ends are pruned here; entries in the middle are checked later as searches reach
        // them.
        updateFirstAndLastRecords();
        if (Settings.Editable_Dict)
            updateUserIndex();
    }

    /**
     * Uses the card path when that directory exists and the probe below raised no IOException,
     * otherwise the app files dir. It then loads every matching .trans file into UserTrans.
     */
    private void updateUserIndex(){
        String SDCPath = Utility.getCardPath(m_context, false)+"/";
        String MEMPath = m_context.getFilesDir()+"/";

        File fileSD = new File(SDCPath);
        String path = SDCPath;
        boolean SDFileWritable = true;
        boolean SDCardExists = false;
        if(!(fileSD.exists() && fileSD.isDirectory()))
        {
            SDCardExists = false;
        }
        else
        {
            SDCardExists = true;
        }

        // The probe file is created and deleted only if it does not already exist; an IOException
        // marks the card as not writable.
        File fileTest = new File(SDCPath + "can.writable");
        if (!fileTest.exists()) {
            try{
                fileTest.createNewFile();
                fileTest.delete();
            }
            catch (IOException ex) {
                SDFileWritable =false;
            }           
        }
        
        if (SDCardExists && SDFileWritable)
        {
            path = SDCPath;
        }
        else{
            path = MEMPath;
        }      
        FilenameFilter filter = new FilenameFilter() {
			@Override
			public boolean accept(File dir, String filename) {
				// Prefix is the second language id, then the first. With m_lang ids (3,7),
				// "7_3_12.trans" is accepted.
				return filename
						.startsWith(Integer.toString(m_lang[1].id.value) + "_"
								+ Integer.toString(m_lang[0].id.value) + "_")
						&& filename.endsWith(".trans");
			}
		};
        File[] files = new File(path).listFiles(filter);
        for (File f: files){
                try (FileReader fRd = new FileReader(f)) {
                    
                    if (fRd != null){
                        String f_name = f.getName();
                        // Takes the text after the second '_' and before ".trans". For
                        // "7_3_12.trans", the name without ".trans" is "7_3_12", and cutting after
                        // index 4 leaves "12".
                        int id = Integer.valueOf(f_name.substring(0, 
                                f_name.indexOf(".trans"))
                                .substring(f_name.indexOf("_", 
                                        f_name.indexOf(
                                                "_", 0)+1) +1));
                        BufferedReader reader = new BufferedReader(fRd);
                        String str;
                        while ((str = reader.readLine()) != null) {
                            // Column 0 is the word, stored as trans, and column 1 is stored as
                            // type. A line without a tab throws, and the catch below then abandons
                            // the rest of that file.
                            String[] str_ = str.split("\t");
                            // An exact lookup; lines whose word is not in the dictionary are
                            // skipped.
                            int pos = find(str_[0], true, false);
                            if (pos != -1)
                            {
                                UserTransArray temp = UserTrans.get(pos);
                                temp.getIndex().add(new UserTransArrayRecord(id, str_[0], str_[1]));
                                UserTrans.set(pos, temp);
                                Collections.sort(temp.getIndex(), order);
                            }
                        }
                        reader.close();

                        fRd.close();
                    }
                }
                catch (Throwable e) {
                    // Any failure reading or parsing one file drops that file and moves on to the
                    // next.
                    continue;
                }
        }
    }
    
    /**
     * Like getLanguageCode, but returns the whole Lang object, or null on failure.
     */
    public Lang getLang(boolean reverse) {
    	Lang res = null;
    	try {
			m_lang[0] = new Lang(NgetLanguageCode(false));
	        m_lang[1] = new Lang(NgetLanguageCode(true));
	        res  = m_lang[reverse ? 1 : 0];
		} catch (Exception e) {
			e.printStackTrace();
		}
        return res;        
    }

    /**
     * Scans from the front, removing zero-translation entries until one has translations, and
     * returns its word index, or -1 if none do. In editable mode it returns 0 without checking.
     */
    public int getFirstNotEmptyTrans() {
        if (!Settings.Editable_Dict){
            
            for (int i = 0; i < NotEmptyTrans.size(); i++) {
    
                WordRecord rec = translate(NotEmptyTrans.get(i));
                if (rec.getTransCount()>0) return NotEmptyTrans.get(i);
                // The decrement makes the next pass re-read the same position, which now holds the
                // element that followed the removed one.
                NotEmptyTrans.remove(i--);
            }
            return -1;
        }
        else return 0;
    }
    
    public int getSecondNotEmptyTrans(){
        if (!Settings.Editable_Dict){
            // Calling getFirstNotEmptyTrans first prunes leading empties. If it returns -1,
            // indexOf gives -1 and the scan starts at position 0.
            for (int i = NotEmptyTrans.indexOf(getFirstNotEmptyTrans())+1; i < NotEmptyTrans.size(); i++) {
                
                WordRecord rec = translate(NotEmptyTrans.get(i));
                if (rec.getTransCount()>0) return NotEmptyTrans.get(i);
                    NotEmptyTrans.remove(i--);
            }
            return -1;
        }
        else return 1;
    }

    /**
     * Scans from the end, removing empties. In editable mode it returns getCount(false), one past
     * the last index.
     */
    public int getLastNotEmptyTrans() {
        if (!Settings.Editable_Dict){
            for (int i = NotEmptyTrans.size()-1; i >= 0; i--) {
                
                WordRecord rec = translate(NotEmptyTrans.get(i));
                if (rec.getTransCount()>0)
                {
                    return NotEmptyTrans.get(i);
                }
                else
                    NotEmptyTrans.remove(i);
            }
            return -1; 
        }
        else return (int) getCount(false);
    }
    
    /**
     * Starts just before the position of the last non-empty word, so the tail is already pruned.
     */
    public int getLastButOneNotEmptyTrans() {
        if (!Settings.Editable_Dict){
            for (int i = NotEmptyTrans.indexOf(getLastNotEmptyTrans())-1; i >= 0; i--) {
                
                WordRecord rec = translate(NotEmptyTrans.get(i));
                if (rec.getTransCount()>0) return NotEmptyTrans.get(i);
                else NotEmptyTrans.remove(i);
            }
            return -1;
        }
        else return (int) getCount(false) - 1;
    }
    
    
        
    /**
     * find() may land on a removed or empty word. The result is clamped to the last non-empty
     * word, then moved to the next index still in NotEmptyTrans; e.g. if find returns 40 and 40
     * and 41 were removed, the result becomes 42.
     */
    public synchronized int findNotEmptyTrans(String beginning, boolean bExact, int countVisibleElements, boolean bExactSeek) {
        int  result = find(beginning, bExact, false);
        
        if (result == -1 || Settings.Editable_Dict) return result;
        
        if (getLastNotEmptyTrans()<result) result = getLastNotEmptyTrans();
        
        int new_result = NotEmptyTrans.indexOf(result);
        while (new_result < 0) {
            result++;
            new_result = NotEmptyTrans.indexOf(result);
        }
               
        WordRecord rec = translate(NotEmptyTrans.get(new_result));
        // Drops zero-translation words at the found position, so result becomes the next surviving
        // word index.
        while (rec.getTransCount() == 0 && NotEmptyTrans.size()>new_result) {
            NotEmptyTrans.remove(new_result);
            result = NotEmptyTrans.get(new_result);
            rec = translate(NotEmptyTrans.get(new_result));
        }
        // The tail is re-checked only if stale entries follow the last non-empty word or the
        // visible count grew since the last check.
        if (NotEmptyTrans.get(NotEmptyTrans.size()-1) != getLastNotEmptyTrans() || NotEmptyTransPrepared<countVisibleElements)
        {
            while (NotEmptyTrans.get(NotEmptyTrans.size()-1) != getLastNotEmptyTrans())
                NotEmptyTrans.remove(NotEmptyTrans.size()-1);
            NotEmptyTransPrepared = countVisibleElements;
            // Runs countVisibleElements+1 times, checking that many entries from the end and
            // removing empties, so a full screen can show the tail.
            for (int i=0; i<=countVisibleElements; i++){
                rec = translate(NotEmptyTrans.get(NotEmptyTrans.size()-i-1));
                while (rec.getTransCount()==0) {
                    NotEmptyTrans.remove(NotEmptyTrans.size()-i-1);
                    rec = translate(NotEmptyTrans.get(NotEmptyTrans.size()-i-1));
                }
            }
        }    
        
        return result;
    }
    
    /**
     * Asks native for ten times max_cnt candidates so that enough remain after filtering. For
     * example, max_cnt 5 fetches up to 50 and keeps the first 5 that have translations.
     */
    public int[] partialSearchNotEmptyTrans(String str, int max_cnt){
        int [] results;
        if (!Settings.Editable_Dict){
            results = reformatResults(partialSearch(str, max_cnt*10), max_cnt);
        }
        else {
            results = partialSearch(str, max_cnt);
        }
        return results;
    }
    
    public int[] spellNotEmptyTrans(String str){
        int [] results;
        if (!Settings.Editable_Dict){
            // A max_cnt of 0 makes reformatResults keep every spell suggestion that has
            // translations.
            results = reformatResults(spell(str), 0);
        }
        else {
            results = spell(str);
        }
        return results;
    }
    
    /**
     * Keeps the native order and stops after max_cnt hits; a null input gives null.
     */
    private int [] reformatResults(int[] results, int max_cnt){
        WordRecord rec;
        int[] new_results;
        if (results != null)
        {  
            if (max_cnt == 0)
                max_cnt=results.length;
            int i=0;
            Vector<Integer> exacts = new Vector<Integer>();
            while ((exacts.size() < max_cnt) &&( results.length > i))
            {
                rec = translate(results[i]);
                if (rec.getTransCount() > 0)
                {
                    exacts.add(results[i]);
                }
                i++;
            }
            new_results = new int[exacts.size()];
            for (i=0; i<exacts.size(); i++)
                new_results[i] = exacts.get(i);
        }
        else new_results = null;
        return new_results;
    }
    
    /**
     * Prunes empties at both ends of NotEmptyTrans and makes the next findNotEmptyTrans check the
     * tail again.
     */
    public void updateFirstAndLastRecords(){
        getFirstNotEmptyTrans();
        getSecondNotEmptyTrans();
        getLastNotEmptyTrans();
        getLastButOneNotEmptyTrans();
        NotEmptyTransPrepared=0;
    }
    
    /**
     * Returns -1 unless the entry at the found index equals beginning exactly (case-sensitive);
     * bExactSeek also selects the direction passed to getEntry.
     */
    public int find_exact(String beginning, boolean bExact, boolean bExactSeek)
    {
        int  result = find(beginning, bExact, bExactSeek);
        if (result > -1)
        {
            String str = getEntry(result, bExactSeek);
            if (!str.equals(beginning)) result = -1;
        }
        return result;
    }
    
    /**
     * Result of the last initialize call; false until one succeeds.
     */
    public boolean isInited() {
        return bInited;
    }
}
