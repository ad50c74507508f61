/*
 * Lists the four kinds of per-station value that a model layer holds. Each kind has a display name
 * and a short tag; toString gives the display name, so lists show it, and the tag is kept for
 * column names.
 */
package com.BrasaLin.Windows.Refraction.DelayTime.ModelWizard;

/**
 * The kinds of value that a layer (anchor) of a delay-time model holds per shot and per receiver: the elevation of
 * the layer's top, the layer's velocity, the delay time of a refracting layer and the layer's thickness.
 */
public enum NodeType {
	Elevation("Elevation", "elev"),
	Velocity("Velocity", "vel"),
	DelayTime("Delay time", "delay"),
	Thickness("Thickness", "thick");

	/** the name shown in trees and lists */
	public final String description;
	/** the short tag used in the column names of a saved model */
	public final String tag;

	NodeType(String description, String tag) {
		this.description = description;
		this.tag = tag;
	}

	@Override
	public String toString() {
		return description;
	}
}
