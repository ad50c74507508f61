package com.SoldeBex.Windows.Shared;

/**
 * Receives the progress of a long task (an action run in the background): how far it is and what it is doing.
 */
public interface IProgressMonitor
{
	/** How far the task is, in percent (0 to 100). */
	void setPercentDone(double percent);

	/** Text that describes the task as a whole. */
	void setDescription(String text);

	/** Text of the step the task is in. */
	void setMessage_Level1(String text);

	/** Text of the detail within the current step (e.g. the file or item being worked on). */
	void setMessage_Level2(String text);
}
