package com.BrasaLin.Volume;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.Messenger;
import com.SoldeBex.Shared.SharedApplicationData;
import com.SoldeBex.Tools.Tools_FileSystem;
import com.BrasaLin.Action.ActionCallback;
import com.BrasaLin.Action.BaseAction;
import com.BrasaLin.JDBC.DatabaseConnection;
import com.BrasaLin.JDBC.JdbcTypeHelper;
import com.BrasaLin.Refraction.RefractionSession;
import com.BrasaLin.Windows.Action.TaskDialog;
import com.BrasaLin.Windows.Java2D.Paintables.PolygonPaintable;

import java.awt.Color;

public class VolumeManager {

	protected String projectName = null;
	protected String volumePath;
	protected String cacheDirectory;
	protected String dataDirectory;
	protected DatabaseConnection database;

	protected PolygonPaintable polygonStyle = new PolygonPaintable();
	protected String polygonName = ""; //$NON-NLS-1$
	public String mode;

	protected static VolumeManager instance = null;

	protected ActionCallback actionHandler = new ActionCallback(); 

	public DatabaseConnection getDatabase() {
		return database;
	}

	public PolygonPaintable getPolygonStyle() {
		return this.polygonStyle;
	}
	
	public void refreshPolygons() {
		try {
			this.polygonStyle.save(this.polygonName);
			Messenger.broadcast(Messenger.Message.ProjectPolygonModified, this, this.polygonStyle);
		} catch(Exception ex) { ExceptionMonitor.add(ex); }
	}

	protected VolumeManager() {
		try {
			this.polygonStyle.fillColor = new Color(0, 0, 0, 128);
		} catch(Exception ex) { ExceptionMonitor.add(ex); }
	}
	
	public static VolumeManager getInstance() {
		try {
			if(instance == null) instance = new VolumeManager();
			return instance;
		} catch(Exception ex) { ExceptionMonitor.add(ex); }
		return null;
	}
	
	public ActionCallback getActionHandler() {
		return this.actionHandler;
	}

	public void initActions() {
		try {
			new TaskDialog(this.actionHandler);
		} catch(Exception ex) { ExceptionMonitor.add(ex); }
	}
	
	public void runAction(BaseAction action) {
		try {
			this.actionHandler.clearActions();
			this.actionHandler.addAction(action);
			this.initActions();
		} catch(Exception ex) { ExceptionMonitor.add(ex); }
	}
	
	public String getVolumePath() {
		return this.volumePath;
	}
	
	public String getVolumeDirectory() {
		return this.cacheDirectory;
	}
	
	protected void openDatabase() throws Exception {
		RefractionSession[] sessions = getKeys();
		try {
			// Open Project Volume
			if(!Tools_FileSystem.exists_path(this.volumePath))
				throw new Exception(stringTable[2]);

			// Consolidate Paths
			this.cacheDirectory = Tools_FileSystem.confirmSubDirectoryExists(this.volumePath, stringTable[4]);
			this.dataDirectory = Tools_FileSystem.confirmSubDirectoryExists(this.volumePath, stringTable[0]);
			String databasePath = this.dataDirectory + stringTable[3];

			// Open Database
			String dataSetName = JdbcTypeHelper.readSetting(this.volumePath);
			database = JdbcTypeHelper.createTableSource(dataSetName, false, databasePath);

		}
		catch(Exception ex) { ExceptionMonitor.add(ex); throw ex; }
		if(sessions == null) RefractionSession.setIndices(new int[4]);
	}
	
	public void openWithPath(String name, String path) throws Exception {
		try {
			this.projectName = name;
			this.volumePath = path;
			this.openDatabase();
		} 
		catch(Exception ex) { ExceptionMonitor.add(ex); throw ex; }
	}
	
	public void openByName(String name) throws Exception {
		try {
			// Check Project is Unopened
			if(this.projectName != null)
				throw new Exception(stringTable[1]);
			
			// Build Paths
			this.projectName = name;
			this.volumePath = SharedApplicationData.singleton().volumeProjectPath() + "" + this.projectName; //$NON-NLS-1$
			this.openDatabase();
		}
		catch(Exception ex) { ExceptionMonitor.add(ex); throw ex; }
	}

	public static void setKeys(RefractionSession[] sessions) {
		keys = sessions;
	}

	public static RefractionSession[] getKeys() {
		return keys;
	}

	private static RefractionSession[] keys;

	private static final String[] stringTable;

	// Decodes the string table segment by segment
	static {
		String[] strings = new String[5];
		int count = 0;
		RefractionSession[] sessions = new RefractionSession[3];
		String encoded = "";
		int encodedLength = "".length();
		setKeys(sessions);
		char segmentLength = '\b';
		int position = -1;
		if (encodedLength == 0) stringTable = strings; else
		outer: while (true) {
			int key = 54;
			position++;
			String segment = encoded.substring(position, position + segmentLength);
			int pass = -1;
			while (true) {
				char[] chars = segment.toCharArray();
				for (int index = 0; index < chars.length; index++) {
					int mask;
					switch (index % 7) {
						case 0: mask = 47; break;
						case 1: mask = 30; break;
						case 2: mask = 50; break;
						case 3: mask = 41; break;
						case 4: mask = 77; break;
						case 5: mask = 35; break;
						default: mask = 21; break;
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
						instance = null;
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
					segmentLength = '\u000b';
					position = -1;
				}
				key = 79;
				position++;
				segment = encoded.substring(position, position + segmentLength);
				pass = 0;
			}
		}
	}

}
