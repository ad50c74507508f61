/*
 * Keeps one double per row in a growable array whose unwritten rows hold -999999.0, and converts
 * ints, longs, floats, booleans and text to and from it. Single-row access first calls resize, so
 * any non-negative row index is valid; the storage only grows, and every new slot is filled with
 * the empty value. save and read share one record layout (two header ints, the name, a row count,
 * then eight bytes per row). read replaces the name and storage and calls clearModificationFlag,
 * and createExactCopy produces a column with its own copy of the storage.
 */
package com.SoldeBex.Data;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Tools.Tools_Strings;

import java.io.RandomAccessFile;
import java.io.Serializable;
import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * This class is a column that contains 8 byte floating point numbers for the rows.
 */
public class Column_Double extends Column_Abstract implements Serializable {

	/**
	 * Value given to rows that were never written
	 */
	protected static final double emptyValue = -999999.0;

	/**
	 * Number of decimals used when the value is shown as text without an explicit precision
	 */
	protected static final int defaultPrecision = 6;

	/**
	 * Contains the values for each row in this column
	 */
	protected double[] values = new double[100];

	// ////////////////////////////////////
	//
	// CONSTRUCTION
	//
	// ////////////////////////////////////

	/**
	 * This function creates a base empty copy without a name (read() gives it one)
	 */
	public Column_Double() {
	}

	/**
	 * This function creates a new instance of this column with the given name
	 *
	 * @param name the name of the column
	 */
	public Column_Double(String name) throws Exception {
		this(name, 0);
	}

	/**
	 * This function creates a new instance of this column with the given name
	 *
	 * @param name the name of the column
	 * @param size amount of rows to setup memory for
	 */
	public Column_Double(String name, int size) throws Exception {
		try {
			if (name == null || name.length() < 1) {
				throw new Exception("Column_Double: a column needs a name");
			}
			columnName = name;
			// Allocates at least 100 rows, plus 100 spare rows beyond size.
			values = new double[Math.max(100, 100 + size)];
			// All slots are filled so that rows never written read as -999999.0 instead of 0.
			Arrays.fill(values, emptyValue);
			clearModificationFlag();
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
			throw ex;
		}
	}

	/**
	 * This function is the identifier for the type of object created with this class
	 */
	@Override
	public String uniqueID() {
		return "Column_Double";
	}

	@Override
	public DataType type() {
		return DataType.Double;
	}

	// ////////////////////////////////////
	//
	// ROW HANDLING
	//
	// ////////////////////////////////////

