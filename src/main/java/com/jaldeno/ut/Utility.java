/*
 * Static helpers shared across the app: resource-name lookup, network and intent checks, and
 * storage paths. They also launch card, speech, update and external-app screens and check
 * downloaded voice files. Voice checks resolve each file name through GetVoicePath, which on an
 * own device sorts files into subfolders, then look on the card path before the memory path.
 * Own-device detection reads a system property once and caches it. Several helpers read the global
 * Defines.m_protection, and goToUpdate opens UpdateApp in direct-purchase mode.
 */
package com.jaldeno.ut;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.AssetManager;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.Toast;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

import org.w3c.dom.Node;

public class Utility
{
	private final static String TAG = Utility.class.getSimpleName();

	/**
	 * Filled once at class load by reflection over R.string, mapping each static int field's name
	 * to its resource ID; only getRId reads it. A field that cannot be read is logged and left
	 * out.
	 */
	private final static Map<String, Integer> m_RIdlookup = new HashMap<String, Integer>();
	static
	{
		Field[] constants = R.string.class.getFields();
		for (Field field : constants)
		{
			if (Modifier.isStatic(field.getModifiers()) &&
				field.getType() == int.class)
			{
				try
				{
					m_RIdlookup.put(field.getName(), field.getInt(null));
				}
				catch (IllegalArgumentException e)
				{
					e.printStackTrace();
				}
				catch (IllegalAccessException e)
				{
					e.printStackTrace();
				}
			}
		}		
	}
	
	/**
	 * True only when an active network exists and reports connected; no active network gives
	 * false.
	 */
	public static boolean isNetworkConnected(Context context)
	{
		ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		final NetworkInfo networkInfo = cm.getActiveNetworkInfo();
		return (networkInfo != null && networkInfo.isConnected());
	}
	
	/**
	 * A null or empty action returns false without querying the package manager. Otherwise the
	 * result is true when at least one activity matches with the default category.
	 */
	public static boolean isIntentAvailable(Context context, String action)
	{
	    boolean result = false;
	    if (action == null || action.length() == 0)
	    	return result;
	    
		PackageManager packageManager = context.getPackageManager();
	    Intent intent = new Intent(action);
	    List<ResolveInfo> list = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
	    if(list.size() > 0)
	        result = true;
	    return result;
	}
	
	public static boolean isIntentAvailable(Context context, Intent intent)
	{
		PackageManager packageManager = context.getPackageManager();
	    List<ResolveInfo> list = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
	    return list.size() > 0;
	}
	
	/**
	 * The name must be a field of R.string. Any other name has no entry, so unboxing the null
	 * result throws NullPointerException.
	 */
	public static int getRId(String name)
	{
		return m_RIdlookup.get(name).intValue();
	}
	
	/**
	 * On an own device the path comes from the INTERNAL_STORAGE environment variable plus /sound;
	 * elsewhere it is the app's private files directory.
	 */
	public static String getMemPath(Context ctx)
	{
		return isOwnDevice() ? System.getenv("INTERNAL_STORAGE") + "/sound"
				: ctx.getFilesDir().toString();
	}

	/**
	 * Only sound paths on an own device use /sound on external storage; every other case uses the
	 * app-specific Android/data/<package>/files folder there.
	 */
	public static String getCardPath(Context ctx, boolean isSound)
	{
		String pkg_name =  ctx.getPackageName();
		String stg_path = Environment.getExternalStorageDirectory().getAbsolutePath();
		return isOwnDevice() && isSound ? stg_path + "/sound" : stg_path + "/Android/data/" + pkg_name + "/files";
	}
	
	/**
	 * A view that is not found is skipped without error.
	 */
	public static void hookImageButton(Activity v, int id, View.OnClickListener listener)
	{
		ImageButton btn = (ImageButton)v.findViewById(id);
		if (btn != null)
			btn.setOnClickListener(listener);
	}	
	
	public final static String ID = "id";
	public final static String ROM_ID = "rom_id";
	public final static String TEXT = "text";
	public final static String TEXT2 = "text2";
	public final static String WORD = "word";
	public final static String LANG = "lang";
	
	/**
	 * A pos of -1 means no entry and opens nothing; otherwise CardView gets the word index and
	 * language as extras.
	 */
	public static  void openCard(Activity act, int pos, int lang)
	{
		if (-1 != pos)
		{
			Intent intent = new Intent(act.getApplicationContext(), CardView.class);
	    	intent.putExtra(WORD, pos);
	    	intent.putExtra(LANG, lang);
	    	act.startActivity(intent);
		}
	}
	
