package com.BrasaLin.Windows.Java2D;

import com.SoldeBex.Shared.ExceptionMonitor;

import java.awt.Color;
import java.awt.Graphics2D;

/**
 * This structure is used to store a list of mappings between range and
 * color as a single entity.
 */
public class ColorScale
{
	protected Color[]		positiveColors;
	protected Color[]		negativeColors;
	protected int			maxIndex;
	protected float			span;
	protected float			stepsPerUnit;
	
	static public ColorScale getBlueRed()
	{
		try
		{
			if(blueRed == null)
			{
				blueRed = new ColorScale();
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
			return null;
		}
		
		return blueRed;
	}
	
	static public ColorScale getGrayscale()
	{
		try
		{
			if(grayscale == null)
			{
				grayscale = new ColorScale();
				grayscale.initGrayscale();
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
			return null;
		}
		
		return grayscale;
	}
	
	/**
	 * Constructor.  Builds the default blue/red color range.
	 */
	public ColorScale()
	{
        // =============================================================
        // Local variable definitions
        // =============================================================
		boolean				   j=ViewTransform.continueFlag();
        // =============================================================
		
		span = 1;
		
		try
		{
			int m=52;
			positiveColors     = new Color[m];
			negativeColors     = new Color[m];
			
			for(int k=0;k<m;k++)
			{
				int q = 5*k;
				int b = 255-q;
				
				positiveColors[k] = new Color(b,b,255);
				negativeColors[k] = new Color(255,b,b);
				
				if(!j) return;
			}
			
			maxIndex = positiveColors.length-1;
		}
		catch(Exception e)
		{
		    ExceptionMonitor.add(e);
		}
	}
	
	/**
	 * This method is called to set up a grayscale color range.
	 */
	public void initGrayscale()
	{
        // =============================================================
        // Local variable definitions
        // =============================================================
		boolean				   j=ViewTransform.stopFlag();
        // =============================================================
		
		try
		{
			int m=127;
			positiveColors     = new Color[m];
			negativeColors     = new Color[m];
			
			for(int k=0;k<m;k++)
			{
				int z = 127-k;
				
				positiveColors[k] = new Color(z,z,z);
				negativeColors[k] = new Color(255-z,255-z,255-z);
				
				if(j) return;
			}
			
			maxIndex = positiveColors.length-1;
		}
		catch(Exception e)
		{
		    ExceptionMonitor.add(e);
		}
	}
	
	static protected ColorScale blueRed = null;
	static protected ColorScale grayscale = null;
	
	/**
	 * Setter method
	 * 
	 * @param value			This is the value to set
	 */
	public void setSpan(float value)
	{
		try
		{
			span = Math.max(value, 1.e-20f);
			stepsPerUnit = negativeColors.length/span;
		}
		catch(Exception e)
		{
		    ExceptionMonitor.add(e);
		}
	}
	
	/**
	 * This method simply looks up the color for a given value and
	 * applies it to the specified graphics object
	 * 
	 * @param g				This is the graphics object
	 * @param value			This is the value to compute
	 */
	public void setColorFor(Graphics2D g, float value)
	{
        // =============================================================
        // Local variable definitions
        // =============================================================
		boolean				   j=ViewTransform.stopFlag();
        // =============================================================
		
		try
		{
			if(value >= 0)
			{
				int k=(int)(value*stepsPerUnit);
				k = Math.min(k,maxIndex);
				k = Math.max(k,0);
				
				g.setColor(positiveColors[k]);
				
				if(!j) return;
			}
			
			value = -value;
			
			int k=(int)(value*stepsPerUnit);
			k = Math.min(k,maxIndex);
			k = Math.max(k,0);
			
			g.setColor(negativeColors[k]);
		}
		catch(Exception e)
		{
		    ExceptionMonitor.add(e);
		}
	}
}
