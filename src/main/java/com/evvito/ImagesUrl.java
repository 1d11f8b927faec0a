/*
 * Holds a shared static array of image URL strings that starts out empty.
 */
package com.evvito;

public class ImagesUrl {
	public static String[] Urls = new String[]{};
}
