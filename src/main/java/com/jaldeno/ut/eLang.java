/*
 * Lists the supported languages, giving each a numeric code, a three-letter abbreviation and two
 * more ints, CPen and FontFix. A static SparseArray built from values() backs fromInt, while
 * fromAbbr3 scans the constants in declaration order. getFont picks FreeSerif, sildunir or null
 * from the language, the Defines protection setting, the device SDK level measured against
 * FontFix, and Utility.lux_data(). Several constants share a code or an abbreviation, so lookups
 * by those keys can only return one of them.
 */
package com.jaldeno.ut;

import android.os.Build;
import android.util.SparseArray;

/**
 * Language codes hardcoded
 */
public enum eLang 
{
	LANG_NEUTRAL(0,""),
	LANG_AFRIKAANS(0x36, "AFR", 0x01),
	LANG_ALBANIAN(0x1C, "ALB", 0x02),
	LANG_ARABIC(0x01, "ARA", 0x24, 0x07 ),
	LANG_ARMENIAN(0x2B, "ARM", 0x24),
	LANG_ASSAMESE(0x4D, "ASS"),
	LANG_AZERI(0x2C, "AZE", 0x24, 0x0d),
	LANG_BASQUE(0x2D, "BAS", 0x03),
	LANG_BELARUSIAN(0x23, "BEL", 0x06),
	LANG_BENGALI(0x45, "BEN"),
	LANG_BULGARIAN(0x02, "BUL", 0x05),
	LANG_CATALAN(0x03, "CAT", 0x07),
	LANG_CHINESE(0x04, "CHI", 0x41),
	LANG_CROATIAN(0x1A, "CRO", 0x0A),
	LANG_CZECH(0x05, "CZE", 0x0B),
	LANG_DANISH(0x06, "DAN", 0x0C),
	LANG_DUTCH(0x13, "DUT", 0x0D),
	LANG_ENGLISH(0x09, "ENG", 0x0F),
	LANG_ESTONIAN(0x25, "EST", 0x10),
	LANG_FAEROESE(0x38, "FAE"),
	LANG_FARSI(0x29, "FAR", 0x24, 0x0a),
	LANG_FINNISH(0x0B, "FIN", 0x10),
	LANG_FRENCH(0x0C, "FRE", 0x13),
	LANG_GEORGIAN(0x37, "GEO", 0x24, 0x0d),
	LANG_GERMAN(0x07, "DEU", 0x14),
	LANG_GREEK(0x08, "GRE", 0x16),
	LANG_GUJARATI(0x47, "GUJ"),
	LANG_HEBREW(0x0D, "HEB", 0x24, 0x07),
	LANG_HINDI(0x39, "HIN"),
	LANG_HUNGARIAN(0x0E, "HUN", 0x18),
	LANG_ICELANDIC(0x0F, "ICE", 0x19),
	LANG_INDONESIAN(0x21, "IND", 0x1A),
	LANG_ITALIAN(0x10, "ITA", 0x1C),
	LANG_JAPANESE(0x11, "JAP"),
	LANG_KANNADA(0x4B, "KAN"),
	LANG_KASHMIRI(0x60, "KAS"),
	LANG_KAZAK(0x3F, "KAZ", 0x24, 0x0d),
	LANG_KONKANI(0x57, "KON"),
	LANG_KOREAN(0x12, "KOR", 0x44),
	LANG_LATVIAN(0x26, "LAV", 0x1f),
	LANG_LITHUANIAN(0x27, "LIT", 0x20),
	LANG_MACEDONIAN(0x2F, "MAC", 0x21),
	LANG_MALAY(0x3E, "MAL", 0x22),
	LANG_MALAYALAM(0x4C, "MLM"),
	LANG_MANIPURI(0x58, "MNI"),
	LANG_MARATHI(0x4E, "MAR"),
	LANG_NEPALI(0x61, "NEP"),
	LANG_NORWEGIAN(0x14, "NOR", 0x27),
	LANG_ORIYA(0x48, "ORI"),
	LANG_POLISH(0x15, "POL", 0x2B),
	LANG_PORTUGUESE(0x16, "POR", 0x2C),
	LANG_PUNJABI(0x46, "PUN"),
	LANG_ROMANIAN(0x18, "ROM", 0x30),
	LANG_RUSSIAN(0x19, "RUS", 0x31),
	LANG_SANSKRIT(0x4F, "SAN"),
	/**
	 * Shares code 0x1A with LANG_CROATIAN; because it is put into lookup later, fromInt(0x1A)
	 * returns LANG_SERBIAN.
	 */
	LANG_SERBIAN(0x1A, "SRB"),
	LANG_SINDHI(0x59, "SIN"),
	LANG_SLOVAK(0x1B, "SLO", 0x34),
	LANG_SLOVENIAN(0x24, "SLV", 0x35),
	LANG_SPANISH(0x0A, "SPA", 0x36),
	LANG_SWAHILI(0x41, "SWA", 0x37),
	LANG_SWEDISH(0x1D, "SWE", 0x38),
	LANG_TAMIL(0x49, "TAM"),
	LANG_TATAR(0x44, "TAT", 0x3a, 0x0d),
	LANG_TELUGU(0x4A, "TEL"),
	LANG_THAI(0x1E, "THA"),
	LANG_TURKISH(0x1F, "TUR", 0x3B),
	LANG_UKRAINIAN(0x22, "UKR", 0x3C),
	LANG_URDU(0x20, "URD"),
	LANG_UZBEK(0x43, "UZB"),
	LANG_VIETNAMESE(0x2A, "VIE", 0x24, 0x0a),
	LANG_UNKNOWN(0xFF,""),

