/*
 * Exposes a JavaSeis data set's path, validity, dimension count, per-dimension counts and raw
 * header table through accessors. A static int array is shared by all instances and is also read
 * by the JavaSeisHeaderDictionary.Entry constructor.
 */
package com.SoldeBex.Seismic.JavaSeis;

import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Shared.ExceptionMonitor;

public class JavaSeisWrapper
{
	public String path()
	{
		return filePath;
	}

	public boolean valid()
	{
		return isValid;
	}

	public int numDimensions()
	{
		return numDimensions;
	}

	public long[] counts()
	{
		return counts;
	}

	public JavaSeisWrapper()
	{
		// If ExceptionMonitor's cached words are set, this replaces the class-wide cached words
		// with a new four-int array, which affects every other instance and every later Entry
		// constructor.
		int[] words = JavaSeisWrapper.getCachedWords();
		if (ExceptionMonitor.getCachedWords() != null)
			JavaSeisWrapper.setCachedWords(new int[4]);
	}

	protected String			filePath;
	protected boolean			isValid		= false;
	protected int				numDimensions;
	protected long[]			counts;
	public int[]				sizes;
	protected boolean			loaded		= true;
	protected Table_Abstract	headerTable;

	public void setJavaSeisPath(String filePath)
	{
	}

	public Table_Abstract rawHeaderTable()
	{
		return headerTable;
	}

	protected void loadEnsemble() throws Exception
	{
	}

	public boolean load_Cube_Volume_Frame(int volumeIndex, int dimension, int frameIndex) throws Exception
	{
		return true;
	}

	private static int[]	cachedWords	= null;

	public static void setCachedWords(int[] words)
	{
		JavaSeisWrapper.cachedWords = words;
	}

	public static int[] getCachedWords()
	{
		return cachedWords;
	}

	static
	{
		if (JavaSeisWrapper.getCachedWords() != null)
			JavaSeisWrapper.setCachedWords(new int[2]);
	}
}
