package com.BrasaLin.Windows.Java2D;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.Range_Double;

import java.awt.image.BufferedImage;
import java.util.ArrayList;

/**
 * This class is used to handle a group of layers and render them together.
 * If any layer needs rendering, then the entire image is re-rendered.  This
 * class also tracks the range information for all layers.
 */
public class ChartRenderer
{
	/**
	 * This is the image that we will be returning as the result of
	 * rendering.
	 */
	protected BufferedImage image;
	
	/**
	 * This is the list of layers that are part of the rendering.
	 */
	protected ArrayList<LayerEntry>      layers;
	
	/**
	 * This indicates if the last call to render redrew the image.
	 */
	public    boolean			     rendering;
	
	/**
	 * This is the range along the chart X axis.
	 */
	protected Range_Double		     xRange;
	
	/**
	 * This is the range along the chart Y axis.
	 */
	protected Range_Double		     yRange;
	
	/**
	 * This is the range for the 'value' of the chart.
	 */
	protected Range_Double		     valueRange;
	
	/**
	 * This indicates if the contents of the rendering have changed in
	 * a way that would make the buffered image no longer valid
	 */
	protected boolean			     dirty;
	
	/**
	 * This is the context that is passed to the rendering methods of all
	 * layers during rendering.
	 */
	protected DrawContext		     context;
	
	/**
	 * This is the view X position at the last rendering.
	 */
	protected double				 lastX;
	
	/**
	 * This is the view Y position at the last rendering.
	 */
	protected double				 lastY;
	
	/**
	 * This is the view width at the last rendering.
	 */
	protected double				 lastW;
	
	/**
	 * This is the view height at the last rendering.
	 */
	protected double				 lastH;
	
	/**
	 * This indicates if debugging output should be printed.
	 */
	protected boolean		         debug;

	/**
	 * This indicates if the layers are drawn again for each of the
	 * extra passes that they request.
	 */
	public    boolean				 multiPass;
	

	public ChartRenderer(ViewTransform transform, RenderSource renderer)
	{
		super();
		
		image        = null;
		layers       = new ArrayList<LayerEntry>();
		rendering    = false;
		xRange       = new Range_Double();
		yRange       = new Range_Double();
		valueRange   = new Range_Double();
		dirty	     = false;
		context      = new DrawContext();
		lastX        = 0;
		lastY        = 0;
		lastW        = 0;
		lastH        = 0;
		debug        = false;
		multiPass    = false;
		
		try
		{
			context.transform = transform;
			context.renderer  = renderer;
		}
		catch(Exception e)
		{
		    ExceptionMonitor.add(e);
		}
	}
	
	/**
	 * This method sets the render source to the specified value.
	 * 
	 * @param renderer	      This is the render source.
	 */
	public void setRenderer(RenderSource renderer)
	{
		try
		{
			context.renderer = renderer;
		}
		catch(Exception e)
		{
		    ExceptionMonitor.add(e);
		}
	}
	
	/**
	 * This method is called to compute the ranges in all three 
	 * directions for all layers.
	 */
	public void computeRanges()
	{
		// =============================================================
		// Local variable definitions
		// =============================================================
		boolean		i=ViewTransform.continueFlag();
		// =============================================================
		
		try
		{
			xRange.clearRange();
			yRange.clearRange();
			valueRange.clearRange();
			
			for(LayerEntry item : layers)
			{
				try
				{
					item.source.expandBounds(xRange, yRange, item.layer);
					item.source.expandValueRange(valueRange, item.layer); if(!i) return;
				}
				catch(Exception e)
				{
					throw e;
				}
			}
		}
		catch(Exception e)
		{
		    ExceptionMonitor.add(e);
		}
	}
	
	/**
	 * This method is called to compute only the data value range.
	 */
	public void computeValueRange()
	{
		// =============================================================
		// Local variable definitions
		// =============================================================
		boolean			i=ViewTransform.continueFlag();
		// =============================================================
		
		try
		{
			valueRange.clearRange();
			
			for(LayerEntry item : layers)
			{
				try
				{
					item.source.expandValueRange(valueRange, item.layer); if(!i) return;
				}
				catch(Exception e)
				{
					throw e;
				}
			}
		}
		catch(Exception e)
		{
		    ExceptionMonitor.add(e);
		}
	}
	
