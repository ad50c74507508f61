/*
 * Serves as the single shared entry point for a job system. Queue, listener and run calls go to
 * one JobClient, which is created on first use and rooted in the home directory; failures are
 * passed to ExceptionMonitor rather than thrown. Per-job file paths are built under that home
 * directory. A job is launched by loading its data record and log, creating its class by
 * reflection and starting it on a JobThread held in the task registry. Call setCustomHomeDir
 * before the first client call, because the client keeps whatever home directory it was built
 * with.
 */
package com.BrasaLin.Job;

import com.SoldeBex.Data.ParameterTree;
import com.SoldeBex.Shared.ClassNames;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.SharedApplicationData;
import com.SoldeBex.Tools.Tools_FileSystem;

import java.io.File;
import java.util.ArrayList;
import java.util.UUID;

public class JobManager
{

  /**
   * Created on the first getInstance call and never replaced.
   */
  static JobManager instance = null;

  // Settings
  String folder = "";
  String name = "";

  // State
  String filePath = "";
  boolean found = false;
  /**
   * Holds the error from the last failed locate; a later successful locate does not clear it.
   */
  Exception lastError = null;

  // Paths
  String customHomeDir = "";
  String workDir = "";

  // Task Registry
  TaskRegistry runningTasks = new TaskRegistry();

  // Client
  JobClient client = null;

  private static final String[] strings;

  static {
    // The table must be filled before label is assigned from entry 16, so these two lines keep
    // this order.
    strings = _construct_strings();
    label = strings[16];
  }

  JobManager()
  {
    super();
  }

  public static JobManager getInstance()
  {
    // Lazy creation with no locking, so two threads calling this at the same moment can each
    // create an instance.
    if ( JobManager.instance == null ) {
      JobManager.instance = new JobManager();
    }
    return JobManager.instance;
  }

  public void submit( JobRequest request )
  {
    try {
      getClient().enqueue( request );
    }
    catch ( Exception ex ) {
      ExceptionMonitor.add( ex );
    }
  }

  public void cancel( JobRequest request )
  {
    try {
      getClient().dequeue( request );
    }
    catch ( Exception ex ) {
      ExceptionMonitor.add( ex );
    }
  }

  public void attach( String jobName,JobListener listener )
  {
    try {
      getClient().attachListener( jobName,listener );
    }
    catch ( Exception ex ) {
      ExceptionMonitor.add( ex );
    }
  }

  /**
   * A false result can also mean that the client could not be reached, because errors are logged
   * and then false is returned.
   */
  public boolean isQueued( JobRequest request )
  {
    try {
      return getClient().isEnqueued( request );
    }
    catch ( Exception ex ) {
      ExceptionMonitor.add( ex );
    }
    return false;
  }

  /**
   * Like isQueued, a client failure returns false, so false alone does not mean "not attached".
   */
  public boolean hasAttached( String jobName,JobListener listener )
  {
    try {
      return getClient().hasListener( jobName,listener );
    }
    catch ( Exception ex ) {
      ExceptionMonitor.add( ex );
    }
    return false;
  }

  public void dispatch( JobListener listener )
  {
    try {
      getClient().dispatch( listener );
    }
    catch ( Exception ex ) {
      ExceptionMonitor.add( ex );
    }
  }

  public TaskTracker getTasks()
  {
    // Returns the live registry itself, so callers see tasks as launch adds them.
    return this.runningTasks;
  }

  /**
   * Builds the client once from getHomeDir, which may create that directory. A failure there
   * reaches the caller, and client stays null so the next call tries again.
   */
  public JobClient getClient()
  throws Exception
  {
    try {
      if ( this.client == null ) {
        this.client = new JobClient( this.getHomeDir() );
      }
    }
    catch ( Exception ex ) {
      throw ex;
    }
    return this.client;
  }

  /**
   * A null list does nothing. Each run failure is logged inside run, so it does not stop the loop.
   */
  public void runAll( ArrayList<String> names )
  {
    String _dir_ = JobRecord.getBaseDirectory();
    try {
      if ( names == null ) {
        return;
      }
      int count = 0;
      while ( count < names.size() ) {
        String name = names.get( count );
        try {
          this.run( name );
        }
        catch ( Exception ex ) {
          throw ex;
        }
        count++;
        if ( _dir_ != null ) {
          return;
        }
      }
    }
    catch ( Exception ex ) {
      ExceptionMonitor.add( ex );
    }
  }

