/*
 * Builds a table of seven texts once, when the class loads, and exposes three of them as names and
 * three as printable lines. print() writes a header text and then those lines. Static fields
 * initialize in order, so strings must be filled before the other fields index into it.
 */
package com.SoldeBex.Application;

public class AppFlags 
{
	/**
	 * This is declared first because the static fields below read from it during class
	 * initialization.
	 */
	private static final String[] strings = decode();
	public final static String primaryName = strings[ 0 ];
	public final static String secondaryName = strings[ 1 ];
	public final static String tertiaryName = strings[ 2 ];
	public static String[] lines = new String[] { strings[ 4 ], strings[ 3 ], strings[ 6] };
	public static void print()
	{
		// When control flags are present, only the first line prints and the trailing blank line
		// is skipped.
		String[] test = Environment.getControlFlags();
		System.out.println( "" );
		System.out.println( strings[ 5 ] );
		for( int i = 0; i < lines.length; i++ )
		{
			System.out.println( lines[ i ] );
			if( test != null ) return;
			if( test != null ) break;
		}
		System.out.println( "" );
	}
	// The texts are stored in two encoded segments; within a segment every entry
	// after the first is preceded by a character holding its length
	private static String[] decode()
	{
		String[] result = new String[ 7 ];
		// The second segment continues filling from the index the first segment returned.
		int count = decodeSegment( result, 0, "", '\n', 11 );
		decodeSegment( result, count, "", '\u0010', 125 );
		return result;
	}
	private static int decodeSegment( String[] target, int count, String data, char firstLength, int key )
	{
		// Starting at -1 makes the increment land on index 0 for the first entry; later increments
		// step past each length character.
		int position = -1;
		char length = firstLength;
		if( data.length() == 0 ) return count;
		while( true )
		{
			position++;
			char[] chars = data.substring( position, position + length ).toCharArray();
			for( int i = 0; i < chars.length; i++ )
			{
				// Each character is XORed with the key combined with a mask that repeats every
				// seven positions.
				chars[ i ] = (char) ( chars[ i ] ^ ( key ^ mask( i % 7 ) ) );
			}
			target[ count++ ] = new String( chars ).intern();
			position += length;
			if( position >= data.length() ) return count;
			length = data.charAt( position );
		}
	}
	/**
	 * The caller passes i % 7, so index is always 0 to 6.
	 */
	private static int mask( int index )
	{
		switch( index )
		{
			case 0: return 123;
			case 1: return 99;
			case 2: return 111;
			case 3: return 125;
			case 4: return 26;
			case 5: return 113;
			default: return 39;
		}
	}
}
