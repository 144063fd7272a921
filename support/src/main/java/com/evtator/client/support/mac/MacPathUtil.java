/*
 * Converts path strings between forms: two native calls map between POSIX and Mac paths. The Java
 * helpers apply Unicode NFD or NFC normalization, with an HFS variant that decomposes everything
 * except characters in a fixed range.
 */
package com.evtator.client.support.mac;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.List;

/**
 * Utility class for converting paths between native Mac and Java format.
 */
public class MacPathUtil
{
	public static native String convertPathUnix2Mac(String posixpath);
	
	public static native String convertPathMac2Unix(String mackpath);
	
	public static String toDecomposedUnicode(String string) 
	{
		return Normalizer.normalize(string, Normalizer.Form.NFD);
	}

	public static String toPrecomposedUnicode(String string) 
	{
		return Normalizer.normalize(string, Normalizer.Form.NFC);
	}
	
	public static List<Character> toCharacterArray( String path)
	{
		char[] chars = path.toCharArray();
		
		final List<Character> result = new ArrayList<Character>(chars.length);
		
		for ( int i = 0; i < chars.length; i++ )
			result.add( Character.valueOf( chars[i] ) );
		
		return result;
	}
	
	public static String toDecomposedHFSPathUnicode(String string)
	{
		StringBuilder builder = new StringBuilder();
		int i = 0, start = 0;
		
		for( ; i < string.length(); i++ )
		{
			char c = string.charAt(i);
			
			if ( c>= 0x2000 && c<=0x2fff) // chars in 0x2000..0x2fff are kept as they are, everything else is decomposed
			{
				if ( start != i )
				{
					String substring = string.substring( start, i );
					substring = MacPathUtil.toDecomposedUnicode( substring );
					builder.append( substring );
				}
				builder.append( c );
				start = i+1;
			}
		}
		
		// Normalizes the tail after the last kept character, or the whole string if none was
		// found.
		if ( start != i )
		{
			String reststring = string.substring( start );
			reststring = MacPathUtil.toDecomposedUnicode( reststring );
			builder.append( reststring );
		}

		return builder.toString();
	}

}
