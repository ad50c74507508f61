/*
 * Exports a synthetic survey as three little-endian binary files: a shot table, a receiver table
 * and a picks file. execute first deletes any earlier output and the directory at outputPath. It
 * then builds a SyntheticCreator from parameters2 (geometry first, then velocity model), recreates
 * the directory, and writes shots, receivers and picks in that order. writeTable writes each table
 * row as a 72-byte record. writePicks passes a 12-byte buffer and the open channel to the creator
 * held in the synthetic field. Any failure goes to ExceptionMonitor and makes execute return
 * false.
 */
package com.BrasaLin.Action.Export;

import com.SoldeBex.Data.ParameterTree;
import com.SoldeBex.Data.Synthetic.SyntheticCreator;
import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Windows.Shared.IProgressMonitor;
import com.BrasaLin.Action.BaseAction;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;

public class SyntheticDataExport extends BaseAction {

	private static final String[] strings;

	// Decodes the string table: each block is a run of length-prefixed chunks,
	// the first chunk of a block having a fixed length.
	static {
		String[] output = new String[29];
		int count = 0;
		String[] blocks = { "", "" };
		char[] firstLengths = { 9, 8 };
		int[] seeds = { 48, 28 };
		for (int block = 0; block < blocks.length; block++) {
			String s = blocks[block];
			int l = s.length();
			char x = firstLengths[block];
			int k = seeds[block];
			int i = -1;
			while (l > 0) {
				i++;
				char[] z = s.substring(i, i + x).toCharArray();
				for (int b = 0; b < z.length; b++) {
					int e;
					switch (b % 7) {
						case 0:
							e = 104;
							break;
						case 1:
							e = 38;
							break;
						case 2:
							e = 49;
							break;
						case 3:
							e = 51;
							break;
						case 4:
							e = 114;
							break;
						case 5:
							e = 21;
							break;
						default:
							e = 2;
							break;
					}
					z[b] = (char) (z[b] ^ (k ^ e));
				}
				output[count++] = (new String(z)).intern();
				i += x;
				if (i >= l)
					break;
				x = s.charAt(i);
			}
		}
		strings = output;
	}

	
	/**
	 * Sets the BaseAction state flags and action name, and a bufferSize of 512.
	 */
	public SyntheticDataExport() {
		modified = false;
		this.actionName = strings[19];
		complete = false;
        this.bufferSize = 512;
	}

	/**
	 * The caller must set parameters2 and outputPath before execute. synthetic is created in
	 * execute and read later by writePicks, so writePicks depends on that order.
	 */
	public ParameterTree parameters2;
	public String outputPath;
	protected SyntheticCreator synthetic;
	
	@Override
	public boolean execute(IProgressMonitor monitor) {
		boolean b = false;
		try {
			
			// Each output path is outputPath with a fixed suffix appended, so all three names
			// follow from the one setting.
			String extraShotPath = outputPath+strings[6];
			String receiverPath = outputPath+strings[27];
			String picksPath = outputPath+strings[0];
			
			File f2 = new File(picksPath);
			if (f2.exists()) 
			{
				if (!f2.delete())
					throw new Exception(strings[5]+picksPath);
			}
			
			
			File f = new File(extraShotPath);
			if (f.exists()) 
			{
				if (!f.delete())
					throw new Exception(strings[15]+extraShotPath);
			}
			

			File g = new File(receiverPath);
			if (g.exists()) 
			{
				if (!g.delete())
					throw new Exception(strings[15]+receiverPath);
			}
			
			// The three files are deleted before outputPath itself. File.delete returns false on a
			// directory that still has entries, so deleting the directory first would fail
			// whenever the files sit inside it.
			File direct = new File(outputPath);
			if (direct.exists()) 
			{
				if (!direct.delete())
					throw new Exception(strings[15]+outputPath);
			}
			

	        // createGeometry runs before setVelocityModel and before the shot and receiver tables
	        // are read, so the tables reflect the current parameters2.
	        synthetic =  new SyntheticCreator();
	        synthetic.createGeometry(parameters2);
	        synthetic.setVelocityModel(parameters2);

	        
	        
			Table_Abstract shots = synthetic.getShotTable();
			Table_Abstract receivers = synthetic.getReceiverTable();
			
			// CREATE OUTPUT DIRECTORY!
			int shotCount = shots.row_count();
			int recCount = receivers.row_count();
			System.out.println(strings[17]+Integer.toString(shotCount));
			System.out.println(strings[28]+Integer.toString(recCount));
			
			 
			// mkdir is reached only after any old outputPath was deleted, so it fails here mainly
			// when the parent directory is missing.
			if(!direct.mkdir())
			{
				throw new Exception(strings[22]+outputPath);				
			}
			
						
			
			
			System.out.println(strings[3]);

			// WRITE SHOT TABLE
			writeTable(shots, f);
			
			System.out.println(strings[10]);
			
			// WRITE RECEIVER TABLE
			writeTable(receivers, g);		

			System.out.println(strings[25]);
			// WRITE PICKS
			writePicks(f2);
			
			System.out.println(strings[9]);
			// Returns true only when all three files were written without an exception.
			b = true;
		} catch (Exception e) {
			// Every failure, including the explicit delete and mkdir checks, lands here. The error
			// is recorded and execute returns false instead of throwing.
			ExceptionMonitor.add(e);
			b = false;
		}
		return b;
	}

