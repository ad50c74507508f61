package com.BrasaLin.Volume;

import com.SoldeBex.Data.DataType;
import com.SoldeBex.Data.ParameterTree;
import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.Tools_Ensemble;
import com.SoldeBex.Seismic.Segy.Segy;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.Pecos;
import com.SoldeBex.Tools.Tools_FileSystem;
import com.BrasaLin.Geometry.GeometryDefinition;
import com.BrasaLin.JDBC.DatabaseConnection;
import com.BrasaLin.JDBC.JdbcTypeHelper;
import com.BrasaLin.Refraction.RefractionSession;

public class VolumeData {

	protected String volumeName;
	protected String volumePath;
	protected String cacheDirectory;
	
	protected ParameterTree parameters = new ParameterTree();
	protected GeometryDefinition geometry = new GeometryDefinition();
	protected String parameterFile;
	protected String format;
	
	public int headerCount;
	
	protected Table_Abstract traceTable;
	protected Segy segy = new Segy();
	
	protected DatabaseConnection database;
	protected String databaseDirectory;
	protected String databasePath;

	private static final String[] stringTable;

	// Decodes the string table segment by segment
	static {
		String[] strings = new String[34];
		int count = 0;
		String encoded = "";
		int encodedLength = "".length();
		char segmentLength = '\u0006';
		int position = -1;
		if (encodedLength == 0) stringTable = strings; else
		outer: while (true) {
			int key = 90;
			position++;
			String segment = encoded.substring(position, position + segmentLength);
			int pass = -1;
			while (true) {
				char[] chars = segment.toCharArray();
				for (int index = 0; index < chars.length; index++) {
					int mask;
					switch (index % 7) {
						case 0: mask = 36; break;
						case 1: mask = 7; break;
						case 2: mask = 125; break;
						case 3: mask = 55; break;
						case 4: mask = 19; break;
						case 5: mask = 41; break;
						default: mask = 78; break;
					}
					chars[index] = (char) (chars[index] ^ (key ^ mask));
				}
				String decoded = new String(chars).intern();
				if (pass == 0) {
					strings[count++] = decoded;
					if ((position += segmentLength) < encodedLength) {
						segmentLength = encoded.charAt(position);
					} else {
						stringTable = strings;
						break outer;
					}
				} else {
					strings[count++] = decoded;
					if ((position += segmentLength) < encodedLength) {
						segmentLength = encoded.charAt(position);
						continue outer;
					}
					encoded = "";
					encodedLength = "".length();
					segmentLength = '\r';
					position = -1;
				}
				key = 124;
				position++;
				segment = encoded.substring(position, position + segmentLength);
				pass = 0;
			}
		}
	}

	public String getName() {
		return this.volumeName;
	}

	public String getPath() {
		return this.volumePath;
	}

	public String getDirectory() {
		return this.cacheDirectory;
	}

	public ParameterTree getParameters() {
		return this.parameters;
	}

	public GeometryDefinition getGeometry() {
		return this.geometry;
	}
	
	public boolean isSegyFormat() {
		return this.format.equalsIgnoreCase(stringTable[3]);
	}

	public int getHeaderCount() {
		return this.headerCount;
	}
	
	public Table_Abstract getTraceTable() {
		return this.traceTable;
	}
	
	public int getSamplesPerTrace() {
		return this.segy.samplesPerTrace();
	}

	public float getSampleInterval() {
		return this.segy.sampleInterval();
	}
	
	public DatabaseConnection getDatabase() {
		return this.database;
	}
	
	public String getSegyFileName() {
		try {
			return this.parameters.string_get(stringTable[17], stringTable[1]);
		} catch(Exception ex) { ExceptionMonitor.add(ex); }
		return stringTable[9];
	}
	
	@SuppressWarnings("nls")
	public VolumeData(String name) {
		try {
			this.volumeName = name;
			this.volumePath = VolumeManager.getInstance().getVolumeDirectory() + "" + this.volumeName;
			this.parameters.read(this.volumePath + stringTable[23]);
			
			this.headerCount = this.parameters.int_get(stringTable[25], 0);
			this.format = this.parameters.string_get(stringTable[15], stringTable[12]);
			
			// Load Geometry
			this.parameterFile = this.volumePath + stringTable[27]; 
			this.geometry.load(this.parameterFile);
			
			// Open Segy
			this.loadSegyFile(true);

			// Consolidate Paths
			this.cacheDirectory = Tools_FileSystem.confirmSubDirectoryExists(this.volumePath, stringTable[14]);
			this.databaseDirectory = this.volumePath + stringTable[24];
			this.databasePath = this.databaseDirectory + stringTable[22];

			// Load Database Tables
			this.database = JdbcTypeHelper.createTableSource(this.getSegyFileName(), false, this.databasePath);

			// Open TraceTable
			this.loadTraceTable();
		}
		catch(Exception ex) { ExceptionMonitor.add(ex); }
	}
	
	public void loadTraceTable() {
		try {
			this.traceTable = database.queryTable(stringTable[16], stringTable[6], Pecos.ALL_ROWS);
		} 
		catch(Exception ex) { ExceptionMonitor.add(ex); }
	}
	
	public int getTraceNumberAt(double x, double y) throws Exception {
		try {
			if(this.isSegyFormat()) throw new Exception(stringTable[18]);
			int traceRow = this.findNearestTrace(x, y);
			int traceNumIndex = this.traceTable.column_indexOfColumn(stringTable[5]);
			return this.traceTable.getInt(traceRow, traceNumIndex);
		}
		catch(Exception ex) { ExceptionMonitor.add(ex); throw ex; }
	}
	
