package com.garmin.fit;

import java.util.HashMap;
import java.util.Map;

/**
 * Device index codes. Only CREATOR, value 0, has a name.
 */
public class DeviceIndex {
	public static final short CREATOR = 0;
	public static final short INVALID = Fit.UINT8_INVALID;

	private static final Map<Short, String> stringMap;

	static {
		stringMap = new HashMap<Short, String>();
		stringMap.put(CREATOR, "CREATOR");
	}

	/**
	 * Retrieves the String Object representation of the provided short value.
	 */
	public static String getStringFromValue(Short value) {
		// Any other value gives an empty string.
		if (stringMap.containsKey(value))
			return stringMap.get(value);
		else
			return "";
	}

	/**
	 * Retrieves the short value of the provided String Object
	 */
	public static Short getValueFromString(String name) {
		// Unmatched or null names give INVALID.
		for (Map.Entry<Short, String> entry : stringMap.entrySet()) {
			if (entry.getValue().equals(name))
				return entry.getKey();
		}

		return INVALID;
	}
}
