/*
 * Wraps a native translation library behind TranslationEngine. translate times each call and
 * stores a speed per direction for estimateTranslationTime. translate1 replaces words that the
 * current single-byte encoding cannot hold with six-digit placeholders kept in tempDict;
 * translate0 normalizes line breaks and zero characters, calls ft_translate with UTF-16LE buffers
 * and decodes the result up to its zero terminator; restoreAfterSingleByteConversion then puts the
 * original words back in brackets. The static helpers convert encodings and line endings.
 */
package com.jaldeno.ut;

import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class Translator implements TranslationEngine {

    /**
     * Formats as { 'k' : 'v', ... } in the map's iteration order; an empty map gives "{ }".
     */
    public static String dic2String(Map<String, String> dic) {
        boolean first = true;
        StringBuilder s = new StringBuilder("{ ");
        for( String key : dic.keySet()) {
            if (first)
                first = false;
            else
                s.append(", ");
            s.append("'");
            s.append(key);
            s.append("' : '");
            s.append(dic.get(key));
            s.append("'");
        }
        s.append("}");
        return s.toString();
    }

    private native boolean  ft_init (ResultListener rl);
    private native void     ft_fini ();
    private native int      ft_setLangPair (int direction);
    private native int      ft_translate (byte [] src, int src_len, byte [] dst, int dst_len);
    private native int      ft_getinfo (int info_id);
    private native int      ft_getUnknownWords (int [] offsets, int max_offsets);
    private native int      ft_getPackedCodeForSourceLanguage (int direction);

    private Map<String, String> tempDict = null;

    /**
     * Direction codes for the two translation directions.
     */
    public static final int ENG_TO_FOREIGN = 0;
    public static final int FOREIGN_TO_ENG = 1;

    /**
     * Encoding of the byte buffers exchanged with ft_translate.
     */
    public static final  String ENCODING        = "UTF-16LE";
    public static final  String ERROR_STRING    = "***Unexpected problem. Please kill and restart the app.***";
    /**
     * Info ids passed to ft_getinfo.
     */
    private static final int GETINFO_DIRECTION_MASK         = 1;
    private static final int GETINFO_INPUT_ENCODING_TOKEN   = 2;
    private static final int GETINFO_CURRENT_DIRECTION      = 3;

    public static String theAppPkgName = null;
    public static String theFilesDir = null;
    private static String[] libNames = new String[] { "libirrelevant.so", "libnotneeded.so" };
    /**
     * 0 means success, -2 a shortened result, -8 an exception from the native call, -9 an
     * unsupported encoding; other values come from the native call.
     */
    private int last_rc = 0;

    public class Statistics {
        /**
         * Input characters per second; 2000 until a translation of this direction is measured.
         */
        private double bytesPerSec = 2000;

        double getBytesPerSec () {return bytesPerSec;}
  }

  /**
   * Sized during construction by a native call, one entry per direction code; a mask of 3 gives
   * four entries.
   */
  private Statistics stats[] = new Statistics [getDirectionMask () + 1];

  public Translator () {
      for (int i = 0; i < stats.length; i++)
          stats [i] = new Statistics ();
  }

  public Statistics getStats () {return stats [getDirectionEx ()];}

  @Override
  public double estimateTranslationTime (int len) {return ((double) len) / getStats ().getBytesPerSec ();}

  public int getLastRC () {return last_rc;}

  /**
   * The finally block records the rate even when translation throws; only inputs longer than one
   * character update it, replacing the old value: 1000 characters in 0.5 s give 2000.
   */
  public String translate (String src0) {
    long t0 = System.nanoTime ();
    long len0 = src0.length ();
    try {
        return translate1 (src0);
    } finally {
        if (len0 > 1) {
            long t1 = System.nanoTime ();
            long dt = t1 - t0;
            double val = 1e9 * (double) len0 / (double) dt;
            getStats ().bytesPerSec = val;
        }
    }
  }

    @Override
    public void translateEx (String src, TranslationListener listener) {
        // Translates synchronously and reports the result with the return code of this call.
        String translated = translate (src);
        int code = getLastRC ();
        listener.translationReady (code, TranslationEngineId.JALDENO, translated, src);
    }

    public int getDirectionMask () {return ft_getinfo (GETINFO_DIRECTION_MASK);}

private
String translate0(String src0) {
    String src;
    if (src0.length () == 0)
        src = "";
    else {
        // LF becomes CRLF and zero characters become spaces before the text goes to the native
        // call.
        src = lf2crlf (src0);
        src = zeroes2spaces (src);
        try {
            // Whitespace-only input is returned with its own line breaks and rc 0, and the native
            // call is skipped.
            if (src.matches ("\\s*")) {
                last_rc = 0;
                src = crlf2lf (src);
            } else {
                byte[] asrc = src.getBytes (ENCODING);
                // Sixteen bytes of output room per input byte plus 128; 10 characters, 20 bytes,
                // give 448.
                byte[] mydst = new byte[asrc.length * 4 * 4 + 128];
                last_rc = 100;
                try {
                    last_rc = ft_translate (asrc, asrc.length, mydst, mydst.length);
                } catch (Exception exc) {
                    exc.printStackTrace ();
                    last_rc = -8;
                    src = ERROR_STRING + " " + exc.toString ();
                    return src;
                }
                if (last_rc != 0 && last_rc != -2) {
                    Log.d("Dictionary", ERROR_STRING + " rc=" + last_rc);
                    src = ERROR_STRING;
                } else {
                    // result is terminated by a UTF-16 zero character
                    int i;
                    // Scans whole UTF-16 code units for the zero pair; without one, the full
                    // buffer is decoded.
                    for (i = 0; i + 1 < mydst.length; i += 2)
                        if ((mydst [i] | mydst [i + 1]) == 0)
                            break;
                    src = new String (mydst, 0, i, ENCODING);
                    src = crlf2lf (src);
                    if (last_rc == -2)
                        src += " [...]";
                }
            }
        } catch (UnsupportedEncodingException e) {
            Log.d("Dictionary", ERROR_STRING + " caught UnsupportedEncodingException");
            e.printStackTrace();
            last_rc = -9;
            src = ERROR_STRING;
        }
    }
    return src;
}
    private
    String translate1(String src0) {
        // The native input encoding token serves as the conversion direction mask.
        int token = ft_getinfo (GETINFO_INPUT_ENCODING_TOKEN);
        // tempDict holds placeholders only while this call runs; updateSingleByteStuff reads it
        // during that time.
        tempDict = new HashMap<String, String> ();
        String src = prepareForSingleByteConversion (tempDict, token, src0);
        String res = translate0 (src);
        res = restoreAfterSingleByteConversion (tempDict, res);
        tempDict = null;
        return res;
    }

    /**
     * True for every code except 0 and -2.
     */
    public static boolean isAbnormalErrc (int errc) {return !(errc == 0 || errc == -2);}

    @Override
    public boolean init (ResultListener rl) {return ft_init (rl);}
    @Override
    public void fini () {ft_fini ();}

    @Override
    public void setDirection (int direction) {
        ft_setLangPair (direction);
    }

    @Override
    public int getDirection () {return ft_getinfo (GETINFO_CURRENT_DIRECTION) & 1;}

    @Override
    public int getDirectionEx () {return ft_getinfo (GETINFO_CURRENT_DIRECTION);}

    @Override
    public int getOtherDirection () {return getDirection () ^ 1;}

    @Override
    public int getOtherDirectionEx () {return getDirectionEx () ^ 1;}

    @Override
    public String getSourceLanguage (int direction) {
        int code = ft_getPackedCodeForSourceLanguage (direction);
        // Characters come from the low byte upward, with a third only when byte 2 is non-zero;
        // 0x636261 gives "abc".
        String s = "" + (char) (code & 255) + (char) ((code >> 8) & 255);
        if ((code & (65536 * 255)) != 0) s += (char) ((code >> 16) & 255);
        return s;
    }

    /**
     * The placeholder substitution runs with directionTo as mask, and the re-encoded text is
     * copied into a buffer as long as src, cut off or padded with zero bytes.
     */
    public byte[] updateSingleByteStuff(byte[] src, int directionTo) {
            byte[] bs;
            try {
                final String source = new String(src, "UTF-16LE");

                final String updated = prepareForSingleByteConversion(tempDict, directionTo, source);
                bs = new byte[src.length];
                final byte[] upd = updated.getBytes("UTF-16LE");
                System.arraycopy(upd, 0 , bs, 0, Math.min(upd.length, bs.length));

            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                bs = src;
            }
            return bs;
    }

    /**
     * Letters that do not survive a round trip into the single-byte encoding and back mark their
     * whole word, which is replaced by the next unused six-digit id; with mask 2, a word with a
     * character missing from Windows-1251 becomes "000001". If the round trip changes the length,
     * the input is returned unchanged.
     */
    public String prepareForSingleByteConversion(Map<String, String> dic, final int dirMask, final String sSrc) {
        String res =  sSrc;
        try {
            int nId = 0;
            final byte[] SrcBuf = sSrc.getBytes("UTF-16LE");

        	// round-trip through the single-byte encoding
        	final byte[] DstBuf = convert(convert(SrcBuf, dirMask & ~1), dirMask | 1);
        	String sCnv = new String(DstBuf, "UTF-16LE");
        	if(sCnv.length() != res.length())
        		Log.e("Dictionary","source string length mismatch: [" + res + "] vs [" + sCnv + "]");
        	else {
        		int inp = 0;
            	StringBuilder word = new StringBuilder();
                StringBuilder out = new StringBuilder();

        		final int len = sSrc.length();
                while (inp < len) {
                    //skip non-characters
					while (inp < len && !Character.isLetter(sSrc.charAt(inp))) {
                        out.append (sSrc.charAt (inp));
						inp++;
					}
	                word.setLength(0);
	                boolean sup = true; //supported
	            	while (inp < len && Character.isLetter(sSrc.charAt(inp))) {
	            		word.append(sSrc.charAt(inp));
	            		sup &= sSrc.charAt(inp) == sCnv.charAt(inp); //source letter should match the result
	            		inp++;
	            	}
	            	if (!sup) {
	            		String sId;

                        do {
                            nId++;
                            // An id already in the map or in the input is skipped.
                            sId = String.format(Locale.US, "%06d", Integer.valueOf(nId));
                        } while(dic.containsKey(sId) || res.contains(sId));

                        dic.put(sId, word.toString());
						out.append(sId);
	            	}
                    else
						out.append(word);
                }
                res = out.toString();
        	}
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return res;
    }

    /**
     * Six characters starting with a digit that form a key are replaced by its word in brackets:
     * "000001" becomes "[word]".
     */
    public String restoreAfterSingleByteConversion(Map<String, String> dic, String sSrc) {
        final int len = sSrc.length();
        int inp = 0;
        final StringBuilder out = new StringBuilder();
        while (inp < len)
            if (Character.isDigit(sSrc.charAt(inp)) && inp + 6 <= len && dic.containsKey(sSrc.substring(inp, inp + 6))) {
                out.append('[');
                out.append(dic.get(sSrc.substring(inp, inp + 6)));
                out.append(']');
                inp += 6;
            } else
                out.append(sSrc.charAt(inp++));
        return out.toString();
    }

    /**
     * Even directions encode UTF-16LE into the named charset, odd ones decode it back; any other
     * direction gives an empty array.
     */
    public byte[] convert(byte [] src, int direction) {
        byte [] res;
        try {
            switch (direction) {
                case 0:
                    res = new String(src, "UTF-16LE").getBytes("ISO-8859-1");
                    break;
                case 1:
                    res = new String(src, "ISO-8859-1").getBytes("UTF-16LE");
                    break;
                case 2:
                    res = new String(src, "UTF-16LE").getBytes("Windows-1251");
                    break;
                case 3:
                    res = new String(src, "Windows-1251").getBytes("UTF-16LE");
                    break;
                case 4:
                    res = new String(src, "UTF-16LE").getBytes("Windows-1250");
                    break;
                case 5:
                    res = new String(src, "Windows-1250").getBytes("UTF-16LE");
                    break;
                case 6:
                    res = new String(src, "UTF-16LE").getBytes("UTF-8");
                    break;
                case 7:
                    res = new String(src, "UTF-8").getBytes("UTF-16LE");
                    break;
                case 8:
                    res = new String(src, "UTF-16LE").getBytes("US-ASCII");
                    break;
                case 9:
                    res = new String(src, "US-ASCII").getBytes("UTF-16LE");
                    break;
                default:
                    res = new byte[0];
                 }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            res = new byte[0];
        }
        return res;
    }

    /**
     * An index out of range gives an empty array.
     */
    public byte[] getDynamicLibName(int i) {
        String res = (i >= 0 && i < libNames.length) ? libNames[i] : "";
        try {
            return res.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return "".getBytes();
        }
    }

    /**
     * theFilesDir must be set first; its bytes use the platform default charset.
     */
    public byte[] getFilesDirPath() {
        return theFilesDir.getBytes();
    }

/**
 * Lists signed byte values: {1, -1} gives "[ 1 -1 ]".
 */
public static String strBytes(byte[] a) {
    String s = "[";
    for (byte b : a)
        s += " " + (int) b;
    s += " ]";
    return s;
}

public static String strBytes(String a) {
    String s;
    try {
        s = strBytes(a.getBytes("UTF-16LE"));
    } catch (UnsupportedEncodingException e) {
        e.printStackTrace();
        s = "";
    }
    return s;
}

/**
 * A CR is added before every LF, even one already after a CR.
 */
public static String lf2crlf (String s) {
    String res = "";
    for(int i = 0; i < s.length(); ++i) {
        if (s.charAt (i) == '\n')
            res += "\r";
        res += s.charAt (i);
    }
    return res;
}

public static String zeroes2spaces (String s) {
    String res = "";

    for(int i = 0; i < s.length(); ++i)
        if (s.charAt (i) == 0)
    		res += " ";
      	else
    		res += s.charAt (i);
    return res;
}

/**
 * A CR is dropped only when an LF follows it: "a\r\nb" becomes "a\nb", and a lone CR is kept.
 */
public static String crlf2lf (String s) {
    String res = "";

    for(int i = 0; i < s.length(); ++i)
        if (!(s.charAt (i) == '\r' && i + 1 < s.length() && s.charAt (i + 1) == '\n'))
            res += s.charAt (i);
    return res;
}
}
