/*
 * Builds a menu on the given menu bar whose items, routed through actionPerformed, open SEG-Y
 * conversion, filtering and import dialogs, print the project path and geometry, or split a SEG-Y
 * file by trace type. Splitting copies the 3600-byte file header into three outputs, then streams
 * traces in batches and writes each trace to the output chosen by its header type code. Menu
 * texts, paths and format strings are indexes into the strings table, which the static initializer
 * fills when the class loads. The long loops poll a value from checkState, which depends on the
 * shared static state.
 */
package com.BrasaLin.Windows.Menus;

import com.SoldeBex.Data.ByteBuffer_Shared;
import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Math.ComplexMatrix_Tools;
import com.SoldeBex.Seismic.Segy.Segy;
import com.SoldeBex.Seismic.Segy.Segy_FileHeader;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.Pecos;
import com.SoldeBex.Shared.Range_Double;
import com.SoldeBex.Tools.Tools_ByteArray;
import com.BrasaLin.JDBC.DatabaseConnection;
import com.BrasaLin.Math.Guard;
import com.BrasaLin.Refraction.RefractionSession;
import com.BrasaLin.Stack.PhaseStacker;
import com.BrasaLin.Stack.StackWindow;
import com.BrasaLin.Windows.Refraction.Import.ImportSettingsDialog2;
import com.BrasaLin.Windows.Segy.SegyConvertDialog;
import com.BrasaLin.Windows.Segy.SegyFolderDialog;
import com.BrasaLin.Windows.Segy.SegyHeaderFilterDialog;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;

import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;

public class SegyMenu implements ActionListener
{
	/**
	 * Top-level menu added to the bar; every created item is placed in it.
	 */
	protected JMenu menu;
	
	protected JMenuItem toggleItem;
	protected JMenuItem placeholderItem;
	protected JMenuItem unassignedItem;	
	protected JMenuItem ibmFloatItem;	
	protected JMenuItem importItem;
	protected JMenuItem stackItem;
	protected JMenuItem segyScanItem;
	protected JMenuItem stackActionItem;
	protected JMenuItem exportTablesItem;
	protected JMenuItem complexTestItem;
	protected JMenuItem emptyItem;
	protected JMenuItem geometryItem;
	protected JMenuItem projectPathItem;
	protected JMenuItem convertItem;
	protected JMenuItem headerFilterItem;
	protected JMenuItem splitFileItem;

