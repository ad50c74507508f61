/*
 * Holds, as public mutable fields, the record of where one kind of a layer's values came from. A
 * new record starts disabled, with the project table as its source and all names empty.
 */
package com.BrasaLin.Windows.Refraction.DelayTime.ModelWizard;

/**
 * How the values of one kind (elevation, velocity, …) of a layer were obtained: the source panel, the name of the
 * column or model they came from, whether the values are valid, and for a table of points (x, y, value) the table
 * and its columns. {@link #getDefaults()} keeps the table and columns chosen last, offered the next time.
 */
public class TraceData {

	/**
	 * There is one shared instance for the whole program, and getDefaults returns this same object
	 * rather than a copy. Whatever a caller writes into it through the setters is therefore what
	 * the next caller of getDefaults sees.
	 */
	protected static final TraceData defaults = new TraceData();

	/** true when the values were filled from the source */
	public Boolean enabled = false;
	/** the kind of source */
	public PanelType panelType = PanelType.Database;
	/** the column (or model) the values were taken from; empty while none */
	public String name = "";
	/** table of points the values were gridded from (ASCII table source) */
	public String tableName = "";
	/** columns of the table: x, y and the value */
	public String xName = "";
	public String yName = "";
	public String zName = "";

	/** the table and columns chosen last */
	public static TraceData getDefaults() {
		return defaults;
	}

	public String getTableName() {
		return tableName;
	}

	public void setTableName(String tableName) {
		this.tableName = tableName;
	}

	public String getXName() {
		return xName;
	}

	public void setXName(String xName) {
		this.xName = xName;
	}

	public String getYName() {
		return yName;
	}

	public void setYName(String yName) {
		this.yName = yName;
	}
}
