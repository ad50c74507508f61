package com.solvofen.omega.io;

import com.SoldeBex.Plugins.IPluginConfigService;
import com.SoldeBex.Shared.ExceptionMonitor;

public class OmegaIoServer implements IPluginConfigService {
	
	protected boolean initialized = false;
	private static int[] values;	

    static {
			  int[] iArray = new int[1];
    	      int decodedCount  = 0; //number of decoded strings
    	      String[] decodedStrings = new String[5]; //returned decoded strings
    	      String string = ""; //encoded string ""
    	      int stringLength = string.length();
    	      int blockLength = 11; //number of encoded chars that build one decoded string
    	      
    	      // ------------------------
    	      // True decryption loop
    	      // ------------------------
    	      
    	      // Store the int array
    	      setValues(iArray);
    	      
    	      int currentLocation = -1;
    	      
    	      outer:
    	      while (true) {
    	          if (stringLength == 0) { messages = decodedStrings; break; }
    	          int n = 83; 
    	          
    	          currentLocation++;
    	          
    	          String currentSnippet = string.substring(currentLocation, currentLocation + blockLength); 
    	          
    	          // -1 while decoding the first encoded string, 0 while decoding the second one
    	          int stage = -1;
    	          
    	          while (true) {
	    	          char[] codeChars = currentSnippet.toCharArray();
	    	          int n6 = codeChars.length;
	    	          for (int index = 0; n6 > index; ++index) {
	    	              char char1 = codeChars[index];
	    	              int n7;
	    	              switch (index % 7) {
	    	                  case 0: {
	    	                      n7 = 38;
	    	                      break;
	    	                  }
	    	                  case 1: {
	    	                      n7 = 6;
	    	                      break;
	    	                  }
	    	                  case 2: {
	    	                      n7 = 37;
	    	                      break;
	    	                  }
	    	                  case 3: {
	    	                      n7 = 95;
	    	                      break;
	    	                  }
	    	                  case 4: {
	    	                      n7 = 10;
	    	                      break;
	    	                  }
	    	                  case 5: {
	    	                      n7 = 60;
	    	                      break;
	    	                  }
	    	                  default: {
	    	                      n7 = 105;
	    	                      break;
	    	                  }
	    	              }
	    	              codeChars[index] = (char)(char1 ^ (n ^ n7));
	    	          }
	    	          
	    	          String result = new String(codeChars).intern();
	    	          
	    	          switch (stage) {
	    	              case 0: {
			                  decodedStrings[decodedCount++] = result;
			                  
			                  //check if iteration either has to go on or is finished
			                  if ((currentLocation += blockLength) < stringLength) {
			            	      blockLength = string.charAt(currentLocation);
			            	      break;
			                  }
			                  
			                  // ------------------------
			                  // Decryption loop finished
			                  // ------------------------
			                  
			                  messages = decodedStrings;
			                  final String libraryName = OmegaIoServer.messages[3];
			                  System.out.println(OmegaIoServer.messages[1]);
			                  System.loadLibrary(libraryName + OmegaIoServer.messages[0]);
			                  System.out.println(OmegaIoServer.messages[2]);
			                  break outer;
	    	              }
	    	              default: {
			                  decodedStrings[decodedCount++] = result;
			                  
			                  //check if iteration either has to go on or switches to the second encoded string
			                  if ((currentLocation += blockLength) < stringLength) {
			            	      blockLength = string.charAt(currentLocation);
			            	      continue outer;
			                  }
			                  string = "";
			                  stringLength = "".length();
			                  blockLength = 5;
			                  currentLocation = -1;
			                  break;
	    	              }
	    	          }
	    	          
	    	          n = 64;
	    	          currentLocation++;
	    	          currentSnippet = string.substring(currentLocation, currentLocation + blockLength);
	    	          stage = 0;
				  } 						
    	      }     	      
    }

	
	public OmegaIoServer() {

		try {
			System.out.println(messages[4]);
			initialized = true;
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}

	/**
	 * Starts the native I/O server.
	 * 
	 * @return <i>true</i> if the native start call reported success
	 */
	public boolean start() {
		try {
			if (!initialized)
				return false;

			int ret = start0();
			if (ret != 1) {
				return false;
			} else {
				return true;
			}

		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
			return false;
		}
	}

	/**
	 * Stops the native I/O server.
	 * 
	 * @return <i>true</i> if the native stop call reported success
	 */
	public boolean stop() {
		try {
			if (!initialized)
				return false;

			int ret = stop0();

			if (ret != 1) {
				return false;
			} else {
				return true;
			}

		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
			return false;
		}

	}

	/**
	 * Checks configuration by starting, running and stopping the server.
	 * 
	 * @return <i>true</i> to indicate configuration check is successful
	 */
	public boolean checkConfig() {

		try {
			if (!initialized)
				return false;

			// start
			if (!start()) {
				return false;
			}
			// run
			if (!run()) {
				return false;
			}

			// stop
			if (!stop()) {
				return false;
			}

		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
			return false;
		}

		return true;
	}

	/**
	 * Resets configuration by stopping and restarting the server.
	 * 
	 * @return <i>true</i> if the restart was successful
	 */
	public boolean reset() {

		try {
			if (!initialized)
				return false;

			stop();
			return start();

		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
			return false;
		}

	}

	/**
	 * Runs the native I/O server.
	 * 
	 * @return <i>true</i> if the native run call reported success
	 */
	public boolean run() {
		try {
			if (!initialized)
				return false;

			int ret = run0();

			if (ret != 1) {
				return false;
			} else {
				return true;
			}

		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
			return false;
		}
	}

	private static Exception passThrough(Exception passThrough) {
		return passThrough;
	}

	private static native int start0()
			throws Exception;

	private static native int stop0()
			throws Exception;

	private static native int run0() throws Exception;

	public static void setValues(int[] values) {
		OmegaIoServer.values = values;
	}

	public static int[] getValues() {
		return OmegaIoServer.values;
	}

	private static final String[] messages;

}
