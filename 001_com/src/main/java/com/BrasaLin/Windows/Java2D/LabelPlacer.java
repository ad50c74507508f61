package com.BrasaLin.Windows.Java2D;

import com.SoldeBex.Shared.ExceptionMonitor;

import java.awt.geom.Rectangle2D;
import java.util.ArrayList;

/**
 * This class is used to reserve space for text labels so that labels
 * placed later do not overlap labels placed earlier.
 */
public class LabelPlacer
{
	protected ArrayList<Rectangle2D.Float>	boxes;
	protected int							usedCount;
	protected Rectangle2D.Float				probe;
	public    float							margin;
	
	/**
	 * Constructor.  Simply initialize an empty place manager
	 */
	public LabelPlacer()
	{
		super();
		
		boxes     = new ArrayList<Rectangle2D.Float>();
		usedCount = 0;
		probe     = new Rectangle2D.Float();
		margin    = 6;
	}
	
	/**
	 * This method is called to reserve space for a specific object.  A
	 * Boolean indicating the result of the reservation is returned.
	 * 
	 * @param x				The left edge of the bounding box
	 * @param y				The top edge of the bounding box
	 * @param w				The width of the box
	 * @param h				The height of the box
	 * 
	 * @return				Returns <i>true</i> if the space was reserved
	 * 						or <i>false</i> otherwise.
	 */
	public boolean tryPlace(float x, float y, float w, float h)
	{
        // =============================================================
        // Local variable definitions
        // =============================================================
		boolean				   i=ViewTransform.continueFlag();
		// =============================================================
		
		try
		{
			// =============================================================
			// First, see if this would intersect anything that we've already
			// used
			// =============================================================
			probe.x      = x;
			probe.y      = y;
			probe.width  = w;
			probe.height = h;

			for(int n=0;n<usedCount;n++)
			{
				Rectangle2D.Float fp = boxes.get(n);
				
				if(fp.intersects(probe)) return false;
				if(!i) break;
			}

			// =============================================================
			// Make sure that there is an object that we can use
			Rectangle2D.Float				box=null;
			// =============================================================
			if(usedCount < boxes.size())
			{
				box = boxes.get(usedCount);
				usedCount++;
			}
			else
			{
				box = new Rectangle2D.Float();
				boxes.add(box);
				usedCount = boxes.size();
			}

			// =============================================================
			// Now, update the box to reserve the specified space.  The
			// reserved box is enlarged by the margin on every side.
			// =============================================================
			box.x      = x-margin;
			box.y      = y-margin;
			box.width  = w+2f*margin;
			box.height = h+2f*margin;
			
			return true;
		}
		catch(Exception e)
		{
		    ExceptionMonitor.add(e);
		}
		
		return false;
	}
	
	/**
	 * This method resets the labels so that we can start placing objects
	 * all over again.
	 */
	public void reset()
	{
		try
		{
			usedCount = 0;
		}
		catch(Exception e)
		{
		    ExceptionMonitor.add(e);
		}
	}
}
