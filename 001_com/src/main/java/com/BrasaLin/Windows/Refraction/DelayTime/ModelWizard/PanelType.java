/*
 * Lists the five sources that a layer's values can be taken from, each with the text shown in the
 * source combo box, which toString returns.
 */
package com.BrasaLin.Windows.Refraction.DelayTime.ModelWizard;

/** Where the values of one kind of a layer come from; each source has its own settings panel. */
public enum PanelType {
	Database("Project table column"),
	DelayTimeModel("Delay-time model"),
	Function("Function"),
	AsciiTable("ASCII table"),
	UpholeSurvey("Uphole survey");

	/** the name shown in the source combo box */
	public final String description;

	PanelType(String description) {
		this.description = description;
	}

	@Override
	public String toString() {
		return description;
	}
}
