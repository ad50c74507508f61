/*
 * Holds one process-wide set of application settings, reached through singleton(), which builds
 * the instance on first use. The constructor reads the OS name and saved user preferences, then
 * settles on a home directory by trying a saved preference, a system property and an environment
 * variable, and finally asks the user until a readable, writable folder is chosen. setHomePath
 * then loads everything that lives under that home: the parameter tree, the extra parameters, and
 * the SQL history and batch lists. Later calls such as appendSQL, homeSubDirectory and the static
 * project-path helpers depend on that home path having been set first. All literal text comes from
 * the strings table, which the static initializer fills before any instance exists.
 */
package com.SoldeBex.Shared;

import com.SoldeBex.Data.ParameterTree;
import com.SoldeBex.Tools.Tools_Chooser;
import com.SoldeBex.Tools.Tools_FileSystem;
import com.SoldeBex.Windows.Shared.IComponentManager;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.prefs.Preferences;

import javax.swing.JFrame;

public class SharedApplicationData {
	protected String operatingSystem = "";
	protected IAppDataOverride dataOverride = null;

	public String name;
	public int count;
	public static int timeoutMillis;
	public static int retryCount;
	public static boolean verbose;
	public static boolean quiet;
	public static boolean headless;
	public static boolean logEnabled;
	public static boolean autoSave;
	public static boolean readOnly;
	public static boolean strictMode;
	/** State of the Delay Time menu's check item (toggled there; off at start). */
	public static boolean flagState = false;
    public Object userData = null;

    protected static SharedApplicationData instance;

    /**
     * Filled from user preferences in the constructor, with -2 used both here and as the
     * preference default when nothing is stored.
     */
    public int lastLaunchId = -2;
    /**
     * Kept at 15 or more by setToolBarHeight.
     */
    protected int toolBarHeightPx = 15;

    public int toolBarHeight() { return toolBarHeightPx; }
    /**
     * Clamps to a floor of 15: a request of 10 stores 15, and a request of 20 stores 20.
     */
    public void setToolBarHeight(int height) {
    	toolBarHeightPx = Math.max(height, 15);
    }

	// home directory and GUI subdirectory paths
	protected String homePath = "";
	protected String guiDirectory = "";

	protected JFrame frame = null;

	protected IComponentManager componentManager;
	public String displayText = null;
	public HashMap<String, String> entries = new HashMap<String, String>();

	public static int layoutNone;
	public static int layoutSingle;
	public static int layoutDouble;
	/**
	 * Read after the static initializer has set layoutNone to 0, so a new instance starts at 0
	 * until the constructor loads the saved preference.
	 */
	protected int layoutStyle = layoutNone;

	protected boolean gravityEnabled = true;

	protected ParameterTree parameters = new ParameterTree();
	protected String parameterFilePath = "";
	protected ParameterTree extraParameters = new ParameterTree();
	protected String extraParametersPath;
	protected String sqlHistoryPath;
	protected String sqlBatchPath;
	protected ArrayList<String> sqlHistory = new ArrayList<String>();
	protected ArrayList<String> sqlBatch = new ArrayList<String>();
	protected boolean tricon = false;
	protected int lineNumberWidth = 3;