  public void run( String name )
  {
    try {
      this.getClient().runJob( name );
    }
    catch ( Exception ex ) {
      ExceptionMonitor.add( ex );
    }
  }

  /**
   * Returns null when the client cannot be reached or fetchRecord fails.
   */
  public JobRecord fetchResult( String name )
  {
    JobRecord record = null;
    try {
      record = this.getClient().fetchRecord( name );
    }
    catch ( Exception ex ) {
      ExceptionMonitor.add( ex );
    }
    return record;
  }

  /**
   * On failure an empty list is returned, so callers never get null from the error path.
   */
  public ArrayList<String> listFiles( JobFilter filter )
  {
    ArrayList<String> list = null;
    try {
      list = this.getClient().listFiles( filter );
    }
    catch ( Exception ex ) {
      list = new ArrayList<String>();
      ExceptionMonitor.add( ex );
    }
    return list;
  }

  public ArrayList<String> listAll()
  {
    ArrayList<String> list = new ArrayList<String>();
    try {
      list = this.getClient().listAll();
    }
    catch ( Exception ex ) {
      list = new ArrayList<String>();
      ExceptionMonitor.add( ex );
    }
    return list;
  }

  /**
   * Both the data file and the log file must already exist under the home directory before any
   * class is loaded. The class is found by mapping classLabel through ClassNames.resolve and then
   * built with its no-argument constructor. Instances that are not JobBase are rejected before any
   * thread starts.
   */
  public void launch( String name,String classLabel )
  throws Exception
  {
    String dataPath = this.getDataPath( name );
    String logPath = this.getLogPath( name );

    File checkDataFile = new File( dataPath );
    File checkLogFile = new File( logPath );
    if ( !checkDataFile.exists() ) {
      Exception ex = new Exception( strings[15] + name );
      throw ex;
    }
    if ( !checkLogFile.exists() ) {
      Exception ex = new Exception( strings[17] + name );
      throw ex;
    }

    // Data Record
    JobRecord record = JobRecord.load( dataPath );

    // Log
    ParameterTree log = new ParameterTree();
    log.read( logPath );

    // Class
    Class<?> someClass = Class.forName( ClassNames.resolve( classLabel ) );
    Object object = someClass.newInstance();
    if ( ! ( object instanceof JobBase ) ) {
      Exception ex = new Exception( strings[4] + classLabel + "" );
      throw ex;
    }
    JobBase job = (JobBase)object;

    // Start
    JobThread thread = new JobThread( job,log,record,dataPath );
    // The thread is registered before it starts, so it is already tracked while it runs.
    this.runningTasks.add( thread );
    thread.start();
  }

  /**
   * Each path getter joins the home directory, the separator, the job name and a fixed suffix.
   * Because getHomeDir is called each time, this may create the home directory as a side effect.
   */
  public String getSettingsPath( String name )
    throws Exception
  {
    String path;
    String dir = this.getHomeDir();
    path = dir + File.separator + name + strings[18];
    return path;
  }

  public String getDataPath( String name )
    throws Exception
  {
    String path;
    String dir = this.getHomeDir();
    path = dir + File.separator + name + strings[13];
    return path;
  }

  public String getLogPath( String name )
    throws Exception
  {
    String path;
    String dir = this.getHomeDir();
    path = dir + File.separator + name + strings[5];
    return path;
  }

  public String getCachePath( String name )
    throws Exception
  {
    String path;
    String dir = this.getHomeDir();
    path = dir + File.separator + name + strings[6];
    return path;
  }

  /**
   * The directory is created before the field is assigned, so if mkdirs fails the previous work
   * directory stays in place.
   */
  public void setWorkDir( String path )
    throws Exception
  {
    File dir = new File( path );
    try {
      if ( !dir.exists() ) {
        if ( !dir.mkdirs() ) {
          Exception ex = new Exception( strings[2] + path );
          throw ex;
        }
      }
    }
    catch ( Exception ex ) {
      throw ex;
    }
    this.workDir = path;
  }

