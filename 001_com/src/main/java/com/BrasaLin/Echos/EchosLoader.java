package com.BrasaLin.Echos;

import com.SoldeBex.Shared.SharedApplicationData;
import com.BrasaLin.Application.AppDirectory;
import com.BrasaLin.Refraction.Flag;
import com.BrasaLin.Windows.Echos.EnvVarChecker;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JOptionPane;

/**
 * Loads the ECHOS library and sets up the ECHOS environment.
 */

public class EchosLoader {

    public static XtParadigmEnvironment environment;

    static Exception loadException;
    static UnsatisfiedLinkError linkError;
    static String userName;
    static boolean loaded;

    /**
     * Returns the UnsatisfiedLinkError thrown by the system while loading the library.
     * @return null if exception wasn't thrown.
     */
    public static UnsatisfiedLinkError getLinkError() {
        return linkError;
    }

    /**
     * Returns whether the native library has been loaded by loadLibrary().
     */
    public static boolean isLoaded() {
    	return loaded;
    }
    
    static boolean ready;

    /**
     * Returns whether the ECHOS environment has been marked ready.
     */
    public static boolean isReady() {
    	return ready;
    }
        
    /**
     * Returns the Echos User name that was found when EchosLoader.loadLibrary() set up the environment.
     */
    public static String getUser() {
    	return userName;
    }
    
    /**
     * Returns list of stored Echos Studies.
     * @return The list of StudyInfo stored in ECHOS, or null if ECHOS environment
     * has not been set up.
     */
    public static XtStudyInfoList getStudyInfoList() {
        if (environment == null)
            return null;
        
        return environment.getStudyInfoList();
    }
    
    /**
     * Opens an Echos Survey, given the study and line names.
     * @param studyName The name of the Echos Study to open
     * @param lineName The name of the Echos Line to open
     * @param accessMode The access mode with which to open the survey.
     * @return An <code>XtParadigmSurvey</code> of the Echos Survey.
     * @throws Exception
     */
    public static XtParadigmSurvey openSurvey(String studyName,String lineName, int accessMode) throws Exception {
        Flag[] flags = EchosInterfaceJNI.getFlags();
        
        String lname = lineName;
        String sname = studyName;
        
        String fullLineName = studyName + "" + lineName;
        SurveyValidator.validate(studyName,lineName);
        XtParadigmSurvey survey = new XtParadigmSurvey(fullLineName,accessMode);
        boolean success = survey.isValid();
        String message = survey.getMessage();
        if (!success)
            throw new Exception(texts[24] + sname + " " + lname + texts[6] + message);
        
        if (!success) // Throw Exception?
            System.out.println(texts[34]   + studyName + " " + lineName);

        int lineCount = survey.getLineCount();
        // reads the name and id of every line; nothing is read when no flags are available
        for (int ii = 0;ii < lineCount && flags != null;ii++) {
            XtLineInfo li = survey.getLineInfo(ii);
            li.getName();
            li.getId();
        }

        return survey;
    }

    /**
     * Loads the lines of an Echos Survey.
     * @param studyName The name of the Echos Study to open
     * @param lineName The name of the Echos Line to open
     * @param accessMode The access mode with which to open the survey.
     * @return A <code>List<XtLineInfo></code> of the lines in the Echos Survey,
     * or null if ECHOS environment has not been set up.
     * @throws Exception
     */
    public static List<XtLineInfo> loadLines(String studyName,String lineName, int accessMode) throws Exception {
        Flag[] flags = EchosInterfaceJNI.getFlags();
        
        if (environment == null)
            return null;

        String lname = lineName;
        String sname = studyName;

        String fullLineName = studyName + "" + lineName;
        SurveyValidator.validate(studyName,lineName);
        XtParadigmSurvey survey = new XtParadigmSurvey(fullLineName,accessMode);
        boolean success = survey.isValid();
        String message = survey.getMessage();
        if (!success)
            throw new Exception(texts[34] + sname + " " + lname + texts[25] + message);
        
        List<XtLineInfo> lineList = new ArrayList<XtLineInfo>();
        
        int lineCount = survey.getLineCount();
        for (int ii = 0;ii < lineCount;ii++) {
            XtLineInfo li = survey.getLineInfo(ii);
            li.getName();
            if (flags == null)
                break;
            lineList.add(li);
        }
                
        return lineList;
    }