	/**
	 * An empty source word opens nothing.
	 */
	public static void openCardInternetMode(Activity act, String src, String trg, int lang)
	{
		if (src.length()!=0)
		{
			Intent intent = new Intent(act.getApplicationContext(), CardViewInternetMode.class);
	    	intent.putExtra(CardViewInternetMode.src_word, src);
	    	intent.putExtra(CardViewInternetMode.trg_word, trg);
	    	intent.putExtra(LANG, lang);
	    	act.startActivity(intent);
		}
	}
	
	public static void openCardUserMode(Activity act, int pos, int lang)
	{
		if (-1 != pos)
		{
			Intent intent = new Intent(act.getApplicationContext(), CardViewUserMode.class);
	    	intent.putExtra(WORD, pos);
	    	intent.putExtra(LANG, lang);
	    	act.startActivity(intent);
		}
	}
	
	/**
	 * Like openCardUserMode, but also passes text under TEXT.
	 */
	public static void openCardUserModeAdd(Activity act, int pos, int lang, String text)
	{
		if (-1 != pos)
		{
			Intent intent = new Intent(act.getApplicationContext(), CardViewUserMode.class);
	    	intent.putExtra(WORD, pos);
	    	intent.putExtra(LANG, lang);
	    	intent.putExtra(TEXT, text);
	    	act.startActivity(intent);
		}
	}	
	
	/**
	 * Drops the label before the first ": " and puts prefix in its place when one is given. The
	 * split is ignored when " (" comes earlier. Example: "ab: cd" gives start 2 and text " cd"
	 * with its space kept, so prefix "x" yields "x cd". For "a (b: c)", check_start 1 is before
	 * start 4, so the input returns unchanged and prefix is not used.
	 */
	public static String cleanupEntry(String val, String prefix)
	{
		int start = val.indexOf(": ");
		
		int check_start = val.indexOf(" (");
		if (check_start != -1)
		{
			if (check_start < start)
				start = -1;
		}
		
		String text = -1 == start ? val : val.substring(start + 1);
		return -1 != start && prefix != null ? prefix + text : text;
	}

	 /**
	  * Gets the font name for the dictionary's language in the given direction and tries it under
	  * fonts/ in the assets, then under /system/fonts/. Returns null if the language has no font
	  * or neither load works.
	  */
	 public static Typeface getTypefaces(AssetManager assets, Dictionary dict, boolean reverse)
	 {
		 Typeface tf = null;
		 String tfname = eLang.getFont(dict.getLang(reverse).id, true);
		 if (tfname != null)
		 {
			try
			{
				tf = Typeface.createFromAsset(assets, "fonts/" + tfname);											 
			}
			catch (Exception eAsset)
			{
				try
				{
					tf = Typeface.createFromFile("/system/fonts/" + tfname);
				}
				catch (Exception eFileName)
				{
					tf = null;
					Log.e(TAG, "Cannot load font: " + tfname);
				}
			}
		 }
		 return tf;
	 }
	 
	 /**
	  * A missing attribute yields defval; with a null defval, a NoSuchElementException is thrown
	  * instead.
	  */
	 public static String getAttribute(Node node, String name, String defval) throws NoSuchElementException
	 {
		 Node att = node.getAttributes().getNamedItem(name);
		 if (att == null)
		 {
			 if (defval != null)
				 return defval;
			 else
				 throw new NoSuchElementException("no XML element found: " + name); 
		 }
			 
		 return att.getNodeValue();
	 }

	 /**
	  * The player releases its files before the deletion and is told afterwards that they changed.
	  * Entries with empty names are skipped. Path is joined to each name with no separator, so it
	  * must end with one. Failed deletes are ignored.
	  */
	 public static void deleteFiles(String path, Config.TVConf from)
	 {
		 	TTSPlayer.onReleaseFiles();
		 	
		    for (Config.TVConf.TVFile file : from.audio)
		    {
		    	if (file.file.length() != 0)
		    	{
			    	File toCheck = new File(path + file.file);
					toCheck.delete();
		    	}
		    }
		    
		    TTSPlayer.onTVFilesChanged();
	 }

	 /**
	  * On an own device, names containing 8k_ go under the voice base from Settings, pd_ under
	  * root/pictdict, db_ under root/dict and others under root, tested in that order. Example:
	  * root /r with db_a gives /r/dict/db_a. Other devices always use root/file.
	  */
	 private static String GetVoicePath(Context context, String root, String file)
	 {
		 String path;
		 if (Utility.isOwnDevice())
		 {
			 String suffix = "/";
			 if (file.contains("8k_"))
			 {
				 path = Settings.getVoiceBase(context) + "/" + file;
			 }
			 else
			 {
				 if (file.contains("pd_"))
					 suffix += "pictdict/";
				 else if (file.contains("db_"))
					 suffix += "dict/";
				 path = root + suffix + file;				 
			 }
		 }
		 else
			 path = root + "/" + file;
		 return path;
	 }