	LANG_PUSHTO(0x17, "PUS"),
	LANG_DARI(0x28, "DAR"),
	LANG_BOSNIAN(0x2e, "BOS"),
	LANG_YIDDISH( 0x30, "YID", 0x3e),
	/**
	 * Shares "CRO" with LANG_CROATIAN, which is declared earlier, so fromAbbr3("CRO") never
	 * returns this constant.
	 */
	LANG_CROATIAN_LATIN(0x31, "CRO"),
	/**
	 * Four constants carry "JAP"; fromAbbr3 returns LANG_JAPANESE, the first one declared.
	 */
	LANG_JAPANESE_KANJI(0x32, "JAP", 0x43),
	LANG_JAPANESE_KANA(0x33, "JAP", 0x43),
	LANG_JAPANESE_ROMANJI(0x34, "JAP"),
	LANG_TAGALOG(0x35, "TGL", 0x39),
	LANG_CREOLE(0x3a, "HAT"),
	LANG_SERBIAN_LATIN(0x42, "SRL"),
	LANG_KYRGYZ(0x40, "KIR"),
	LANG_MONGOLIAN(0x50, "MON", 0x24, 0x0d),
	LANG_GALICIAN(0x56, "GLG"),
	LANG_SYRIAC(0x5a, ""),
	LANG_DIVEHI(0x65, ""),
	
