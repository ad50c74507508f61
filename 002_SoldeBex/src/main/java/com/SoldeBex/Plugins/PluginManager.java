/*
 * Holds one shared plug-in manager that scans a plug-ins directory for files with a known suffix,
 * keeps their names in a list, and loads one chosen plug-in through a PluginClassLoader. Callers
 * set a name with setCurrentPlugin and then call loadCurrentPlugin, which builds the file path
 * from the plug-ins directory and skips the work when that name, compared case-insensitively, is
 * already loaded. getPluginsDir fills that directory lazily by running loadList. A loaded plug-in
 * and its configuration service are kept for later callers, beside a project reference and a
 * check-config flag. Exceptions in the operations are handed to ExceptionMonitor.add rather than
 * thrown.
 */
package com.SoldeBex.Plugins;

import com.SoldeBex.Application.Environment;
import com.SoldeBex.Refraction.IRefractionStaticsProject;
import com.SoldeBex.Shared.ExceptionMonitor;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;

public class PluginManager {

    /**
     * Created by the first call to singleton() and returned by every later call.
     */
    protected static PluginManager instance;
    protected IPlugin plugin;
    protected String pluginName;
    /**
     * Set only after loadPlugin returns, so a failed load keeps the previous name and the same
     * name will be tried again on the next call.
     */
    protected String loadedPluginName;
    /**
     * Holds suffix-stripped names from the plug-ins directory and full paths of debug geo
     * plug-ins; each entry is added once because of the contains check.
     */
    protected ArrayList<String> pluginList;
    /**
     * Stays null until loadList finds an existing directory; getPluginsDir treats null as the cue
     * to scan.
     */
    protected String pluginsDir;
    protected IRefractionStaticsProject project;
    protected IPluginConfigService configService;
    protected boolean checkConfigFlag;

    protected static final boolean overrideAllowed = false;

    /**
     * Filled once by the static block; callers pick each message or path piece by its fixed
     * position in the decoded order.
     */
    private static final String[] STRINGS;

    // Decode the string table: two encoded blocks, each made of
    // length-prefixed chunks, decoded with a different key per block.
    static {
        // Each chunk is preceded by a character whose value is its length, and each character is
        // XORed with key ^ mask, where the mask cycles through seven values by position; for n =
        // 8, n % 7 is 1, so the mask is 14 and the first block XORs with 102 ^ 14 = 104.
        String[] decoded = new String[17];
        int count = 0;
        setMonitors(null);
        String data = "";
        int dataLength = ""
                .length();
        int chunkLength = '+';
        int key = 102;
        boolean secondBlock = false;
        // Starting at -1 lets the first increment land on 0; later chunks start one past the
        // length character read at pos.
        int pos = -1;
        while (dataLength > 0) {
            pos++;
            char[] chars = data.substring(pos, pos + chunkLength).toCharArray();
            for (int n = 0; n < chars.length; n++) {
                int mask;
                switch (n % 7) {
                    case 0:
                        mask = 19;
                        break;
                    case 1:
                        mask = 14;
                        break;
                    case 2:
                        mask = 79;
                        break;
                    case 3:
                        mask = 93;
                        break;
                    case 4:
                        mask = 1;
                        break;
                    case 5:
                        mask = 37;
                        break;
                    default:
                        mask = 99;
                        break;
                }
                chars[n] = (char) (chars[n] ^ (key ^ mask));
            }
            // Interning makes equal decoded strings share one instance.
            decoded[count++] = new String(chars).intern();
            pos += chunkLength;
            if (pos < dataLength) {
                chunkLength = data.charAt(pos);
                continue;
            }
            // The first block's end switches to the second block with a first chunk of 34
            // characters and key 125 (so mask 14 gives 125 ^ 14 = 115); the second block's end
            // stops the loop.
            if (secondBlock) {
                break;
            }
            secondBlock = true;
            data = "";
            dataLength = ""
                    .length();
            chunkLength = '"';
            key = 125;
            pos = -1;
        }
        STRINGS = decoded;
    }

    // Expose the singleton.
    public static PluginManager singleton() {
        if (instance == null) {
            return instance = new PluginManager();
        }
        return instance;
    }

