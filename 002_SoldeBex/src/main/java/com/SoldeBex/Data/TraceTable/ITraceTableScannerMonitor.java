package com.SoldeBex.Data.TraceTable;

/**
 * Hears how far a scan over the rows of a trace table is (the dialogs that run a scan show it in a progress bar).
 */
public interface ITraceTableScannerMonitor
{
	/** How far the scan is, in percent (0 to 100). */
	void setPercentDone(double percent);

	/** Text that tells what the scan is doing. */
	void setMessage(String message);
}