	LANG_ACHINESE( 0x70, "ACE"),
	LANG_AKAN( 0x71, "AKA", 0x24, 0x0d),
	LANG_ALABAMA( 0x72, "AKZ", 0x24, 0x0d),
	LANG_AYMARA( 0x73, "AYM"),
	LANG_BALINESE( 0x74, "BAN"),
	LANG_BARI( 0x75, "BFA"),
	LANG_BATAK( 0x76, "BYA"),
	LANG_BIKOL( 0x77, "BIK"),
	LANG_BRETON( 0x78, "BRE", 0x04),
	LANG_BUGINESE( 0x79, "BUG"),
	LANG_CEBUANO( 0x7a, "CEB"),
	LANG_CHOCTAW( 0x7b, "CHO", 0x24, 0x0d),
	LANG_CHORTI( 0x7c, "CAA"),
	LANG_CHUANG( 0x7d, "ZHA"),
	LANG_DAKOTA( 0x7e, "DAK"),
	LANG_DYERMA( 0x7f, "DJE"),
	LANG_EFIK( 0x80, "EFI"),
	LANG_ESPERANTO( 0x81, "EPO"),
	LANG_EWE( 0x82, "EWE", 0x24, 0x0d),
	LANG_FANG( 0x83, "FAN"),
	LANG_FIJIAN( 0x84, "FIJ"),
	LANG_FOOCHOW( 0x85, "CDO"),
	LANG_FRISIAN( 0x86, "FRY"),
	LANG_FULANI( 0x87, "FUL", 0x24, 0x0d),
	LANG_GAN( 0x88, "GAN"),
	LANG_GANDA( 0x89, "LUG"),
	LANG_GUARANI( 0x8a, "GRN", 0x24, 0x0d),
	LANG_HAINANESE( 0x8B, "NAN"),
	LANG_HAUSA( 0x8C, "HAU", 0x24, 0x0d),
	LANG_HILIGAYNON( 0x8D, "HIL"),
	LANG_HMONG( 0x8E, "HMN"),
	LANG_HUNANESE( 0x8F, "HSN"),
	LANG_IGBO( 0x90, "IBO"),
	LANG_ILOCANO( 0x91, "ILO"),
	LANG_JAVANESE( 0x92, "JAV"),
	LANG_KALENJIN( 0x93, "KLN"),
	LANG_KAMBA( 0x94, "KAM"),
	LANG_KAQCHIKEL( 0x95, "CAK"),
	LANG_KAREN( 0x96, "KAR"),
	LANG_KIKUYU( 0x97, "KIK"),
	LANG_KINYARWANDA( 0x98, "KIN"),
	LANG_KISII( 0x99, "GUZ"),
	LANG_KUSAAL( 0x9a, "KUS", 0x24, 0x0d),
	LANG_LATIN( 0x9B,  "LAT"),
	LANG_LINGALA( 0x9c, "LIN"),
	LANG_LUO( 0x9d, "LUO"),
	LANG_MADURESE( 0x9e, "MAD"),
	LANG_MAKASSAR( 0x9f, "MAK"),
	LANG_MALTESE( 0xa0, "MLT", 0x24, 0x0d),
	LANG_MANADO( 0xa1, "XMM"),
	LANG_MAORI( 0xa2, "MRI", 0x19),
	LANG_MAPUDUNGUN( 0xa3, "ARN"),
	LANG_MAASAI( 0xa4, "MAS"),
	LANG_MEDANESE( 0xa5, "MED"),
	LANG_MINANGKABAU( 0xa6, "MIN"),
	LANG_NAVAJO( 0xa7, "NAV", 0x24, 0x0d),
	LANG_NDEBELE( 0xa8, ""),
	LANG_NINGLISH( 0xa9, "NIN"),
	LANG_NYANJA( 0xaa, "NYA"),
	LANG_OJIBWA( 0xab, "OJI"),
	LANG_PANAY( 0xac, ""),
	LANG_PAPIAMENTO( 0xad, "PAP"),
	LANG_PROVENCAL( 0xae, "PRV"),
	LANG_QUECHUA( 0xaf, "QUE"),
	LANG_ROMANSH( 0xb0, "ROH"),
	LANG_RUNASIMI( 0xb1, "QXN"),
	LANG_RUNDI( 0xb2, "RUN"),
	LANG_SANGO( 0xb3, "SAG"),
	LANG_SARA( 0xb4, "SRE"),
	LANG_SCOTS( 0xb5, "SCO"),
	LANG_SEPEDI( 0xb6, "NSO"),
	LANG_SHONA( 0xb7, "SNA"),
	LANG_SICHUANESE( 0xb8, "CMN"),
	LANG_SIDAMO( 0xb9, "SID"),
	LANG_SOMALI( 0xba, "SOM"),
	LANG_SOTHO( 0xbb, "SOT"),
	LANG_SUNDANESE( 0xbc, "SUN"),
	LANG_SWATI( 0xbd, "SSW"),
	LANG_TEOCHEW( 0xbe, "TEC"),
	LANG_TESO( 0xbf, "TEO"),
	LANG_TSONGA( 0xc0, "TSO"),
	LANG_TSWANA( 0xc1, "TSN"),
	LANG_TUMBUKA( 0xc2, "TUM"),
	LANG_TURKMEN( 0xc3, "TUK"),
	LANG_VENDA( 0xc4, "VEN"),
	LANG_WINNEBAGO( 0xc5, "WIN"),
	LANG_WOLOF( 0xc6, "WOL"),
	LANG_XHOSA( 0xc7, "XHO"),
	LANG_YAO( 0xc8, "YAO"),
	LANG_YOLNGU( 0xc9, "AUS"),
	LANG_YUCATEC( 0xca, "YUA"),
	LANG_ZULU( 0xcb, "ZUL"),
	LANG_GAGAUZ( 0xcc, "GAG"),
	LANG_KARAKALPAK( 0xcd, "KAA"),
	LANG_KASHUBIAN( 0xce, "CSB"),
	LANG_LOMBARD( 0xcf, "LMO"),
	LANG_SAMOAN( 0xd0, "SMO", 0x32),
	LANG_SILESIAN( 0xd1, "SZL"),
	LANG_CRIMEAN( 0xd2, "CRH"),
	LANG_TONGA( 0xd3, "TON", 0x24, 0x0d),

