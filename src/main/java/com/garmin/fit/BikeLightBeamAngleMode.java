package com.garmin.fit;

import java.util.HashMap;
import java.util.Map;

/**
 * Codes for the bike light beam angle mode. INVALID is the FIT one-byte unsigned invalid value.
 */
public class BikeLightBeamAngleMode {
	public static final short MANUAL = 0;
	public static final short AUTO = 1;
	public static final short INVALID = Fit.UINT8_INVALID;

	private static final Map<Short, String> stringMap;

	static {
		stringMap = new HashMap<Short, String>();
		stringMap.put(MANUAL, "MANUAL");
		stringMap.put(AUTO, "AUTO");
	}

	/**
	 * Retrieves the String Object representation of the provided short value.
	 */
	public static String getStringFromValue(Short value) {
		// Unknown values, INVALID included, give an empty string.
		if (stringMap.containsKey(value))
			return stringMap.get(value);
		else
			return "";
	}

	/**
	 * Retrieves the short value of the provided String Object
	 */
	public static Short getValueFromString(String name) {
		// Unknown or null names give INVALID.
		for (Map.Entry<Short, String> entry : stringMap.entrySet()) {
			if (entry.getValue().equals(name))
				return entry.getKey();
		}

		return INVALID;
	}
}
