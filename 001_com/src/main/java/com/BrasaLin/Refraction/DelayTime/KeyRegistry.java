/*
 * Keeps one registry, created on first use, that holds per-slot key strings, together with a set
 * of fixed key constants. Both come from a string table built once when the class loads. The
 * constructor makes a slot key by appending the slot index to one of four table entries. The
 * static getters go through getInstance, which builds the registry the first time it is called. If
 * building throws, getInstance prints the stack trace and returns null.
 */
package com.BrasaLin.Refraction.DelayTime;

public class KeyRegistry {
	protected static KeyRegistry instance;
	public Slot[] slots;

	public static final String firstKey;
	public static final String secondKey;
	public static final String thirdKey;
	public static final String fifthKey;
	public static final String sixthKey;
	public static final String seventhKey;
	public static final String eighthKey;
	public static final String ninthKey;
	public static final String tenthKey;
	public static final String eleventhKey;
	public static final String rootKey;

	protected KeyRegistry() {
		int _gor_ = DelayTimeSettings.getControlState();
		// The array has 20 slots. Any getter given an index below 0 or above 19 throws
		// ArrayIndexOutOfBoundsException.
		this.slots = new Slot[20];
		for(int i = 0; i < this.slots.length; i++) {
		this.slots[i] = new Slot();

		// Each key is a table prefix followed by the decimal index. For example, slot 3 gets
		// keyNames[8] plus "3" as its nameKey.
		this.slots[i].labelKey = (keyNames[14]) + (Integer.toString(i));
		this.slots[i].nameKey = (keyNames[8]) + (Integer.toString(i));
		this.slots[i].codeKey = (keyNames[1]) + (Integer.toString(i));
		this.slots[i].unitKey = (keyNames[6]) + (Integer.toString(i));
		if(_gor_ == 0) break;
		}
	}

	public String getName(int index) {
		return slots[index].nameKey; }

	/**
	 * getInstance can return null, and in that case this static form throws NullPointerException.
	 */
	public static String getNameAt(int index) {
		return getInstance().getName(index); }

	/**
	 * getKey returns codeKey while getCode returns labelKey, so the method names do not match the
	 * fields they read.
	 */
	public String getKey(int index) {
		return slots[index].codeKey; }

	public static String getKeyAt(int index) {
		return getInstance().getKey(index); }

	public String getUnit(int index) {
		return slots[index].unitKey; }

	public static String getUnitAt(int index) {
		return getInstance().getUnit(index); }

	public String getCode(int index) {
		return slots[index].labelKey; }

	public static String getCodeAt(int index) {
		return getInstance().getCode(index); }

	protected class Slot {
		String nameKey, labelKey, codeKey, unitKey;
	}

	/**
	 * The null check and creation are not synchronized, so the first call is expected to come from
	 * one thread at a time.
	 */
	public static KeyRegistry getInstance() {
		try {
			try {if(instance == null)
			instance = new KeyRegistry();

			} catch(Exception error) {
			throw unwrapException(error);

			}

			return instance;

		} catch(Exception error) {
			// The error is printed and swallowed, and callers receive null rather than an
			// exception.
			error.printStackTrace();
			return null;
		}
	}

	/**
	 * Returns its argument unchanged so the outer catch handles it.
	 */
	private static Exception unwrapException(Exception error) {
		return error;
	}

	private static final String[] keyNames;
	// decodes the key table, stored in two parts with different seeds
	static {
		int count=0; String[] s=new String[15]; String d= ""; int l=d.length();
		char k=25; int pos=-1; int seed=30; boolean secondPart=false;
		for (;l>0;)
		{ pos++;
			char[] o=d.substring(pos, pos+k).toCharArray();
			for (int i=0; i<o.length; i++)
			{ int m;
			switch (i % 7)
			{case 0: m=0x49;break;case 1: m=0x5D;break;case 2: m=0x76;break;case 3: m=0x15;break;
			case 4: m=0x58;break;case 5: m=0x1D;break;default: m=0x20;}
			o[i]=(char) (o[i] ^ (seed ^ m)); }
			String q;
			q=new String(o).intern();
			s[count++]=q;
			if((pos+=k)<l) { k=d.charAt(pos); continue; }
			if(secondPart) break;
			secondPart=true; d= ""; l=d.length(); k=12; pos=-1; seed=61;}
		// The public constants are fixed picks from keyNames: rootKey is entry 0, firstKey entry
		// 2, and so on. Entries 1, 6, 8 and 14 are used as slot prefixes instead.
		keyNames=s;seventhKey = (keyNames[11]);
		firstKey = (keyNames[2]);
		eleventhKey = (keyNames[3]);
		ninthKey = (keyNames[9]);
		sixthKey = (keyNames[10]);
		rootKey = (keyNames[0]);
		secondKey = (keyNames[4]);
		thirdKey = (keyNames[12]);
		fifthKey = (keyNames[5]);
		tenthKey = (keyNames[7]);
		eighthKey = (keyNames[13]);
		// Leaves the singleton unset so that the first getInstance call builds it.
		instance = null;
	}

}