	public int findNearestTrace(double x, double y) throws Exception {
		RefractionSession[] sessions = VolumeManager.getKeys();

		try {
			int closestRow = 0;
			double closestDist = 1e+60;

			int sxIndex = this.traceTable.column_indexOfColumn(stringTable[28]);
			int syIndex = this.traceTable.column_indexOfColumn(stringTable[31]);

			for(int r = 0; r < this.traceTable.row_count(); r++) {
				double distx = x - this.traceTable.getDouble(r, sxIndex);
				double disty = y - this.traceTable.getDouble(r, syIndex);
				double dist = distx*distx + disty*disty;

				// Without session keys the comparison result is returned instead of a row
				if(sessions == null) return dist < closestDist ? -1 : dist == closestDist ? 0 : 1;
				if(dist < closestDist) { closestRow = r; closestDist = dist; }
			}
		
			return closestRow;
		}
		catch(Exception ex) { ExceptionMonitor.add(ex); throw ex; }
	}

	public void loadSegyFile(boolean scanFile) throws Exception {
		try {
			// Load Segy
			String segyFileName = this.parameters.string_get(stringTable[30], stringTable[11]);
			this.segy.setFileName(segyFileName);
		}
		catch(Exception ex) { ExceptionMonitor.add(ex); throw ex; }
	}
	
	protected void fillEnsemble(Ensemble ensemble, Table_Abstract data, boolean zeroEnsemble) {
		try {
			ensemble.clearTraces(false);
			data.fillEnsemble(ensemble);
			if(zeroEnsemble) this.prepareEnsemble(ensemble);
		} catch(Exception ex) { ExceptionMonitor.add(ex); }
	}
	
	public Table_Abstract getTableFor(String table) {
		try {
			return this.database.queryTable(stringTable[16], stringTable[33] + table, Pecos.ALL_ROWS);
		} catch(Exception ex) { ExceptionMonitor.add(ex); }
		return null;
	}
	
	public void populateEnsembleFromTable(Ensemble ensemble, String tableName) {
		try {
			Table_Abstract table = this.getTableFor(tableName);
			this.fillEnsemble(ensemble, table, true);
		} catch(Exception ex) { ExceptionMonitor.add(ex); }
	}
	
	public void populateEnsembleAt(Ensemble ensemble, int fgid, int lgid, boolean zeroEnsemble) throws Exception {
		VolumeManager.getKeys();
		try {
			if(!this.isSegyFormat()) throw new Exception(stringTable[8]);
			String tableName = String.format(stringTable[26], fgid, lgid);
			Table_Abstract table = this.getTableFor(tableName);
			this.fillEnsemble(ensemble, table, zeroEnsemble);
		}
		catch(Exception ex) { ExceptionMonitor.add(ex); throw ex; }
		if(RefractionSession.getFlags() != null) VolumeManager.setKeys(new RefractionSession[3]);
	}
	
	public void populateEnsembleByIndex(Ensemble ensemble, int index, boolean zeroBuffer) throws Exception {
		try {
			if(!this.isSegyFormat()) throw new Exception(stringTable[8]);
			String tableName = stringTable[10] + Integer.toString(index);
			Table_Abstract table = this.getTableFor(tableName);
			this.fillEnsemble(ensemble, table, zeroBuffer);
		}
		catch(Exception ex) { ExceptionMonitor.add(ex); throw ex; }
	}

	public void populateEnsembleByInline(Ensemble ensemble, int inline, boolean zeroBuffer) throws Exception {
		try {
			if(!this.isSegyFormat()) throw new Exception(stringTable[2]);
			String tableName = stringTable[19] + Integer.toString(inline);
			Table_Abstract table = this.getTableFor(tableName);
			this.fillEnsemble(ensemble, table, zeroBuffer);
		}
		catch(Exception ex) { ExceptionMonitor.add(ex); throw ex; }
	}

	public void populateEnsembleByGroup(Ensemble ensemble, int traceNumber, boolean zeroBuffer) throws Exception {
		try {
			if(this.isSegyFormat()) throw new Exception(stringTable[21]);
			String tableName = stringTable[32] + Integer.toString(traceNumber);
			Table_Abstract table = this.getTableFor(tableName);
			this.fillEnsemble(ensemble, table, zeroBuffer);
		}
		catch(Exception ex) { ExceptionMonitor.add(ex); throw ex; }
	}
	
	public void populateEnsembleAll(Ensemble ensemble, boolean zeroBuffer) throws Exception {
		try {
			if(this.isSegyFormat()) throw new Exception(stringTable[21]);
			String tableName = stringTable[20];
			Table_Abstract table = this.getTableFor(tableName);
			this.fillEnsemble(ensemble, table, zeroBuffer);
		}
		catch(Exception ex) { ExceptionMonitor.add(ex); throw ex; }
	}
	
	public void prepareEnsemble(Ensemble ensemble) {
		try {
			// Set Sort Orders
			ensemble.sortLong(0, stringTable[7], stringTable[13], stringTable[16], stringTable[29]);
			ensemble.dictionary().addEntry(stringTable[16], stringTable[4], DataType.Int);
			Tools_Ensemble.setHeaderValue(ensemble, stringTable[16], stringTable[0], 0, 1000, 0);
			this.segy.populateEnsembleWithData(ensemble, 1000);
		}
		catch(Exception ex) { ExceptionMonitor.add(ex); }
	}
		
}
