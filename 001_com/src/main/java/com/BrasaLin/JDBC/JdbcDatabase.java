/*
 * Wraps one JDBC Connection and turns table and column operations into SQL text run on it, and
 * reads query results into in-memory tables. Statements are built by joining or formatting entries
 * of the static strings table with caller-supplied names and values. Most writes go through
 * executeUpdate, which sets the commit mode from autoCommit and commits after each statement when
 * that flag is false. Reads go through queryTable or driver metadata into readResultSet, which has
 * fillTable copy columns and rows by type. fillTable and exportRows both use the columnIndexes
 * field as scratch space, so one instance should not run them concurrently.
 */
package com.BrasaLin.JDBC;

import com.SoldeBex.Data.DataType;
import com.SoldeBex.Data.ParameterTree;
import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Data.Table_Memory;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.Messenger;
import com.BrasaLin.Refraction.RefractionSession;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.util.ArrayList;

public class JdbcDatabase implements DatabaseConnection 
{
    protected		String url;
    protected String user;
    protected String database;
    protected Connection connection;

    /**
     * Read by executeUpdate before every statement; while false, each executeUpdate call commits
     * its own statement right after running it.
     */
    protected boolean autoCommit = false;
    protected StringBuilder sqlBuffer = new StringBuilder();
    protected boolean closed = false;

    protected	String sqlPrefix = "";

    // allow up to 300 columns total
    protected	int columnIndexes[] = new int[300];

    /**
     * Filled once by the static initializer below, and read everywhere else by fixed index for SQL
     * fragments, column names and log prefixes, so moving an entry changes the text the methods
     * generate.
     */
    private static final String[] strings;