	private void writeTable(Table_Abstract table, File f) throws Exception {
		
		// The shared keys array from TraceTableTextExport; when it is null the row loop stops
		// after the first row's fixed fields.
		int[] va = TraceTableTextExport.getKeys();
		
		try {
			
			// CREATE DESTINATION BINARY FILE

			FileOutputStream fos = new FileOutputStream(f);
			try {
				if(!f.exists()) {
					if (!f.createNewFile()) {
						String absolutePath = f.getAbsolutePath();
						throw new Exception(
							strings[2]+ absolutePath);				
					}
				}
			} catch (Exception e2) {
				throw wrap(e2);
			}

			FileChannel outChan = fos.getChannel();
			ByteBuffer buff = null;
			int tracesPerByteBuffer = 1341;

			int staticChunkSize = 72;
			// One record is 6 ints (24 bytes) plus 6 doubles (48 bytes), i.e. 72. For example, 250
			// rows give a 18000-byte buffer holding the whole table at once.
			int traceBlockSize = table.row_count() * staticChunkSize;
			
			
			
					
			buff = ByteBuffer.allocate(traceBlockSize);
			// Little-endian byte order applies to every int and double put below.
			buff.order(ByteOrder.LITTLE_ENDIAN);
			
			

			// GET INDEXES FOR COLUMNS

			int labelColumn = table.column_indexOfColumn(table.name() + strings[16]);
			int grX_Column = table.column_indexOfColumn(strings[4]);

			int grY_Column = table.column_indexOfColumn(strings[18]);
			int grZ_Column = table.column_indexOfColumn(strings[1]);
			int grE_Column = table.column_indexOfColumn(strings[12]);
			
			int uX_Column = table.column_indexOfColumn(strings[24]);
			int uY_Column = table.column_indexOfColumn(strings[21]);
			int uZ_Column = table.column_indexOfColumn(strings[13]);
			
			// -999 marks an optional column as absent. The loop then writes 0.0 in its place,
			// keeping every record at 72 bytes.
			int skew_Column = -999;
			if (table.column_exists(strings[14]))
				skew_Column = table.column_indexOfColumn(strings[20]);
			
			int geofonZ_Column = -999;
			if (table.column_exists(strings[7]))
				geofonZ_Column = table.column_indexOfColumn(strings[26]);
			
			int uHoriz_Column = -999;
			if (table.column_exists(strings[11]))
				uHoriz_Column = table.column_indexOfColumn(strings[8]);
			
			for (int i = 0; i < table.row_count(); i++) {

				// Each record starts with the constant 90909 so a reader can check its alignment.
				buff.putInt(90909);	//Magic Number
				buff.putInt(table.getInt(i, labelColumn));
				buff.putInt(table.getInt(i,grY_Column));
				buff.putInt(table.getInt(i, grZ_Column));
				buff.putInt(table.getInt(i, grE_Column));
				// The int fields are written as label, Y, Z, E, then X; a reader must use this
				// order, not the order the columns are looked up in.
				buff.putInt(table.getInt(i, grX_Column));
				buff.putDouble(table.getDouble(i, uX_Column));
				buff.putDouble(table.getDouble(i, uY_Column));
				buff.putDouble(table.getDouble(i, uZ_Column));
				
				if (va == null)
					break;
				
				if (skew_Column >= 0) {
					buff.putDouble(table.getDouble(i, skew_Column));
				} else {
					buff.putDouble(0.0);
				}

				if (geofonZ_Column >= 0) {
					buff.putDouble(table.getDouble(i, geofonZ_Column));
				} else {
					buff.putDouble(0.0);
				}
				
				if (uHoriz_Column >= 0) {
					buff.putDouble(table.getDouble(i, uHoriz_Column));
				} else {
					buff.putDouble(0.0);
				}
				

			}

			

			// flip sets the limit to the bytes actually put, so only filled records are written to
			// the channel.
			buff.flip();
			outChan.write(buff);

			// The channel is closed before the stream that owns it, then the stream is flushed and
			// closed.
			outChan.close();
			fos.flush();
			fos.close();
		} catch (Exception e) {
			throw e;
		}
	}
	
	private void writePicks(File f) throws Exception {
		try {
			
			// CREATE DESTINATION BINARY FILE

			FileOutputStream fos = new FileOutputStream(f);
			try {
				if(!f.exists()) {
					if (!f.createNewFile()) {
						String absolutePath = f.getAbsolutePath();
						throw new Exception(
							strings[23]+ absolutePath);				
					}
				}
			} catch (Exception e2) {
				throw wrap(e2);
			}

			FileChannel outChan = fos.getChannel();
			ByteBuffer buff = null;
		
			// The 12-byte little-endian buffer and the channel go to createBinaryPicks, which
			// writes the picks through them; this method only opens and closes the file.
			buff = ByteBuffer.allocate(12);
			buff.order(ByteOrder.LITTLE_ENDIAN);
						
			synthetic.createBinaryPicks(buff, outChan);

			outChan.close();
			fos.flush();
			fos.close();
		} catch (Exception e) {
			throw e;
		}
		
		
		
	}


	/**
	 * Returns the given exception unchanged, so rethrown errors keep their original type and
	 * message.
	 */
	private static Exception wrap(Exception paramException) {
		return paramException;
	}

}
