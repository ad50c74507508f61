package com.BrasaLin.Data.TraceTable;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.BrasaLin.Refraction.RefractionSession;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.util.Date;

public class TraceFileWriter extends TraceTableScanner {
	public int lastIndex = -9999;
	public float lastValue = -9999;
	public boolean written = false;

	protected int lastTrace = -9999;
	protected boolean columnsResolved = false;
	protected int xColumn;
	protected int yColumn;
	protected int lastX = -999;
	protected int lastY = -999;

	protected BufferedWriter writer;
	protected String pairFormat = texts[3];
	protected String valueFormat = texts[0];
	protected String nullLine = texts[2];
	protected String extraText;
	protected RefractionSession.TraceInfo traceInfo;

	private static final String[] texts;

	static {
		// Unmask the packed texts, stored in two parts with their own keys.
		String[] decoded = new String[17];
		int count = 0;
		String packed = "";
		int packedLength = "".length();
		char chunkLength = '\u0007';
		int key = 14;
		boolean lastPart = false;
		int position = -1;

		while (packedLength > 0) {
			position++;
			char[] chars = packed.substring(position, position + chunkLength).toCharArray();

			for (int index = 0; index < chars.length; index++) {
				int mask;
				switch (index % 7) {
					case 0:
						mask = 93;
						break;
					case 1:
						mask = 110;
						break;
					case 2:
						mask = 111;
						break;
					case 3:
						mask = 124;
						break;
					case 4:
						mask = 91;
						break;
					case 5:
						mask = 86;
						break;
					default:
						mask = 68;
						break;
				}
				chars[index] = (char) (chars[index] ^ (key ^ mask));
			}

			decoded[count++] = new String(chars).intern();

			if ((position += chunkLength) < packedLength) {
				chunkLength = packed.charAt(position);
				continue;
			}

			if (lastPart) {
				break;
			}

			packed = "";
			packedLength = "".length();
			chunkLength = '\u001f';
			key = 34;
			lastPart = true;
			position = -1;
		}

		texts = decoded;
	}

	public TraceFileWriter() throws Exception {
	    traceInfo = null;
	}

	@Override
	public void finish() throws Exception {
		try {
			if(writer!=null){
				writer.close();
			}
		}
		catch(Exception e) {
			ExceptionMonitor.add(e);
			throw e;
		}
	}

	@Override
	public void scanRow() throws Exception {
        int[] scratch = TraceTableScanner.getScratch();
        int x;
        int y;

		try {
			if(!(columnsResolved)) {
				columnsResolved = true;

				xColumn = shotTable.column_indexOfColumn(texts[10]);

				yColumn = shotTable.column_indexOfColumn(texts[4]);
			}

			if(qualityValue<0) {
				return;
			}

			if(lastTrace != qualityValue) {
				if(writer!=null){
					writer.close();
				}
				writeHeader();
			}

			if(writer==null) {
				return;
			}

			x = shotTable.getInt(shotRow, xColumn);
			y = shotTable.getInt(shotRow, yColumn);

			if((x!=lastX) || (y!=lastY)) {
				lastX = x;
				lastY = y;
				writer.write(String.format(pairFormat, lastX, lastY));
				writer.newLine();
			}

			if(amplitude>0) {
				writer.write(String.format(valueFormat, (int)(0.5F+amplitude)));
				writer.newLine();

				if(scratch==null){
					return;
				}
			}

			writer.write(nullLine);
			writer.newLine();

			return;
		}
		catch(Exception e) {
			ExceptionMonitor.add(e);
			throw e;
		}
	}

	protected void writeHeader() {
		Date date;
		String text;
		String fileName;

		try {
			lastX = -999;
			lastY = -999;
			writer = null;
			lastTrace = qualityValue;
			traceInfo = refraction.getFileInfo(lastTrace);

			if(traceInfo == null){
				return;
			}

			date = new Date();
			text = date.toString();
			fileName = traceInfo.path + texts[14];
			writer = new BufferedWriter(new FileWriter(fileName));

			//Write the file header.
			writer.write(texts[12]);
			writer.newLine();
			writer.write(texts[8]);
			writer.newLine();
			writer.write(texts[5]+text);
			writer.newLine();
			writer.write((""));
			writer.newLine();
			writer.write(texts[1]);
			writer.newLine();
			writer.write(texts[7]);
			writer.newLine();
			writer.write((""));
			writer.newLine();
			writer.write((""));
			writer.newLine();
			writer.write(texts[13]);
			writer.newLine();
			writer.write(texts[9]);
			writer.newLine();
			writer.write(texts[15]);
			writer.newLine();
			writer.write((""));
			writer.newLine();
			writer.write(texts[6]);
			writer.newLine();
			writer.write(texts[11]);
			writer.newLine();
			writer.write((""));
			writer.newLine();
			writer.write(texts[16]);
			writer.newLine();
		}
		catch(Exception e) {
			ExceptionMonitor.add(e);
			writer = null;
		}
	}
}
