/*
 * Keeps one boolean per row in a growable array and converts the other value types to and from it:
 * numbers become true by a non-zero or magnitude-above-0.1 test, and they read back as 1 or 0.
 * Every single-row put or get first calls resize, so any non-negative row index is valid and the
 * storage only grows. save and read share one record layout (two header ints, the name, a row
 * count, then one byte per row) and must be called at matching file positions. read replaces the
 * name and the storage and then calls clearModificationFlag.
 */
package com.SoldeBex.Data;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Tools.Tools_Strings;

import java.io.RandomAccessFile;
import java.io.Serializable;
import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * This class is a column that contains true/false flags for the rows. Numbers are read as 1 (true) and 0 (false).
 */
public class Column_Bool extends Column_Abstract implements Serializable {

	/**
	 * Contains the values for each row in this column, rows never written are false
	 */
	protected boolean[] values = new boolean[100];

	// ////////////////////////////////////
	//
	// CONSTRUCTION
	//
	// ////////////////////////////////////

	/**
	 * This function creates a base empty copy without a name (read() gives it one)
	 */
	public Column_Bool() {
	}

	/**
	 * This function creates a new instance of this column with the given name
	 *
	 * @param name the name of the column
	 */
	public Column_Bool(String name) throws Exception {
		this(name, 0);
	}

