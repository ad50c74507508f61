package com.BrasaLin.Windows.Refraction.DelayTime.ModelWizard;

/** Told when a delay-time model or one of its layers changes. */
public interface DelayModelListener {
	/**
	 * @param source  the model or the layer (anchor) that changed
	 * @param message what changed
	 */
	void onChange(Object source, String message);
}