	 /**
	  * True only when every file exists under root and their lengths add up to asize_total; the
	  * first missing file returns false at once.
	  */
	 public static boolean VoiceExists(Context context, Config.TVConf conf, String root)
	 {
		 boolean result = false;
		 int size = 0;
		 for (Config.TVConf.TVFile file : conf.audio)
		 {
			 String path = GetVoicePath(context, root, file.file);
			 File toCheck = new File(path);
			 if (toCheck.exists())
			 { 
				 size += toCheck.length();
			 }
			 else
				 return result;
		 }

		 if (size == conf.asize_total)
		 {
			 result = true;
		 }

		 return result;
	 }
	 
	 /**
	  * Same test, but each file is looked for on the card path first and then in memory, and files
	  * from both places count toward the total.
	  */
	 public static boolean VoiceExists(Context context, Config.TVConf conf)
	 {
		 String SDCPath = Utility.getCardPath(context, true);
		 String MEMPath = Utility.getMemPath(context);
		 int size = 0;
		 
		 for (Config.TVConf.TVFile file : conf.audio)
		 {
			 String path = GetVoicePath(context, SDCPath, file.file);
			 
			 File toCheck = new File(path);
			 if (toCheck.exists())
			 { 
				 size += toCheck.length();
			 }
			 else
			 {
				 path = GetVoicePath(context, MEMPath, file.file);
				 toCheck = new File(path);
				 if (toCheck.exists())
				 { 
					 size += toCheck.length();
				 }
				 else
					 return false;

			 }
		 }

		 return size == conf.asize_total;
	 }
	 
	 /**
	  * Reports whether a partly present voice needs downloading again. Null config, no files, or
	  * LUX or ITRAVL2 protection give false. A found file whose length differs from its asize is
	  * deleted but still counted as found. Example: three files, two correct and one absent, give
	  * found 2 and unsynced, so true; all three absent give found 0 and false.
	  */
	 public static boolean NeedVoiceUpdate(Context context, Config.TVConf conf)
	 {
		boolean bTVFound = false;
		if (conf == null || conf.audio.length == 0 || lux_data())
			return bTVFound;
		
		boolean bUnsynced = false;
		int found = 0;
		for (Config.TVConf.TVFile file : conf.audio)
		{
			String path = GetVoicePath(context, Utility.getCardPath(context, true), file.file);
			File f = new File(path);
			if (f.exists())
			{
				if (f.length() != file.asize)
				{
					Log.i(TAG, file.file + " size mismatch, current: " + f.length() + "/required: " + file.asize);
					f.delete();
					bUnsynced = true;
				}
				++found;
			}
			else
			{
				path = GetVoicePath(context, getMemPath(context), file.file);
				
				f = new File(path);
				if (f.exists())
				{
					if (f.length() != file.asize)
					{
						Log.i(TAG, file.file + " size mismatch, current: " + f.length() + "/required: " + file.asize);
						f.delete();
						bUnsynced = true;
					}
					++found;
				}
				else
				{
					bUnsynced = true;
					Log.i(TAG, "Absent file: " + path);
				}
			}
		}	

		if (bUnsynced && found > 0)
			bTVFound = true;
		
		return bTVFound;
	 }	 
	 
	 public static boolean hasFontBug()
	 {
		// Android versions 2.1 and 2.2.
		return Build.VERSION_CODES.ECLAIR_MR1 == Build.VERSION.SDK_INT || Build.VERSION_CODES.FROYO == Build.VERSION.SDK_INT;
	 }

	 /**
	  * Starts SVOXPlayer as a service with the dictionary's speech text for id, plus the language
	  * id, short language name, direction and id.
	  */
	 public static void CallTTS(Activity act, int id, boolean direction)
	 {
		 Intent intent = new Intent();
		 intent.setClass(act, SVOXPlayer.class);
		 
		 Dictionary dict = Dictionary.get();
		 String text = dict.GetTTSWord(id, direction);
		 intent.putExtra(SVOXPlayer.TEXT_TO_SPEECH, text);
		 
		 Dictionary.Lang lang = dict.getLang(direction);
		 intent.putExtra(SVOXPlayer.LANG_ID, lang.id.value);
		 intent.putExtra(SVOXPlayer.LANG_NAME, dict.GetShortLngName(lang.id.value));
		 intent.putExtra(SVOXPlayer.DIRECTION, direction);		 
		 intent.putExtra(SVOXPlayer.TEXT_ID, id);
		 
		 act.startService(intent);
	 }
	 
