/*
 * Maps between the program's DataType values and java.sql.Types codes, gives SQL type names and
 * parameter-name suffixes, picks a table source class by server type, reads one setting from a
 * parameter file and exports selected tables to CSV. Every literal it uses comes from
 * decodedStrings, which the static block fills once through decodeChunks before any method can
 * run. Most methods catch failures, report them to ExceptionMonitor and return a fallback value
 * instead of throwing.
 */
package com.BrasaLin.JDBC;

import com.SoldeBex.Data.DataType;
import com.SoldeBex.Data.ParameterTree;
import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Tools.Tools_FileSystem;

import java.sql.Types;
import java.util.ArrayList;

public class JdbcTypeHelper
{
	/**
	 * Shared holder read by exportTables, which stops its loop when this is null; the static block
	 * sets it to a one-element array.
	 */
	private static String[] stringTable = null;
	private static final String[] decodedStrings;

	/**
	 * Allocates 45 slots and fills them from two encoded strings; the second call starts writing
	 * at the index the first call returns, so the two results sit back to back.
	 */
	static
	{
		String[] strings = new String[45];
		setStringTable(new String[1]);

		int count = decodeChunks("", 24, 23, strings, 0);
		decodeChunks("", 8, 88, strings, count);

		decodedStrings = strings;
	}

	// Each encoded string holds chunks; every chunk after the first is prefixed by its length character.
	// Chunk characters are XOR-ed with the key and a rotating mask.
	private static int decodeChunks(String encoded, int firstLength, int key, String[] target, int index)
	{
		// Character k is XOR-ed with key ^ mask[k % 7]; with key 24 and k = 8 the mask entry is
		// 68, giving 24 ^ 68 = 92.
		int[] mask = { 83, 68, 78, 12, 111, 65, 78 };

		int pos = 0;
		int length = firstLength;
		// Empty input writes no slot and returns the start index unchanged.
		if (encoded.length() == 0) return index;
		while (true)
		{
			char[] chars = encoded.substring(pos, pos + length).toCharArray();
			for (int k = 0; k < chars.length; k++)
			{
				chars[k] = (char) (chars[k] ^ (key ^ mask[k % 7]));
			}
			target[index++] = new String(chars).intern();

			pos += length;
			if (pos >= encoded.length())
			{
				return index;
			}

			// The next chunk's length is the code of the prefix character itself. For example, a
			// first chunk of length 24 ends at position 24, that character gives the next length,
			// and the next chunk starts at 25.
			length = encoded.charAt(pos);
			pos++;
		}
	}

	public static String readSetting(String path)
	{
		try
		{
			// A fixed suffix is appended to the caller's path before the parameter file is read.
			path += decodedStrings[28];
		
			ParameterTree pt = new ParameterTree();
			pt.read(path);
		
			String value = pt.string_get(decodedStrings[22], decodedStrings[30]);
			return value;
		}
		catch (Exception e)
		{
			// Any read or lookup failure is logged and gives decodedStrings[6], the same entry
			// createTableSource matches for a text source.
			ExceptionMonitor.add(e);

			return decodedStrings[6];
		}
	}
	
	public static DatabaseConnection createTableSource(String server_type, boolean is_sql, String path)
	{
		try
		{
			// Comparisons ignore case; only the last branch looks at is_sql. An unmatched type or
			// a constructor exception returns null, so callers must check for null.
			if (server_type.equalsIgnoreCase(decodedStrings[33]))
			{
				return new ExcelTableSource(is_sql, path);
			}
			
			if (server_type.equalsIgnoreCase(decodedStrings[6]))
			{
				return new TextTableSource(is_sql, path);
			}
			
			if (server_type.equalsIgnoreCase(decodedStrings[6]))
			{
				return new TextTableSource(is_sql, path);
			}
			
			if (server_type.equalsIgnoreCase(decodedStrings[29]))
			{
				return new DbfTableSource(is_sql, path);
			}
			
			if (server_type.equalsIgnoreCase(decodedStrings[14]))
			{
				if (is_sql)
				{
					return new SqlTableSource(path);
				}
				
				return new DefaultTableSource(path);
			}
			
			return null;
		}
		catch (Exception e)
		{
			ExceptionMonitor.add(e);
			return null;
		}
	}

	//Type name suffixes for parameter names
	public static String appendSqlTypeSuffix(String parm_name, DataType datatype) 
	{
		try
		{
			// toSqlType throws for a DataType it does not know; that exception is caught below and
			// yields decodedStrings[38] in place of the parameter name.
			int sql_type = toSqlType(datatype);
		
			if (sql_type == Types.BIGINT)
			{
				parm_name += decodedStrings[4];
			}
			else if (sql_type == Types.BOOLEAN)
			{
				parm_name += decodedStrings[8];
			}
			else if (sql_type == Types.SMALLINT)
			{
				parm_name += decodedStrings[0];
			}
			else if (sql_type == Types.INTEGER)
			{
				parm_name += decodedStrings[31];
			}
			else if (sql_type == Types.VARCHAR)
			{
				parm_name += decodedStrings[18];
			}
			else if (sql_type == Types.DOUBLE)
			{
				parm_name += decodedStrings[37];
			}
			else if (sql_type == Types.FLOAT)
			{
				parm_name += decodedStrings[26];
			}
			else //Default
			{
				parm_name += decodedStrings[27];
			}
		}
		catch (Exception e)
		{
			ExceptionMonitor.add(e);

			return decodedStrings[38];
		}
		
		return parm_name;
	}