	/**
	 * This function creates a new instance of this column with the given name
	 *
	 * @param name the name of the column
	 * @param size amount of rows to setup memory for
	 */
	public Column_Bool(String name, int size) throws Exception {
		try {
			if (name == null || name.length() < 1) {
				throw new Exception("Column_Bool: a column needs a name");
			}
			columnName = name;
			// Allocates at least 100 rows, plus 100 spare rows beyond the requested size; a
			// negative size still gives 100 rows. New booleans start false.
			values = new boolean[Math.max(100, 100 + size)];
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
		return "Column_Bool";
	}

	@Override
	public DataType type() {
		return DataType.Bool;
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
			// The shift covers the whole storage, not only the rows in use. With storage length
			// 100 and row 10, 89 values move up by one, and the freed last slot is set to false.
			System.arraycopy(values, row + 1, values, row, values.length - row - 1);
			values[values.length - 1] = false;
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}

	/**
	 * This function sorts the first rows of this column in ascending order (false before true)
	 *
	 * @param length the number of rows that contain data
	 */
	@Override
	public void sort(int length) {
		try {
			// Counting sort: only the number of false rows matters, so two fills rewrite the
			// prefix. Example: length 5 over T, F, T, F, F gives falseCount 3 and then F, F, F, T,
			// T. A length past the storage is clipped to it.
			length = Math.max(0, Math.min(values.length, length));
			int falseCount = 0;
			for (int i = 0; i < length; i++) {
				if (!values[i]) falseCount++;
			}
			Arrays.fill(values, 0, falseCount, false);
			Arrays.fill(values, falseCount, length, true);
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}

	/**
	 * This function grows the storage so that the row index0 exists, new rows are false
	 *
	 * @param index0 the 0 based row index desired
	 */
	protected void resize(int index0) throws Exception {
		try {
			if (index0 < values.length) {
				return;
			}
			// Grows to index0 + 1 plus half the old length, so writing rows one after another does
			// not copy the array every time. Length 100 and index0 150 give 201. Arrays.copyOf
			// fills the new slots with false.
			values = Arrays.copyOf(values, index0 + 1 + (values.length / 2));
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
	 * This function saves the contents of this column into the file at its current position, one byte a row.
	 *
	 * @param serializeFile the file, open for writing
	 */
	@Override
	public void save(RandomAccessFile serializeFile) throws Exception {
		try {
			// Every slot of the storage is written, including spare rows that were never written.
			serializeFile.writeInt(magicNumber);
			serializeFile.writeInt(defaultSize);
			serializeFile.writeUTF(columnName);
			serializeFile.writeInt(values.length);

			// The bytes are put into the buffer and written from its backing array as one block.
			ByteBuffer buff = ByteBuffer_Shared.buffer(0, values.length);
			for (boolean value : values) {
				buff.put((byte) (value ? 1 : 0));
			}
			serializeFile.write(buff.array(), 0, values.length);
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
			// Both header ints must match before anything else is read. On a mismatch the
			// exception is rethrown and the name and storage stay as they were, though the file
			// position has moved.
			if (serializeFile.readInt() != magicNumber) {
				throw new Exception("Column_Bool: not a column record");
			}
			if (serializeFile.readInt() != defaultSize) {
				throw new Exception("Column_Bool: unknown column version");
			}
			columnName = serializeFile.readUTF();

			int count = serializeFile.readInt();
			ByteBuffer buff = ByteBuffer_Shared.buffer(0, count);
			serializeFile.readFully(buff.array(), 0, count);
			// The storage becomes exactly count long, with no spare rows; later writes grow it
			// through resize.
			values = new boolean[count];
			for (int i = 0; i < count; i++) {
				// Any non-zero byte reads as true.
				values[i] = buff.get() != 0;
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
			// The storage allocated by the constructor is replaced by a copy, so the new column
			// shares no array with this one. On failure the error is logged and null is returned.
			Column_Bool copyColumn = new Column_Bool(columnName, values.length);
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
	public void putBool(int row, boolean value) throws Exception {
		try {
			// Calling resize before the write makes any row from 0 up valid. A negative row fails
			// at the array access, is logged and is rethrown.
			resize(row);
			values[row] = value;
			setModified(row);
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
			throw ex;
		}
	}

	/**
	 * Reading also grows the storage, so asking for a row past the end allocates it and returns
	 * false.
	 */
	@Override
	public boolean getBool(int row) throws Exception {
		try {
			resize(row);
			return values[row];
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
			throw ex;
		}
	}

	/**
	 * Any value other than zero is true
	 */
	@Override
	public void putInt(int row, int value) throws Exception {
		putBool(row, value != 0);
	}

	@Override
	public int getInt(int row) throws Exception {
		return getBool(row) ? 1 : 0;
	}

	/**
	 * Any value other than zero is true
	 */
	@Override
	public void putLong(int row, long value) throws Exception {
		putBool(row, value != 0);
	}

	@Override
	public long getLong(int row) throws Exception {
		return getBool(row) ? 1 : 0;
	}

	/**
	 * Same rule as the float column: true when the magnitude is above 0.1
	 */
	@Override
	public void putFloat(int row, float value) throws Exception {
		// Example: 0.05f stores false and -0.2f stores true.
		putBool(row, Math.abs(value) > 0.1f);
	}

	@Override
	public float getFloat(int row) throws Exception {
		return getBool(row) ? 1.0f : 0.0f;
	}

	/**
	 * Same rule as the float column: true when the magnitude is above 0.1
	 */
	@Override
	public void putDouble(int row, double value) throws Exception {
		putBool(row, Math.abs(value) > 0.1);
	}

	@Override
	public double getDouble(int row) throws Exception {
		return getBool(row) ? 1.0 : 0.0;
	}

	/**
	 * "true"/"false" (any case) are read as such, a number is true when it is not zero, any other text is false.
	 */
	@Override
	public void putString(int row, String value) throws Exception {
		try {
			boolean parsed = false;
			// A null value becomes empty text, which fails number parsing and so stores false.
			String trimmed = (value == null) ? "" : Tools_Strings.removeSpace(value);
			if (trimmed.equalsIgnoreCase(Boolean.toString(true))) {
				parsed = true;
			} else if (!trimmed.equalsIgnoreCase(Boolean.toString(false))) {
				try {
					// Example: "2.5" stores true and "0.05" stores false. "NaN" also stores false,
					// because NaN > 0.1 is false. Text that is not a number, such as "yes", stores
					// false.
					parsed = Math.abs(Double.parseDouble(trimmed)) > 0.1;
				} catch (NumberFormatException notNumber) {
					parsed = false;
				}
			}
			putBool(row, parsed);
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
			throw ex;
		}
	}

	@Override
	public String getString(int row) throws Exception {
		return Boolean.toString(getBool(row));
	}

	/**
	 * The precision has no meaning for booleans and is ignored.
	 */
	@Override
	public String getString(int row, int precision) throws Exception {
		return getString(row);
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
			// again. An empty array asks for startIndex - 1 and grows nothing. Failures are logged
			// rather than thrown and may leave the rows partly written.
			resize(startIndex + array.length - 1);
			for (int i = 0; i < array.length; i++) {
				putInt(startIndex + i, array[i]);
			}
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}

	/**
	 * Returns the first requested rows as 1/0
	 */
	@Override
	public int[] getIntArray(int requested) {
		try {
			// Makes values[requested - 1] exist so the loop can read the array directly. A
			// requested value of 0 or less gives an empty array.
			resize(requested - 1);
			int[] result = new int[Math.max(0, requested)];
			for (int i = 0; i < result.length; i++) {
				result[i] = values[i] ? 1 : 0;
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
			// Each value goes through putFloat, so only magnitudes above 0.1 become true.
			resize(startIndex + array.length - 1);
			for (int i = 0; i < array.length; i++) {
				putFloat(startIndex + i, array[i]);
			}
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}

	/**
	 * Returns the first requested rows as 1/0
	 */
	@Override
	public float[] getFloatArray(int requested) {
		try {
			// As in getIntArray, the storage is grown first so that every index below requested
			// can be read.
			resize(requested - 1);
			float[] result = new float[Math.max(0, requested)];
			for (int i = 0; i < result.length; i++) {
				result[i] = values[i] ? 1.0f : 0.0f;
			}
			return result;
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
			return null;
		}
	}
}
