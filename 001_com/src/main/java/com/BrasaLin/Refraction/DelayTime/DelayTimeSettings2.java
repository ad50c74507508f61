/*
 * Holds the choices of the delay-time model wizard as public fields, which its pages write when
 * left and read when shown. They are grouped by page: naming, datum depth, refractor choice,
 * levelling, limits and the tables the pages display. The only logic is in the constructor, which
 * takes the number of refractor layers from the open project so that the layer choice has a bound.
 */
package com.BrasaLin.Refraction.DelayTime;

import com.SoldeBex.Data.Table_Abstract;

/**
 * The choices of the delay-time model wizard (Windows.Refraction.DelayTime.Wizard pages): the model's name, how the
 * datum below each station is found (depth mode with its values), the refractor the statics are taken to, how the
 * delay times are levelled (delay mode, tie target), and the limits that override the computed delay times. Each page
 * writes its part when it is left; the tables hold what the pages show.
 */
public class DelayTimeSettings2
{
	/** how the datum below the stations is given */
	public enum DepthMode
	{
		/**
		 * Since Description is also a card name, changing one of these texts also changes which
		 * page card the choice names.
		 */
		FixedElevation("Fixed elevation"),
		FixedDepth("Fixed depth below the surface"),
		RefractorSurface("Refractor surface"),
		Surface("Smoothed surface"),
		DatabaseColumn("Database column");

		/** the text of the choice; also the name of the page card that edits it */
		public final String Description;

		DepthMode(String description)
		{
			Description = description;
		}
	}

	/** how the delay times of a model are levelled */
	public enum DelayMode
	{
		/** as computed */
		None,
		/** shifted so that their mean is zero */
		ZeroMean,
		/** shifted to the mean of another model ({@link DelayTimeSettings2#tieTarget}) */
		TieToAnother
	}

	/** the kind of model the wizard makes */
	public enum Mode
	{
		Normal
	}

	/** how the name of a new model is given */
	public enum NameKind
	{
		/** typed by the user */
		Normal
	}

	/** which refractor the statics are computed to */
	public enum RefractorMode
	{
		AlwaysUseDeepestRefractor,
		JustUseIntermediateDatum
	}

	/** name of the model made */
	public String modelName = "";
	public NameKind nameKind = NameKind.Normal;

	public DepthMode depthMode = DepthMode.FixedElevation;
	/** column of the station tables that holds the datum (DatabaseColumn) */
	public String databaseColumn = "";
	/** replacement velocity (m/s) below the datum */
	public double value = 200.0;
	/** datum elevation (FixedElevation) */
	public double elevation = 200.0;
	/** datum depth below the surface (FixedDepth) */
	public double depth = 0.0;
	/** constant added to the datum */
	public double offset = 0.0;
	/** grid spacing of the smoothed surfaces */
	public double spacing = 100.0;

	public RefractorMode refractorMode = RefractorMode.AlwaysUseDeepestRefractor;

	public DelayMode delayMode = DelayMode.None;
	/** model whose mean the delay times are tied to (TieToAnother) */
	public String tieTarget = "";

	/** database (project) the model reads its stations from */
	public String databaseName = "";
	/** refractor layer (1 = first) */
	public int layer = 1;
	/** number of refractor layers of the project */
	public int layerCount = 1;
	/** whether delay times outside [lowerValue, upperValue] are replaced by the limits */
	public boolean overrideEnabled;
	/**
	 * The defaults give the range 0 .. 100.
	 */
	public double upperValue = 100.0;
	public double lowerValue = 0.0;

	/** the per-layer results the parameter page shows */
	public Table_Abstract dataRows;
	/** the datum depths per station (depth page) */
	public Table_Abstract depthTableData;
	/** the intermediate-datum values per station (depth page) */
	public Table_Abstract intermediateTableData;
	/** the station records whose values are limited when the depth page is committed */
	public Table_Abstract records;

	public DelayTimeSettings2()
	{
		// Without an open session, after a failure while reading the settings (reported to
		// ExceptionMonitor), or with no layers yet, layerCount keeps its default 1, so the layer
		// choice always has at least one entry.
		DelayTimeList list = null;
		try
		{
			list = com.BrasaLin.Refraction.RefractionSession.getInstance().isOpen()
				? com.BrasaLin.Refraction.RefractionSession.getDelayTimeSettings().getDelayTimeList() : null;
		}
		catch (Exception e)
		{
			com.SoldeBex.Shared.ExceptionMonitor.add(e);
		}
		if (list != null && list.getLayerCount() > 0)
			layerCount = list.getLayerCount();
	}
}