    protected PluginManager() {
        // When a monitor array is already set, the ExceptionMonitor state is reset to five zeros.
        ExceptionMonitor[] currentMonitors = getMonitors();
        pluginList = new ArrayList<>();
        configService = null;
        checkConfigFlag = false;
        if (currentMonitors != null) {
            ExceptionMonitor.setState(new int[5]);
        }
    }

    // Expose the current plug-in.
    public IPlugin currentPlugin() {
        return plugin;
    }

    // Set the current plug-in.
    public void setCurrentPlugin(String name) {
        try {
            // Only records the request; nothing is loaded until loadCurrentPlugin runs.
            pluginName = name;
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }

    // Load the current plug-in.
    public void loadCurrentPlugin() {
        try {

            // Validate.
            if (pluginName == null) {
                return;
            }
            if (pluginName.length() < 1) {
                return;
            }

            // Have we already loaded the desired plug-in?
            if (pluginName.equalsIgnoreCase(loadedPluginName)) {
                return;
            }

            // Create the path to the plug-in.
            String path = PluginManager.singleton().getPluginsDir() + "" + pluginName + STRINGS[12];
            System.out.println((STRINGS[3] + path));

            // Does the plug-in name contain the path to the plug-in?
            java.io.File file = new File(pluginName);
            // A name that has a parent directory and ends with the plug-in suffix is used as the
            // whole path, which matches the full paths added by addDebugXtGeoPlugin.
            java.io.File parent = file.getParentFile();
            if (parent != null) {
                if (file.getAbsolutePath().endsWith(STRINGS[13])) {
                    path = pluginName;
                    System.out.println((STRINGS[14] + pluginName));
                }
            }

            // Is the plug-in file missing?
            if (!com.SoldeBex.Tools.Tools_FileSystem.exists_file(path)) {
                // A missing file leaves the current plug-in, its name and its configuration
                // service unchanged.
                System.out.println((STRINGS[7] + path));
                return;
            }

            // Create a java.io.File object for the plug-in.
            file = new File(path);
            if (file == null) {
                System.out.println((STRINGS[0] + path));
                return;
            }

            // Create a java.net.URL for the plug-ins.
            URL url = file.toURI().toURL();
            if (!file.canRead()) {
                System.out.println((STRINGS[16] + path));
                return;
            }

            // Create a new plug-in class loader.
            PluginClassLoader classLoder = new PluginClassLoader(url);

            // Load the plug-in.
            System.out.println(STRINGS[9]);
            // If loadPlugin throws, the catch block records it and neither plugin nor
            // loadedPluginName is changed.
            plugin = classLoder.loadPlugin();

            // Report.
            System.out.println(STRINGS[10]);
            loadedPluginName = new String(pluginName);
            System.out.println((STRINGS[11] + loadedPluginName));

            // Get the plug-in's configuration service.
            configService = plugin.getConfigService();
            System.out.println(STRINGS[15]);
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }

    // Load the list of plug-ins.
    public void loadList() {
        ExceptionMonitor[] currentMonitors = getMonitors();
        try {

            // Get the location of the executeable running this code.
            String myPath = PluginManager.class.getProtectionDomain().getCodeSource().getLocation().toURI().getPath();
            String myDir = myPath.substring(0, myPath.lastIndexOf(""));
            myDir = myDir.substring(0, myDir.lastIndexOf(""));
            myDir += STRINGS[1];

            // Is this app running for development and debugging?
            if (Environment.getIsDebug()) {
                // In debug mode the executable directory is walked up four levels; for /a/b/c/d/e,
                // parent4 is /a, and path2 also resolves to /a because it is parent2's
                // grandparent.
                File dir = new File(Environment.getExecuteableDirectory());
                File parent1 = dir.getParentFile();
                // With fewer than four ancestors a parent is null, the resulting exception goes to
                // ExceptionMonitor, and the list stays as it was.
                File parent2 = parent1.getParentFile();
                File parent3 = parent2.getParentFile();
                File parent4 = parent3.getParentFile();
                File path1 = new File(parent4.getAbsolutePath() + STRINGS[5]);
                File path2 = parent2.getParentFile().getParentFile();
                path2 = new File(path2.getAbsolutePath() + STRINGS[8]);

                File path3 = new File(parent4.getAbsolutePath() + STRINGS[6]);
                File path4 = new File(parent4.getAbsolutePath() + STRINGS[4]);

                File dir2 = null;

                // Candidates are tried in order path1, path2, path3, path4; the first that exists
                // wins, and if none exists the default directory is kept.
                if (path1.exists()) {
                    dir2 = path1;
                } else if (path2.exists()) {
                    dir2 = path2;
                } else if (path3.exists()) {
                    dir2 = path3;
                } else if (path4.exists()) {
                    dir2 = path4;
                }

                if (dir2 != null) {
                    myDir = dir2.getAbsolutePath();
                }
            }

            // Does the plug-in directory exist?
            if (com.SoldeBex.Tools.Tools_FileSystem.exists_path(myDir)) {

                // Read the contents of the plug-in directory.
                ArrayList<String> files = com.SoldeBex.Tools.Tools_FileSystem.files(myDir, false);
                // Recorded only when the directory exists, so getPluginsDir keeps rescanning until
                // one is found.
                pluginsDir = myDir;
                for (String file : files) {
                    if (currentMonitors != null) {
                        return;
                    }

                    // Is this a plug-in file?
                    if (file.endsWith(STRINGS[13])) {

                        // Create a name for the plug-in.
                        String name = file.substring(0, (file.length() - STRINGS[13].length()));

                        // Is this new plug-in?
                        if (!pluginList.contains(name)) {

                            // Add the plug-in to to the list.
                            pluginList.add(name);
                        }
                    }
                }
            }

            // Runs even when the main directory is missing, so debug geo plug-ins can still be
            // listed.
            addDebugXtGeoPlugin(pluginList);
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }

    /**
     * Adds entries to the field this.pluginList, not to its argument; loadList passes that same
     * list.
     */
    void addDebugXtGeoPlugin(ArrayList pluginList) {
        ExceptionMonitor[] currentMonitors = getMonitors();
        try {
            if (Environment.getIsDebug()) {
                File dir = new File(Environment.getExecuteableDirectory());
                File parent1 = dir.getParentFile();
                File parent2 = parent1.getParentFile();
                File parent3 = parent2.getParentFile();
                File parent4 = parent3.getParentFile();
                File geoPluginDir = new File(parent4.getAbsolutePath() + STRINGS[2]);
                if (geoPluginDir.exists()) {
                    String path = geoPluginDir.getAbsolutePath();
                    if (com.SoldeBex.Tools.Tools_FileSystem.exists_path(path)) {

                        // Read the contents of the plug-in directory.
                        ArrayList<String> files = com.SoldeBex.Tools.Tools_FileSystem.files(path, false);
                        for (String file : files) {
                            if (currentMonitors != null) {
                                return;
                            }

                            // Is this a plug-in file?
                            if (!file.endsWith(STRINGS[13])) {
                                continue;
                            }
                            String name = file.substring(0, (file.length() - STRINGS[13].length()));
                            // Stores the directory joined with the file name, not the stripped
                            // name, so loadCurrentPlugin can use the entry as a path.
                            String fullName = path + "" + file;
                            if (!this.pluginList.contains(fullName)) {
                                this.pluginList.add(fullName);
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }

    // Expose the list of plug-ins.
    public ArrayList getPluginList() {
        // Returns the live list, so changes made by a caller are seen by the manager.
        return pluginList;
    }

    // Expose Plugin directory.
    public String getPluginsDir() {
        try {
            if (pluginsDir == null) {
                loadList();
            }
            return pluginsDir;
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
        // Reached only when an exception was caught.
        return null;
    }

    // Set the currently instantiated project.
    public void setProject(IRefractionStaticsProject value) {
        project = value;
    }

    // Expose the currently instantiated project.
    public IRefractionStaticsProject getProject() {
        return project;
    }

    // Expose the check config state.
    public boolean checkConfig() {
        return checkConfigFlag;
    }

    // Set and store the check config state.
    public void setCheckConfig(boolean value) {
        checkConfigFlag = value;
    }

    // Expose whether overriding is allowed.
    public boolean overrideOK() {
        // The backing constant is false, so this always returns false.
        return overrideAllowed;
    }

    /**
     * Read by the constructor and by both list scans.
     */
    private static ExceptionMonitor[] monitors = null;

    public static void setMonitors(ExceptionMonitor[] value) {
        monitors = value;
    }

    public static ExceptionMonitor[] getMonitors() {
        return monitors;
    }

}
