/*
 * Keeps an ordered list of header field descriptions. Each Entry gives where a field sits in a
 * header (position, length, index), its type, scale and dimension, and its label, name and units.
 * A new Entry starts disabled, with integer data type and the shared default name.
 */
package com.SoldeBex.Seismic.JavaSeis;

import com.SoldeBex.Data.DataType;
import com.SoldeBex.Shared.ExceptionMonitor;

import java.util.ArrayList;

public class JavaSeisHeaderDictionary

{
	public class Entry
	{
		public boolean	enabled;
		public int		position;
		public int		length;
		public int		index;
		public int		type;
		public int		scale;
		public int		dimension;

		public String	label;
		public String	description;
		public String	name;
		public String	units;
		public DataType	dataType;

		private static final String defaultName;

		// Decodes the stored default name
		static
		{
			// Each character is XORed with seed ^ mask, where the mask cycles through seven values
			// by position modulo 7; interning gives every Entry the same name instance.
			char[] work = "".toCharArray();
			int seed = 73;
			for (int pos = 0; pos < work.length; pos++)
			{
				int mask;
				switch (pos % 7)
				{
					case 0:
						mask = 59;
						break;
					case 1:
						mask = 84;
						break;
					case 2:
						mask = 17;
						break;
					case 3:
						mask = 105;
						break;
					case 4:
						mask = 6;
						break;
					case 5:
						mask = 48;
						break;
					default:
						mask = 100;
						break;
				}
				work[pos] = (char) (work[pos] ^ (seed ^ mask));
			}

			defaultName = new String(work).intern();
		}

		public Entry()
		{
			// The constructor also replaces ExceptionMonitor's cached words with a new four-int
			// array whenever JavaSeisWrapper's shared cached words are non-null.
			int[] words = JavaSeisWrapper.getCachedWords();
			enabled = false;
			name = defaultName;
			units = "";
			dataType = DataType.Int;
			if (words != null)
				ExceptionMonitor.setCachedWords(new int[4]);
		}
	}

	public ArrayList<Entry>	entries	= new ArrayList<Entry>();

	public void confirmDictionary()
	{

	}
}
