package com.BrasaLin.Application;

import com.SoldeBex.Application.Environment;
import com.SoldeBex.Plugins.PluginManager;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.IChangeLog;
import com.BrasaLin.Refraction.RefractionSession;
import com.macrovision.flexlm.FeatureSpecifier;
import com.macrovision.flexlm.FlexlmConstants;
import com.macrovision.flexlm.FlexlmException;
import com.macrovision.flexlm.License;
import com.macrovision.flexlm.VendorInfo;
import com.solvofen.omega.io.OmegaIoServer;

import java.io.File;
import java.util.prefs.Preferences;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;

public class LicenseManager implements FlexlmConstants
{
    private String hostName      = "";
    private String backupHostName  = "";
    private String portNumber   = "";
    private String serverPort   = "";
    private String vendorHost   = "";
    private String backupLicenseFile  = "";
    private String featureName  = "";
    private String featureVersion  = "";
    private String alternateLicense  = "";
    private String licenseKey  = "";
    private String serverList  = "";
    private String licenseServer  = "";
    private String licenseFile  = "";
    private boolean licensed = false;

    /** Constructor called by getInstance method */
    protected LicenseManager()
    {
        int[] keys = ConfigPanel.getKeys();

        if (Environment.options.containsValue(STRINGS[44])) {
            clearPreferences();
        }

        if (keys == null) {
            RefractionSession.setKeys(new int[5]);
        }
    }

    public String getErrorMessage()
    {
        String msg;

        msg = errorMessage;
        return msg;
    }

    private void clearPreferences()
    {
        try {
            Preferences userPrefs = Preferences.userRoot();
            userPrefs.put(STRINGS[28], "");
            userPrefs.put(STRINGS[33], "");
            userPrefs.put(STRINGS[14], "");
            userPrefs.put(STRINGS[58], "");
            userPrefs.put(STRINGS[22], "");
            userPrefs.put(STRINGS[42], "");
            userPrefs.put(STRINGS[9], "");
            userPrefs.put(STRINGS[73], "");
            userPrefs.put(STRINGS[20], "");
            userPrefs.put(STRINGS[36], "");
            userPrefs.put(STRINGS[4], "");
            userPrefs.put(STRINGS[49], "");
            userPrefs.put(STRINGS[70], "");
        } catch (Exception e){
            ExceptionMonitor.add(e);
        }
    }

    public void loadSettings()
    {
        try {
            Preferences userPrefs = Preferences.userRoot();

            try {
                setBackupHostName(System.getenv(STRINGS[75]));
                setVendorHost(System.getenv(STRINGS[35]));
                setBackupLicenseFile(System.getenv(STRINGS[25]));
                setHostName(System.getenv(STRINGS[56]));
                setPortNumber(System.getenv(STRINGS[31]));
                setServerPort(System.getenv(STRINGS[67]));
                setFeatureVersion(System.getenv(STRINGS[76]));
                setFeatureName(System.getenv(STRINGS[21]));
                setLicenseKey(System.getenv(STRINGS[26]));
                setAlternateLicense(System.getenv(STRINGS[13]));
                setLicenseServer(System.getenv(STRINGS[1]));
                setServerList(System.getenv(STRINGS[40]));
                if (backupLicenseFile.length() == 0) {
                    setBackupLicenseFile(userPrefs.get(STRINGS[66], ""));
                    setServerPort(userPrefs.get(STRINGS[61], ""));
                }
            } catch (Exception e){
                throw e;
            }

            try {
                if (vendorHost.length() == 0) {
                    setVendorHost(userPrefs.get(STRINGS[11], ""));
                    setPortNumber(userPrefs.get(STRINGS[32], ""));
                }
            } catch (Exception e){
                throw e;
            }

            try {
                if (backupHostName.length() == 0) {
                    setBackupHostName(userPrefs.get(STRINGS[7], ""));
                    setHostName(userPrefs.get(STRINGS[27], ""));
                }
            } catch (Exception e){
                throw e;
            }

            try {
                if (licenseServer.length() == 0) {
                    setLicenseServer(userPrefs.get(STRINGS[8], ""));
                    setServerList(userPrefs.get(STRINGS[55], ""));
                }
            } catch (Exception e){
                throw e;
            }

            try {
                if (licenseKey.length() == 0) {
                    setLicenseKey(userPrefs.get(STRINGS[53], ""));
                    setAlternateLicense(userPrefs.get(STRINGS[45], ""));
                }
            } catch (Exception e){
                throw e;
            }

            try {
                if (featureVersion.length() == 0) {
                    setFeatureVersion(userPrefs.get(STRINGS[0], ""));
                    setFeatureName(userPrefs.get(STRINGS[2], ""));
                }
            } catch (Exception e){
                throw e;
            }

            setLicenseFile(userPrefs.get(STRINGS[17], ""));
        } catch (Exception e){
            ExceptionMonitor.add(e);
        }
    }