  /**
   * An explicit work directory is recreated if it has been deleted since it was set. Otherwise a
   * fixed subfolder of the shared application home is used and created when needed.
   */
  public String getWorkDir()
    throws Exception
  {
    String path;
    if ( !this.workDir.equals( "" ) ) {
      File dir = new File( this.workDir );
      try {
        if ( !dir.exists() ) {
          if ( !dir.mkdirs() ) {
            String _wd_ = this.workDir;
            Exception ex = new Exception( strings[10] + _wd_ );
            throw ex;
          }
        }
      }
      catch ( Exception ex ) {
        throw ex;
      }
      return this.workDir;
    }
    else {
      String dir = SharedApplicationData.singleton().homeDirectory();
      path = dir + File.separator + strings[3];
      File file = new File( path );
      try {
        if ( !file.exists() ) {
          if ( !file.mkdirs() ) {
            Exception ex = new Exception( strings[2] + path );
            throw ex;
          }
        }
      }
      catch ( Exception ex ) {
        throw ex;
      }
    }
    return path;
  }

  /**
   * customHomeDir, when non-empty, replaces the shared home. A fixed subfolder is always added to
   * it, and that folder is created if missing.
   */
  String getHomeDir()
    throws Exception
  {
    String path;
    String dir = SharedApplicationData.singleton().homeDirectory();
    if ( !this.customHomeDir.equals( "" ) ) {
      dir = this.customHomeDir;
    }
    path = dir + File.separator + strings[14];
    File file = new File( path );
    try {
      if ( !file.exists() ) {
        if ( !file.mkdirs() ) {
          Exception ex = new Exception( strings[2] + path );
          throw ex;
        }
      }
    }
    catch ( Exception ex ) {
      throw ex;
    }
    return path;
  }

  /**
   * The array is read as key and value pairs, with the value being the next element. rank moves
   * forward one step at a time, so {a, b, c} checks the pairs (a, b) and (b, c). A key in the last
   * position has no value and is never matched. A null or one-element array returns "".
   */
  public String getSourceOption( String[] array )
  {
    String _dir_ = JobRecord.getBaseDirectory();
    String result = "";
    if ( array == null ) {
      return result;
    }
    int rank = 0;
    while ( rank < array.length - 1 ) {
      String key = array[ rank ];
      String data = array[ rank + 1 ];
      if ( _dir_ == null ) {
        if ( key.equals( strings[7] ) ) {
          return data;
        }
      }
      else {
        return key;
      }
      if ( _dir_ == null ) {
        rank++;
      }
      else {
        break;
      }
    }
    return result;
  }

  public String getConfigOption( String[] array )
  {
    String _dir_ = JobRecord.getBaseDirectory();
    String result = "";
    if ( array == null ) {
      return result;
    }
    int rank = 0;
    while ( rank < array.length - 1 ) {
      String key = array[ rank ];
      String data = array[ rank + 1 ];
      if ( _dir_ == null ) {
        if ( key.equals( strings[9] ) ) {
          return data;
        }
      }
      else {
        return key;
      }
      if ( _dir_ == null ) {
        rank++;
      }
      else {
        break;
      }
    }
    return result;
  }

  public String getNameOption( String[] array )
  {
    String _dir_ = JobRecord.getBaseDirectory();
    String result = "";
    if ( array == null ) {
      return result;
    }
    int rank = 0;
    while ( rank < array.length - 1 ) {
      String key = array[ rank ];
      String data = array[ rank + 1 ];
      if ( _dir_ == null ) {
        if ( key.equals( strings[11] ) ) {
          return data;
        }
      }
      else {
        return key;
      }
      if ( _dir_ == null ) {
        rank++;
      }
      else {
        break;
      }
    }
    return result;
  }

  /**
   * True only when both the name option and the config option are found and non-empty.
   */
  public boolean hasRequiredOptions( String[] array )
  {
    boolean result = false;
    try {
      String name = this.getNameOption( array );
      String config = this.getConfigOption( array );
      try {
        if ( name.equals( "" ) || config.equals( "" ) ) {
          return result;
        }
        else {
          result = true;
        }
      }
      catch ( Exception ex ) {
        throw ex;
      }
    }
    catch ( Exception ex ) {
      ex.printStackTrace();
    }
    return result;
  }

