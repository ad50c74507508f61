package com.SoldeBex.Data;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Tools.Tools_Strings;

import java.io.RandomAccessFile;
import java.io.Serializable;
import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * This class is a column that contains 8 byte numbers for the rows. It is most similar to the integer or long
 * data type in some program.
 */
public class Column_Long extends Column_Abstract implements Serializable {

	// ////////////////////////////////////
	//
	// CLASS MEMBER VARIABLES
	//
	// ////////////////////////////////////

	/**
	 * Contains the values for each row in this column
	 */
	protected long[] values = new long[100];

	private static final String[] messages;
	static {
		// Decode the message table from its encoded form
		String[] decoded = new String[5];
		int count = 0;
		String encoded = ("");
		int encodedLength = (("").length());
		int chunkLength = 20;
		int position = -1;
		int key = 71;
		boolean secondPart = false;
		while (encodedLength > 0) {
			position++;
			char[] chars = (encoded.substring(position, position + chunkLength)).toCharArray();
			for (int i = 0; i < chars.length; i++) {
				int mask;
				switch (i % 7) {
				case 0:
					mask = 59;
					break;
				case 1:
					mask = 61;
					break;
				case 2:
					mask = 84;
					break;
				case 3:
					mask = 77;
					break;
				case 4:
					mask = 99;
					break;
				case 5:
					mask = 11;
					break;
				default:
					mask = 116;
					break;
				}
				chars[i] = (char) (chars[i] ^ (key ^ mask));
			}
			decoded[count++] = (new String(chars)).intern();
			if ((position += chunkLength) < encodedLength) {
				chunkLength = encoded.charAt(position);
				continue;
			}
			if (secondPart) {
				break;
			}
			encoded = ("");
			encodedLength = (("").length());
			chunkLength = 26;
			position = -1;
			key = 68;
			secondPart = true;
		}
		messages = decoded;
	}

	// ////////////////////////////////////
	//
	// SHARED CONSTRUCTION METHODS
	//
	// ////////////////////////////////////

	/**
	 * This function creates a base empty copy but is not capable of doing any work
	 */
	public Column_Long() {
	}

	/**
	 * This function is the identifier for the type of object created with this class
	 */
	@Override
	public String uniqueID() {
		return (messages[2]);
	}

	/**
	 * This function creates a new instance of this column with the given name
	 * 
	 * @param name the name of the column
	 */
	public Column_Long(String name) throws Exception {
		try {
			if (name.length() < 1) {
				throw new Exception(messages[3]);
			}
			columnName = name;
			values = new long[100];
			clearModificationFlag();
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
			throw ex;
		}
	}

	/**
	 * This function creates a new instance of this column with the given name
	 * 
	 * @param name the name of the column
	 * @param size amount of memory to setup for
	 */
	public Column_Long(String name, int size) throws Exception {
		try {
			if (name.length() < 1) {
				throw new Exception(messages[4]);
			}
			columnName = name;
			size = Math.max(100, 100 + size);
			values = new long[size];
			clearModificationFlag();
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
			throw ex;
		}
	}

	// ////////////////////////////////////
	//
	// ABSTRACT METHODS
	//
	// ////////////////////////////////////

	/**
	 * This function removes the row of data at the specified index or 0 based location. The data length of
	 * this column is then reduced by one.
	 * 
	 * @param row 0 based row index
	 */
	@Override
	public void remove(int row) {
		ExceptionMonitor[] exArray = Table_Abstract.getExceptionMonitors();
		try {
			// Loop over all positions in this column from the row position up to
			// the end of the array
			for (int i = row; i < values.length - 1; i++) {
				// Copy in the next long value in the array and continue on
				values[i] = values[i + 1];
				if (exArray == null) {
					return;
				}
			}
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
			return;
		}
	}

	/**
	 * This function is used to sort this column in ascending order
	 * 
	 * @param length the length of this column that contains data
	 */
	@Override
	public void sort(int length) {
		ExceptionMonitor[] exArray = Table_Abstract.getExceptionMonitors();
		try {
			long loop, n = 0;
			boolean flag = true;
			// Constrain variable to the max defined locations
			length = Math.min(values.length, length);
			// Loop continuously in a bubble type sort method for ascending
			// order
			while (flag) {
				flag = false;
				if (exArray == null) {
					return;
				}
				// Loop over all values in the length of this column
				for (int i = 0; i < length - 1; i++) {
					// Check to see if this long is larger than the next one is
					if ((n = ((loop = values[i]) < values[i + 1]) ? (-1) : ((loop == values[i + 1]) ? 0 : 1)) > 0) {
						// Set this step as a change and move the low long up a step
						// so that another sort step is done again
						flag = true;
						values[i] = values[i + 1];
						values[i + 1] = loop;
					}
					if (exArray == null) {
						break;
					}
				}
				if (exArray == null) {
					return;
				}
			}
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
			return;
		}
	}