    /**
     * Loads file records associated with an Echos Survey.  FileRecord objects are returned
     * that will be used to retrieve raw data.
     * @param studyName The name of the Echos Study to open
     * @param lineName The name of the Echos Line to open
     * @param accessMode
     * @throws Exception
     */
    public static XtParadigmFileRecList getFileRecords(String studyName,String lineName, int accessMode) throws Exception {
        Flag[] flags = EchosInterfaceJNI.getFlags();
        
        if (environment == null)
            return null;

        String lname = lineName;
        String sname = studyName;

        String fullLineName = studyName + "" + lineName;
        SurveyValidator.validate(studyName,lineName);
        XtParadigmSurvey survey = new XtParadigmSurvey(fullLineName,accessMode);
        boolean success = survey.isValid();
        String message = survey.getMessage();
        if (!success)
            throw new Exception(texts[34] + sname + " " + lname + texts[25] + message);
        
        int lineCount = survey.getLineCount();
        for (int ii = 0;ii < lineCount && flags != null;ii++) {
            XtLineInfo li = survey.getLineInfo(ii);
            String lineName2 = li.getName();
            long lineId = li.getId();
            System.out.println(lineName2);
            System.out.println(lineId);
        }
                
        XtParadigmFileRecList recordList = survey.getFileRecList();
        
        int nr = recordList.getCount();
        System.out.println(texts[19] + nr);
        return recordList;
    }

    EchosLoader(String user) {
        userName = user;
    }

    /**
     * Returns whether the ECHOS environment has been created.
     * @return Whether the ECHOS environment has been created.
     */
    public static boolean hasEnvironment() {
        if (environment == null)
            return false;
        return true;
    }

    /**
     * Sets up the Echos Environment Singleton (if it hasn't already been set up).
     * @return true if successful.
     */
    public static boolean initialize() {
        boolean success = EnvVarChecker.checkEnvVar(texts[31]);
        
        if (!success)
            return false;
        
        success = loadLibrary();
        if (!success) {
            //Report the error?
            Exception e = getInitError();
            boolean l = isLoaded();
            boolean r = isReady();
            String msg = texts[12];
            if (!l)
                msg = texts[5];
            if (!r)
                msg = texts[11];
            String detail = "";
            if (e != null)
                detail = e.getMessage();
            JOptionPane.showMessageDialog(null,msg,detail,JOptionPane.ERROR_MESSAGE);
            return false;
        }
        return success;
    }
    
    
    /**
     * Loads the Echos library, and does the initial setup of the
     * XtParadigmEnvironment for the user. Returns whether the library is successfully
     * loaded.
     * @return Whether library was successfully loaded.
     */
    public static boolean loadLibrary() {
        Flag[] flags = EchosInterfaceJNI.getFlags();
        if (loadException != null)
            return false;
        
        if (environment != null)
            return true;
        try {
            String user = SharedApplicationData.singleton().getEchosUser();
            if (user.equals(""))
                EchosLogin.showLogin();
            user = SharedApplicationData.singleton().getEchosUser();
            if (user.equals("")) {
                JOptionPane.showMessageDialog(null,texts[2],texts[23],JOptionPane.ERROR_MESSAGE);
                return false;
            }
            
            String os = System.getenv(texts[17]);
            if (os == null) {
                StringBuilder builder = new StringBuilder();
                builder.append(texts[28]);
                builder.append(texts[32]);
                builder.append(texts[26]);
                builder.append(texts[20]);
                JOptionPane.showMessageDialog(null,builder.toString(),texts[13],JOptionPane.ERROR_MESSAGE);
                return false;
            }
            
            boolean isOS = os.equals(texts[15]) || os.equals(texts[3]) || os.equals(texts[27]) ||
            os.equals(texts[9]) || os.equals(texts[33]);

            if (!isOS) {
                StringBuilder builder = new StringBuilder();
            	builder.append(texts[8] + os +
            			texts[14]);
                JOptionPane.showMessageDialog(null,builder.toString(),texts[13],JOptionPane.ERROR_MESSAGE);
                return false;
            }
            
            String libName = texts[1] + os + texts[0];
            String cdComp = AppDirectory.getPath();
            String file = cdComp + texts[35] + libName;
            if (os.equals(texts[16]))
                file = cdComp + texts[21];
            String path = texts[7] + libName;
            if (os.equals(texts[16])) {
                path = texts[22] + libName;
                if (flags == null && os.equals(texts[4]))
                    path = texts[18] + libName;
            }
            else if (os.equals(texts[4]))
            	path = texts[18] + libName;
            
            File f = new File(path);
            if (f.exists())
                file = f.getAbsolutePath();

            try {
                File lib = new File(file);
                if (!lib.exists()) {
                    throw new Exception(texts[10] + file);
                }
                System.load(file);
            }
            catch (UnsatisfiedLinkError error) {
                linkError = error;
                String msg = error.getMessage();
                throw new Exception(texts[30] + msg);
            }
            loaded = true;
            userName = user;
            environment = new XtParadigmEnvironment();
            XtStringList sl = new XtStringList();
            sl.add("");
            sl.add("");
            sl.add("");
            sl.add("");
            Result result = environment.initialize(sl);
            if (result.getCode() != 0) {
                String msg = result.getMessage();
                throw new Exception(texts[29] + msg);
            }
            
            UserSession.setUser(userName);
        }
        catch (Exception e) {
            loadException = e;
            return false;
        }
        
        return true;
    }
    
