/*
 * Holds the settings for one SEG-Y import: descriptive strings, header names, a Segy_Dictionary,
 * and a set of numeric and boolean parameters, with load and save to a ParameterTree. A static
 * mode code, shared by all instances, is set to 0 when the class is initialized and is read
 * through getMode by computeCode and by the import page. The constructor sets defaults and creates
 * an empty dictionary. load overwrites the persisted fields, each with its own fallback, and save
 * writes the same set of fields. entries, fold, strict, active, startIndex, sampleLimit, bins,
 * traces and validated are not read or written by load and save.
 */
package com.BrasaLin.Windows.Refraction.Import.WizardSegy;

import com.SoldeBex.Data.ParameterTree;
import com.SoldeBex.Seismic.Segy.Segy_Dictionary;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.BrasaLin.Refraction.RefractionSession;

import java.util.ArrayList;

public class SegyImportSettings {
	/**
	 * Starts empty; load and save neither read nor write it.
	 */
	public ArrayList<SegyImportSettings.Layout> entries;
	public String name;
	public String caption;
	public String description;
	public ArrayList<String> headerNames;
	public Segy_Dictionary dictionary;
	public boolean validated;
	public boolean strict;
	public int fold;
	public boolean visible;
	public boolean autoScale;
	public float maxOffset;
	public float spacing;
	public boolean reverse;
	public float maxTime;
	public float minOffset;
	public boolean sorted;
	public float stepX;
	public float stepY;
	public boolean active;
	public int startIndex;
	public int sampleLimit;
	public boolean smooth;
	public float minValue;
	public float maxValue;
	public boolean invert;
	public float threshold;
	public int bins;
	public int traces;
	
	/**
	 * Static, so a change made through setMode applies to every instance and to every page that
	 * reads getMode.
	 */
	private static int modeCode;
	/** name of the import mode that the refraction page compares with its choices */
	public String mode = "";
	/**
	 * Returns 49 when the mode is 0 and 0 otherwise. The constructor uses the result to decide
	 * whether to initialize the session.
	 */
	public static int computeCode() {
		if(SegyImportSettings.getMode() == 0) return(49);
		return(0);
	}

	/**
	 * Plain data holder: every count and the stride default to 1, and every string defaults to
	 * empty.
	 */
	public static class Layout {
		public int lineCount = 1;
		public int traceCount = 1;
		public int sampleCount = 1;
		public int stride = 1;
		public String label = "";
		public String unit = "";
		public String note = "";
	}
	
	public SegyImportSettings() {
		this.entries = new ArrayList();
		this.caption = keys[10];
		this.description = keys[12];
		this.headerNames = null;
		this.dictionary = new Segy_Dictionary();
		this.validated = false;
		this.strict = false;
		this.fold = 2;
		this.visible = false;
		this.autoScale = false;
		// Computed partway through the defaults; only its value is used at the end of the
		// constructor.
		int code = computeCode();
		this.maxOffset = 2000F;
		this.spacing = 4F;
		this.reverse = false;
		this.maxTime = 5000F;
		this.minOffset = 200F;
		this.sorted = false;
		this.stepX = 100F;
		this.stepY = 10F;
		this.active = false;
		this.startIndex = 0;
		this.sampleLimit = 50000;
		this.smooth = false;
		this.minValue = 0F;
		this.maxValue = 50000F;
		this.invert = false;
		this.threshold = 25F;
		this.bins = 0;
		this.traces = 0;
		// Runs only when computeCode returned 0, which happens when the mode is non-zero at
		// construction.
		if(code == 0) {
			RefractionSession.initialize(new int[3]);
		}
	}
	
	/**
	 * Some fallbacks differ from the constructor defaults: maxOffset is 1000 here against 2000,
	 * minOffset 300 against 200, stepX 10 against 100, and maxValue 10000 against 50000. An
	 * exception stops the remaining reads, so fields read before it keep their new values and the
	 * rest keep their old ones.
	 */
	public void load(ParameterTree parentTree) {
		try {
			this.name = parentTree.string_get(keys[19],  keys[16]);
			this.caption = parentTree.string_get(keys[39], keys[38]);
			this.description = parentTree.string_get(keys[30], keys[38]);
			this.headerNames = parentTree.stringList_get(keys[20]);
			String fileName = parentTree.string_get(keys[27], keys[38]);
			// Opens the dictionary from the stored name, replacing the empty dictionary made by
			// the constructor.
			this.dictionary.setOpenFileName(fileName);
			// The tree holds doubles, and each one is narrowed to float here.
			this.threshold = (float)parentTree.double_get(keys[25], 25.0);
			this.maxOffset = (float)parentTree.double_get(keys[43], 1000.0);
			this.spacing = (float)parentTree.double_get(keys[21], 4.0);
			this.maxTime = (float)parentTree.double_get(keys[28], 5000.0);
			this.minOffset = (float)parentTree.double_get(keys[1], 300.0);
			this.stepX = (float)parentTree.double_get(keys[9], 10.0);
			this.stepY = (float)parentTree.double_get(keys[14], 10.0);
			this.minValue = (float)parentTree.double_get(keys[35], 0.0);
			this.maxValue = (float)parentTree.double_get(keys[8], 10000.0);
			this.invert = parentTree.bool_get(keys[0], false);
			this.visible = parentTree.bool_get(keys[37], true);
			this.autoScale = parentTree.bool_get(keys[26], false);
			this.reverse = parentTree.bool_get(keys[6], false);
			this.sorted = parentTree.bool_get(keys[17], false);
			this.smooth = parentTree.bool_get(keys[34], false);
		}
		catch(Exception e) {
			ExceptionMonitor.add(e);
		}
	}
	
