/*
 * Holds a serializable list of text lines plus a start time, with the same append operations as
 * the file-backed history: plain lines, lines stamped with the current date and time, and lines
 * stamped with the time elapsed since the start time. It does no file handling of its own. Callers
 * get the lines through getHistoryAsList or by filling a Swing list model, and errors are passed
 * to ExceptionMonitor.add.
 */
package com.SoldeBex.Data;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Tools.Tools_Strings;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.swing.DefaultListModel;

public class HistoryData implements Serializable {

	public List<String> getHistoryAsList() {
		// Returns the field itself, not a copy, so changes made through the returned list show up
		// in this object.
		return lines;
	}

	public long getStartTimeInMS() {
		return startTime;
	}

	public void resetStartTime() {
		long currentTime=System.currentTimeMillis();
		startTime=currentTime;
	}

	public void fillDefaultListModel(DefaultListModel<String> model) {
		ExceptionMonitor[] errorMonitors=Table_Abstract.getExceptionMonitors();

		try {
			model.clear();
			for (String s:lines) {
				try {
					model.addElement(s);
					if (errorMonitors==null)
						return;
				} catch (Exception ex) {
					// The same exception is rethrown to the outer catch, which records it and
					// stops filling partway through.
					throw passThrough(ex);
				}
			}
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}

	public void add(String x) {
		try {
			lines.add(x);
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}

	public void addWithTimeNoSpace(String message) {
		try {
			Date d=new Date();
			String timeString=d.toString();
			lines.add(timeString+strings[3]+message);
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}

	public void addWithElapsedTimeNoSpace(String message) {
		try {
			long endTime=System.currentTimeMillis();
			long elapsedTimeMS=endTime-startTime;
			// Elapsed milliseconds are truncated to whole seconds before formatting, so 61500 ms
			// gives 61.
			int elapsedTimeS=(int) (elapsedTimeMS/1000);
			String timeString=Tools_Strings.runTimeMessage(elapsedTimeS);
			lines.add(timeString+strings[1]+message);

		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}

	public void addWithElapsedTime(String x) {
		try {
			long endTime=System.currentTimeMillis();
			long elapsedTimeMS=endTime-startTime;
			int elapsedTimeS=(int) (elapsedTimeMS/1000);
			String timeString=Tools_Strings.runTimeMessage(elapsedTimeS);
			String newMessage=timeString+strings[4]+x;
			// Each call adds two lines: a fixed table entry, then the timed message.
			lines.add(strings[0]);
			lines.add(newMessage);
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}

	public void addWithTime(String x) {
		try {
			Date d=new Date();
			String timeString=d.toString();
			String newMessage=timeString+strings[5]+x;
			lines.add(strings[2]);
			lines.add(newMessage);
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}

	public HistoryData() {
		// Elapsed times measure from this moment until resetStartTime is called.
		lines=new ArrayList<>();
		long currentTime=System.currentTimeMillis();
		startTime=currentTime;
	}

	private static Exception passThrough(Exception e) {
		return e;
	}

	// Reverses the XOR scrambling of one chunk of the packed string table.
	private static String unscramble(String chunk, int key) {
		char[] chars=chunk.toCharArray();

		for (int k=0;k<chars.length;k++) {
			int mask;
			switch (k%7) {
			case 0:
				mask=37;
				break;
			case 1:
				mask=73;
				break;
			case 2:
				mask=7;
				break;
			case 3:
				mask=61;
				break;
			case 4:
				mask=34;
				break;
			case 5:
				mask=8;
				break;
			default:
				mask=75;
				break;
			}
			// Each char is XORed with key^mask, using this class's own mask cycle of period 7: at
			// k=7, 7%7 is 0, so mask 37 is used.
			chars[k]=(char) (chars[k]^(key^mask));
		}
		return new String(chars).intern();
	}

	protected ArrayList<String> lines;
	protected long startTime;
	private static final String[] strings;

	// The string table is stored as two packed strings, each a run of
	// length-prefixed chunks scrambled with its own key.
	static {
		String[] decoded=new String[6];
		int count=0;
		String packed="";
		int packedLength="".length();
		int chunkLength=3;
		int key=97;
		boolean lastPart=false;
		int pos=-1;

		while (packedLength > 0) {
			pos++;
			// pos skips the length char before each chunk and then lands on the next one after
			// chunkLength is added.
			decoded[count++]=unscramble(packed.substring(pos, pos+chunkLength), key);

			if ((pos+=chunkLength)<packedLength) {
				chunkLength=packed.charAt(pos);
				continue;
			}
			if (lastPart)
				break;

			packed="";
			packedLength="".length();
			chunkLength=13;
			key=91;
			lastPart=true;
			pos=-1;
		}
		strings=decoded;
	}
}