	// decodes the obfuscated string table
	static
	{
		// Each pass of the loop stores the next entry at decoded[count++], so both blocks together
		// must yield at most 58 entries; slots not reached stay null.
		String[] decoded = new String[58];
		int count = 0;
		String data = "";
		int length = data.length();
		// The first chunk is 5 characters long; after each chunk, the character at the next
		// position gives the length of the following chunk, and the loop's pos++ steps past that
		// length character.
		int chunkLength = 5;
		int pos = -1;
		int salt = 72;
		boolean lastPart = false;

		while (length > 0)
		{
			pos++;
			char[] chars = data.substring(pos, pos + chunkLength).toCharArray();
			for (int k = 0; k < chars.length; k++)
			{
				int key;
				// Each character is XORed with salt XOR a key picked by its offset in the chunk
				// modulo 7, so equal characters at different offsets, or under the second block's
				// salt, come out differently.
				switch (k % 7)
				{
					case 0:
						key = 120;
						break;
					case 1:
						key = 24;
						break;
					case 2:
						key = 77;
						break;
					case 3:
						key = 32;
						break;
					case 4:
						key = 97;
						break;
					case 5:
						key = 6;
						break;
					default:
						key = 115;
						break;
				}
				chars[k] = (char) (chars[k] ^ (salt ^ key));
			}
			// Interned so equal entries share one String instance.
			decoded[count++] = new String(chars).intern();

			// Continues while the next length character lies inside the current block; otherwise
			// the current block is finished.
			if ((pos += chunkLength) < length)
			{
				chunkLength = data.charAt(pos);
				continue;
			}

			// The second block resets position, chunk length and salt but keeps count, so its
			// entries follow the first block's in the same array.
			if (lastPart)
				break;

			// switch to the second block of encoded strings
			data = "";
			length = data.length();
			chunkLength = 21;
			pos = -1;
			salt = 52;
			lastPart = true;
		}

		strings = decoded;
	}

@Override
	public Connection getConnection() {
		return( connection );
	}

@Override
	public void disconnect()
	{ try {

		// Pending work is committed first when auto-commit is off. Any failure, on commit or
		// close, is only logged, so the caller gets no sign that the close failed.
		if (!this.connection.getAutoCommit())
			this.connection.commit();

		this.connection.close();

		System.out.println(strings[13] + this.database);
		System.out.println(strings[38] + this.connection.isClosed());
		this.closed = false;
		
	} catch (Exception e) {ExceptionMonitor.add(e);}
	}

@Override
	public boolean isClosed() { return( this.closed ); }

@Override
	public String getUrl() { return( this.url ); }

@Override
	public void updateValue( String table_name, String column_value )
	{
	try {

		// The value text is placed twice and the table name once between three string-table
		// fragments; the result runs through executeUpdate, and failures are logged, not thrown.
		String sql =
			strings[9] + column_value +
			strings[33] + table_name +
			strings[43] + column_value + ""

		;

		executeUpdate( sql );

	} catch (Exception e) {ExceptionMonitor.add(e);}
	}

@Override
	public void updateRow( String table_name, String s3, String s4, String s5 )
	{
	try {

		// s3, table_name and s4 are placed between fragments, and s5 follows strings[4], the same
		// separator exportRows puts between columns and rows.
		String sql =
			strings[5] + s3 +
			strings[3] + table_name +
			strings[43] + s4 +
			strings[4] + s5 + ""

		;

		executeUpdate( sql );

	} catch (Exception e) {ExceptionMonitor.add(e);}
	}

@Override
	public void addColumn( String table_name, String column_name, DataType data_type )
	// Appends a column to a table using the given data type
	{try {
		// The helper combines the column name with data_type, and that combined text is what goes
		// into the statement.
		String DBcolumn_name = JdbcTypeHelper.appendSqlTypeSuffix( column_name, data_type );
		
		String sql =
			strings[25] + table_name +
			strings[53] + DBcolumn_name +
			strings[14];

		executeUpdate( sql );

	} catch (Exception e) {ExceptionMonitor.add(e);}
	}

@Override
	public double queryDouble( String table_name, String where_clause )
	{ try {

		// Only cell (0,0) of at most 100 rows is read. -999999.0 is returned for no rows, no
		// columns or any logged failure, so a stored -999999.0 cannot be told apart from a
		// failure.
		String sql =
			strings[8] + where_clause +
			strings[10] + table_name;

		Table_Abstract found_rows = queryTable( strings[30], sql, 100 );
		if ((found_rows.row_count() < 1) || (found_rows.column_count() < 1))
			return( -999999.0 );

		double result = found_rows.getDouble(0,0);

		return( result );

	} catch (Exception e) {ExceptionMonitor.add(e);}
	return( -999999.0 );
	}

@Override
	public Table_Abstract getColumns() throws Exception { try {
		// All four filters are null, so every column the driver reports is read fully into memory
		// before the result set is closed.
		DatabaseMetaData databaseMetaData = connection.getMetaData();
		
		ResultSet resultSet = databaseMetaData.getColumns(null, null, null, null);
		
		// Table_Abstract contains the query results
		//
		Table_Abstract table = readResultSet(strings[49], resultSet);
		
		resultSet.close();
		
		return( table );

	} catch (Exception e) {ExceptionMonitor.add(e);throw e;} }

@Override
	public Table_Abstract getTables() throws Exception { try {
		// Like getColumns, but for the tables the driver reports with no filter.
		DatabaseMetaData databaseMetaData = connection.getMetaData();
		
		ResultSet resultSet = databaseMetaData.getTables(null, null, null, null);
		
		// Table_Abstract contains the query results
		//
		Table_Abstract table = readResultSet(strings[28], resultSet);
		
		resultSet.close();
		
		return( table );

	} catch (Exception e) {ExceptionMonitor.add(e);throw e;} }

@Override
	public ParameterTree loadParameters( String tableName )
	// loads parameter table from sql
	{ try {

		// Reads at most 1000 rows, so options beyond that are not loaded. Any failure is logged
		// and an empty ParameterTree is returned, which looks the same as an empty table.
		Table_Abstract settings_table = queryTable( tableName,
				strings[12] + tableName,
				1000 );

		ParameterTree parameters = new ParameterTree();

		int column_option = settings_table.column_indexOfColumn( strings[51] );
		int column_setting = settings_table.column_indexOfColumn( strings[1] );

		for ( int row=0; row < settings_table.row_count(); row++ )
		{
			String option = settings_table.getString(row, column_option);
			String setting = settings_table.getString(row, column_setting);

			parameters.string_put( option, setting );
		}

		return( parameters );

	} catch (Exception e) { ExceptionMonitor.add(e); }
	return( new ParameterTree() );
	}

@Override
	public void saveParameters( String tableName, ParameterTree p )
	{	try {

		// clear existing table before save
		this.dropTable( tableName );

		// Builds an in-memory copy with two text columns and one row per key, then creates the
		// database table from that copy and inserts its rows.
		ArrayList<String> p_keys = p.string_keyList();

		// create new table
		Table_Abstract t = new Table_Memory();
		t.setName( tableName );
		int column_opt = t.column_append( strings[50], DataType.Text);
		int column_setting = t.column_append( strings[0], DataType.Text);
		for ( String key : p_keys )
		{	int row = t.row_increment();
			t.putString( row, column_opt, key );
			t.putString( row, column_setting, p.string_get( key ) );
		}

		createTable( t );
		exportRows( t, column_opt );

	} catch (Exception e) { ExceptionMonitor.add(e); } }

@Override
	public void exportRows( Table_Abstract global_table, int start_row ) throws Exception
	{ try {

		long start = System.currentTimeMillis();	// for diagnostics

		// read the columns of the database table
		Table_Abstract table_bin = this.queryTable( global_table.name(), strings[6] + global_table.name(), 1);

		// only insert columns that exist within table_bin
		int vc=0;
		// Grows the shared index array when the source has at least as many columns; for example,
		// 300 columns gives a new array of 310.
		if (columnIndexes.length <= global_table.column_count() )
			columnIndexes = new int[10 + global_table.column_count()];

		// Collects in columnIndexes[0..vc) the source column positions whose names exist in the
		// database table and do not start with strings[18]; vc is the number of columns written.
		for ( int column=0; column < global_table.column_count(); column++)
		{	String column_name = global_table.column_name( column );
			if ( table_bin.column_exists( column_name ) )
			{
				if (!column_name.startsWith( strings[18] ))
				{	columnIndexes[vc] = column;
				vc++;
				}
			}
		}
		// With no shared columns, nothing is inserted and no timing is printed.
		if (vc < 1)
			return;

		// After creation, add rows in batches
		for ( int row=start_row; row < global_table.row_count(); )
		{
			// determine INSERT statement
			
			int row_stop = row + 2000;
			// Batches span row to row_stop inclusive, clipped to the last row: 4500 rows from row
			// 0 give 0–2000, 2001–4001 and 4002–4499.
			if ( row_stop >= global_table.row_count() )
				row_stop = global_table.row_count()-1;

			StringBuilder sb = new StringBuilder();
			sb.append( strings[19] + global_table.name() + strings[27]);

			for ( int i=0; i < vc; i++ )
			{
				int i_column = columnIndexes[i];

				if (i >= 1)
					sb.append( strings[4] );

				sb.append( global_table.column_name(i_column) );
			}

			sb.append( strings[39] + strings[52] ); // start VALUES

			for ( int i_row=row; i_row <= row_stop; i_row++ )
			{
				// Puts the separator before every row of the batch except the first.
				if (i_row >= (row+1))
					sb.append( strings[4] );
				sb.append( strings[23] );

				for ( int i=0; i < vc; i++ )
				{
					int i_column = columnIndexes[i];

					if (i >= 1)
						sb.append( strings[4] );

					if (global_table.column_type(i_column) == DataType.Text) sb.append( "" );

					String s = global_table.getString( i_row, i_column, 6 );
					if ( s != null )
						s = s.replace( "", "" );

					sb.append( s );
					if (global_table.column_type(i_column) == DataType.Text) sb.append( "" );
				}

				sb.append( strings[20] );
				
			} // i_row

			// Each batch is one statement; when autoCommit is false, executeUpdate commits it at
			// once, so a later failure keeps earlier batches and rethrows.
			executeUpdate(sb.toString());
			sb = null;
			System.gc();

			row = row_stop + 1;
		} // row batch

			long stop = System.currentTimeMillis();
			// Prints the elapsed milliseconds for the whole export.
			System.out.println( strings[2] + Long.toString( stop-start ) );

	} catch (Exception e) {ExceptionMonitor.add(e); throw e;} }

@Override
	public void addColumnIfMissing( String table_name, String column_name, DataType column_datatype)
	{ try {

		boolean found_column = false;

		// Matching is case-insensitive, so a column differing only in letter case counts as
		// present and nothing is added.
		ArrayList<String> db_columns = getColumnNames( table_name );

		for ( String db_col : db_columns )
		{	
			found_column = db_col.equalsIgnoreCase( column_name );
			if (found_column)
				break;
		}

		if (found_column)
		{
			return;
		}

		// The DataType becomes a JDBC type code and then a type name, appended directly after the
		// column name.
		int sql_column_type = JdbcTypeHelper.toSqlType( column_datatype );

		String column_type = JdbcTypeHelper.getSqlTypeName(sql_column_type);

		String sql =
			strings[48] + table_name +
			strings[37] + column_name + column_type; 

		executeUpdate( sql );

		// Sent only after a column was actually added; failures are logged and not rethrown.
		Messenger.broadcast( Messenger.Message.ColumnsModified, null, null );

	} catch (Exception e) {ExceptionMonitor.add(e); } }

@Override
	public void createTable( Table_Abstract table ) throws Exception
	{ try {

		long start = System.currentTimeMillis();	// for diagnostics
		String table_name = table.name();
		// An empty name returns without creating anything.
		if (table_name.length() < 1)
			return;

		// check
		if (this.hasTable(table_name))
			return;

		// determine CREATE statement
		StringBuilder sb = new StringBuilder();
		sb.append(strings[22] + table_name+ strings[44]);

		int columns = 0; // helps prevent extraneous comma

		// When the table holds a column named after the table plus strings[45], that column goes
		// first with the strings[29] suffix and is skipped in the loop below.
		String keyColumn_name = table_name + strings[45];
		// add key column
		if (table.column_exists( keyColumn_name ))
		{
			sb.append(  keyColumn_name + strings[29] );
			columns++;
		}

		for ( int i_actual=0; i_actual < table.column_count(); i_actual++ )
		{	String name = table.column_name(i_actual);
			DataType data_type = table.column_type(i_actual);

			// never allow key to be added again
			if (name.equalsIgnoreCase( keyColumn_name ))
				continue;

			// skip internal columns
			if ( name.startsWith( strings[55] ) )
				continue;

			// helps prevent extraneous comma
			if ( columns >= 1 ) 	sb.append( strings[16] );
			// Each remaining column's SQL type name comes from the same two-step mapping used by
			// addColumnIfMissing.
			int sql_column_type = JdbcTypeHelper.toSqlType( data_type );

			String column_type = JdbcTypeHelper.getSqlTypeName(sql_column_type);

			sb.append( name + column_type );

			columns++;
		}

		sb.append( "" );

		executeUpdate(sb.toString());

		long stop = System.currentTimeMillis();
		System.out.println( strings[31] + Long.toString( stop-start ) );

	} catch (Exception e) {ExceptionMonitor.add(e); throw e;} }

@Override
	public void dropTable( String table_name ) throws Exception
	{
	try {
		// Failures are logged and rethrown, so callers such as saveParameters decide whether a
		// missing table matters.
		String sql = strings[56] + table_name;

		executeUpdate( sql );

	} catch (Exception e) { ExceptionMonitor.add(e); throw e; }
	} // dropTable

@Override
	public void updateInt( String table_name, String column_name, int value ) throws Exception
	{
		try {
			// hasColumn runs a query, and addColumnIfMissing checks the names again before adding
			// an Int column.
			if (!this.hasColumn( table_name, column_name ))
				this.addColumnIfMissing( table_name, column_name, DataType.Int );

			String sql = String.format( strings[46], table_name, column_name, value );

			this.executeUpdate(sql);
		} catch (Exception e) { ExceptionMonitor.add(e); throw e; }
	}

@Override
	public void updateDouble( String table_name, String column_name, double value ) throws Exception
	{
		try {
			if (!this.hasColumn( table_name, column_name ))
				this.addColumnIfMissing( table_name, column_name, DataType.Double );

			// Double.toString uses scientific notation at or above 1e7, so 12345678.0 becomes
			// 1.2345678E7 in the statement.
			String dbl_text = Double.toString( value );
			dbl_text = dbl_text.replace( "", "" );

			String sql = String.format( strings[32], table_name, column_name, dbl_text );

			this.executeUpdate(sql);
		} catch (Exception e) { ExceptionMonitor.add(e); throw e; }
	}

@Override
	public void updateBool( String table_name, String column_name, boolean value ) throws Exception
	{
		try {
			if (!this.hasColumn( table_name, column_name ))
				this.addColumnIfMissing( table_name, column_name, DataType.Bool );

			String sql = "";
			// The value picks one of two format entries; only the table and column names are
			// filled in.
			if (value)
			{	sql = String.format( strings[15], table_name, column_name );
			}
			else
				sql = String.format( strings[36], table_name, column_name );

			this.executeUpdate(sql);
		} catch (Exception e) { ExceptionMonitor.add(e); throw e; }
	}

@Override
	public void ensureColumn( String table_name, String column_name, DataType data_type ) throws Exception
	{
		try {
			// Returns early when present, so addColumnIfMissing is reached only for a column that
			// is absent.
			if (this.hasColumn( table_name, column_name )) return;

			this.addColumnIfMissing( table_name, column_name, data_type );
		} catch (Exception e) { ExceptionMonitor.add(e); throw e; }
	}

@Override
	 public boolean hasColumn( String table_name, String column_name ) throws Exception
	{try {
		// Compares against every column name of the table, ignoring letter case.
		ArrayList<String> column_names = getColumnNames( table_name );
		for ( String name : column_names )
			if (name.equalsIgnoreCase( column_name )) return( true );

	} catch (Exception e) {ExceptionMonitor.add(e); throw e;} return( false ); }

@Override
	public void dropColumn( String table_name, String column_name) throws Exception { try {
		
		// An absent column is a no-op; otherwise the formatted statement is printed before it
		// runs.
		if (!this.hasColumn( table_name, column_name))
			return;

		String sql = String.format( strings[21], table_name, column_name );
		
		System.out.println(sql);

		executeUpdate( sql );
		
	} catch (Exception e) {ExceptionMonitor.add(e); throw e;} }

@Override
	public boolean hasTable( String table_name ) throws Exception { try {

		// Each call fetches every table name from metadata, then compares them ignoring case.
		ArrayList<String> table_names = this.getTableNames();
		for ( String table_name2 : table_names )
			if (table_name2.equalsIgnoreCase(table_name))
				return(true);

	} catch (Exception e) {ExceptionMonitor.add(e); throw e;} return( false ); }

@Override
	public ArrayList<String> getTableNames() throws Exception {
		ArrayList<String> table_names;
		try {

		table_names = new ArrayList<String>();

		// JDBC reads metadata
		DatabaseMetaData databaseMetaData = connection.getMetaData();

		// Limits the metadata to the single table type in strings[7]; names are taken from the
		// column named strings[40].
		ResultSet resultSet = databaseMetaData.getTables(null, null, null, new String[]{strings[7]});

		// Table_Abstract fills table using ResultSet
		//
		Table_Abstract table = readResultSet(strings[28], resultSet);
		int column = table.column_indexOfColumn( strings[40] );
		for ( int row=0; row < table.row_count(); row++ )
		{
			String table_name = table.getString(row, column);

			table_names.add( table_name );
		}

		resultSet.close();

	} catch (Exception e) {ExceptionMonitor.add(e); throw e;}

		// reset the helper's shared string table when the session flags are set
		if ( RefractionSession.getFlags() != null )
		{
			// The names returned are already collected before this step, which runs only when the
			// call succeeded.
			JdbcTypeHelper.setStringTable( new String[4] );
		}

		return( table_names );
	}

@Override
	public ArrayList<String> intersectColumns( String table_name, String table_name2 ) throws Exception
	{ try {
		
		// Each name from the first table is kept, in its own spelling, when any name in the second
		// matches ignoring case; for example, [ID, Name] and [name, qty] give [Name], sorted.
		ArrayList<String> columns1 = this.getColumnNames(table_name);
		ArrayList<String> columns2 = this.getColumnNames(table_name2);
		
		ArrayList<String> intersected_names = new ArrayList<String>();
		
		for ( String name1 : columns1 )
		{
			boolean found = false;
			for ( String name2 : columns2 )
				found = found || (name1.equalsIgnoreCase(name2));
			
			if (found)
				intersected_names.add( name1 );
		}

		java.util.Collections.sort( intersected_names );
		
		return( intersected_names );

	} catch (Exception e) {ExceptionMonitor.add(e); throw e;} }

@Override
	public ArrayList<String> getColumnNames( String table_name ) throws Exception {try {

		Statement statement = connection.createStatement();
		// At most 10 rows are asked for, since only the result metadata is read.
		statement.setMaxRows(10);

		String sql = strings[6] + table_name;

		ResultSet resultSet = statement.executeQuery(sql);

		ResultSetMetaData rsMetaData = resultSet.getMetaData();

		ArrayList<String> column_names = new ArrayList<String>();

		int numberOfColumns = rsMetaData.getColumnCount();

		for (int i = 1; i <= numberOfColumns; i++)
		{
			String column_name = rsMetaData.getColumnName(i);

			column_names.add(column_name);
		}

		resultSet.close();
		
		// Sorted in String natural order, so upper-case names come before lower-case ones.
		java.util.Collections.sort( column_names );
		
		return(column_names);

	} catch (Exception e) {ExceptionMonitor.add(e); throw e;} }

@Override
	public Table_Abstract queryTable( String table_name, String sql, int max_rows) throws Exception { try {
		
		Statement statement = connection.createStatement();
		// A max_rows of zero or less sets no row limit.
		if  ( max_rows > 0)
			statement.setMaxRows( max_rows );

		ResultSet resultSet = statement.executeQuery(sql);

		// Table_Abstract fills table using ResultSet
		//
		Table_Abstract table = readResultSet(table_name, resultSet);

		resultSet.close();

		return( table );

	} catch (Exception e) {ExceptionMonitor.add(e); throw e;} }

@Override
	// caution: readResultSet processes entire result set, may be slow
	// Does *NOT* close resultSet
	public Table_Abstract readResultSet( String table_name, ResultSet resultSet) throws Exception { 
		
		try {
		
			Table_Abstract table = new Table_Memory();
			
			fillTable( table, table_name, resultSet );
			
			return( table );

	} catch (Exception e) {ExceptionMonitor.add(e); throw e;} }

