package com.BrasaLin.Windows.Plugins;

/**
 * The plug-in side of a plug-in import page (ImportWizardPanel keeps one as a field). The plug-in itself is always
 * the current one of {@link com.SoldeBex.Plugins.PluginManager}; the holder carries no state of its own.
 */
public class PluginHolder {
}
