/*
 * Holds one static single-slot array; getSessions always returns that same array, so a value
 * written into its slot is seen by every caller.
 */
package com.BrasaLin.Windows.Refraction.DelayTime;

import com.BrasaLin.Refraction.RefractionSession;

/**
 * Control-flow guard of the delay-time dialogs (DelayTimeMenu, TraceScanDialog, ChannelVelocityDialog,
 * ApplyDelayTimeDialog): their normal path needs a non-null value.
 */
public class ApplicationRegistry
{
	private static final RefractionSession[] SESSIONS = new RefractionSession[1];

	public static RefractionSession[] getSessions()
	{
		return SESSIONS;
	}
}
