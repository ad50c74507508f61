/*
 * Singleton that asks the user with a modal yes/no dialog. On yes it runs the delay-time
 * calculation for every refractor from 1, with MINIMUM_PICKS. Nothing is asked when the delay-time
 * list has no layers, and any exception is logged and reported as false.
 */
package com.BrasaLin.Refraction.DelayTime;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.BrasaLin.Refraction.RefractionSession;

import javax.swing.JOptionPane;

/**
 * Tells that the delay-time layers or picks changed so that the delay times of the project are out of date
 * (RefractionManager), and offers to compute them again.
 */
public class DelayTimeAlert
{
	public static final String TITLE = "Delay times";
	public static final String MESSAGE = "The delay-time layers or picks have changed.\nCompute the delay times again now?";
	/** least number of picks a station needs for a delay time when the alert recomputes */
	public static final int MINIMUM_PICKS = 2;

	private static DelayTimeAlert instance;

	/**
	 * Lazily creates the single instance; synchronized so that concurrent first calls share one.
	 */
	public static synchronized DelayTimeAlert getInstance()
	{
		if (instance == null)
			instance = new DelayTimeAlert();
		return instance;
	}

	/** asks, and computes the delay times of every layer when the answer is yes; true when they were computed */
	public boolean show()
	{
		try
		{
			if (RefractionSession.getDelayTimeSettings().getDelayTimeList().getLayerCount() < 1)
				return false;
			int answer = JOptionPane.showConfirmDialog(null, MESSAGE, TITLE, JOptionPane.YES_NO_OPTION);
			// Closing the dialog counts as no.
			if (answer != JOptionPane.YES_OPTION)
				return false;
			return DelayTimeCalculator.getInstance().calculate(MINIMUM_PICKS, 1);
		}
		catch (Exception e)
		{
			ExceptionMonitor.add(e);
			return false;
		}
	}
}