	 /**
	  * The direct-purchase extra makes UpdateApp skip its screen and start the purchase once
	  * inventory is loaded.
	  */
	 public static void goToUpdate(Context ctx)
	 {
		 final Intent intent = new Intent(ctx, UpdateApp.class);
		 intent.putExtra(UpdateApp.paramDirectPurchase, true);
		 ctx.startActivity(intent);
	 }
	 
	 /**
	  * Builds com.jaldeno.exchange.EXPLAIN or .TRANSLATE, followed by the short name of the
	  * language from NgetLanguageCode(false). Returns null when no dictionary is loaded.
	  */
	 public static String getCrossIntentName(boolean bExplain)
	 {
		 Dictionary dict = Dictionary.get();
		 if (dict == null) return null;
		 
		 int dir = dict.NgetLanguageCode(false);
		 
		 return "com.jaldeno.exchange." + (bExplain ? "EXPLAIN" : "TRANSLATE") + "." + dict.GetShortLngName(dir);
	 }
	 
	 /**
	  * Sends the text under the TEXT extra to whichever activity handles that action. An empty
	  * string does nothing, and a missing handler shows the no_article toast.
	  */
	 public static void intentCross(Context act, String toSearch, boolean bExplain)
	 {
		 if (toSearch.length() != 0)
		 {
			 Intent intent = new Intent(getCrossIntentName(bExplain));
			 intent.putExtra("TEXT", toSearch);
			 try
			 {
				 act.startActivity(intent);
			 }
			 catch (ActivityNotFoundException e)
			 {
				 Toast.makeText(act, act.getResources().getString(R.string.no_article), Toast.LENGTH_SHORT).show();
			 }
		 }
	 }
	 
	 /**
	  * Cache for isOwnDevice: -1 not yet known, 0 no, 1 yes.
	  */
	 static int m_bOwnDevice = -1;

	 /**
	  * Reads the ro.language property through android.os.SystemProperties by reflection, and the
	  * value unknown means not an own device. If reflection fails, the cache stays -1, the result
	  * is true, and the lookup is retried on the next call.
	  */
	 public static boolean isOwnDevice()
	 {
		boolean result = true;

		if (m_bOwnDevice == -1)
		{
			try
			{
				Class<?> systemProps = Class.forName("android.os.SystemProperties");
				Method getMethod = systemProps.getMethod("get", new Class[] { String.class, String.class });

				String lng = (String)getMethod.invoke(systemProps, "ro.language", "unknown");
				m_bOwnDevice = lng.equals("unknown") ? 0 : 1;
			}
			catch (ClassNotFoundException e)
			{
			}
			catch (NoSuchMethodException e)
			{
			}
			catch (IllegalArgumentException e)
			{
			}
			catch (IllegalAccessException e)
			{
			}
			catch (InvocationTargetException e)
			{
			}
		}

		if (m_bOwnDevice == 0)
			result = false;

		return result;
	}

	/**
	 * True for LUX or ITRAVL2 protection.
	 */
	public static boolean lux_data()
	{
		return lux_interface() || itavl2_interface();
	}

	public static boolean lux_interface()
	{
		return Defines.ProtectionType.LUX == Defines.m_protection;
	}

	public static boolean itavl2_interface()
	{
		return Defines.ProtectionType.ITRAVL2 == Defines.m_protection;
	}

	/**
	 * True for LUX protection, or on an own device unless protection is ITRAVL2.
	 */
	public static boolean own_device_lux_interface()
	{
		return lux_interface() || (isOwnDevice() && ! itavl2_interface());
	}	
	
	/**
	 * Starts the named component as a launcher entry. If that throws for any reason, it opens
	 * app_url with ACTION_VIEW, and a failure there is only printed.
	 */
	public static void call_app(Context context, String app_class, String app_activity, String app_url) 
	{  
		try
		{              
			ComponentName com1 = new ComponentName(app_class, app_activity);  

			Intent appStartIntent = new Intent(Intent.ACTION_MAIN);
			appStartIntent.setComponent(com1);  
			appStartIntent.addCategory(Intent.CATEGORY_LAUNCHER);  

			context.startActivity(appStartIntent);        
		}
		catch(Exception e)
		{                             
			//Try to call Google Play
			Intent marketIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(app_url));  
			try {
				context.startActivity(marketIntent);
			} catch (Exception e1) {
				e1.printStackTrace();
			}
		}                   
	}	
	
	/**
	 * Shows a single-choice dialog titled from the TrueVoice string, listing the adapter's items
	 * with its current selection checked; the builder gets no click listener.
	 */
	public static void call_truevoice(Context context)
	{
		AdapterTVSelectList adapter = new AdapterTVSelectList(context);
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(context.getResources().getString(R.string.TrueVoice));
		builder.setSingleChoiceItems(adapter, adapter.getSelection(), null);
		
		builder.create().show();
	}
	
}
