/*
 * Holds a static map from a store identifier to a license key string, filled once when the class
 * loads.
 */
package com.jaldeno.ut;

import java.util.HashMap;
import java.util.Map;

public final class License {
	public static final String public_google = "YOUR_GOOGLE_PLAY_LICENSE_KEY";
	
	public static final Map<String, String> storeKeys = new HashMap<String, String>();

	// static initializer block
	static {
		storeKeys.put("com.google.play", public_google);
	}
}
