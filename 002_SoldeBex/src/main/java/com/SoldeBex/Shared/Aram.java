/*
 * Fills the nineteen public lookupKey constants once, when the class loads, from two stored
 * blocks. The static block splits each block into length-prefixed pieces and decodes each piece
 * with decode and a per-block seed. It then assigns the decoded values to the fields in a fixed,
 * shuffled order.
 */
package com.SoldeBex.Shared;

public class Aram
{

	// **************************************************************
	// ********** Constructor *********************************
	// **************************************************************
	public Aram()
	{
	}

	public static final String lookupKey00;

	public static final String lookupKey01;

	public static final String lookupKey02;

	public static final String lookupKey03;

	public static final String lookupKey04;

	public static final String lookupKey05;

	public static final String lookupKey06;

	public static final String lookupKey07;

	public static final String lookupKey08;

	public static final String lookupKey09;

	public static final String lookupKey10;

	public static final String lookupKey11;

	public static final String lookupKey12;

	public static final String lookupKey13;

	public static final String lookupKey14;

	public static final String lookupKey15;

	public static final String lookupKey16;

	public static final String lookupKey17;

	public static final String lookupKey18;

	// Two encoded blocks; each entry's length is stored in the char that follows the previous entry
	static
	{
		String[] lookupKeys = new String[19];

		int keyIndex = 0;
		String rawValue = "";
		int length = rawValue.length();
		int pos = -1;
		int width = 9;
		int seed = 112;
		boolean secondBlock = false;

		// pos starts one before each piece, so the pos++ at the top steps over the length char.
		// With width 9, for example, the first piece is chars 0 to 8, char 9 holds the next width,
		// and the next piece starts at 10.
		while(length > 0)
		{
			pos++;
			String sub = rawValue.substring( pos,  pos+width);

			lookupKeys[keyIndex++] = Aram.decode(sub, seed);
			pos += width;
			if(pos < length)
			{
				width = rawValue.charAt(pos);
				continue;
			}

			// When the first block runs out, the second block is scanned with width 11 and seed
			// 122; running out of the second block ends the loop.
			if(secondBlock)
				break;

			rawValue = "";
			length = rawValue.length();
			width = 11;
			pos = -1;
			seed = 122;
			secondBlock = true;
		}

		// Field numbers do not match array slots: lookupKey00 takes the thirteenth decoded piece,
		// and the other fields follow the assignments below.
		lookupKey00 = lookupKeys[12];

		lookupKey01 = lookupKeys[9];

		lookupKey02 = lookupKeys[1];

		lookupKey03 = lookupKeys[14];

		lookupKey04 = lookupKeys[10];

		lookupKey05 = lookupKeys[4];

		lookupKey06 = lookupKeys[8];

		lookupKey07 = lookupKeys[16];

		lookupKey08 = lookupKeys[5];

		lookupKey09 = lookupKeys[18];

		lookupKey10 = lookupKeys[3];

		lookupKey11 = lookupKeys[0];

		lookupKey12 = lookupKeys[6];

		lookupKey13 = lookupKeys[2];

		lookupKey14 = lookupKeys[7];

		lookupKey15 = lookupKeys[11];

		lookupKey16 = lookupKeys[13];

		lookupKey17 = lookupKeys[15];

		lookupKey18 = lookupKeys[17];
	}

	/**
	 * XORs each char with seed ^ mask, the mask cycling through seven values by index modulo 7,
	 * and interns the result; applying it twice with the same seed gives back the input.
	 */
	private static String decode(String value, int seed)
	{
		char[] work = value.toCharArray();
		int iterator = work.length;
		int index = 0;
		while(iterator > index)
		{
			int mask;
			switch(index % 7)
			{
				case 0:
					mask = 59;
					break;
				case 1:
					mask = 116;
					break;
				case 2:
					mask = 25;
					break;
				case 3:
					mask = 62;
					break;
				case 4:
					mask = 115;
					break;
				case 5:
					mask = 24;
					break;
				default:
					mask = 98;
					break;
			}
			work[index] = (char) (work[index] ^ (seed ^ mask));
			index++;
		}

		return new String(work).intern();
	}
}