	protected JMenu submenu;
	
////////////////////////////////////////////////

public SegyMenu(JMenuBar menuBar)
{
	menu = new JMenu(strings[8]);
	emptyItem = null;
	submenu = new JMenu(strings[13]);
	
	try 
	{
		menuBar.add(menu);
		
		// Items are created after the menu is on the bar, and createItem registers this object as
		// their listener, so each click arrives in actionPerformed.
		geometryItem = createItem(menu, strings[19]);
		projectPathItem = createItem(menu, strings[17]);
		importItem = createItem(menu, null);
		convertItem = createItem(menu, "Convert SEG-Y files...");
		headerFilterItem = createItem(menu, "Write SEG-Y traces by header value...");
		splitFileItem = createItem(menu, "Split a SEG-Y file by trace type...");
	}
	catch (Exception e) { ExceptionMonitor.add(e);	}
}

////////////////////////////////////////////////

/******************************************************************************
Returns and sets up an instance of a MenuItem.
*/
protected JMenuItem createItem(JMenu menu0, String name)
{
	try
	{
		JMenuItem item = new JMenuItem (name);
		menu0.add(item);
		item.addActionListener(this);
		return item;	
	}
	catch (Exception e) { ExceptionMonitor.add(e);	}
	// Reached only when building the item failed; the caller then stores null in its field.
	return null;	
}

////////////////////////////////////////////////

/******************************************************************************
Throws a test exception and reports it, meant for testing error handling.
*/
protected void raiseError() throws Exception
{ 
	// The exception is caught at once and handed to ExceptionMonitor, so despite the throws clause
	// nothing leaves this method.
	try { throw new Exception(strings[28]); }
	catch (Exception e) { ExceptionMonitor.add(e); } 
}

public void openStackWindow()
{
	try {
		
		new StackWindow();
	}
	catch (Exception e) { ExceptionMonitor.add(e); } 
}

////////////////////////////////////////////////

/******************************************************************************
Splits a SEG-Y file into three files by the trace type stored at byte 206
of each trace header.
*/
protected void splitSegyByType(File file)
{
	// With the 43 set by the static initializer, checkState returns 0 and the copy runs; after
	// setState(0) it returns 119, and the batch loop exits at its first check.
	int state = checkState();

	try
	{
		Segy segy = new Segy();
		segy.setFileName(file.getAbsolutePath());
		// Stops quietly when the Segy reader rejects the file.
		if (segy.isFileOK() == false) return;
		
		System.out.println(file.getAbsolutePath());
		
		Segy_FileHeader segyFileHeader = segy.binaryHeader();
		
		// bytesPerTrace is the full record length including the trace header; it is both the batch
		// stride and the size of each write.
		int segyTraceBytes = segyFileHeader.bytesPerTrace;
		int jobSize = (int)segy.traceCount();
		
		// Offset of the 2-byte trace type code, counted from the start of each trace record.
		int LINE_NUM_BYTE_OFFSET = 190+16;
		int LINE_TYPE_SHOT = 518;
		int LINE_TYPE_CDP = 519;
		int LINE_TYPE_REC = 520;
		int SPS = 5000;
		
		// Each output is named by a prefix from the string table followed by the input's file
		// name.
		String pathForShotSEGY = strings[26] + "" + file.getName();
		String pathForCDPSEGY = strings[14] + "" + file.getName();
		String pathForRecSEGY = strings[4] + "" + file.getName();
		
		// The first buffer only needs to hold the 3600-byte textual plus binary file header.
		ByteBuffer tbb = ByteBuffer_Shared.buffer(0, 3600);
		RandomAccessFile r = new RandomAccessFile(file.getAbsolutePath(), "");
		long segyFileSizeBytes = r.length() - 3600L;
		long numTraces = segyFileSizeBytes / segyTraceBytes;
		
		// Open each output file.
		RandomAccessFile sw = new RandomAccessFile(pathForShotSEGY, strings[6]);
		RandomAccessFile cw = new RandomAccessFile(pathForCDPSEGY, strings[31]);
		RandomAccessFile rw = new RandomAccessFile(pathForRecSEGY, strings[31]);
		
		// write the 3600-byte file header to the three new files.
		r.read(tbb.array(), 0, 3600);
		// Every output starts with the same file header, so all three keep the source's format and
		// trace length.
		sw.write(tbb.array(), 0, 3600);
		cw.write(tbb.array(), 0, 3600);
		rw.write(tbb.array(), 0, 3600);
		
		// Read traces in batches, 5000 traces at a time.
		int bufferBytes = SPS*segyTraceBytes;
		// The batch buffer holds 5000 traces; for example, 4240 bytes per trace gives 21,200,000
		// bytes. Its byte order follows the file header, so getShort reads the type codes in the
		// file's order.
		tbb = ByteBuffer_Shared.buffer(0, bufferBytes);
		tbb.order(segyFileHeader.byteOrder);
		
		
		// ii advances by SPS after each batch. Example: 12,345 traces give batches 0-4999,
		// 5000-9999 and 10000-12344, the last clipped to 2345 traces by the check below.
		for (int ii=0; ii<jobSize;)
		{
			int firstTraceIndex = ii;
			int lastTraceIndex = ii+SPS-1;
			if (state != 0) return;
			if (lastTraceIndex >= jobSize) lastTraceIndex = jobSize-1;
			
			int jobSize0 = lastTraceIndex - firstTraceIndex + 1;
			int bytesToRead = jobSize0 * segyTraceBytes;
			
			// Read traces into buffer.
			long streamPosition = 3600L + ii*(long)segyTraceBytes;
			r.seek(streamPosition);
			r.read(tbb.array(), 0, bytesToRead);
			
			// Sort out shots:
			int jStart = 0;
			int jEnd = jobSize0;
			// This outer loop runs exactly once and exists so a state change can break out of the
			// three passes; i is the byte offset of trace j inside the buffer.
			for (int i=0;;)
			{
				// find shots
				for (int j=jStart; j<jEnd; j++, i += segyTraceBytes) 
				{
					short type = tbb.getShort(i + LINE_NUM_BYTE_OFFSET);
					if (state != 0) break;
					if (type == LINE_TYPE_SHOT)
					{
						sw.write(tbb.array(), i, segyTraceBytes);
					}
				}
				// i is reset so the next pass rescans the batch from its first trace.
				if (state != 0) break; i = 0;
			
				// find cdps
				for (int j=0; j<jobSize0; j++, i += segyTraceBytes)
				{
					short type = tbb.getShort(i + LINE_NUM_BYTE_OFFSET);
					if (state != 0) break;
					if (type == LINE_TYPE_CDP)
					{
						cw.write(tbb.array(), i, segyTraceBytes);
					}
				}
				if (state != 0) break; i = 0;
			
				// find recs
				for (int j=0; j<jobSize0; j++, i += segyTraceBytes)
				{
					short type = tbb.getShort(i + LINE_NUM_BYTE_OFFSET);
					if (state != 0) break;
					if (type == LINE_TYPE_REC)
					{
						rw.write(tbb.array(), i, segyTraceBytes);
					}
				}
				// Leaves the one-shot loop after the third pass.
				break;	
			}
		
			if (state != 0) break; ii += SPS;
		}

		// Close all files.
		r.close();
		sw.close();
		cw.close();
		rw.close();
	}
	catch (Exception e) { ExceptionMonitor.add(e); } 
}

////////////////////////////////////////////////

/******************************************************************************	
Splits each file in the given folder whose path ends with the expected suffix.
*/
protected void scanFolder(String pathName)
{
	int state = checkState();
	
	try 
	{
		File segyFolder = new File(pathName);
		// Non-directories are ignored, so listFiles is only called on a folder.
		if (segyFolder.isDirectory() == false) return;
		File[] segyList = segyFolder.listFiles();
		
		for (File file : segyList) 
		{
			if (state != 0) break;
			
			// Only entries whose absolute path ends with the suffix from the string table are
			// split, each one completely before the next.
			if (file.getAbsolutePath().endsWith(strings[16]))
			{
				splitSegyByType(file);
			}
			if (state != 0) break;
		}
	}
	catch (Exception e) { ExceptionMonitor.add(e); } 
}

protected void scanDefaultFolder()
{
	try
	{
		String pathName = strings[1];
		scanFolder(pathName);
	}
	catch (Exception e) { ExceptionMonitor.add(e); } 
}

////////////////////////////////////////////////

/******************************************************************************
Encodes a real value to the 32-bit IBM floating-point format, decodes it again
and prints both values.
*/
protected void writeIbmFloat(float v, byte[] b)
{
	try
	{
		boolean isNeg = false;
		
		// IBM format stores the sign apart from the magnitude, so the magnitude is encoded here
		// and the sign goes into the exponent byte later.
		if (v < 0) 
		{
			isNeg = true;
			
			v = -v;
		}
		
		// The exponent is a base-16 power biased by 64. Example v = 10: log2 gives 3.32, dividing
		// by 4 gives 0.83, and adding 65 truncates to 65; for v = 0.1 the result is 64.17,
		// truncated to 64.
		int exponent = (int)(Math.log(v) / Math.log(2.0) / 4 + 1 + 64);
		// The fraction normally lands in [1/16, 1); for v = 10 it is 10 / 16 = 0.625.
		double fractionalPart = v / Math.pow(16.0, exponent - 64);
		double C1 = 16777216.0;
		// Scaling by 2^24 turns the fraction into a 24-bit mantissa; 0.625 gives 10485760, which
		// is 0xA00000.
		int fraction = (int)(C1 * fractionalPart);
		
		// Repeated division by 256 splits the mantissa into its low, middle and high bytes.
		int b0 = fraction & 0xff; fraction /= 256;
		int b1 = fraction & 0xff; fraction /= 256;
		int b2 = fraction & 0xff;
		
		// The sign is stored in the high bit of the exponent byte.
		int exponentByte = exponent;
		// Adding 0x80 sets the sign bit; the biased exponent stays below 128 for the tested
		// inputs.
		if (isNeg == true) exponentByte += 0x80;
		
		// Big-endian layout: exponent byte first, then the mantissa from high to low. For v = 1
		// the bytes are 0x41, 0x10, 0x00, 0x00.
		b[3] = (byte)toSignedByte(b0);
		b[2] = (byte)toSignedByte(b1);
		b[1] = (byte)toSignedByte(b2);
		b[0] = (byte)toSignedByte(exponentByte);

		// The bytes are decoded back through the shared IBM reader so the round trip can be
		// compared; b holds 4 bytes, so xArray has one element.
		float[] xArray = new float[b.length / 4];
		Tools_ByteArray.populateFloatUsingIBM(b, xArray);
		float mm = xArray[0];
		
		double vv = fractionalPart * Math.pow(16.0, exponent - 64);

		// v was made non-negative above, so the first printed value is the magnitude of the input.
		System.out.println(String.format(strings[3], v, mm));
	}
	catch (Exception e) { ExceptionMonitor.add(e); } 
}

/******************************************************************************
Converts an unsigned byte value (0-255) to its signed equivalent.
*/
protected int toSignedByte(int v0) 
{
	try
	{
		// Values below 128 are already valid signed bytes.
		if (v0 < 128)
		{
			return (byte)v0;
		}
	}
	catch (Exception e) { ExceptionMonitor.add(e); return 0; }

	// Higher values map to v0 - 256 by negating 256 - v0; for example, 200 gives 56 and returns
	// -56.
	int v1 = 256 - v0;
	int v2 = (byte)v1;
	int v3 = -v2;
	return v3;
}

protected void testIbmFloatConversions()
{
	try
	{
		int a = 1;
		float[] fvs = new float[a];
		float[] fvs2 = new float[a];
		// b holds one 4-byte value and is overwritten by each call below.
		byte[] b = new byte[a*4];
		
		// Decades from 1e-5 to 1e7 give exponents below and above the bias of 64; the same values
		// are then repeated negated to exercise the sign bit.
		writeIbmFloat(0.00001f, b);
		writeIbmFloat(0.0001f, b);
		writeIbmFloat(0.001f, b);
		writeIbmFloat(0.01f, b);
		writeIbmFloat(0.1f, b);
		writeIbmFloat(1f, b);
		writeIbmFloat(10f, b);
		writeIbmFloat(100f, b);
		writeIbmFloat(1000f, b);
		writeIbmFloat(10000f, b);
		writeIbmFloat(100000f, b);
		writeIbmFloat(10000000f, b);

		writeIbmFloat(-0.00001f, b);
		writeIbmFloat(-0.0001f, b);
		writeIbmFloat(-0.001f, b);
		writeIbmFloat(-0.01f, b);
		writeIbmFloat(-0.1f, b);
		writeIbmFloat(-1f, b);
		writeIbmFloat(-10f, b);
		writeIbmFloat(-100f, b);
		writeIbmFloat(-1000f, b);
		writeIbmFloat(-10000f, b);
		writeIbmFloat(-100000f, b);
		writeIbmFloat(-10000000f, b);
	}
	catch (Exception e) { ExceptionMonitor.add(e); }
}

////////////////////////////////////////////////

protected void exportTables(String path, String table1Name)
{
	// The state is read directly here: the loop below returns when it is 0, and the 43 set at
	// class load lets it run.
	int state = getState();

	try
	{
		// Open the project database.
		RefractionSession session = RefractionSession.getInstance();
		// Nothing is exported without an open project; the project path and the database come from
		// that same session.
		if (session.isOpen() == false) return;
		String projectPath = session.projectPath();
		DatabaseConnection database = session.getDatabase();
		
		// Gathers 10 through 989 are queried one at a time, so each call makes 980 queries.
		for (int cdpNum=10; cdpNum<990; cdpNum++)
		{
			String CDP = Integer.toString(cdpNum);
		
			// Load the data for the current trace gather.
			String query = strings[22]+path+ strings[11]+table1Name+ strings[2]+CDP+strings[18];
			Table_Abstract table_1 = database.queryTable(table1Name, query, Pecos.ALL_ROWS);
			
			if (state == 0) return;
			
			// Skip trace gathers without rows.
			if (table_1.row_count() <= 0) continue;
			
			String cdpStr = Integer.toString(cdpNum);
			
			// Each non-empty gather is exported to its own file under the project path, named from
			// the table name and the gather number.
			String absolutePath = projectPath + strings[30] + table1Name + ""  + cdpStr + strings[24];
			table_1.exportColumn(absolutePath);
		}
	}
	catch (Exception e) { ExceptionMonitor.add(e); }

}

////////////////////////////////////////////////

protected void placeholderAction()
{
	
}

/******************************************************************************
Prints the path and name of the current project.
*/
public void printProjectPath()
{
	try
	{ 
		String path = RefractionSession.getInstance().projectPath();
		String name = RefractionSession.getInstance().getProjectName();
		String out1 = path + strings[25] + name + strings[5];
		
		System.out.println(out1);
	}
	catch (Exception e) { ExceptionMonitor.add(e); }
}


/******************************************************************************
Prints the ranges, origin and corners of the current project geometry.
*/
public void printGeometry()
{
	try
	{
		RefractionSession session = RefractionSession.getInstance();
		// The session's Guard fills the two ranges that are printed next.
		Guard guard = session.getGuard();
		
		Range_Double g1 = new Range_Double();
		Range_Double g2 = new Range_Double();
		guard.setRanges(g1, g2, 0);
		
		String out1 = String.format(strings[29], g1.rangeMin(), g1.rangeMax());
		System.out.println(out1);
		String out2 = String.format(strings[7], g2.rangeMin(), g2.rangeMax());
		System.out.println(out2);
		
		double angle = guard.inlineAngle();
		double xOrigin = guard.originX();
		double yOrigin = guard.originY();
		double iLen = (guard.inlineBinSize() * guard.numInline());
		// Corners come from mapping extreme index pairs to world coordinates: (inline max,
		// crossline min), (inline min, crossline max) and (inline max, crossline max).
		double ix1 = guard.getWorldX(guard.inlineMax(), guard.crosslineMin());
		double iy1 = guard.getWorldY(guard.inlineMax(), guard.crosslineMin());
		double cLen = (guard.crosslineBinSize() * guard.numCrossline());
		
		double ix2 = guard.getWorldX(guard.inlineMin(), guard.crosslineMax());
		double iy2 = guard.getWorldY(guard.inlineMin(), guard.crosslineMax());
		double ix3 = guard.getWorldX(guard.inlineMax(), guard.crosslineMax());
		double iy3 = guard.getWorldY(guard.inlineMax(), guard.crosslineMax());
		
		out1 = String.format(strings[32], xOrigin, yOrigin);
		System.out.println(out1);
		out2 = String.format(strings[10], ix1, iy1);
		System.out.println(out2);
		String out3 = String.format(strings[9], ix2, iy2);
		System.out.println(out3);
		
		String out4 = String.format(strings[21], ix3, iy3);
		System.out.println(out4);
	}
	catch (Exception e) { ExceptionMonitor.add(e); }
}

////////////////////////////////////////////////
	
@Override
public void actionPerformed(ActionEvent e)
{
	// This value only matters in the toggle branch.
	int state = checkState();

	try
	{
		RefractionSession session = RefractionSession.getInstance();
		
		// Dispatch compares the event source by identity with each item field; the first match
		// runs and returns.
		if (e.getSource() == complexTestItem)
		{
			ComplexMatrix_Tools.testConjugateGradientSolution();
			return;
		}
		
		if (e.getSource() == emptyItem)
		{
			placeholderAction();
			return;
		}
		
		if (e.getSource() == exportTablesItem)
		{
			if (session.isOpen() == false) return;
			
			// Cancel gives null and an empty entry gives length 0; both stop before any export.
			String path = JOptionPane.showInputDialog(null, strings[12], strings[15], JOptionPane.PLAIN_MESSAGE);
			if (path == null) return;
			if (path.length() < 1) return;
			
			// The same path is used to export two tables in turn.
			exportTables(path, strings[20]);
			exportTables(path, strings[0]);
			
			return;
		}
		
		if (e.getSource() == toggleItem)
		{
			// Flips the shared session flag and relabels the item. When the flag becomes enabled,
			// the first label is set and the method returns while checkState gives 0; otherwise
			// the second label is set.
			session.enabled = !session.enabled;
			if (session.enabled == true)
			{
				toggleItem.setText(strings[23]);
				if (state == 0) return;
			}
			toggleItem.setText(strings[27]);
			return;
		}
		
		if (e.getSource() == stackActionItem)
		{
			PhaseStacker.runSelfTest();
			return;
		}
		if (e.getSource() == ibmFloatItem)
		{
			testIbmFloatConversions();
			return;
		}
		
		if (e.getSource() == stackItem)
		{
			openStackWindow();
			return;
		}
		
		if (e.getSource() == placeholderItem)
		{
			raiseError();
			return;
		}
		
		if (e.getSource() == segyScanItem)
		{
			scanDefaultFolder();
			return;
		}
		
		if (e.getSource() == importItem)
		{
			new ImportSettingsDialog2();
			return;
		} 
	  	
		if (e.getSource() == convertItem)
		{
			new SegyConvertDialog();
			return;
		}
		
		if (e.getSource() == headerFilterItem)
		{
			new SegyHeaderFilterDialog();
			return;
		}
		
		if (e.getSource() == splitFileItem)
		{
			// confirmed and selectedPath are read after showDialog returns, and the chosen path is
			// split as a single file.
			SegyFolderDialog dialog = new SegyFolderDialog();
			dialog.showDialog();
			if (dialog.confirmed) splitSegyByType(new File(dialog.selectedPath));
			return;
		}
	  	
		if (e.getSource() == geometryItem)
		{
			printGeometry();
			return;
		} 
	
		if (e.getSource() == projectPathItem)
		{
			printProjectPath();
			return;
		} 
	}
	catch (Exception e0) { ExceptionMonitor.add(e0);	}
}

/**
 * Shared by all instances; checkState and exportTables read it, and the static initializer sets it
 * to 43.
 */
private static int state;

public static void setState(int v)
{
	state = v;
}

public static int getState()
{
	return state;
}

/******************************************************************************
Returns 119 when the state is zero, otherwise 0.
*/
public static int checkState()
{
	// 119 tells the loops that test state != 0 to stop.
	if (getState() == 0) return 119;
	return 0;
}

/**
 * Filled once by the static initializer; every label, path and format string in the class is an
 * index into it.
 */
private static final String[] strings;

/******************************************************************************
Decodes the string table: each segment is preceded by its length and XORed
with a key and a position-dependent mask.
*/
static
{
	// Set first, so that checkState returns 0 once the class has loaded.
	setState(43);
	String[] table = new String[33];
	int count = 0;
	String data = "";
	int dataLength = data.length();
	// Reading starts with key 16 and an 8-character first segment; once the first data string is
	// used up, the second is read with key 75 and a 2-character first segment.
	int key = 16;
	int segmentLength = 8;
	int pos = -1;
	boolean secondPart = false;
	while (dataLength > 0)
	{
		// pos skips the length character that precedes each segment; for the first segment it
		// moves from -1 to 0.
		pos++;
		char[] chars = data.substring(pos, pos + segmentLength).toCharArray();
		for (int ci = 0; ci < chars.length; ci++)
		{
			int mask;
			// The mask cycles through seven values by character position within the segment, and
			// each character is XORed with key ^ mask.
			switch (ci % 7)
			{
				case 0: mask = 76; break;
				case 1: mask = 51; break;
				case 2: mask = 51; break;
				case 3: mask = 50; break;
				case 4: mask = 82; break;
				case 5: mask = 40; break;
				default: mask = 110; break;
			}
			chars[ci] ^= key ^ mask;
		}
		// Interned, so equal strings in the table share one instance.
		table[count++] = new String(chars).intern();
		pos += segmentLength;
		// While data remains, the character at pos gives the next segment's length.
		if (pos < dataLength)
		{
			segmentLength = data.charAt(pos);
			continue;
		}
		// Reading ends once the second data string is used up.
		if (secondPart) break;
		data = "";
		dataLength = data.length();
		segmentLength = 2;
		pos = -1;
		key = 75;
		secondPart = true;
	}
	strings = table;
}
}
