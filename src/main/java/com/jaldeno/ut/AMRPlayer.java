/*
 * Reads audio clips from one indexed file and plays them. open reads the record count from the
 * header, find binary-searches 12-byte index records for an id, get_data reads the clip bytes it
 * points to, and play passes them through Dictionary's genAMR to TTSPlayer at 16000. All of them
 * share the one RandomAccessFile, so open must succeed first, and release ends lookups.
 */
package com.jaldeno.ut;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;

public class AMRPlayer{
	/**
	 * One index hit: the byte position where the clip starts and its length in bytes.
	 */
	public class snd_desc{
		long offset;
		int	size;
	}
	
	private static final long headersize = 8L;
	private static final long recordsize = 12L;
	private RandomAccessFile raf = null;
	private int mCount = 0;
    // Converts between little-endian and big-endian int
    private static int swap(int x) { 
        // Example: the bytes 01 00 00 00 come back from readInt as 0x01000000, and swapping them
        // gives 1.
        return ((x & 0xff) << 24) + ((x & 0xff00) << 8) + ((x & 0xff0000) >>> 8) + ((x & 0xff000000) >>> 24); 
    }
    
	
	public boolean open(String fname){
		boolean result = false;
		File fn = new File(fname);
		if (fn.exists()){
			try{
				raf = new RandomAccessFile(fname, "r");
				// Skips the first header int; the second one, stored little-endian, is the record
				// count.
				raf.readInt();
				mCount = swap(raf.readInt());
			}
			catch(FileNotFoundException e){
                raf = null;
			} catch (IOException e) {
                // The file was already opened, so release closes it and nulls raf, and open then
                // returns false.
                release();
				e.printStackTrace();
			}
            if (raf != null) {
            	result = true;
            }
		}
		return result;
	}
	
	// Binary search over the sorted index of fixed-size records
	public snd_desc find(long vp_id){ 
		// Returns null before open, after release, or when there are no records.
		if (raf == null || mCount == 0) return null;
        long low = 0;
        long high = mCount - 1;
        snd_desc snd;
        while (low <= high)
        {
            long mid = (low + high) >> 1;
            try {
                // Record mid starts at 8 + 12*mid, so mid 2 starts at byte 32. Its id, offset and
                // size are little-endian ints read in that order, and the search relies on ids
                // being sorted ascending.
                raf.seek(headersize + mid * recordsize);
                long vp_id_mid = swap(raf.readInt());
                if(vp_id_mid > vp_id) {
                    high = mid - 1;
                }else if(vp_id_mid < vp_id){
                    low = mid + 1;
                }else{
                    snd = new snd_desc();
                    snd.offset = swap(raf.readInt());
                    snd.size = swap(raf.readInt());
                    return snd;
                }
            } catch (Exception e) {
				e.printStackTrace();
				// Any read error ends the search and returns null.
				break;
			}
        }
		return null;
    }
	
	private byte[] get_data(long vp_id){
		snd_desc desc = find(vp_id);
		if (desc == null) return null;
		byte[] data = null;
		try {
			raf.seek(desc.offset);
			data = new byte[desc.size];
			raf.read(data);
		} catch (Exception e) {
			e.printStackTrace();
			data = null;
		}
		return data;
	}

	public void play(int idx){
		TTSPlayer.play(Dictionary.get().genAMR(get_data(idx)), 16000);
	}
	
    public void release() {
        try {
            raf.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        raf = null;
    }	
}
