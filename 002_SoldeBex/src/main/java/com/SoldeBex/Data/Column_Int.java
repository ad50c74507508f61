/*
 * Keeps one int per row in a growable array whose unwritten rows hold -999999, and converts longs,
 * floats, doubles, booleans and text to and from it by narrowing, rounding or a non-zero test.
 * Single-row access first calls resize, so any non-negative row index is valid; the storage only
 * grows, and new slots get the empty value. save and read share one record layout (two header
 * ints, the name, a row count, then four bytes per row). read replaces the name and storage and
 * calls clearModificationFlag, and createExactCopy produces a column with its own copy of the
 * storage.
 */
package com.SoldeBex.Data;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Tools.Tools_Strings;

import java.io.RandomAccessFile;
import java.io.Serializable;
import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * This class is a column that contains 4 byte integer numbers for the rows.
 */
public class Column_Int extends Column_Abstract implements Serializable {

	/**
	 * Value given to rows that were never written
	 */
	protected static final int emptyValue = -999999;

	/**
	 * Contains the values for each row in this column
	 */
	protected int[] values = new int[100];

	// ////////////////////////////////////
	//
	// CONSTRUCTION
	//
	// ////////////////////////////////////

	/**
	 * This function creates a base empty copy without a name (read() or a later name assignment gives it one)
	 */
	public Column_Int() {
	}

	/**
	 * This function creates a new instance of this column with the given name
	 *
	 * @param name the name of the column
	 */
	public Column_Int(String name) throws Exception {
		this(name, 0);
	}

	/**
	 * This function creates a new instance of this column with the given name
	 *
	 * @param name the name of the column
	 * @param size amount of rows to setup memory for
	 */
	public Column_Int(String name, int size) throws Exception {
		try {
			if (name == null || name.length() < 1) {
				throw new Exception("Column_Int: a column needs a name");
			}
			columnName = name;
			// Allocates at least 100 rows, plus 100 spare rows beyond size; a negative size still
			// gives 100.
			values = new int[Math.max(100, 100 + size)];
			// All slots are filled so that rows never written read as -999999 instead of 0.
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
		return "Column_Int";
	}

	@Override
	public DataType type() {
		return DataType.Int;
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
			System.arraycopy(values, row + 1, values, row, values.length - row - 1);
			// The slot freed at the end of the whole storage gets the empty value.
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
			// Unwritten rows inside the sorted length take part as -999999 and so usually come
			// first. A length past the storage is clipped.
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
			// the empty value.
			resize(Math.max(first, second));
			int temp = values[first];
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
			// Only the slots from the old length on need filling, since Arrays.copyOf leaves 0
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

			// Four bytes per row; all slots, spare rows included, are written from the buffer's
			// backing array in one block.
			int byteSize = values.length * 4;
			ByteBuffer buff = ByteBuffer_Shared.buffer(0, byteSize);
			for (int value : values) {
				buff.putInt(value);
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
			// exception is rethrown and the name and storage stay unchanged.
			if (serializeFile.readInt() != magicNumber) {
				throw new Exception("Column_Int: not a column record");
			}
			if (serializeFile.readInt() != defaultSize) {
				throw new Exception("Column_Int: unknown column version");
			}
			columnName = serializeFile.readUTF();

			int count = serializeFile.readInt();
			// All count times 4 bytes must be present, or readFully fails. The storage then
			// becomes exactly count long, with no spare rows.
			int byteSize = count * 4;
			ByteBuffer buff = ByteBuffer_Shared.buffer(0, byteSize);
			serializeFile.readFully(buff.array(), 0, byteSize);
			values = new int[count];
			for (int i = 0; i < count; i++) {
				values[i] = buff.getInt();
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
			Column_Int copyColumn = new Column_Int(columnName, values.length);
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
	public void putInt(int row, int value) throws Exception {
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
	 * Reading a row past the end grows the storage and returns the empty value.
	 */
	@Override
	public int getInt(int row) throws Exception {
		try {
			resize(row);
			return values[row];
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
			throw ex;
		}
	}

	/**
	 * Longs are narrowed to int
	 */
	@Override
	public void putLong(int row, long value) throws Exception {
		// The cast keeps only the low 32 bits, so 4294967297L stores 1.
		putInt(row, (int) value);
	}

	@Override
	public long getLong(int row) throws Exception {
		return getInt(row);
	}

	/**
	 * Stores 1 for true and 0 for false
	 */
	@Override
	public void putBool(int row, boolean value) throws Exception {
		putInt(row, value ? 1 : 0);
	}

	/**
	 * Any value other than zero is true
	 */
	@Override
	public boolean getBool(int row) throws Exception {
		// The empty value -999999 is not zero, so unwritten rows read as true.
		return getInt(row) != 0;
	}

	/**
	 * Floating values are rounded to the nearest integer
	 */
	@Override
	public void putFloat(int row, float value) throws Exception {
		// Math.round rounds halves upward, so 2.5f gives 3 and -2.5f gives -2. NaN stores 0.
		putInt(row, Math.round(value));
	}

	@Override
	public float getFloat(int row) throws Exception {
		return getInt(row);
	}

	/**
	 * Floating values are rounded to the nearest integer
	 */
	@Override
	public void putDouble(int row, double value) throws Exception {
		// The long from Math.round is cast to int, which keeps only its low 32 bits when it is out
		// of int range.
		putInt(row, (int) Math.round(value));
	}

	@Override
	public double getDouble(int row) throws Exception {
		return getInt(row);
	}

	/**
	 * The text is parsed as an integer (a decimal text is rounded), text that is not a number stores the
	 * empty value -999999.
	 */
	@Override
	public void putString(int row, String value) throws Exception {
		try {
			int parsed;
			try {
				String trimmed = Tools_Strings.removeSpace(value);
				try {
					// "42" stores 42. "3.6" fails here and is rounded through the double parse to
					// 4. "abc" fails both parses, and the outer catch stores -999999.
					parsed = Integer.parseInt(trimmed);
				} catch (NumberFormatException notInteger) {
					parsed = (int) Math.round(Double.parseDouble(trimmed));
				}
			} catch (Exception ex) {
				parsed = emptyValue;
			}
			putInt(row, parsed);
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
			throw ex;
		}
	}

	@Override
	public String getString(int row) throws Exception {
		return Integer.toString(getInt(row));
	}

	/**
	 * Integers have no decimals, the precision is ignored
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
			// again. Failures are logged rather than thrown, so rows may be left partly written.
			resize(startIndex + array.length - 1);
			for (int i = 0; i < array.length; i++) {
				putInt(startIndex + i, array[i]);
			}
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}

	/**
	 * Returns the values of the first requested rows
	 */
	@Override
	public int[] getIntArray(int requested) {
		try {
			resize(requested - 1);
			// Arrays.copyOf returns a new array of the first requested rows, so changing it leaves
			// the column untouched. A requested value of 0 or less gives an empty array.
			return Arrays.copyOf(values, Math.max(0, requested));
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
			return null;
		}
	}

	/**
	 * Writes the array into consecutive rows, starting at startIndex (values are rounded)
	 */
	@Override
	public void putFloatArray(int startIndex, float[] array) {
		try {
			// Each value is rounded to an int by putFloat.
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
				// Widening an int to float is exact only up to 2^24 in magnitude; larger values
				// may be rounded.
				result[i] = values[i];
			}
			return result;
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
			return null;
		}
	}
}
