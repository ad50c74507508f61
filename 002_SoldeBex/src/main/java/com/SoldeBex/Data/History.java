/*
 * Keeps a list of text lines read from a file when it is constructed. Callers can append plain
 * lines, lines prefixed with the current date and time, or lines prefixed with the time elapsed
 * since a stored start time. save writes every line back to the same file. The start time is set
 * at construction and again by resetStartTime, so elapsed-time entries measure from whichever
 * happened last. fillDefaultListModel copies the lines into a Swing list model, and failures are
 * handed to ExceptionMonitor.add rather than thrown to the caller.
 */
package com.SoldeBex.Data;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Tools.Tools_FileSystem;
import com.SoldeBex.Tools.Tools_Strings;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Date;

import javax.swing.DefaultListModel;

public class History {

	public History(String inputFileName) {
		ExceptionMonitor[] errorMonitors=Table_Abstract.getExceptionMonitors();
		lines=new ArrayList<>();
		long currentTime=System.currentTimeMillis();
		// The clock starts before the file is checked, so elapsed times count from construction
		// even when no file exists yet.
		startTime=currentTime;

		try {
			fileName=inputFileName;

			// A missing file leaves the list empty but keeps fileName, so a later save creates the
			// file at that path.
			if (!Tools_FileSystem.exists_file(fileName))
				return;

			BufferedReader file=new BufferedReader(new FileReader(fileName));
			String s=file.readLine();

			while (s!=null) {
				lines.add(s);
				s=file.readLine();

				if (errorMonitors==null)
					return;
			}

			file.close();
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}

	public void resetStartTime() {
		long currentTime=System.currentTimeMillis();
		startTime=currentTime;
	}

	public void fillDefaultListModel(DefaultListModel<String> model) {
		ExceptionMonitor[] errorMonitors=Table_Abstract.getExceptionMonitors();

		try {
			// Clearing first makes repeated calls replace the model's contents instead of
			// appending to them.
			model.clear();
			for (String s:lines) {
				try {
					model.addElement(s);
					if (errorMonitors==null)
						return;
				} catch (Exception ex) {
					// passThrough returns the same exception, so it reaches the outer catch
					// unchanged and is recorded there, and filling stops with the earlier lines
					// already in the model.
					throw passThrough(ex);
				}
			}
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}

	public String getFileName() {
		return fileName;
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
			lines.add(timeString+messages[2]+message);
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}

	public void addWithElapsedTimeNoSpace(String message) {
		try {
			long endTime=System.currentTimeMillis();
			long elapsedTimeMS=endTime-startTime;
			// Integer division truncates toward zero, so 2999 ms gives 2 seconds.
			int elapsedTimeS=(int) (elapsedTimeMS/1000);
			String timeString=Tools_Strings.runTimeMessage(elapsedTimeS);
			lines.add(timeString+messages[1]+message);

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
			String newMessage=timeString+messages[3]+x;
			// A fixed table entry is written before the timed line, so each call adds two lines.
			lines.add(messages[5]);
			lines.add(newMessage);
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}

	public void addWithTime(String x) {
		try {
			Date d=new Date();
			String timeString=d.toString();
			String newMessage=timeString+messages[0]+x;
			lines.add(messages[4]);
			lines.add(newMessage);
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}

	public void save() {
		ExceptionMonitor[] errorMonitors=Table_Abstract.getExceptionMonitors();

		try {
			// A FileWriter created this way replaces any existing content, so each save rewrites
			// the whole list rather than appending.
			BufferedWriter fileOut=new BufferedWriter(new FileWriter(fileName));

			for (String s:lines) {
				try {
					fileOut.write(s);
					fileOut.newLine();
					if (errorMonitors==null)
						return;
				} catch (Exception ex) {
					throw passThrough(ex);
				}
			}

			fileOut.close();
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}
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
				mask=120;
				break;
			case 1:
				mask=76;
				break;
			case 2:
				mask=77;
				break;
			case 3:
				mask=35;
				break;
			case 4:
				mask=42;
				break;
			case 5:
				mask=92;
				break;
			default:
				mask=118;
				break;
			}
			// Each char is XORed with key^mask, and the mask cycles with period 7: for k=9, 9%7 is
			// 2, so mask 77 is used. Applying the same XOR twice gives back the input.
			chars[k]=(char) (chars[k]^(key^mask));
		}
		return new String(chars).intern();
	}

	protected String fileName;
	protected ArrayList<String> lines;
	protected long startTime;
	private static final String[] messages;

	// The message table is stored as two packed strings, each a run of
	// length-prefixed chunks scrambled with its own key.
	static {
		String[] decoded=new String[6];
		int count=0;
		String packed="";
		int packedLength="".length();
		int chunkLength=4;
		int key=95;
		boolean lastPart=false;
		int pos=-1;

		while (packedLength > 0) {
			pos++;
			// pos is stepped past the length char before each chunk is taken, and after adding
			// chunkLength it points at the next chunk's length char.
			decoded[count++]=unscramble(packed.substring(pos, pos+chunkLength), key);

			if ((pos+=chunkLength)<packedLength) {
				chunkLength=packed.charAt(pos);
				continue;
			}
			if (lastPart)
				break;

			packed="";
			packedLength="".length();
			chunkLength=3;
			key=80;
			lastPart=true;
			pos=-1;
		}
		messages=decoded;
	}
}