	/**
	 * Writes the same fields that load reads. An exception stops the remaining writes, leaving the
	 * tree partly updated.
	 */
	public void save(ParameterTree parentTree) {
		try {
			parentTree.string_put(keys[29], this.name);
			parentTree.string_put(keys[18], this.caption);
			parentTree.string_put(keys[7], this.description);
			// headerNames is written only when non-null, so a tree saved without it leaves load to
			// take whatever stringList_get returns for a missing entry.
			if(this.headerNames != null) {
				parentTree.stringList_put(keys[36], this.headerNames);
			}
			// Saves the dictionary's current file name, so a file chosen on the import page is
			// kept by the next save.
			parentTree.string_put(keys[32], this.dictionary.getFileName());
			parentTree.double_put(keys[11], this.threshold);
			parentTree.double_put(keys[33], this.maxOffset);
			parentTree.double_put(keys[22], this.spacing);
			parentTree.double_put(keys[40], this.maxTime);
			parentTree.double_put(keys[4], this.minOffset);
			parentTree.double_put(keys[5], this.stepX);
			parentTree.double_put(keys[41], this.stepY);
			parentTree.double_put(keys[42], this.minValue);
			parentTree.double_put(keys[3], this.maxValue);
			parentTree.bool_put(keys[13], this.invert);
			parentTree.bool_put(keys[15], this.visible);
			parentTree.bool_put(keys[31], this.autoScale);
			parentTree.bool_put(keys[24], this.reverse);
			parentTree.bool_put(keys[2], this.sorted);
			parentTree.bool_put(keys[23], this.smooth);
		}
		catch(Exception e) {
			ExceptionMonitor.add(e);
		}
	}
	/**
	 * Static, so it changes the mode for all instances, and the page's next check uses the new
	 * value.
	 */
	public static void setMode(int mode) { SegyImportSettings.modeCode = mode;	}
	public static int getMode() { return SegyImportSettings.modeCode; }
	
	/********************************************************************************************************/
	// Constants and Definitions

	private static final String[] keys;

	// Decodes the key strings
	static {
		// Sets the mode to 0 before filling the 44 key slots. The slots are filled the same way as
		// the page's prompts, with different keys, masks and first chunk lengths.
		String[] decoded = new String[44];
		int count = 0;
		setMode(0);
		String data = "";
		int dataLength = "".length();
		char chunkLength = '\b';
		int pos = -1;
		outer: while(true) {
			if (dataLength == 0) { keys = decoded; break; }
			int key = 80;
			pos++;
			String chunk = data.substring(pos, pos + chunkLength);
			int stage = -1;
			while(true) {
				char[] chars = chunk.toCharArray();
				int charCount = chars.length;
				int index = 0;
				while(true) {
					if(charCount <= index) {
						String text = new String(chars).intern();
						switch(stage) {
							case 0:
								decoded[count++] = text;
								if((pos += chunkLength) < dataLength) {
									chunkLength = data.charAt(pos);
									break;
								}
								keys = decoded;
								break outer;
							default:
								decoded[count++] = text;
								if((pos += chunkLength) < dataLength) {
									chunkLength = data.charAt(pos);
									continue outer;
								}
								data = "";
								dataLength = "".length();
								chunkLength = '\t';
								pos = -1;
								break;
						}
						key = 85;
						pos++;
						chunk = data.substring(pos, pos + chunkLength);
						stage = 0;
						break;
					}
					int mask;
					switch(index % 7) {
						case 0:
							mask = 25;
							break;
						case 1:
							mask = 24;
							break;
						case 2:
							mask = 26;
							break;
						case 3:
							mask = 51;
							break;
						case 4:
							mask = 26;
							break;
						case 5:
							mask = 83;
							break;
						default:
							mask = 100;
							break;
					}
					chars[index] = (char)(chars[index] ^ (key ^ mask));
					index++;
				}
			}
		}
	}
	
}
