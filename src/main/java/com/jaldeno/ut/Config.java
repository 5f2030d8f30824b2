/*
 * Loads the voice configuration from the config.xml asset and caches it in a static field. get
 * parses each lang element into a TVConf and stores it by id in a SparseArray. The instance then
 * offers lookup by id, lookup by index, and a count.
 */
package com.jaldeno.ut;

import android.content.res.AssetManager;
import android.util.Log;
import android.util.SparseArray;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class Config{
    private final SparseArray<TVConf> m_map;
    public Config(SparseArray<TVConf> _map){
        m_map = _map;
    }

    public TVConf getEntry(Integer id){
        return m_map.get(id);
    }

    /**
     * The index runs over SparseArray's key order, from 0 to getSize() - 1, unlike getEntry, which
     * looks up by id.
     */
    public TVConf get(int index){
        return m_map.valueAt(index);
    }

    public int getSize(){
        return m_map.size();
    }

    /**
     * Set only after a full, successful parse. A failure returns null without caching, so the next
     * call to get tries again.
     */
    private static Config s_Config;

    public static class TVConf{
        public static class TVFile{
            public final String url;
            public final String file;
            public final long asize;
            public TVFile(String _url, long _asize){
                url = _url;
                // Keeps only the last path segment, so a/b/x.dat gives x.dat.
                file = new File(_url).getName();
                asize = _asize;
            }
        }
        public int id;
        public TVFile[] audio;
        public int asize_total = 0;
        public TVConf(Node item) throws Exception{
            id = Integer.parseInt(Utility.getAttribute(item, "id", null));
            String sss, sssa;
            sss = Utility.getAttribute(item, "audio", "");
            sssa = Utility.getAttribute(item, "asize", "0");
            if (sss.length() == 0) throw new Exception("Empty TV audio entry");
            // The -1 limit keeps trailing empty fields, so both lists count the same way. For
            // example, audio a;b with asize 100;250 gives two files and an asize_total of 350.
            String[] audioArr = sss.split(";", -1);
            String[] asizeArr = sssa.split(";", -1);
            if (audioArr.length != asizeArr.length) throw new Exception("TV audio files entries mismatch");
            audio = new TVFile[audioArr.length];
            for (int nn = 0; audioArr.length != nn; ++nn)
                audio[nn] = new TVFile(audioArr[nn], Long.parseLong(asizeArr[nn]));
            for(TVFile tvf : audio) asize_total += tvf.asize;
        }
    }

    public static Config get(AssetManager assetManager){
        if(s_Config != null) return s_Config;
        try (InputStream inputStream = assetManager.open("config.xml")) {
	        DocumentBuilder db = DocumentBuilderFactory.newInstance().newDocumentBuilder();
	        Document dom = db.parse(inputStream);
	        NodeList list = dom.getDocumentElement().getElementsByTagName("lang");
	        SparseArray<TVConf> map = new SparseArray<TVConf>();
	        for(int i = 0; list.getLength() != i; ++i){
	            // One bad lang element throws and aborts the whole load. A repeated id replaces
	            // the earlier entry.
	            TVConf conf = new TVConf(list.item(i));
	            map.put(conf.id, conf);
	        }
	        return (s_Config = new Config(map));
		} catch (FileNotFoundException e) {
			Log.i("UT", "No voice config found");
		} catch (Exception e) {
			e.printStackTrace();
		}
        return null;
    }
}
