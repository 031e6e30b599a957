package com.ixbeto.glideapp.Utils;

public class EmojiUtils {

	/**
	 * Replaces each literal backslash-u escape in the range e000 to e09f, followed by one hex
	 * digit, with an img tag whose src is the four hex characters.
	 */
	public static String toImageTags(String input)
	{
		return input.replaceAll("\\\\u(e[0-9]{2}[0-9a-fA-F])", "<img src=\"$1\">");
	}
}
