/*
 * Collects one change of a delay-time model as plain public fields that the wizard pages set and
 * read, plus two methods that turn the choice into text. The constructor reads the open project's
 * layer count, so the column-group choice has an upper bound. getValueText renders the chosen
 * value according to selectedPage, and getSummary wraps that text in one sentence per action.
 * Nothing here checks the fields; valid and status are only carried.
 */
package com.BrasaLin.Refraction.DelayTime;

import com.BrasaLin.Refraction.RefractionSession;
import com.SoldeBex.Shared.PolygonUsage;

/**
 * What the delay-time wizards (Wizard.DelayTimeWizardPanel, DelayTimeChoicePage, DelayTimeColumnPanel and the
 * ModelWizard pages) choose for a change of a delay-time model: the action (leave the model, change the weathering
 * velocities or the elevations of a layer), the source of the values (a constant, a range, a rate, a column of the
 * station tables, a frequency band), where they apply (inside/outside the project polygon) and the layer or column
 * group they are written to. The pages fill it when they are left; {@link DelayTimeConfig} checks it before use.
 */
public class DelayTimeModel
{
	/** what is done to the model */
	public enum ModelAction
	{
		Nothing,
		ModifyWeathering,
		ModifyElevations
	}

	/**
	 * Nothing is the default, so a fresh model's summary says the model is left as it is.
	 */
	public ModelAction action = ModelAction.Nothing;

	/** heading and description of the change, shown on the pages */
	public String title = "";
	public String description = "";

	// choices of the action page
	public boolean weatheringOption;
	public boolean elevationOption;
	public boolean otherElevationOption;
	/** layer whose elevations change (0 = surface) */
	public int layerIndex;
	public boolean weatheringEnabled = true;
	public boolean elevationsEnabled = true;
	public boolean extraEnabled;
	public int elevationLevel;

	// names of the value pages (the card names of the wizards)
	public String valuePageName = "Constant value";
	public String rangePageName = "Range of values";
	public String ratePageName = "Rate";
	public String flagPageName = "Flag";
	public String sourcePageName = "Source column";
	public String frequencyPageName = "Frequency band";
	public String gainPage = "Gain";
	public String ratioPage = "Ratio";
	public String rangePage = "Range";
	public String modePage = "Mode";
	public String distancePage = "Distance";
	public String bandPage = "Band";
	/** the value page chosen */
	public String selectedPage = valuePageName;

	/** the session the model is made in (its polygon decides whether usages apply) */
	public RefractionSession settings;

	// the values
	public String sourceName = "";
	public String targetName = "";
	public String entryName = "";
	public String channel = "";
	public String source = "";
	public boolean useSource;
	public boolean useEntry;
	public boolean flagFirstSelected = true;
	public boolean firstMode = true;
	public double value;
	/**
	 * Each value has its own PolygonUsage, separate from the overall polygonUsage; all of them
	 * start as NotUsed.
	 */
	public PolygonUsage valueUsage = PolygonUsage.NotUsed;
	public double rangeStart;
	public double rangeEnd;
	public PolygonUsage rangeUsage = PolygonUsage.NotUsed;
	public double rate = 1000;
	public PolygonUsage rateUsage = PolygonUsage.NotUsed;
	public double delay = 1000;
	public PolygonUsage delayUsage = PolygonUsage.NotUsed;
	public double lower;
	public PolygonUsage lowerUsage = PolygonUsage.NotUsed;
	public double upper;
	public double gain;
	public PolygonUsage gainUsage = PolygonUsage.NotUsed;
	public double lowFrequency = 1000;
	public double highFrequency = 1000;
	public boolean extended;
	public int extendedLevel;
	/** where the values apply */
	public PolygonUsage polygonUsage = PolygonUsage.NotUsed;
	/** the stations chosen (names of the station tables' selection) */
	public String selection = "";

	// column group chosen: the type of value (first/second/third of each group) and the group (layer) index
	public String selectedType = "";
	public boolean useFirstType = true;
	public boolean useSecondType;
	public boolean useThirdType;
	public int groupIndex;
	/** number of column groups (layers) that can be chosen */
	public int shotCount;

	/** whether the choices are complete and {@link #status} tells no error */
	public boolean valid = true;
	/** 0 when the model can be applied, else the number of the first problem */
	public int status;

	/** a model whose column groups are the refractor layers of the open project (none without a project) */
	public DelayTimeModel()
	{
		try
		{
			// Without an open session shotCount stays 0, so no column group can be chosen; a
			// failure while reading the settings is reported and also leaves 0.
			if (RefractionSession.getInstance().isOpen())
				shotCount = RefractionSession.getDelayTimeSettings().getDelayTimeList().getLayerCount();
		}
		catch (Exception e)
		{
			com.SoldeBex.Shared.ExceptionMonitor.add(e);
		}
	}

	/** the value the change sets, as text (shown by the action page) */
	public String getValueText()
	{
		StringBuilder text = new StringBuilder();
		// A null or empty type adds nothing, and groupIndex 0 or below adds no layer part.
		if (selectedType != null && selectedType.length() > 0)
			text.append(selectedType);
		if (groupIndex > 0)
			text.append(text.length() > 0 ? ", " : "").append("layer ").append(groupIndex);
		// The separator depends on what came before: type "Velocity", groupIndex 2, the constant
		// page and value 1500 give "Velocity, layer 2: 1500.0", and with no type or group the same
		// choice gives "1500.0". Pages other than these four add no value text.
		if (selectedPage != null && selectedPage.equals(valuePageName))
			text.append(text.length() > 0 ? ": " : "").append(value);
		else if (selectedPage != null && selectedPage.equals(rangePageName))
			text.append(text.length() > 0 ? ": " : "").append(rangeStart).append(" to ").append(rangeEnd);
		else if (selectedPage != null && selectedPage.equals(ratePageName))
			text.append(text.length() > 0 ? ": " : "").append(rate);
		else if (selectedPage != null && selectedPage.equals(sourcePageName))
			text.append(text.length() > 0 ? ": " : "").append(sourceName);
		return text.toString();
	}

	/** one line that says what the change does */
	public String getSummary()
	{
		switch (action)
		{
			case ModifyWeathering:
				return "Weathering velocities are set from: " + getValueText();
			case ModifyElevations:
				// A layerIndex of 0 or below reads as the surface, so 0 gives "Elevations of the
				// surface are set from: ..." and 3 gives "Elevations of layer 3 are set from:
				// ...".
				return "Elevations of " + (layerIndex <= 0 ? "the surface" : "layer " + layerIndex)
					+ " are set from: " + getValueText();
			// Nothing falls to this branch.
			default:
				return "The model is left as it is.";
		}
	}
}
