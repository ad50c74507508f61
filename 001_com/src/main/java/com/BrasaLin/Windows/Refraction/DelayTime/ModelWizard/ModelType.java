/*
 * Names the four roles a layer of a delay-time model can take. Each constant carries a display
 * text, and toString returns that text, so combo boxes and tables show it instead of the
 * constant's name.
 */
package com.BrasaLin.Windows.Refraction.DelayTime.ModelWizard;

/**
 * The role of one layer (anchor) of a delay-time model: a free layer (elevation, velocity and thickness given), a
 * refracting layer (also a delay time), the base (only a velocity: the half space under the model) or a layer whose
 * velocities come from an uphole survey.
 */
public enum ModelType {
	Free("Free layer"),
	Refracting("Refracting layer"),
	Base("Base"),
	UpholeSurvey("Uphole survey");

	/** the name shown in tables and combo boxes */
	public final String description;

	ModelType(String description) {
		this.description = description;
	}

	@Override
	public String toString() {
		return description;
	}
}