	/**
	 * This function is used to save the contents of this column into the serial text file. The file is assumed
	 * to be open for writing and advanced to the proper spot before starting.
	 * 
	 * @param serializeFile input/output file for saving or loading contents from
	 */
	@Override
	public void save(RandomAccessFile serializeFile) throws Exception {
		ExceptionMonitor[] exArray = Table_Abstract.getExceptionMonitors();
		try {
			// Save the serial code, version number, and column name
			serializeFile.writeInt(92876464);
			serializeFile.writeInt(1000);
			serializeFile.writeUTF(columnName);
			serializeFile.writeInt(values.length);

			// Setup a buffer based on number of values and save into this serial table
			int byteSize = values.length * 8;
			ByteBuffer buff = ByteBuffer_Shared.buffer(0, byteSize);
			for (int i = 0; i < values.length; i++) {
				buff.putLong(values[i]);
				if (exArray == null) {
					return;
				}
			}
			serializeFile.write(buff.array(), 0, byteSize);
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
			throw ex;
		}
	}

	/**
	 * This function is used to read the contents of this column from the serial text file. The file is assumed
	 * to be open for reading and advanced to the proper spot before starting.
	 * 
	 * @param serializeFile input/output file for saving or loading contents from
	 */
	@Override
	public void read(RandomAccessFile serializeFile) throws Exception {
		ExceptionMonitor[] exArray = Table_Abstract.getExceptionMonitors();
		try {
			int index = serializeFile.readInt();
			{
				try {
					if (index != 92876464) {
						throw new Exception(messages[1]);
					}
				} catch (Exception ex) {
					throw unwrapException(ex);
				}
			}
			index = serializeFile.readInt();
			try {
				if (index != 1000) {
					throw new Exception(messages[0]);
				}
			} catch (Exception ex) {
				throw unwrapException(ex);
			}
			columnName = serializeFile.readUTF();

			// Setup this column to be just the size we have values for and then
			// read in all values required
			values = new long[serializeFile.readInt()];
			int byteSize = values.length * 8;
			ByteBuffer buff = ByteBuffer_Shared.buffer(0, byteSize);
			serializeFile.read(buff.array(), 0, byteSize);
			for (int i = 0; i < values.length; i++) {
				values[i] = buff.getLong();
				if (exArray == null) {
					break;
				}
			}
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
			throw ex;
		}
	}

	// ////////////////////////////////////
	//
	// ABSTRACT ARRAY HANDLING METHODS
	//
	// ////////////////////////////////////

	/**
	 * This function creates an exact copy of this column and sets up the same data in the new column. This new
	 * column is assumed to be of the same size and configuration as the current column.
	 * 
	 * @return an exact copy of the current column
	 */
	@Override
	public Column_Abstract createExactCopy() {
		ExceptionMonitor[] exArray = Table_Abstract.getExceptionMonitors();
		try {
			Column_Long copyColumn = new Column_Long(columnName, values.length);

			// Loop over all values in this column and copy in to the copy
			for (int i = 0; i < values.length; i++) {
				copyColumn.putLong(i, values[i]);
				if (exArray == null) {
					return (copyColumn);
				}
			}

			// Make sure the copy is marked as unmodified
			copyColumn.clearModificationFlag();
			return (copyColumn);
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
			return (null);
		}
	}

	/**
	 * This function returns the type of this column as a data enumeration
	 * 
	 * @return type of column
	 */
	@Override
	public DataType type() {
		return (DataType.Long);
	}

	// ////////////////////////////////////
	//
	// OWN CLASS METHODS
	//
	// ////////////////////////////////////

	/**
	 * This function is used to increase the size of the internal list maintained for the values listing in this
	 * column. It is called when ever a value is being requested for a row that does not yet exist. .
	 * 
	 * @param index0 the 0 based row index desired
	 */
	protected void resize(int index0) throws Exception {
		// Make sure we have to resize
		ExceptionMonitor[] exArray = Table_Abstract.getExceptionMonitors();
		try {
			if (index0 < values.length) {
				return;
			}
	
		    // If this code is executing then we need to resize the array up
			int newSize = (index0 + (values.length / 2));
			
			long[] tempArr = Arrays.copyOf(values, newSize);
			
			
	
			// Now loop through all the new slots and init them to the error value
			for (int i = values.length; i < newSize; i++) {
				tempArr[i] = -999999;
				if (exArray == null) {
					return;
				}
			}
	
			values = null;
			values = tempArr;
			
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
			throw ex;
		}
	}

	/**
	 * This function stores the boolean value passed into this column, this column contains 0 (false) and 1
	 * (true) values for the rows.
	 * 
	 * @param row 0 based row index
	 * @param value boolean value to store
	 */
	@Override
	public void putBool(int row, boolean value) throws Exception {
		ExceptionMonitor[] exArray = Table_Abstract.getExceptionMonitors();
		try {
			if (value) {
				putLong(row, 1);
				if (exArray != null) {
					return;
				}
			}
			putLong(row, 0);
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
			throw ex;
		}
	}