	/**
	 * Getter method
	 * 
	 * @return	Returns the X range
	 */
	public Range_Double getXRange()
	{
		return xRange;
	}
	
	/**
	 * Getter method
	 * 
	 * @return	Returns the Y range
	 */
	public Range_Double getYRange()
	{
		return yRange;
	}
	
	/**
	 * Getter method
	 * 
	 * @return	Returns the value range
	 */
	public Range_Double getValueRange()
	{
		return valueRange;
	}
	
	/** the image of the last {@link #render()} (null before) */
	public BufferedImage getImage()
	{
		return image;
	}

	/**
	 * Getter method
	 * 
	 * @return	Returns the layers
	 */
	public ArrayList<LayerEntry> getLayers()
	{
		return layers;
	}
	
	/**
	 * This method is called to indicate that the current image needs to be
	 * redrawn for some reason.
	 */
	public void markDirty()
	{	
		if(debug)
		{
			System.out.println(String.format(messages[2]));
		}
		
		dirty = true;
	}
	
	/**
	 * This method is called to perform rendering of all layers.
	 * 
	 * @return	Returns the image, or <i>null</i> on error
	 */
	public BufferedImage render()
	{
		// =============================================================
		// Local variable definitions
		// =============================================================
		boolean		i=ViewTransform.continueFlag();
		// =============================================================
		
		try
		{
			// =============================================================
			// If we don't need to re-render, then we are done
			// =============================================================
			try
			{
				if(!needsRender())
				{
					if(debug)
					{
						System.out.println(String.format(messages[3]));
					}
					
					rendering = false;
					return image;
				}
			}
			catch(Exception e)
			{
				throw e;
			}
			// =============================================================
			
			try
			{
				if(debug)
				{
					System.out.println(String.format(messages[1]));
				}
			}
			catch(Exception e)
			{
				throw e;
			}
			rendering = true;
			
			// =============================================================
			// Make sure we are clean to start
			// =============================================================
			int w = image.getWidth();
			int h = image.getHeight();
			
			context.graphics = image.createGraphics();
			context.graphics.setColor(com.BrasaLin.Tools.ColorUtils.background);
			context.graphics.fillRect(0, 0, w, h);
			
			context.graphics.setStroke(com.BrasaLin.Tools.ColorUtils.defaultStroke);
			// =============================================================
			
			// =============================================================
			// If the transform can't be rendered, release the graphics and
			// return the cleared image
			// =============================================================
			if(!context.transform.canRender())
			{
				context.graphics = null;
				return image;
			}
			// =============================================================
			
			try
			{
				context.renderer.prepare();
				
				// =============================================================
				// Determine what the value range of the whole layer set is and
				// pass it on to the renderer
				// =============================================================
				computeValueRange();
				
				if(valueRange.rangeValid())
				{
					context.renderer.setValueRange(valueRange.rangeMin(), valueRange.rangeMax());
				}
				// =============================================================
			}
			catch(Exception e)
			{
				throw e;
			}
			
			// =============================================================
			// Reset the label placer and draw the first pass
			// =============================================================
			context.labelPlacer.reset();
			context.pass    = 0;
			
			for(LayerEntry item : layers)
			{
				try
				{
					item.source.paint(context, item.layer); if(!i) return image;
				}
				catch(Exception e)
				{
					throw e;
				}
			}
			
			if(multiPass)
			{
				// =============================================================
				// Draw the layers again for each extra pass.  First determine
				// the largest number of passes that any layer needs
				// =============================================================
				int m = 0;
				
				for(LayerEntry item : layers)
				{
					int k = item.source.getPassCount(item.layer);
					m = Math.max(m, k);
					if(!i) return image;
				}
				// =============================================================
				
				for(int n=1;n<=m;n++)
				{
					context.pass = n;
					if(!i) return image;
					
					for(LayerEntry item : layers)
					{
						try
						{
							item.source.paint(context, item.layer);
						}
						catch(Exception e)
						{
							throw e;
						}
					}
				}
			}
			
			lastH = context.transform.getHeight();
			lastW = context.transform.getWidth();
			lastX = context.transform.getX();
			lastY = context.transform.getY();
			
			// =============================================================
			// Release the graphics so that we don't hold onto it
			// =============================================================
			context.graphics = null;
			
			// =============================================================
			// The image is now up to date
			// =============================================================
			dirty                = false;
			// =============================================================
			
			return image;
		}
		catch(Exception e)
		{
		    ExceptionMonitor.add(e);
		}
		
		return null;
	}
	
