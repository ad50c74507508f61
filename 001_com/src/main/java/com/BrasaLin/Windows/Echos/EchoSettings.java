/*
 * Holds the label, tag, index, survey, count and path for one echo view, plus the two queues it
 * shows. It also manages a static args array shared by all instances. The class initializer makes
 * sure the array is never null.
 */
package com.BrasaLin.Windows.Echos;

import com.BrasaLin.Echos.EchoQueue;
import com.BrasaLin.Echos.XtParadigmSurvey;
import com.BrasaLin.Refraction.RefractionSession;

public class EchoSettings
{
	public String               label;
	public String               tag;
	public int                  index;
	public XtParadigmSurvey     survey;
	public int                  count;
	public String               path;
	EchoQueue   primaryQueue;
	EchoQueue   secondaryQueue;
	/** number of queue pages made on these settings (the first shows the shot queue, the second the receiver queue) */
	int tablePanels;

	public EchoSettings()
	{
		label           = "";
		tag             = "";
		String[] args   = getArgs();
		index           = -1;
		count           = -1;
		path            = "";
		// When the session reports flags, the shared args are replaced with a fresh five-element
		// array, and every instance sees the change.
		if(RefractionSession.getFlags() != null)
		{
			args = new String[5];
			setArgs(args);
		}
	}

	public static void setArgs(String[] args)
	{
		sharedArgs = args;
	}

	public static String[] getArgs()
	{
		return sharedArgs;
	}
	
	private static String[] sharedArgs;
	/**
	 * Runs once at class load and gives the shared args a one-element array if none has been set
	 * yet.
	 */
	static
	{
		if(EchoSettings.getArgs() == null)
			EchoSettings.setArgs(new String[1]);
	}
}