	@Override
	public void updateTable( Table_Abstract table_abstract, String column_edit)
	throws Exception {
		try {
			String table_name = table_abstract.name();
			String key_column = table_name + strings[17];

			int column_index = table_abstract.column_indexOfColumn( column_edit );
			int key_column_index =  table_abstract.column_indexOfColumn( key_column );

			DataType column_type = table_abstract.column_type( column_index );

			if (!(this.hasColumn(table_abstract.name(), column_edit)))
				this .addColumnIfMissing( table_abstract.name(), column_edit, column_type);

			// Only Bool, Int or Short, and Float or Double columns produce statements; for any
			// other type sql stays null and the row is skipped.
			boolean data_bool = (column_type == DataType.Bool);
			boolean data_int =  ((column_type == DataType.Int) || (column_type == DataType.Short));
			boolean data_double =  ((column_type == DataType.Float) || (column_type == DataType.Double));

			// Each format string is filled twice: here with table and column, and per row with the
			// key column and key value.
			String format_bool = String.format( strings[57],
					table_name, column_edit);
			String setstatement_bool = format_bool + strings[34];
			String clearstatement_bool = format_bool + strings[35];

			String format_int = String.format( strings[57],
					table_name, column_edit);

			String setStatement_int = format_int + strings[11];
			String altStatement = format_int + strings[26];

			String format_double = String.format( strings[57],
					table_name, column_edit);
			String setStatement_double = format_double + strings[24];
			
			String sql="";
			int exceptions=0;

			// Auto-commit is turned off, and every row runs in one transaction committed after the
			// loop; a failing row is counted, printed and skipped.
			connection.setAutoCommit( false );
			Statement statement = connection.createStatement();

			for ( int row=0; row < table_abstract.row_count(); row++ )
			{
				sql=null;
				if (data_bool)
				{
					boolean cell_value_bool = table_abstract.getBool(row, column_index);
					int key_value = table_abstract.getInt(row, key_column_index);

					if (cell_value_bool)
						sql = String.format(setstatement_bool, key_column, key_value);
					else
						sql = String.format(clearstatement_bool, key_column, key_value);

				}

				if (data_int) {
					int cell_value = table_abstract.getInt(row, column_index);
					int key_value = table_abstract.getInt(row, key_column_index);

					sql = String.format(setStatement_int, cell_value, key_column,
							key_value);

				}

				if (data_double) {

					double cell_value = table_abstract.getDouble(row, column_index);
					
					// NaN and infinite values are counted and skipped, and values with magnitude
					// 1e12 or more are skipped without counting; 2e12 leaves sql null.
					boolean is_invalid_double = (Double.isInfinite( cell_value ) || (Double.isNaN( cell_value )));
					if (is_invalid_double) { exceptions++; }
					else if (Math.abs( cell_value ) < 1e12)
					{
						int key_value = table_abstract.getInt(row, key_column_index);

						String dbl_str = Double.toString( cell_value );
						dbl_str = dbl_str.replace( "", "" );

						sql = String.format(setStatement_double, dbl_str, key_column,
								key_value);

					}

				}

				// execute
				//
				if (sql != null)
				 try {
					 statement.executeUpdate( sql );
				 } catch ( Exception ex ) {exceptions++; ex.printStackTrace();}

			}

			connection.commit();

		} catch (Exception e) {ExceptionMonitor.add(e); throw e;} }