  /**
   * The config option value is passed as launch's job name, used to build the file paths, and the
   * name option value is passed as its class label.
   */
  public void applyOptions( String[] array )
  {
    try {
      String name = this.getNameOption( array );
      String config = this.getConfigOption( array );
      String source = this.getSourceOption( array );
      try {
        // A source value of a single character is ignored, as is an empty one.
        if ( source.length() > 1 ) {
          ExceptionMonitor.instance().setPath( source );
        }
      }
      catch ( Exception ex ) {
        throw ex;
      }
      this.launch( config,name );
    }
    catch ( Exception ex ) {
      ex.printStackTrace();
    }
  }

  public void setCustomHomeDir( String path )
  {
    this.customHomeDir = path;
  }

  public String getCustomHomeDir()
  {
    return this.customHomeDir;
  }

  /**
   * Looks first for folder/name, then for name inside a fixed subfolder of folder's grandparent.
   * found is reset first, so a miss leaves it false and stores a descriptive error in lastError.
   */
  public void locate( String folder,String name )
  {
    try {
      this.found = false;
      String path = folder + File.separator + name;
      File dir1 = new File( folder );
      File input = new File( path );
      if ( input.exists() ) {
        this.name = name;
        this.folder = folder;
        this.filePath = path;
        this.found = true;
        return;
      }
      // If folder has no parent or grandparent, getParentFile returns null and the next call
      // throws NullPointerException. The catch records that exception in lastError and throws it
      // again.
      File dir2 = dir1.getParentFile();
      File dir3 = dir2.getParentFile();
      String tmp = dir3.getPath();
      tmp = tmp + File.separator + strings[8];
      path = tmp + File.separator + name;
      input = new File( path );
      if ( input.exists() ) {
        this.name = name;
        this.folder = folder;
        this.filePath = path;
        this.found = true;
        return;
      }
      this.lastError = new Exception( strings[0] + name + strings[1] + folder );
    }
    catch ( Exception ex ) {
      this.lastError = ex;
      throw ex;
    }
  }

  public String createTempDir()
  {
    try {
      // Each call makes a new subdirectory named by a random UUID under the work directory; on
      // failure a fixed table string is returned instead of a path.
      return Tools_FileSystem.confirmSubDirectoryExists( this.getWorkDir(),UUID.randomUUID().toString() );
    }
    catch ( Exception ex ) {
      ExceptionMonitor.add( ex );
    }
    return strings[12];
  }

  public static final String label;

  // Decodes the string table in two parts, each made of length-prefixed XOR-masked chunks
  private static String[] _construct_strings() {
    String[] table = new String[19];
    int _idx_ = 0;
    String str = "";
    int len = "".length();
    char chunk = '\u0011';
    int idx = -1;
    int key = 79;
    boolean lastPart = false;
    while (len > 0) {
      idx++;
      // Each chunk's length is held in the character just before it. After a chunk is read, idx
      // moves past it, and the next character gives the following chunk's length.
      String segment = str.substring( idx,idx + chunk );
      char[] chars = segment.toCharArray();
      int count = chars.length;
      for ( int ii = 0; ii < count; ii++ ) {
        int mask;
        // The mask repeats every 7 characters, so positions 0, 7 and 14 all use 19. Each character
        // is XORed with key ^ mask.
        switch ( ii % 7 ) {
          case 0:
            mask = 19;
            break;
          case 1:
            mask = 36;
            break;
          case 2:
            mask = 54;
            break;
          case 3:
            mask = 116;
            break;
          case 4:
            mask = 10;
            break;
          case 5:
            mask = 45;
            break;
          default:
            mask = 32;
            break;
        }
        chars[ii] = (char)( chars[ii] ^ ( key ^ mask ) );
      }
      // Entries are stored in decoding order, which sets the indexes that strings[n] refers to
      // throughout the class.
      table[_idx_++] = new String( chars ).intern();
      if ( ( idx += chunk ) < len ) {
        chunk = str.charAt( idx );
        continue;
      }
      if ( lastPart ) {
        break;
      }
      // switch to the second encoded part
      str = "";
      len = "".length();
      chunk = '\u001e';
      idx = -1;
      key = 19;
      lastPart = true;
    }
    return table;
  }

}
