/*
 * A plain mutable pair with no logic; the no-argument constructor starts at a shot with no row
 * selected (-1).
 */
package com.BrasaLin.Windows.Refraction.DelayTime.ModelWizard;

/** The station selected in a delay-time model: a shot or a receiver, by its row in the station table. */
public class CellPosition {
	/** true for a shot, false for a receiver */
	public boolean isShot = true;
	/** row of the station in its table; -1 while none is selected */
	public int index = -1;

	public CellPosition() {
	}

	public CellPosition(boolean isShot, int index) {
		this.isShot = isShot;
		this.index = index;
	}
}