	/**
	 * Returns true only when a flag file under the home directory exists. Any exception, including
	 * a null singleton, is printed and yields false.
	 */
	public static boolean allowTestCode() {
		try {
			SharedApplicationData sharedData = singleton();
			String homeDirectory = sharedData.homeDirectory();
			String flagFilePath = (homeDirectory + strings[11]);

			return Tools_FileSystem.exists_file(flagFilePath);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return false;
	}

	public boolean isTricon() { return tricon; }
	public int windowLayout() { return layoutStyle; }
	public boolean gravityOkay() { return gravityEnabled; }

	public void appendSQL(String sqlType, String sql) {
		// Adds the statement to the history or batch list, then rewrites
		// that list's file with every entry on its own line.
		String eol = strings[10];
		String eos = strings[15];
		BufferedWriter out;

		try {
			// The statement is stored in upper case, so the list and file never keep the original
			// letter case.
			sql = sql.toUpperCase();

			String filePath = null;
			ArrayList<String> list = null;

			if (sqlType.equalsIgnoreCase(strings[38])) {
				filePath = sqlHistoryPath;
				list = sqlHistory;
			}

			if (sqlType.equalsIgnoreCase(strings[36])) {
				sql = sql.replaceAll(strings[39], strings[40]);
				sql = sql.replaceAll(eos, eol);
				filePath = sqlBatchPath;
				list = sqlBatch;
			}

			// A type that matches neither branch leaves both lists and files untouched.
			if (list == null) return;
			list.add(sql);

			// The whole list is written out again each time, so the file always mirrors the
			// in-memory list, one entry per line.
			out = new BufferedWriter(new FileWriter(filePath));

			for (String itemSql : list) {
				out.write(itemSql);
				out.newLine();
			}

			out.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns the live list rather than a copy, so callers' changes show up in later appendSQL
	 * rewrites. Any other type gives null.
	 */
	public ArrayList<String> getListSQL(String sqlType) {
		try {
			if (sqlType.equalsIgnoreCase(strings[27])) return sqlHistory;
			if (sqlType.equalsIgnoreCase(strings[1])) return sqlBatch;
		} catch (Exception e) {
			e.printStackTrace();
		}

		return null;
	}

	// operating system identifying string
	public String getOS() {
		return operatingSystem;
	}

	// checks the operating system name prefix
	public boolean isWindows() {
		// Compares the lower-cased OS name by prefix, so any capitalisation of the name matches.
		try {
			return operatingSystem.toLowerCase()
					.startsWith(strings[42]);
		} catch(Exception e) {
			e.printStackTrace();
		}

		return false;
	}

	protected SharedApplicationData(IAppDataOverride appDataOverride) {
		try {
			String userHome = "";

			dataOverride = appDataOverride;
			operatingSystem = System.getProperty(strings[16], strings[19]);

			Preferences root = Preferences.userRoot();

			// The int preferences fall back to -2 and layoutNone when the keys are absent.
			lastLaunchId = root.getInt(strings[28], -2);
			layoutStyle = root.getInt(strings[13], layoutNone);

			Map<String, String> envVariables = System.getenv();

			userHome = root.get(strings[37], "");

			// Each fallback runs only while the previous candidate still fails checkHomePath, so
			// the first usable source wins.
			if (!checkHomePath(userHome)) {
				try {
					Properties props = System.getProperties();

					if (props.containsKey(strings[7])) {
						userHome = Tools_FileSystem.confirmSubDirectoryExists(props.getProperty(strings[17]), strings[18]);
					}
				} catch (Exception e) {
					e.printStackTrace();
					userHome = "";
				}
			}

			if (!checkHomePath(userHome)) {
				if (envVariables.containsKey(strings[26])) {
					userHome = envVariables.get(strings[33]);
				}
			}

			// Keep asking the user until a usable directory is chosen.
			do {
				// A cancelled or null choice fails checkHomePath, so the loop only ends once a
				// valid directory is picked.
				if (checkHomePath(userHome)) break;

				userHome = Tools_Chooser.getDirectory(strings[8]);
			} while (true);

			setHomePath(userHome);

			try {
				// Loads a class by name so that its static setup runs. A failure is only printed,
				// and construction goes on.
				Class.forName(strings[31]);
			} catch(Exception e) {
				e.printStackTrace();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Rejects null, missing, unwritable or unreadable paths. A path that passes has a required
	 * subdirectory created under it as a side effect, so validating a folder can change it.
	 */
	protected boolean checkHomePath(String testPath) {
		try {
			if (testPath == null) return false;
			if (!Tools_FileSystem.exists_path(testPath)) return false;

			File testFolder = new File(testPath);

			if (!testFolder.canWrite()) return false;
			if (!testFolder.canRead()) return false;

			Tools_FileSystem.confirmSubDirectoryExists(testPath, strings[2]);
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}

		return true;
	}

	public String getEchosUser() {
		String echosUser = "";

		try {
			Preferences root = Preferences.userRoot();

			// Returns an empty string when no value is stored. Errors go to ExceptionMonitor
			// rather than the console.
			echosUser = root.get(strings[22], "");
		} catch (Exception e) {
            ExceptionMonitor.add(e);
		}

		return echosUser;
	}

	public void setEchosUser(String userName) {
		try {
			Preferences root = Preferences.userRoot();

			root.put(strings[3], userName);
			// flush forces the preference to the backing store right away instead of at some later
			// point.
			root.flush();
		} catch (Exception e) {
            ExceptionMonitor.add(e);
		}
	}


	public void setHomePath(String newHomePath) {
		try {
			// An invalid path is ignored silently, so every earlier field keeps its value.
			if (!checkHomePath(newHomePath)) return;

			homePath = newHomePath;

			Preferences root = Preferences.userRoot();

			root.put(strings[34], homePath);
			root.flush();

			// Check for the existence of a GUI directory, creating one if needed.
			guiDirectory = homeSubDirectory(strings[24]);

			// Ensure the presence of a parameter file; create one if not present.
			parameterFilePath = homePath + strings[9];

			// On first use under a new home this writes the current parameter tree out, which
			// creates the file.
			if (Tools_FileSystem.exists_file(parameterFilePath)) {
				parameters.read(parameterFilePath);
			} else {
				parameters.save(parameterFilePath);
			}

			// Determine if this system is running the Tricon extensions.
			String triconPath = homePath + strings[35];
			// The tricon flag only tests whether that path exists. Nothing inside it is read.
			tricon = Tools_FileSystem.exists_path(triconPath);

			// Load the "extra" parameter file if one exists.
			extraParametersPath = (homePath + strings[20]);
			if (Tools_FileSystem.exists_file(extraParametersPath)) {
				extraParameters.read(extraParametersPath);
			}

			// Determine the names of the SQL History and Batch files and load them into memory, if present.
			sqlHistoryPath = homePath + strings[21];
			sqlBatchPath = homePath + strings[6];

			// Lines are appended to whatever the lists already hold, because the lists are not
			// cleared first, so each call re-reads the files onto the existing contents.
			if (Tools_FileSystem.exists_file(sqlHistoryPath)) {
				BufferedReader in = new BufferedReader(new FileReader(sqlHistoryPath));
				String sql = in.readLine();

				while (sql != null) {
					sqlHistory.add(sql);
					sql = in.readLine();
				}

				in.close();
			}

			if (Tools_FileSystem.exists_file(sqlBatchPath)) {
				BufferedReader in = new BufferedReader(new FileReader(sqlBatchPath));
				String sql = in.readLine();

				while (sql != null) {
					sqlBatch.add(sql);
					sql = in.readLine();
				}

				in.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public ParameterTree getParameterTree() {
		return parameters;
	}

	public void saveParameterTree() {
		try {
			// Writes to the path fixed by the last successful setHomePath, which is empty before
			// one has happened.
			parameters.save(parameterFilePath);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public String defaultGuiDirectory() {
		return guiDirectory;
	}

	public void setComponentManager(IComponentManager set) {
		componentManager = set;
	}

	public IComponentManager getComponentManager() {
		return componentManager;
	}

	public JFrame appFrame() { return frame; }

	public void setAppFrame(JFrame appFrame) { frame = appFrame; }

	public void launchBatch(int batchHeapSizeMb) {
		try {
			// Clamps the heap size to 64..4096, so 32 becomes 64 and 8000 becomes 4096. The same
			// value fills both slots of the command format.
			batchHeapSizeMb = Math.max(batchHeapSizeMb, 64);
			batchHeapSizeMb = Math.min(batchHeapSizeMb, 4096);
			String command = String.format(strings[5], batchHeapSizeMb, batchHeapSizeMb);

			System.out.println(strings[23] + command);

			// Starts the process without waiting for it or reading its output.
			Runtime.getRuntime().exec(command);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Kept empty here, so calling it on this class has no effect.
	 */
	public void startAnotherApplication(String applicationName, int heapSizeMb) {
		// Does nothing in this class.
	}

	public void saveUserPreference(String key, String value) {
		try {
			Preferences root = Preferences.userRoot();

			root.put(key, value);
			root.flush();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Matches the name without regard to case and returns the first hit in the map's iteration
	 * order. Returns null when nothing matches or an error occurs.
	 */
	public String getEnvironmentVariable(String name) {
		try {
			Map<String, String> environment = System.getenv();
			Iterator<String> names = environment.keySet().iterator();

			while (names.hasNext()) {
				String envName = names.next();

				if (envName.equalsIgnoreCase(name)) {
					return environment.get(envName);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return null;
	}

	public String homeSubDirectory(String subDirectoryName) {
		try {
			// The helper creates the subdirectory if needed and returns its path. Failures are
			// recorded and give null.
			return Tools_FileSystem.confirmSubDirectoryExists(homePath, subDirectoryName);
		} catch (Exception e) {
            ExceptionMonitor.add(e);
			return null;
		}
	}

	public static String coordinateInterpolationProjectsPath() {
		SharedApplicationData sharedInstance = singleton();

		return sharedInstance.homeSubDirectory(strings[32]);
	}

	public static String avoProjectPath() {
		SharedApplicationData sharedInstance = singleton();

		return sharedInstance.homeSubDirectory(strings[4]);
	}

	public static String staticsProjectPath() {
		SharedApplicationData sharedInstance = singleton();

		// Once an override is installed, it decides the project path and the home subdirectory is
		// not consulted.
		if (sharedInstance.dataOverride == null) {
			return sharedInstance.homeSubDirectory(strings[14]);
		}

		return sharedInstance.dataOverride.overrideProjectsPath();
	}

	public static String volumeProjectPath() {
		SharedApplicationData sharedInstance = singleton();

		return sharedInstance.homeSubDirectory(strings[25]);
	}

	public static String velocityProjectPath() {
		SharedApplicationData sharedInstance = singleton();

		return sharedInstance.homeSubDirectory(strings[41]);
	}

	public static String geometryProjectPath() {
		SharedApplicationData sharedInstance = singleton();

		return sharedInstance.homeSubDirectory(strings[29]);
	}

	public static String residualProjectPath() {
		SharedApplicationData sharedInstance = singleton();

		// Same rule as staticsProjectPath: a present override replaces the home subdirectory.
		if (sharedInstance.dataOverride == null) {
			return sharedInstance.homeSubDirectory(strings[12]);
		}

		return sharedInstance.dataOverride.overrideProjectsPath();
	}

	public static String residualDataPath() {
		SharedApplicationData sharedInstance = singleton();

		return sharedInstance.homeSubDirectory(strings[30]);
	}

	public static String residualScratch() {
		SharedApplicationData sharedInstance = singleton();

		return sharedInstance.homeSubDirectory(strings[0]);
	}

	public String homeDirectory() {
		return homePath;
	}

	public static SharedApplicationData singleton() {
		return singleton(null);
	}

	/**
	 * The first call creates the instance with whatever override it is given. Later calls install
	 * an override only when none is set yet, so the first non-null override stays and the others
	 * are dropped.
	 */
	public static SharedApplicationData singleton(IAppDataOverride appDataOverride) {
		try {
			if (instance == null) {
				instance = new SharedApplicationData(appDataOverride);
			} else {
				if (appDataOverride != null) {
					if (instance.appDataOverride() == null) instance.dataOverride = appDataOverride;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}

		return instance;
	}

	public IAppDataOverride appDataOverride() {
		return dataOverride;
	}

	/**
	 * No range check is made, so whatever count is passed is stored as given.
	 */
	public void setLineNumberLength(int digitCount) {
		// defaults to 3 digit line numbers
		lineNumberWidth = digitCount;
	}

	public int lineNumberLength() {
		// default is 3 digit line numbers
		return lineNumberWidth;
	}

	private static final String[] strings;

	static {
		// Decodes the string table from two length-prefixed blocks.
		final String[] decoded = new String[43];
		int decodedCount = 0;

		String cipher = "";
		int total = cipher.length();
		char length = 15;
		int position = -1;
		int base = 110;
		boolean secondBlock = false;

		while (total > 0) {
			position++;
			char[] chars = cipher.substring(position, position + length).toCharArray();

			for (int index = 0; index < chars.length; index++) {
				int key;

				switch (index % 7) {
					case 0:
						key = 69;
						break;
					case 1:
						key = 99;
						break;
					case 2:
						key = 94;
						break;
					case 3:
						key = 89;
						break;
					case 4:
						key = 29;
						break;
					case 5:
						key = 116;
						break;
					default:
						key = 36;
						break;
				}

				chars[index] = (char) (chars[index] ^ (base ^ key));
			}

			decoded[decodedCount++] = new String(chars).intern();
			position += length;

			if (position < total) {
				length = cipher.charAt(position);
				continue;
			}

			// After the second block is used up the loop stops. Otherwise it switches to the
			// second block's text, first length and base.
			if (secondBlock) break;

			cipher = "";
			total = cipher.length();
			length = 16;
			position = -1;
			base = 54;
			secondBlock = true;
		}

		strings = decoded;
		// These defaults are assigned after the table is built and before any instance can exist,
		// so constructors always see them set.
		timeoutMillis = 1000;
		retryCount = 1;
		verbose = false;
		quiet = false;
		headless = false;
		logEnabled = false;
		autoSave = true;
		readOnly = false;
		strictMode = false;
		instance = null;
		layoutNone = 0;
		layoutSingle = 1;
		layoutDouble = 2;
	}
}