	LANG_BASHKIR( 0xd4, "BAK", 0x24, 0x0d),
	LANG_BURYAT( 0xd5, "BUA", 0x24, 0x0d),
	LANG_CHECHEN( 0xd6, "CHE", 0x08),
	LANG_CHUKCHI( 0xd7, "CKT", 0x24, 0x0d),
	LANG_CHUVASH( 0xd8, "CHV", 0x24, 0x0d),
	LANG_DUNGAN( 0xd9, "DNG", 0x24, 0x0d),
	LANG_ERZYA( 0xda, "MYV"),
	LANG_EVENKI( 0xDB, "EVN", 0x24, 0x0d),
	LANG_KHAKHAS( 0xDC, "KJH", 0x24, 0x0d),
	LANG_KHANTY( 0xDD, "KCA"),
	LANG_KORYAK( 0xDE, "KPY", 0x24, 0x0d),
	LANG_KRYMCHAK( 0xDF, "JCT", 0x24, 0x0d),
	LANG_KUMYK( 0xE0, "KUM"),
	LANG_MANSI( 0xE1, "MNS", 0x24, 0x0d),
	LANG_MARI( 0xE2, "CHM", 0x24, 0x0d),
	LANG_MOKSHA( 0xE3, "MDF"),
	LANG_NANAI( 0xE4, "GLD"),
	LANG_NIVKH( 0xE5, "NIV", 0x24, 0x0d),
	LANG_TAJIK( 0xE6, "TGK", 0x24, 0x0d),
	LANG_UIGHUR( 0xE7, "UIG", 0x24, 0x0d),
	LANG_YAKUT( 0xE8, "SAH"),
	LANG_KARAIM( 0xE9, "KDR"),
	LANG_KOMI( 0xEA, "KOM", 0x24, 0x0d),
	LANG_KURDISH( 0xEB, "KUR"),
	/**
	 * Shares "ENG" with LANG_ENGLISH, so fromAbbr3("eng") returns LANG_ENGLISH.
	 */
	LANG_ENGLISH_UNI( 0xEC, "ENG"),
	LANG_AMHARIC( 0xED, "AMH", 0x24, 0x0d),

	LANG_YUE( 0xee, "YUE"),
	LANG_WU( 0xef, "WU"),
	LANG_HOKKIEN( 0xf0, "HOK"),
	LANG_HAKKA( 0xf1, "HAK"),
	LANG_BALUCHI( 0xf2, "BAL"),
	;

	/**
	 * With only a code and an abbreviation, CPen defaults to 0x24 and FontFix to 4.
	 */
	private eLang(final int val, final String abbr) {
		value = val;
		abbr3 = abbr;
		CPen = 0x24;
		FontFix = 4;
	}

	/**
	 * The third argument sets CPen, not FontFix, so LANG_CATALAN(0x03, "CAT", 0x07) keeps FontFix
	 * 4; only the four-argument form changes FontFix.
	 */
	private eLang(final int val, final String abbr, final int cpen) {
		value = val;
		abbr3 = abbr;
		CPen = cpen;
		FontFix = 4;
	}

	private eLang(final int val, final String abbr, final int cpen, final int fontfix) {
		value = val;
		abbr3 = abbr;
		CPen = cpen;
		FontFix = fontfix;
	}

	public final int value;
	final public String abbr3;
	final public int CPen;
	/**
	 * getFont compares this with Build.VERSION.SDK_INT: for example, 0x0d gives FreeSerif on SDK
	 * 13 or lower, and the default 4 only on SDK 4 or lower.
	 */
	final public int FontFix;

	/**
	 * Filled once in class initialisation; where codes repeat, the constant put last wins.
	 */
	private static final SparseArray<eLang> lookup = new SparseArray<eLang>();

	static
	{
		for(eLang en : values())
		{
			lookup.put(en.value, en);
		}
	}

	public static eLang fromInt(int val)
	{
		// Returns null for a code that no constant declares.
		return lookup.get(val);
	}

	public static eLang fromAbbr3(String abbr3)
	{
		// Matches ignoring case and returns the first constant in declaration order; a null
		// argument matches nothing, so null is returned.
		for(eLang lang : values())
			if(lang.abbr3.equalsIgnoreCase(abbr3))
				return lang;

		return null;
	}

	// Font name (or file name) to use for the language; null means the default font
	public static String getFont(final eLang langid, final boolean filename)
	{
		// The rules are checked in order. These per-language fonts are chosen before the SDK
		// check, so Armenian, Yolngu, Oriya and Hindi get them on every SDK level. langid must be
		// non-null, because a null value reaches langid.FontFix and throws.
		if( LANG_ARMENIAN == langid || LANG_YOLNGU == langid || LANG_ORIYA == langid)
			return filename ?"FreeSerif.ttf":"FreeSerif";

		if( LANG_HINDI == langid)
			return filename ?"sildunir.ttf":"sildunir";

		// NOOK customization
		if( LANG_VIETNAMESE == langid && Defines.m_protection == Defines.ProtectionType.NOOK)
			return filename ?"FreeSerif.ttf":"FreeSerif";

		// Example: LANG_FARSI has FontFix 0x0a, so FreeSerif is returned on SDK 10 or lower,
		// whatever the protection setting is.
		if( langid.FontFix >= Build.VERSION.SDK_INT)
		{
			return filename ?"FreeSerif.ttf":"FreeSerif";
		}

		// Null (the default font) is returned unless Utility.lux_data() is true, or the protection
		// is NOOK and the language is Farsi; in those cases FreeSerif falls through below.
		if((Defines.m_protection != Defines.ProtectionType.NOOK || LANG_FARSI != langid) && !Utility.lux_data())
		{
			return null;
		}

		return filename ?"FreeSerif.ttf":"FreeSerif";
	}
}