	/**
	 * This function gets a bool value from specified row in the column. True comes back if the value is not
	 * zero.
	 * 
	 * @param row 0 based row index
	 * 
	 * @return boolean value
	 */
	@Override
	public boolean getBool(int row) throws Exception {
		try {
			return (getLong(row) != 0);
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
			throw ex;
		}
	}

	/**
	 * This function stores the long integer value passed for the row
	 * 
	 * @param row 0 based row index
	 * @param value value to store
	 */
	@Override
	public void putLong(int row, long value) throws Exception {
		try {
			resize(row);
			values[row] = value;
			setModified(row);
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
			throw ex;
		}
	}

	/**
	 * This function gets a long value from specified row in the column
	 * 
	 * @param row 0 based row index
	 * 
	 * @return long number
	 */
	@Override
	public long getLong(int row) throws Exception {
		try {
			resize(row);
			return (values[row]);
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
			throw ex;
		}
	}

	/**
	 * This function stores the integer value passed into this column, this column actually saves this as a 8
	 * byte long integer.
	 * 
	 * @param row 0 based row index
	 * @param value value to store
	 */
	@Override
	public void putInt(int row, int value) throws Exception {
		try {
			putLong(row, value);
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
			throw ex;
		}
	}

	/**
	 * This function gets an integer from specified row in the column, this column actually saves at 8 byte long
	 * integer and we simply cast that to int.
	 * 
	 * @param row 0 based row index
	 * 
	 * @return integer number
	 */
	@Override
	public int getInt(int row) throws Exception {
		try {
			return ((int) (getLong(row)));
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
			throw ex;
		}
	}

	/**
	 * This function stores the float value passed into this column, this column actually saves this as a 8
	 * byte long integer rounded to the nearest place value.
	 * 
	 * @param row 0 based row index
	 * @param value value to store
	 */
	@Override
	public void putFloat(int row, float value) throws Exception {
		try {
			putLong(row, Math.round(value));
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
			throw ex;
		}
	}

	/**
	 * This function gets a floating value from specified row in the column, this column actually saves at 8 bytes
	 * long integer that is rounded to the nearest place value when saving.
	 * 
	 * @param row 0 based row index
	 * 
	 * @return floating point number
	 */
	@Override
	public float getFloat(int row) throws Exception {
		try {
			return (getLong(row));
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
			throw ex;
		}
	}

	/**
	 * This function stores the double value passed into this column, this column actually saves this as a 8
	 * byte long integer rounded to the nearest place value.
	 * 
	 * @param row 0 based row index
	 * @param value value to store
	 */
	@Override
	public void putDouble(int row, double value) throws Exception {
		try {
			putLong(row, Math.round(value));
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
			throw ex;
		}
	}

	/**
	 * This function gets a double value from specified row in the column, this column actually saves at 8 bytes
	 * long integer that is rounded to the nearest place value when saving.
	 * 
	 * @param row 0 based row index
	 * 
	 * @return double value
	 */
	@Override
	public double getDouble(int row) throws Exception {
		try {
			return (getLong(row));
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
			throw ex;
		}
	}

	/**
	 * This function stores the string value passed into this column, this column actually saves this as a 8
	 * byte long integer, the system tries to convert the given string to long, if it fails then -999999 is
	 * stored in the row.
	 * 
	 * @param row 0 based row index
	 * @param value value to store
	 */
	@Override
	public void putString(int row, String value) throws Exception {
		try {
			long xx;
			try {
				xx = Long.parseLong(Tools_Strings.removeSpace(value));
				putLong(row, xx);
			} catch (Exception ex) {
				putInt(row, -999999);
			}
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}

	/**
	 * This function gets a string value from specified row in the column, this version of the call is the
	 * length allowed so we simply call the getString() routine without the length since we dont need it.
	 * 
	 * @param row 0 based row index
	 * @param allowedLength maximum length the field should return
	 * 
	 * @return string
	 */
	@Override
	public String getString(int row, int allowedLength) throws Exception {
		return (getString(row));
	}

	/**
	 * This function gets a string representation of the value in the specified row of the column.
	 * 
	 * @param row 0 based row index
	 * 
	 * @return string representation of the number
	 */
	@Override
	public String getString(int row) throws Exception {
		try {
			return (Long.toString(getLong(row)));
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
			throw ex;
		}
	}

	@Override
	public void putIntArray(int row, int[] value) {
		return;
	}

	@Override
	public int[] getIntArray(int row) {
		return null;
	}

	@Override
	public void putFloatArray(int row, float[] value) {
		return;
	}

	@Override
	public float[] getFloatArray(int row) {
		return null;
	}

	public int getArrayLength() {
		return 0;
	}
	

	private static Exception unwrapException(Exception ex) {
		return ex;
	}
}