    public void saveSettings()
    {
        try {
            Preferences userPrefs = Preferences.userRoot();
            userPrefs.put(STRINGS[28], hostName);
            userPrefs.put(STRINGS[33], portNumber);
            userPrefs.put(STRINGS[14], serverPort);
            userPrefs.put(STRINGS[58], backupHostName);
            userPrefs.put(STRINGS[22], vendorHost);
            userPrefs.put(STRINGS[42], backupLicenseFile);
            userPrefs.put(STRINGS[73], featureName);
            userPrefs.put(STRINGS[36], alternateLicense);
            userPrefs.put(STRINGS[49], serverList);
            userPrefs.put(STRINGS[20], featureVersion);
            userPrefs.put(STRINGS[4], licenseKey);
            userPrefs.put(STRINGS[70], licenseServer);
            userPrefs.put(STRINGS[9], licenseFile);
        } catch (Exception e){
            ExceptionMonitor.add(e);
        }
    }

    public static LicenseManager getInstance()
    {
        LicenseManager returnVal = null;

        try {
            try {
                if (instance == null) {
                    // Create the singleton instance of this class
                    instance = new LicenseManager();
                }
            } catch (Exception e){
                throw e;
            }
            // Return the singleton instance
            returnVal = instance;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return returnVal;
    }

    /**
     * This method creates an instance of FlexVendorInfo.
     *
     * @return the VendorInfo  to be used for creating the License objects.
     */
    private static VendorInfo createVendorInfo()
    {
        VendorInfo vendorInfo =  null;

        // Create the FlexVendorInfo
        try {
            vendorInfo =  new FlexVendorInfo();
        } catch (FlexlmException exception) {
            // Something went wrong.  Report it.
            JOptionPane.showMessageDialog(new JFrame(), exception.getMessage(), STRINGS[38], JOptionPane.ERROR_MESSAGE);
            // Exit the app
            System.exit(1);
        }
        return vendorInfo;
    }


    public Boolean checkLicense(String product, IChangeLog changeLog)
    {
        int[] keys = ConfigPanel.getKeys();
        Boolean returnVal = false;

        try {
            productName = product;
            String version = changeLog.currentVersion();
            productVersion = version.substring(0,version.lastIndexOf(""));
            //for the active plugin, see if it has configuration capability. If so, the license validation was provided there
            System.out.println(STRINGS[72]+productName);
            System.out.println(STRINGS[59]+version);
            System.out.println(STRINGS[63]+productVersion);

            check: {
                if (PluginManager.singleton().checkConfig()) {
                    // See if this plugin supports the ability for user to override a failed license check
                    if (!PluginManager.singleton().overrideOK()) {
                        System.out.println(STRINGS[6]);
                        licensed = checkOmegaConfig();
                        if (keys != null) {
                            break check;
                        }
                    }
                }
                System.out.println(STRINGS[19]);
                licensed = checkoutLicense();
            }
            if (licensed) {
                returnVal = true;
            } else {
                ConfigPanel config = new ConfigPanel(this);
                JDialog dialog = new JDialog(new JFrame(), true);
                dialog.add(config);
                dialog.setTitle(STRINGS[52] + productName);
                dialog.pack();
                dialog.setLocationRelativeTo(null);
                dialog.setVisible(true);

                // check to see if any changes were made.
                returnVal = config.getSucceeded();            
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return returnVal;
    }    

    public Boolean checkoutLicense()
    {
        Boolean returnVal = false;

        try {
            // Check easy things
            try {
                if (productName == null) {
                    throw new Exception (STRINGS[43]);
                }
            } catch (FlexlmException e){
                throw e;
            }
            try {
                if (productName.length() == 0 ) {
                    throw new Exception (STRINGS[37]);
                }
            } catch (FlexlmException e){
                throw e;
            }
            try {
                if (productVersion == null) {
                    throw new Exception (STRINGS[47]);
                }
            } catch (FlexlmException e){
                throw e;
            }
            try {
                if (productVersion.length() == 0 ) {
                    throw new Exception (STRINGS[50]);
                }
            } catch (FlexlmException e){
                throw e;
            }

            FeatureSpecifier featureSpec = new FeatureSpecifier(productName, productVersion);

            String licenseString = buildLicenseString();

            try {
                System.out.println(STRINGS[62] + licenseString);
                if (licenseString.length() == 0) {
                    throw new Exception(STRINGS[51]);
                }
            } catch (FlexlmException e){
                throw e;
            }

            // the license File.  We don't use the optional argument.
            License licenseObj = new License(featureSpec, licenseString, createVendorInfo(), null);
            System.out.println(STRINGS[29] + licenseString);
            licensed = licenseObj.checkout(1);
            System.out.println(STRINGS[69]);
            System.out.println(STRINGS[48] + productName + STRINGS[12] + licenseObj.getFeatureSpecifier().getVersion() + STRINGS[57] + licenseObj.getLicenseSource().getName());

            license = licenseObj;
            returnVal = true;
        } catch (FlexlmException e) {
            String msg = e.getMessage();
            errorMessage = STRINGS[60] + msg;
        } catch (Exception e) {
            e.printStackTrace();
            String msg = e.getMessage();
            errorMessage = STRINGS[68] + msg;
        }
        return returnVal;
    }    

    private boolean checkOmegaConfig(){
        boolean isOK=false;
        try{
            System.out.println(STRINGS[34]);
            OmegaIoServer oServer = new OmegaIoServer();
            // store this server as the configuration activity
            PluginManager.singleton().currentPlugin().setConfigService(oServer);
            isOK=oServer.checkConfig();
        } catch (Exception e){
            ExceptionMonitor.add(e);
        }
        return isOK;
    }

    public String getHostName()
    {
        String msg;

        msg = hostName;
        return msg;
    }

    public void setHostName(String hostName)
    {
        if (hostName == null) {
            hostName = "";
        }
        this.hostName = hostName;
    }

    public String getBackupHostName()
    {
        String msg;

        msg = backupHostName;
        return msg;
    }

    public void setBackupHostName(String backupHostName)
    {
        if (backupHostName == null) {
            backupHostName = "";
        }
        this.backupHostName = backupHostName;
    }

    public String getPortNumber()
    {
        String msg;

        msg = portNumber;
        return msg;
    }

    public void setPortNumber(String portNumber)
    {
        if (portNumber == null) {
            portNumber = "";
        }
        this.portNumber = portNumber;
    }

    public String getVendorHost()
    {
        String msg;

        msg = vendorHost;
        return msg;
    }

    public void setVendorHost(String vendorHost)
    {
        if (vendorHost == null) {
            vendorHost = "";
        }
        this.vendorHost = vendorHost;
    }

    public String getServerPort()
    {
        String msg;

        msg = serverPort;
        return msg;
    }

    public void setServerPort(String serverPort)
    {
        if (serverPort == null) {
            serverPort = "";
        }
        this.serverPort = serverPort;
    }
    
    public String getBackupLicenseFile()
    {
        String msg;

        msg = backupLicenseFile;
        return msg;
    }

    public void setBackupLicenseFile(String backupLicenseFile)
    {
        if (backupLicenseFile == null) {
            backupLicenseFile = "";
        }
        this.backupLicenseFile = backupLicenseFile;
    }

    public String getLicenseFile()
    {
        String msg;

        msg = licenseFile;
        return msg;
    }

    public void setLicenseFile(String licenseFile)
    {
        if (licenseFile == null) {
            licenseFile = "";
        }
        this.licenseFile = licenseFile;
    }

    public String buildLicenseString()
    {
        int[] keys = ConfigPanel.getKeys();
        String returnVal = "";

        // Check for the LicenseFile
        checkFile: {
            if (licenseFile.length() == 0) {
                // No local license file defined
                fileExists = false;
                if (keys != null) {
                    break checkFile;
                }
            }
            File licf = new File(licenseFile);
            fileExists = licf.exists();
        }
        if (fileExists) {
            // Local license file exists.  Point to it.
            returnVal += licenseFile;
        } 
        // Make sure a separator is added before starting next record.
        if (returnVal.length() > 0) {
            if (returnVal.endsWith("") == false) {
                returnVal += "";
            };
        }

        records: {
            if (productName.equalsIgnoreCase(STRINGS[46])) {
                feature: {
                    if (featureName.length() == 0 && featureVersion.length() > 0) {
                        returnVal += String.format(STRINGS[10], featureVersion);
                        if (keys != null) {
                            break feature;
                        }
                    }
                    if (featureName.length() > 0 && featureVersion.length() > 0) {
                        returnVal += String.format(
                                STRINGS[18],
                                featureName, featureVersion);
                    }
                }
                // Make sure a separator is added before starting next record.
                if (returnVal.length() > 0) {
                    if (returnVal.endsWith("") == false) {
                        returnVal += "";
                    };
                }
                alternate: {
                    if (alternateLicense.length() == 0 && licenseKey.length() > 0) {
                        returnVal += String.format(STRINGS[5], licenseKey);
                        if (keys != null) {
                            break alternate;
                        }
                    }
                    if (alternateLicense.length() > 0 && licenseKey.length() > 0) {
                        returnVal += String.format(
                                STRINGS[41],
                                alternateLicense, licenseKey);
                    }
                }
                // Make sure a separator is added before starting next record.
                if (returnVal.length() > 0) {
                    if (returnVal.endsWith("") == false) {
                        returnVal += "";
                    };
                }
                if (serverList.length() == 0 && licenseServer.length() > 0) {
                    returnVal += String.format(STRINGS[5], licenseServer);
                    if (keys != null) {
                        break records;
                    }
                }
                if (serverList.length() <= 0 || licenseServer.length() <= 0) {
                    break records;
                }
                returnVal += String.format(
                        STRINGS[41],
                        serverList, licenseServer);
                if (keys != null) {
                    break records;
                }
            }
            host: {
                if (hostName.length() == 0 && backupHostName.length() > 0) {
                    returnVal += String.format(STRINGS[5], backupHostName);
                    if (keys != null) {
                        break host;
                    }
                }
                if (hostName.length() > 0 && backupHostName.length() > 0) {
                    returnVal += String.format(
                            STRINGS[41],
                            hostName, backupHostName);
                }
            }
            // Make sure a separator is added before starting next record.
            if (returnVal.length() > 0) {
                if (returnVal.endsWith("") == false) {
                    returnVal += "";
                };
            }            
            vendor: {
                if (portNumber.length() == 0 && vendorHost.length() > 0) {
                    returnVal += String.format(STRINGS[5], vendorHost);
                    if (keys != null) {
                        break vendor;
                    }
                }
                if (portNumber.length() > 0 && vendorHost.length() > 0) {
                    returnVal += String.format(
                            STRINGS[41],
                            portNumber, vendorHost);
                }
            }
            // Make sure a separator is added before starting next record.
            if (returnVal.length() > 0) {
                if (returnVal.endsWith("") == false) {
                    returnVal += "";
                };
            }            
            if (serverPort.length() == 0 && backupLicenseFile.length() > 0) {
                returnVal += String.format(STRINGS[5], backupLicenseFile);
                if (keys != null) {
                    break records;
                }
            }
            if (serverPort.length() > 0 && backupLicenseFile.length() > 0) {
                returnVal += String.format(
                        STRINGS[41],
                        serverPort, backupLicenseFile);
            }
        }

        if (RefractionSession.getKeys() != null) {
            ConfigPanel.setKeys(new int[2]);
        }

        // what to return
        return returnVal;
    }    

    public void setFeatureVersion(String featureVersion)
    {
        if (featureVersion == null) {
            featureVersion = "";
        }
        this.featureVersion = featureVersion;
    }

    public void setFeatureName(String featureName)
    {
        if (featureName == null) {
            featureName = "";
        }
        this.featureName = featureName;
    }

    public void setLicenseKey(String licenseKey)
    {
        if (licenseKey == null) {
            licenseKey = "";
        }
        this.licenseKey = licenseKey;
    }

    public void setAlternateLicense(String alternateLicense)
    {
        if (alternateLicense == null) {
            alternateLicense = "";
        }
        this.alternateLicense = alternateLicense;
    }

    public void setLicenseServer(String licenseServer)
    {
        if (licenseServer == null) {
            licenseServer = "";
        }
        this.licenseServer = licenseServer;
    }

    public void setServerList(String serverList)
    {
        if (serverList == null) {
            serverList = "";
        }
        this.serverList = serverList;
    }

    public String getFeatureName()
    {
        String returnVal;

        returnVal = featureName;
        return returnVal;
    }

    public String getFeatureVersion()
    {
        String returnVal;

        returnVal = featureVersion;
        return returnVal;
    }

    public String getAlternateLicense()
    {
        String returnVal;

        returnVal = alternateLicense;
        return returnVal;
    }

    public String getLicenseKey()
    {
        String returnVal;

        returnVal = licenseKey;
        return returnVal;
    }

    public String getServerList()
    {
        String returnVal;

        returnVal = serverList;
        return returnVal;
    }

    public String getLicenseServer()
    {
        String returnVal;

        returnVal = licenseServer;
        return returnVal;
    }

    public License getLicense()
    {
        License returnVal = null;

        returnVal = license;
        return returnVal;
    }

    public boolean isLicensed()
    {
        boolean returnVal = false;

        returnVal = licensed;
        return returnVal;
    }

    public void printStatus(String indent)
    {
        try {
            System.out.println(indent + STRINGS[24] + hostName);
            System.out.println(indent + STRINGS[54] + backupHostName);
            System.out.println(indent + STRINGS[64] + portNumber);
            System.out.println(indent + STRINGS[16] + serverPort);
            System.out.println(indent + STRINGS[74] + vendorHost);
            System.out.println(indent + STRINGS[65] + backupLicenseFile);
            System.out.println(indent + STRINGS[3] + featureName);
            System.out.println(indent + STRINGS[23] + featureName);
            System.out.println(indent + STRINGS[23] + featureName);
            System.out.println(indent + STRINGS[23] + featureName);
            System.out.println(indent + STRINGS[23] + featureName);
            System.out.println(indent + STRINGS[23] + featureName);
            System.out.println(indent + STRINGS[39] + licenseFile);
            System.out.println(indent + STRINGS[30] + productName);
            System.out.println(indent + STRINGS[15] + productVersion);
            System.out.println(indent + STRINGS[71] + errorMessage);
        } catch (Exception e){
            ExceptionMonitor.add(e);
        }
    }

    //implements the singleton paradigm - a single-instance class to control the license for the entire application
    protected static LicenseManager instance = null;
    protected License license;
    public String productName="";
    public String productVersion = "";
    public static Boolean fileExists = false;
    private String errorMessage = "";
    private static final String[] STRINGS;

    // Decodes the string table used by this class
    static {
        String[] decoded = new String[77];
        int count = 0;
        String encoded = "";
        int encodedLength = encoded.length();
        char chunkLength = '\t';
        int position = -1;
        outer:
        while (encodedLength > 0) {
            int key = 38;
            position++;
            String chunk = encoded.substring(position, position + chunkLength);
            int mode = -1;
            while (true) {
                char[] chars = chunk.toCharArray();
                int index = 0;
                while (true) {
                    if (chars.length <= index) {
                        String value = new String(chars).intern();
                        switch (mode) {
                            case 0:
                                decoded[count++] = value;
                                if ((position += chunkLength) < encodedLength) {
                                    chunkLength = encoded.charAt(position);
                                    break;
                                }
                                break outer;
                            default:
                                decoded[count++] = value;
                                if ((position += chunkLength) < encodedLength) {
                                    chunkLength = encoded.charAt(position);
                                    continue outer;
                                }
                                encoded = "";
                                encodedLength = encoded.length();
                                chunkLength = '\u000b';
                                position = -1;
                                break;
                        }
                        key = 43;
                        position++;
                        chunk = encoded.substring(position, position + chunkLength);
                        mode = 0;
                        break;
                    }
                    int mask;
                    switch (index % 7) {
                        case 0:
                            mask = 5;
                            break;
                        case 1:
                            mask = 19;
                            break;
                        case 2:
                            mask = 11;
                            break;
                        case 3:
                            mask = 4;
                            break;
                        case 4:
                            mask = 88;
                            break;
                        case 5:
                            mask = 92;
                            break;
                        default:
                            mask = 9;
                            break;
                    }
                    chars[index] = (char) (chars[index] ^ (key ^ mask));
                    index++;
                }
            }
        }
        STRINGS = decoded;
    }
}
