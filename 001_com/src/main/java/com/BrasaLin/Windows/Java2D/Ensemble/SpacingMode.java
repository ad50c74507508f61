package com.BrasaLin.Windows.Java2D.Ensemble;

/**
 * How the traces of a gather are placed along the horizontal axis.
 */
public enum SpacingMode
{
	/** one unit per shown trace, in trace order */
	UniformSpacing,
	/** at the value of a trace header entry (offset, station, ...) */
	TraceHeader
}
