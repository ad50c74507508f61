/*
 * Wraps one layer so that a table cell can hold it; toString gives the layer's label, or an empty
 * string when no layer is set.
 */
package com.BrasaLin.Windows.Refraction.DelayTime.ModelWizard;

/**
 * A cell value of the layer table that stands for a layer of a model: editing it shows the model again.
 */
public class RowReference {

	protected final DelayAnchor row;

	public RowReference(DelayAnchor row) {
		this.row = row;
	}

	/** the layer the cell stands for */
	public DelayAnchor getRow() {
		return row;
	}

	@Override
	public String toString() {
		return row == null ? "" : row.getLabel();
	}
}