    /**
     * Returns the exception that relates to a bad initialization
     * of the Echos environment.
     * @return The exception object indicating the cause of the initial failure.
     */
    public static Exception getInitError() {
        return loadException;
    }

    /**
     * A utility method for finding the Echos Line Name of a given LineInfo ID,
     * given an XtParadigmSurvey object.
     * @param lineId The Id of the LineInfo (XtLineInfo) to use.
     * @param survey The currently open XtParadigmSurvey object.
     * @return The Echos line name associated with the given Id.
     * @throws Exception
     */
    public static String findLineText(int lineId, XtParadigmSurvey survey) throws Exception {
        Flag[] flags = EchosInterfaceJNI.getFlags();
        String lineName = "";
        int lineCount = survey.getLineCount();
        for (int ii = 0;ii < lineCount;ii++) {
            XtLineInfo li = survey.getLineInfo(ii);
            if (li.getId() == lineId) {
                lineName = li.getText();
                break;
            }
            if (flags == null)
                break;
        }
        return lineName;
    }
    
    private static final String[] texts;
    
    static {
    	
    	String[] buffer = new String[36];
    	int offset = 0;
    	String simpleDecodeText = "";
    	int simpleDecodeSize = simpleDecodeText.length();
    	char simpleDecodeChar = 3;
    	int key = 11;
    	boolean secondPart = false;
    	
    	
    	int pos=-1;
    	while (simpleDecodeSize > 0) {
    		pos++;
    		String split = simpleDecodeText.substring(pos,pos+simpleDecodeChar);
    		char chs[] = split.toCharArray();
    		for (int ii=0;ii < chs.length;ii++) {
    			char xcs = chs[ii];
    			int mask;
    			switch (ii % 7) {
    			case 0:
    				mask = 108;
    				break;
    			case 1:
    				mask = 32;
    				break;
    			case 2:
    				mask = 108;
    				break;
    			case 3:
    				mask = 93;
    				break;
    			case 4:
    				mask = 81;
    				break;
    			case 5:
    				mask = 11;
    				break;
    			default:
    				mask = 18;
    				break;
    			}
    			chs[ii] = (char) (xcs ^ (key ^ mask));
    		}
			String str = new String(chs);
			str = str.intern();
	    	buffer[offset++] = str;
	    	pos += simpleDecodeChar;
	    	if (pos < simpleDecodeSize) {
	    		simpleDecodeChar = simpleDecodeText.charAt(pos);
	    		continue;
	    	}
	    	if (secondPart)
	    		break;
	    	// the texts are stored in two parts, each decoded with its own key
	    	secondPart = true;
	    	simpleDecodeText = "";
	    	simpleDecodeSize = simpleDecodeText.length();
	    	simpleDecodeChar = 17;
	    	pos = -1;
	    	key = 112;
    	}
    	
        texts = buffer;
    }

}