	@Override
	public void fillTable( Table_Abstract table,
			String table_name, ResultSet resultSet)
	{ try {

		table.setName(  table_name );

		// Rows are cleared before new columns are mapped, so the table holds only this result
		// set's data.
		table.row_clear( false ); // remove rows
		ResultSetMetaData resultSetMetaData = resultSet.getMetaData();

		table.moveColumnsToUnusedStorage();

		for ( int i=1; i <= resultSetMetaData.getColumnCount(); i ++)
		{
			String column_name = resultSetMetaData.getColumnName(i);

			int col_type= resultSetMetaData.getColumnType(i);
			DataType datatype = JdbcTypeHelper.fromSqlType( col_type );

			int table_column = table.column_append( column_name, datatype );

			// Maps the 1-based JDBC position i to the table column index that the row loop below
			// reads.
			columnIndexes[i] = table_column;
		}

		table.deleteColumnsInUnusedStorage();

		// pull data
		while(resultSet.next())
		{
			int table_row =	table.row_increment();

			for ( int i=1; i <= resultSetMetaData.getColumnCount(); i ++)
			{
				int table_column = columnIndexes[i];
				DataType dt = table.column_type( table_column );

				// Each value is read with the getter matching the column's mapped type; any other
				// type is read as an int.
				if ( dt == DataType.Double )
					table.putDouble( table_row, table_column, resultSet.getDouble(i) );

				else if ( dt == DataType.Int )
					table.putInt( table_row, table_column, resultSet.getInt(i) );

				else if ( dt == DataType.Float )
					table.putFloat( table_row, table_column, resultSet.getFloat(i) );

				else if ( dt == DataType.Bool )
					table.putBool( table_row, table_column, resultSet.getBoolean(i) );

				else if ( dt == DataType.Text )
					table.putString( table_row, table_column, resultSet.getString(i) );

				else if ( dt == DataType.Long )
					table.putLong( table_row, table_column, resultSet.getLong(i) );

				else
					table.putInt( table_row, table_column, resultSet.getInt(i) );
			}
		}

	} catch (Exception e) {ExceptionMonitor.add(e);} }

@Override
	public void setDouble( String table_name, String column_name, int index, double val )
	throws Exception { try {
		// NaN or infinite values print a message and write nothing.
		if (Double.isInfinite( val ) || Double.isNaN( val ))
		System.out.println(strings[41]);
		else

		{ // set value
			String dbl_str = Double.toString( val );
			dbl_str = dbl_str.replace( "", "" );

			// Five arguments fill strings[47]: table, column, value, table again and row index.
			String sql =
				String.format( strings[47],
						table_name, column_name, dbl_str
						, table_name, index );

			this.executeUpdate( sql );

		} // set value

	} catch (Exception e) { ExceptionMonitor.add(e); throw e; } }

@Override
	public void setInt( String table_name, String column_name, int index, int val )
	throws Exception { try {
		// Like setDouble but without the NaN check, since an int cannot hold one.
		String sql =
			String.format( strings[54],
					table_name,
					column_name, (val),
					table_name, index );

		this.executeUpdate( sql );

	} catch (Exception e) { ExceptionMonitor.add(e); throw e; } }

@Override
	public int executeUpdate( String sql ) throws Exception { try {

		// The commit mode is set on every call, so a mode left by updateTable is replaced here.
		Statement statement = connection.createStatement();

		boolean super_auto_commit = this.autoCommit; // false

		// set auto commit mode
		connection.setAutoCommit(super_auto_commit) ;

		// assuming these statements do not generate a resultset
		// returns row count
		int rowCount = statement.executeUpdate(sql);

		if (!super_auto_commit) this.connection.commit();
		statement.close();
		return (rowCount);

	} catch (Exception e) {System.out.println( strings[42] + sql ); ExceptionMonitor.add(e); throw e;} }
}
