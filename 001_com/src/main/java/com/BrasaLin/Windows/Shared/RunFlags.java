/*
 * Four static getters that each return a fixed integer, which the widgets and dialogs named in the
 * comments read to pick their path.
 */
package com.BrasaLin.Windows.Shared;

/**
 * Predicate holder of the shared choice widgets and dialogs (the JDBC dialogs have their own
 * holder): each getter gives the value on which the widgets take their normal path.
 */
public class RunFlags
{
	/** ButtonChoiceDialog: every button is added */
	public static int getPrimary()
	{
		return 1;
	}

	/** InputFormDialog, ButtonChoiceDialog: every field / button is handled */
	public static int getSecondary()
	{
		return 0;
	}

	/** RadioChoiceWidget, TabbedPanelWidget */
	public static int enabledFlag()
	{
		return 0;
	}

	/** RadioChoiceWidget, TabbedPanelWidget */
	public static int activeFlag()
	{
		return 1;
	}
}
