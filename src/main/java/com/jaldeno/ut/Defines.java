/*
 * Holds build-wide constants: the protection type, the default language codes, the package and
 * activity names of companion apps, store page addresses, the support address, and language
 * counts.
 */
package com.jaldeno.ut;

public final class Defines {
	public static enum ProtectionType { NONE, AMAZON, KEY, MARKET, NOOK, LUX, ITRAVL2 }; 
	public static final boolean m_debug = false;
	public static final ProtectionType m_protection = ProtectionType.MARKET;
	/**
	 * The only non-final field, so the lite flag can change at run time. The drawer adapter reads
	 * it to disable rows.
	 */
	public static boolean m_lite_protection = false;
	public static final int m_def_lng1 = 9;
	public static final int m_def_lng2 = 25;
	// Support id's for application (external)
	public final static String fullapp_url = "https://play.google.com/store/apps/details?id=com.jaldeno.ut";
	public final static String fullapp_class = "com.jaldeno.ut";
	public final static String fullapp_activity = "com.jaldeno.ut.Main";
    public final static String catalog_url = "https://play.google.com/store/apps/details?id=com.jaldeno.catalog";
    /**
     * A package name is appended to this prefix to form a store page address.
     */
    public final static String market_url = "https://play.google.com/store/apps/details?id=";
	public final static String catalog_class = "com.jaldeno.catalog";
	public final static String catalog_activity = "com.jaldeno.catalog.MainActivity";
	public final static String support_email = "support@vendor.example";
	
	
	public final static int m_num_langs = 188;
	public final static int m_max_langs = 188;	
}