	/**
	 * This function removes the row at the given 0 based index, the rows after it move up by one.
	 *
	 * @param row 0 based row index
	 */
	@Override
	public void remove(int row) {
		try {
			// Indices beyond the storage are ignored rather than grown into.
			if (row < 0 || row >= values.length) {
				return;
			}
			// The shift covers the whole storage, not only the rows in use: with length 100 and
			// row 10, 89 values move up by one.
			System.arraycopy(values, row + 1, values, row, values.length - row - 1);
			// The slot freed at the end gets the empty value, which keeps the rule that unwritten
			// rows hold it.
			values[values.length - 1] = emptyValue;
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}

	/**
	 * This function sorts the first rows of this column in ascending order
	 *
	 * @param length the number of rows that contain data
	 */
	@Override
	public void sort(int length) {
		try {
			// Unwritten rows inside the sorted length take part as -999999.0 and so usually come
			// first. A length past the storage is clipped, and a negative one sorts nothing.
			Arrays.sort(values, 0, Math.max(0, Math.min(values.length, length)));
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}

	/**
	 * This function swaps the values of two rows
	 */
	public void swap(int first, int second) throws Exception {
		try {
			// Growing to the larger index makes both rows exist, so a row never written swaps in
			// the empty value. A negative index fails, is logged and is rethrown.
			resize(Math.max(first, second));
			double temp = values[first];
			values[first] = values[second];
			values[second] = temp;
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
			throw ex;
		}
	}

	/**
	 * This function grows the storage so that the row index0 exists, new rows get the empty value
	 *
	 * @param index0 the 0 based row index desired
	 */
	protected void resize(int index0) throws Exception {
		try {
			if (index0 < values.length) {
				return;
			}
			int oldLength = values.length;
			// Grows to the needed row plus half the old length: length 100 and index0 150 give 201
			// slots.
			int newSize = index0 + 1 + (oldLength / 2);
			values = Arrays.copyOf(values, newSize);
			// Only the slots from the old length on need filling, since Arrays.copyOf leaves 0.0
			// there.
			Arrays.fill(values, oldLength, newSize, emptyValue);
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
			throw ex;
		}
	}

	// ////////////////////////////////////
	//
	// SERIALIZATION
	//
	// ////////////////////////////////////

	/**
	 * This function saves the contents of this column into the file at its current position.
	 *
	 * @param serializeFile the file, open for writing
	 */
	@Override
	public void save(RandomAccessFile serializeFile) throws Exception {
		try {
			serializeFile.writeInt(magicNumber);
			serializeFile.writeInt(defaultSize);
			serializeFile.writeUTF(columnName);
			serializeFile.writeInt(values.length);

			// Eight bytes per row; every slot of the storage is written, spare rows included.
			int byteSize = values.length * 8;
			ByteBuffer buff = ByteBuffer_Shared.buffer(0, byteSize);
			for (double value : values) {
				// The doubles are put one after another into the buffer, and its backing array is
				// written as one block.
				buff.putDouble(value);
			}
			serializeFile.write(buff.array(), 0, byteSize);
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
			throw ex;
		}
	}

	/**
	 * This function reads the contents of this column from the file at its current position.
	 *
	 * @param serializeFile the file, open for reading
	 */
	@Override
	public void read(RandomAccessFile serializeFile) throws Exception {
		try {
			// Both header ints must match before the name and values are read. On a mismatch the
			// exception is rethrown and the name and storage stay as they were.
			if (serializeFile.readInt() != magicNumber) {
				throw new Exception("Column_Double: not a column record");
			}
			if (serializeFile.readInt() != defaultSize) {
				throw new Exception("Column_Double: unknown column version");
			}
			columnName = serializeFile.readUTF();

			int count = serializeFile.readInt();
			// All count times 8 bytes must be present, or readFully fails. The storage then
			// becomes exactly count long, with no spare rows.
			int byteSize = count * 8;
			ByteBuffer buff = ByteBuffer_Shared.buffer(0, byteSize);
			serializeFile.readFully(buff.array(), 0, byteSize);
			values = new double[count];
			for (int i = 0; i < count; i++) {
				values[i] = buff.getDouble();
			}
			clearModificationFlag();
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
			throw ex;
		}
	}

	/**
	 * This function creates an exact copy of this column (same name, same values, not modified)
	 */
	@Override
	public Column_Abstract createExactCopy() {
		try {
			// The storage allocated by the constructor is replaced by a copy, so the two columns
			// share no array. On failure the error is logged and null is returned.
			Column_Double copyColumn = new Column_Double(columnName, values.length);
			copyColumn.values = Arrays.copyOf(values, values.length);
			copyColumn.clearModificationFlag();
			return copyColumn;
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
			return null;
		}
	}

	// ////////////////////////////////////
	//
	// VALUE ACCESS
	//
	// ////////////////////////////////////

	@Override
	public void putDouble(int row, double value) throws Exception {
		try {
			// Calling resize before the write makes any row from 0 up valid. A negative row fails
			// at the array access and is rethrown.
			resize(row);
			values[row] = value;
			setModified(row);
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
			throw ex;
		}
	}

	/**
	 * Reading a row past the end grows the storage and returns the empty value.
	 */
	@Override
	public double getDouble(int row) throws Exception {
		try {
			resize(row);
			return values[row];
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
			throw ex;
		}
	}

	@Override
	public void putFloat(int row, float value) throws Exception {
		putDouble(row, value);
	}

	@Override
	public float getFloat(int row) throws Exception {
		return (float) getDouble(row);
	}

	@Override
	public void putInt(int row, int value) throws Exception {
		putDouble(row, value);
	}

	/**
	 * The value is rounded to the nearest integer
	 */
	@Override
	public int getInt(int row) throws Exception {
		// Math.round rounds halves upward, so 2.5 gives 3 and -2.5 gives -2. The empty value reads
		// as -999999.
		return (int) Math.round(getDouble(row));
	}

	@Override
	public void putLong(int row, long value) throws Exception {
		putDouble(row, value);
	}

	/**
	 * The value is rounded to the nearest integer
	 */
	@Override
	public long getLong(int row) throws Exception {
		return Math.round(getDouble(row));
	}

	/**
	 * Stores 1 for true and 0 for false
	 */
	@Override
	public void putBool(int row, boolean value) throws Exception {
		putDouble(row, value ? 1.0 : 0.0);
	}

	/**
	 * Same rule as the float column: true when the magnitude is above 0.1
	 */
	@Override
	public boolean getBool(int row) throws Exception {
		// The empty value -999999.0 has a magnitude above 0.1, so unwritten rows read as true.
		return Math.abs(getDouble(row)) > 0.1;
	}

	/**
	 * The text is parsed as a number, text that is not a number stores the empty value -999999.
	 */
	@Override
	public void putString(int row, String value) throws Exception {
		try {
			double parsed;
			try {
				// Any failure here, in parsing or otherwise, stores the empty value instead of
				// throwing. For example, "1e3" stores 1000.0 and "abc" stores -999999.0.
				parsed = Double.parseDouble(Tools_Strings.removeSpace(value));
			} catch (Exception ex) {
				parsed = emptyValue;
			}
			putDouble(row, parsed);
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
			throw ex;
		}
	}

	@Override
	public String getString(int row) throws Exception {
		// Six decimals are used when no precision is given.
		return getString(row, defaultPrecision);
	}

	/**
	 * @param precision number of decimals
	 */
	@Override
	public String getString(int row, int precision) throws Exception {
		try {
			return Tools_Strings.getString(getDouble(row), precision);
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
			throw ex;
		}
	}

	// ////////////////////////////////////
	//
	// BULK ROW ACCESS
	//
	// ////////////////////////////////////

	/**
	 * Writes the array into consecutive rows, starting at startIndex
	 */
	@Override
	public void putIntArray(int startIndex, int[] array) {
		try {
			// One resize covers the whole range, so the puts for each row never grow the storage
			// again. An empty array grows nothing. Failures are logged rather than thrown, so rows
			// may be left partly written.
			resize(startIndex + array.length - 1);
			for (int i = 0; i < array.length; i++) {
				putInt(startIndex + i, array[i]);
			}
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}

	/**
	 * Returns the values of the first requested rows, rounded to integers
	 */
	@Override
	public int[] getIntArray(int requested) {
		try {
			// Makes every index below requested exist before the loop reads the storage directly.
			// A requested value of 0 or less gives an empty array.
			resize(requested - 1);
			int[] result = new int[Math.max(0, requested)];
			for (int i = 0; i < result.length; i++) {
				// Rounds like getInt, so unwritten rows come out as -999999.
				result[i] = (int) Math.round(values[i]);
			}
			return result;
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
			return null;
		}
	}

	/**
	 * Writes the array into consecutive rows, starting at startIndex
	 */
	@Override
	public void putFloatArray(int startIndex, float[] array) {
		try {
			resize(startIndex + array.length - 1);
			for (int i = 0; i < array.length; i++) {
				putFloat(startIndex + i, array[i]);
			}
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}

	/**
	 * Returns the values of the first requested rows as floats
	 */
	@Override
	public float[] getFloatArray(int requested) {
		try {
			resize(requested - 1);
			float[] result = new float[Math.max(0, requested)];
			for (int i = 0; i < result.length; i++) {
				// Narrowing to float may round values that carry more digits than a float can
				// hold.
				result[i] = (float) values[i];
			}
			return result;
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
			return null;
		}
	}
}