	public static String getSqlTypeName(int sql_type) 
	{
		try
		{
			// Handles the same seven codes as appendSqlTypeSuffix; any other code, REAL included,
			// gets the default name.
			if (sql_type == Types.BIGINT)
			{
				return decodedStrings[24];
			}
			if (sql_type == Types.BOOLEAN)
			{
				return decodedStrings[19];
			}
			if (sql_type == Types.SMALLINT)
			{
				return decodedStrings[40];
			}
			if (sql_type == Types.INTEGER)
			{
				return decodedStrings[20];
			}
			if (sql_type == Types.VARCHAR)
			{
				return decodedStrings[5];
			}
			if (sql_type == Types.DOUBLE)
			{
				return decodedStrings[21];
			}
			if (sql_type == Types.FLOAT)
			{
				return decodedStrings[34];
			}
			
			return decodedStrings[7];
		}
		catch (Exception e)
		{
			ExceptionMonitor.add(e);
			return decodedStrings[35];
		}
	}
	
	public static void exportTables(DatabaseConnection source, String requester, String path, boolean overwrite)
	{
		String[] strings = JdbcTypeHelper.getStringTable();

		try
		{
			// Base of the query; column clauses are added to it for each table.
			String sql = decodedStrings[2];
			
			ArrayList<String> table_names = source.getTableNames();
			for (String table_name : table_names)
			{
				if (strings == null)
				{
					return;
				}
				
				// Only the two listed tables are exported
				if (!table_name.equalsIgnoreCase(decodedStrings[17]) && 
					!table_name.equalsIgnoreCase(decodedStrings[11]))
				{
					continue;
				}
				
				// The empty-string concatenation has no effect; the file name is path, then table
				// name, then a fixed suffix.
				String file_path = path + "" + table_name + decodedStrings[3];
				if (overwrite == false &&
					Tools_FileSystem.exists_file(file_path))
				{
					continue;
				}
				
				String query = sql;
				// Each clause is added only when the table has that column, in this fixed order,
				// so the query text depends on each table's schema.
				if (source.hasColumn(table_name, decodedStrings[41]))
				{
					query += decodedStrings[44];
				}
				
				if (source.hasColumn(table_name, decodedStrings[23]))
				{
					query += decodedStrings[15];
				}
		
				if (source.hasColumn(table_name, decodedStrings[43]))
				{
					query += decodedStrings[16];
				}
				
				if (source.hasColumn(table_name, decodedStrings[25]))
				{
					query += decodedStrings[42];
				}
				
				if (source.hasColumn(table_name, decodedStrings[13]))
				{
					query += decodedStrings[32];
				}
				
				if (source.hasColumn(table_name, decodedStrings[10]))
				{
					query += decodedStrings[1];
				}
		
				query += decodedStrings[9] + table_name;
				
				try
				{
					// The row limit of 1,000,000,000 caps the rows read from a table.
					Table_Abstract table = source.queryTable(table_name, query, 1000000000);
                    System.out.println(decodedStrings[12] + table_name + decodedStrings[39] + table.row_count());

					table.exportCSV(file_path);
				}
				catch (Exception ex)
				{
                    // A failure here is printed and the loop moves to the next table; failures
                    // outside this block end the whole export.
                    ex.printStackTrace();
				}
			}
		}
		catch (Exception e)
		{
			ExceptionMonitor.add(e);
		}
	}

	//SQL <--> PECOS Type Conversion Functions
	public static DataType fromSqlType(int sql_type) throws Exception 
	{
        // FLOAT and REAL both become Float, and VARCHAR and every unlisted code become Text, so
        // this never throws despite its declaration.
        if (sql_type == Types.BIGINT) {
			return DataType.Long;
		}
		if (sql_type == Types.BOOLEAN) {
			return DataType.Bool;
		}
		if (sql_type == Types.DOUBLE) {
			return DataType.Double;
		}
		if (sql_type == Types.FLOAT ||
            sql_type == Types.REAL) {
			return DataType.Float;
		}
		if (sql_type == Types.INTEGER) {
			return DataType.Int;
		}
		if (sql_type == Types.SMALLINT) {
			return DataType.Short;
		}
		if (sql_type == Types.VARCHAR) {
			return DataType.Text;
		}
		
		return DataType.Text;
	}
	
	public static int toSqlType(DataType datatype) throws Exception 
	{
		// Inverse of fromSqlType, but Float always maps to FLOAT, so a REAL column does not
		// round-trip to REAL. Any other value, null included, throws.
		if (datatype == DataType.Bool) {
			return Types.BOOLEAN;
		}
		if (datatype == DataType.Short) {
			return Types.SMALLINT;
		}
		if (datatype == DataType.Int) {
			return Types.INTEGER;
		}
		if (datatype == DataType.Long) {
			return Types.BIGINT;
		}
		if (datatype == DataType.Float) {
			return Types.FLOAT;
		}
		if (datatype == DataType.Double) {
			return Types.DOUBLE;
		}
		if (datatype == DataType.Text) {
			return Types.VARCHAR;
		}
		
		throw new Exception(decodedStrings[36]);
	}

	/**
	 * Replaces the shared table that exportTables checks.
	 */
	static public void setStringTable(String[] table)
	{
		stringTable = table;
	}

	public static String[] getStringTable(){
		return stringTable;
	}

}
