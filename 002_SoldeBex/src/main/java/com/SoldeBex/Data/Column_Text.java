package com.SoldeBex.Data;

import com.SoldeBex.Shared.ExceptionMonitor;

import java.io.RandomAccessFile;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;

public class Column_Text extends Column_Abstract implements Serializable {

	protected ArrayList<String> values = new ArrayList<String>();

	private static final String[] messages;
	static {
		// Decode the message table from its encoded form
		String[] decoded = new String[5];
		int count = 0;
		String encoded = ("");
		int encodedLength = (("").length());
		int chunkLength = 20;
		int position = -1;
		int key = 26;
		boolean secondPart = false;
		while (encodedLength > 0) {
			position++;
			char[] chars = (encoded.substring(position, position + chunkLength)).toCharArray();
			for (int i = 0; i < chars.length; i++) {
				int mask;
				switch (i % 7) {
				case 0:
					mask = 107;
					break;
				case 1:
					mask = 43;
					break;
				case 2:
					mask = 57;
					break;
				case 3:
					mask = 79;
					break;
				case 4:
					mask = 35;
					break;
				case 5:
					mask = 26;
					break;
				default:
					mask = 40;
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
			chunkLength = 14;
			position = -1;
			key = 18;
			secondPart = true;
		}
		messages = decoded;
	}

	/**
	 * This function creates a base empty copy but is not capable of doing any work
	 */
	public Column_Text() {

	}

	@Override
	public String uniqueID() {
		return (messages[2]);
	}

	/**
	 * This function creates a new instance of this column with the given name
	 * 
	 * @param name the name of the column
	 */
	public Column_Text(String name) throws Exception {
		try {
			if (name.length() < 1) {
				throw new Exception(messages[4]);
			}
			this.columnName = name;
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
	 * @param size the initial number of empty entries for this column
	 */
	public Column_Text(String name, int size) throws Exception {
		ExceptionMonitor[] exArray = Table_Abstract.getExceptionMonitors();
		try {
			try {
				if (name.length() < 1) {
					throw new Exception(messages[1]);
				}
			} catch (Exception ex) {
				throw unwrapException(ex);
			}
			this.columnName = name;
			for (int i = 0; i < size; i++) {
				values.add("");
				if (exArray == null) {
					return;
				}
			}
			clearModificationFlag();
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
			throw ex;
		}
	}

	/**
	 * This function removes the row of data at the specified index or 0 based location. The data length of
	 * this column is then reduced by one.
	 * 
	 * @param row 0 based row index
	 */
	@Override
	public void remove(int row) {
		try {
			values.remove(row);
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
		try {
			Collections.sort(values);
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
			serializeFile.writeInt(values.size());

			for (int i = 0; i < values.size(); i++) {
				serializeFile.writeUTF(values.get(i));
				if (exArray == null) {
					break;
				}
			}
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
			values.clear();

			int index = serializeFile.readInt();
			{
				try {
					if (index != 92876464) {
						throw new Exception(messages[3]);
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
			int count = serializeFile.readInt();

			for (int i = 0; i < count; i++) {
				values.add(serializeFile.readUTF());
				if (exArray == null) {
					break;
				}
			}
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
			throw ex;
		}
	}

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
			Column_Text copyColumn = new Column_Text(columnName, values.size());

			for (int i = 0; i < values.size(); i++) {
				copyColumn.putString(i, values.get(i));
				if (exArray == null) {
					return (copyColumn);
				}
			}

			copyColumn.clearModificationFlag();
			return (copyColumn);
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
			return (null);
		}
	}

	@Override
	public DataType type() {
		return DataType.Text;
	}

	protected void resize(int index0) throws Exception {
		ExceptionMonitor[] exArray = Table_Abstract.getExceptionMonitors();
		try {
			int count = 5 + index0 - values.size();
			if (index0 < values.size()) {
				return;
			}
			for (int i = 0; i < count; i++) {
				values.add("");
				if (exArray == null) {
					break;
				}
			}
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
			throw ex;
		}
	}

	/**
	 * This function stores the boolean value passed into this column as its text representation.
	 * 
	 * @param row 0 based row index
	 * @param value boolean value to store
	 */
	@Override
	public void putBool(int row, boolean value) throws Exception {
		try {
			putString(row, Boolean.toString(value));
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
			throw ex;
		}
	}

	/**
	 * This function gets a bool value from specified row in the column. True comes back if the text of the
	 * row is "true", ignoring case.
	 * 
	 * @param row 0 based row index
	 * 
	 * @return boolean value
	 */
	@Override
	public boolean getBool(int row) throws Exception {
		try {
			return (Boolean.parseBoolean(getString(row)));
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
			throw ex;
		}
	}

	/**
	 * This function stores the long value passed into this column
	 * 
	 * @param row 0 based row index
	 * @param value value to store
	 */
	@Override
	public void putLong(int row, long value) throws Exception {
		try {
			putString(row, Long.toString(value));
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
			return (Long.parseLong(getString(row)));
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
			throw ex;
		}
	}

	/**
	 * This function stores the integer value passed into this column as its text representation.
	 * 
	 * @param row 0 based row index
	 * @param value value to store
	 */
	@Override
	public void putInt(int row, int value) throws Exception {
		try {
			putString(row, Integer.toString(value));
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
			throw ex;
		}
	}

	/**
	 * This function gets an integer from specified row in the column by parsing the stored text.
	 * 
	 * @param row 0 based row index
	 * 
	 * @return integer number
	 */
	@Override
	public int getInt(int row) throws Exception {
		try {
			return (Integer.parseInt(getString(row)));
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
			throw ex;
		}
	}

	/**
	 * This function stores the float value passed into this column as its text representation.
	 * 
	 * @param row 0 based row index
	 * @param value value to store
	 */
	@Override
	public void putFloat(int row, float value) throws Exception {
		try {
			putString(row, Float.toString(value));
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
			throw ex;
		}
	}

	/**
	 * This function gets a floating value from specified row in the column by parsing the stored text.
	 * 
	 * @param row 0 based row index
	 * 
	 * @return floating point number
	 */
	@Override
	public float getFloat(int row) throws Exception {
		try {
			return (Float.parseFloat(getString(row)));
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
			throw ex;
		}
	}

	/**
	 * This function stores the double value passed into this column as its text representation.
	 * 
	 * @param row 0 based row index
	 * @param value value to store
	 */
	@Override
	public void putDouble(int row, double value) throws Exception {
		try {
			putString(row, Double.toString(value));
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
			throw ex;
		}
	}

	@Override
	public double getDouble(int row) throws Exception {
		try {
			return (Double.parseDouble(getString(row)));
		} catch (Exception ex) {
			return (-9999.0);
		}
	}

	@Override
	public void putString(int row, String value) throws Exception {
		try {
			resize(row);
			values.set(row, value);
			setModified(row);
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
			throw ex;
		}
	}

	@Override
	public String getString(int row, int allowedLength) throws Exception {
		return (getString(row));
	}

	@Override
	public String getString(int row) throws Exception {
		try {
			resize(row);
			return (values.get(row));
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