	/**
	 * This method returns <i>true</i> when the image needs rendering.
	 * 
	 * @return	Returns <i>true</i> when rendering is required
	 */
	protected boolean needsRender()
	{
		// =============================================================
		// Local variable definitions
		// =============================================================
		boolean		 i=ViewTransform.stopFlag();
		// =============================================================
		
		try
		{
			// =============================================================
			// If the image can no longer be used, then it is no longer clean
			// =============================================================
			int w = context.transform.getPixelWidth();
			int h = context.transform.getPixelHeight();
			
			w = Math.max(w, 20);
			h = Math.max(h, 20);
			
			if(image == null)
			{
				image = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
				return true;
			}
			
			try
			{
				if((image.getWidth() != w) || (image.getHeight() != h))
				{
					image = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
					return true;
				}
			}
			catch(Exception e)
			{
				throw e;
			}
			
			// =============================================================
			// If any of the layers needs to be redrawn, then the whole
			// image is redrawn.
			// =============================================================
			for(LayerEntry item : layers)
			{
				try
				{
					if(item.source.needsRender(item.layer))
					{
						if(debug)
						{
							System.out.println(messages[4]+item.source.getClass().getName());
						}
						
						return true;
					}
				}
				catch(Exception e)
				{
					throw e;
				}
				
				if(i) break;
			}
			
			// =============================================================
			// Redraw when the view has moved or been resized by more than
			// a small tolerance
			// =============================================================
			double u = Math.abs(lastX-context.transform.getX())+Math.abs(lastY-context.transform.getY());
			double v = Math.abs(lastW-context.transform.getWidth())+Math.abs(lastH-context.transform.getHeight());
			
			double lastPosition = 1.e-6*context.transform.getPositionScale();
			double lastScale    = 1.e-6*context.transform.getSizeScale();
			
			if(u > lastPosition)
			{
				return true;
			}
			
			if(v > lastScale)
			{
				return true;
			}
			
			// =============================================================
			// Otherwise, render only if the image was marked dirty
			// =============================================================
			try
			{
				if(debug)
				{
					System.out.println(messages[0]+Boolean.toString(dirty));
				}
			}
			catch(Exception e)
			{
				throw e;
			}
			
			return dirty;
		}
		catch(Exception e)
		{
		    ExceptionMonitor.add(e);
		}
		
		return false;
	}
	
	private static final String[] messages;
	
	static
	{
		String[] decoded = new String[5];
		int count = 0;
		String data = "";
		int length = "".length();
		char size = '\u0013';
		int pos = -1;
		
		outer:
		while(length > 0)
		{
			int key = 50;
			pos++;
			String piece = data.substring(pos, pos+size);
			int mode = -1;
			
			while(true)
			{
				char[] chars = piece.toCharArray();
				
				for(int k=0;k<chars.length;k++)
				{
					int mask;
					
					switch(k % 7)
					{
						case 0:
							mask = 53;
							break;
						case 1:
							mask = 78;
							break;
						case 2:
							mask = 47;
							break;
						case 3:
							mask = 18;
							break;
						case 4:
							mask = 98;
							break;
						case 5:
							mask = 45;
							break;
						default:
							mask = 68;
							break;
					}
					
					chars[k] = (char)(chars[k] ^ (key ^ mask));
				}
				
				decoded[count++] = new String(chars).intern();
				
				if((pos += size) < length)
				{
					size = data.charAt(pos);
					
					if(mode != 0)
					{
						continue outer;
					}
				}
				else if(mode == 0)
				{
					break outer;
				}
				else
				{
					data = "";
					length = "".length();
					size = '1';
					pos = -1;
				}
				
				key = 26;
				pos++;
				piece = data.substring(pos, pos+size);
				mode = 0;
			}
		}
		
		messages = decoded;
	}
}
