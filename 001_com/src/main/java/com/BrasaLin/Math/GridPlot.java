/*
 * Draws a two-dimensional array of float values as a grid of filled rectangles, one per cell,
 * coloured by the renderer held in the draw context. The constructor copies the array and records
 * its smallest and largest values. expandValueRange passes those values to a shared range, and
 * expandBounds passes on the plot area the cells cover, so a caller can fit the view before
 * painting. The row index runs along x and the column index along y, with cells placed from the
 * origin and spacing given to setOrigin and setSpacing. Painting happens only on pass 0 and only
 * for values the renderer accepts.
 */
package com.BrasaLin.Math;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.Range_Double;
import com.BrasaLin.Windows.Java2D.DrawContext;
import com.BrasaLin.Windows.Java2D.Paintable;
import com.BrasaLin.Windows.Java2D.RenderSource;
import com.BrasaLin.Windows.Java2D.ViewTransform;

import java.awt.Graphics2D;

public class GridPlot implements Paintable
{
    /**
     * Private copy of the constructor's array, indexed [row][column]; rows step along x and
     * columns along y.
     */
    protected float[][] values;
    protected int                       rows;
    protected int                       cols;
    /**
     * These start at the opposite extremes, so the first value compared replaces each of them.
     */
    protected float                  maxValue   = -java.lang.Float.MAX_VALUE;
    protected float                  minValue   = java.lang.Float.MAX_VALUE;
    /**
     * When true, expandValueRange rescans values for the minimum and maximum before reporting
     * them; the constructor clears it once it has computed them itself.
     */
    protected boolean                   dirty      = true;
    /**
     * Plot coordinates of the centre of cell [0][0]; expandBounds extends half a spacing on either
     * side of this point.
     */
    protected double                    originX    = 0;
    protected double                    originY    = 0;
    /**
     * Distance between neighbouring cell centres in plot units, which is also the size of each
     * cell.
     */
    protected double                    spacingX   = 1;
    protected double                    spacingY   = 1;
    /**
     * needsRender returns this flag directly, so setting it false keeps the grid from being drawn.
     */
    public    boolean                   visible    = true;

    public GridPlot(float[][] values) throws Exception
    {
        int activeFlag = Guard.activeFlag();
        try
        {
            this.rows = values.length;
            // values[0] throws on an empty outer array, and the catch below records and rethrows
            // that. The column count comes from the first row, so a shorter later row throws and a
            // longer one is cut off.
            this.cols = values[0].length;
            this.values = new float[rows][cols];
            for (int r = 0; r < rows; ++r)
            {
                if (activeFlag == 0)
                {
                    return;
                }
            	for (int c = 0; c < cols; ++c)
            	{
		          this.values[r][c] = values[r][c];
		          maxValue = java.lang.Math.max(maxValue, this.values[r][c]);
		          minValue = java.lang.Math.min(minValue, this.values[r][c]);
            	}
            }
            this.dirty = false;
        } catch (Exception e)
        {
            ExceptionMonitor.add(e);
            throw e;
        }
    }

    public void setSpacing(double spacingX, double spacingY)
    {
        this.spacingX = spacingX;
        this.spacingY = spacingY;
    }

    public void setOrigin(double originX, double originY)
    {
        this.originX = originX;
        this.originY = originY;
    }

    @Override
    public boolean needsRender(int layer)
    {
      return this.visible;
    }

    @Override
    public void paint(DrawContext context, int layer)
    {
    	int activeFlag = Guard.activeFlag();
    	try
    	{
          if (context.pass != 0)
          {
            return;
          }
          if (this.values == null)
          {
            return;
          }

          RenderSource _source  = context.renderer;
          ViewTransform _transform   = context.transform;
          Graphics2D graphics = context.graphics;

          double scaleX = _transform.getScaleX();
          double dx     = _transform.getOffsetX();
          double scaleY = _transform.getScaleY();
          double dy     = _transform.getOffsetY();
          // Cell size in pixels is rounded and then grown by one pixel, or by two for the height,
          // which abs also keeps positive under a flipped y scale. For scaleX 10 and spacingX 1
          // the width is 11; for scaleY -10 and spacingY 1 the height is 2 + 9 = 11, so each
          // rectangle overlaps its neighbour slightly.
          int    width  = (int)(0.5 + scaleX * spacingX);
          int    height = 2+(int)java.lang.Math.abs(0.5 + scaleY * spacingY);
          width += 1;

          for (int r = 0; r < rows && activeFlag != 0; ++r)
          {
            for (int c = 0; c < cols; ++c)
            {
   	          // x is the cell's low edge and y its high edge in plot space. Under a negative
   	          // scaleY the high edge maps to the smaller screen y, which fillRect takes as the
   	          // top.
   	          final double x = originX - 0.5 *     spacingX + r * spacingX;
   	          final double y = originY + 0.5 *     spacingY + c * spacingY;
   	          final int px = (int) (dx + scaleX * x);
   	          final int py = (int) (dy + scaleY * y);
              // A value the renderer rejects leaves its cell unpainted; an accepted value is drawn
              // in the colour it maps to.
              if (_source.accepts(this.values[r][c]))
              {
                 graphics.setColor(_source.getColor     (this.values[r][c]));
                 graphics.fillRect( px, py, width, height);
              }
            }
          }
    	} catch (Exception e)
    	{
    	  // The exception is recorded and not rethrown, so paint returns normally.
    	  ExceptionMonitor.add(e);
    	}
    }

    @Override
    public void expandValueRange(Range_Double range, int layer)
    {
       int abortFlag = Guard.abortFlag();
       try
       {
       if (this.dirty)
       {
         this.maxValue = -java.lang.Float.MAX_VALUE;
         this.minValue = java.lang.Float.MAX_VALUE;
         for (int r = 0; r < rows; ++r)
         {
            if (abortFlag != 0)
            {
               return;
            }
            for (int c = 0; c < cols; ++c)
            {
              this.maxValue = java.lang.Math.max(this.maxValue, this.values[r][c]);
              this.minValue = java.lang.Math.min(this.minValue, this.values[r][c]);
            }
         }
         this.dirty = false;
       }
       // Both extremes are pushed, so the range grows to cover every cell value.
       range.expandRange(this.maxValue);
       range.expandRange(this.minValue);
       } catch (Exception e)
       {
         ExceptionMonitor.add(e);
       }
    }

    @Override
    public void expandBounds(Range_Double rangeX, Range_Double rangeY,int layer)
    {
       try
       {
          if (this.values == null)
          {
            return;
          }
          // Cells reach half a spacing past the first and last centres. With origin 0, spacing 1
          // and 4 rows, x spans -0.5 to 3.5.
          rangeX.expandRange(originX - 0.5 *       spacingX                         );
          rangeX.expandRange(originX + 0.5 *       spacingX + (rows - 1) * spacingX);
          rangeY.expandRange(originY - 0.5 *       spacingY                         );
          rangeY.expandRange(originY + 0.5 *       spacingY + (cols - 1) * spacingY);
       } catch (Exception e)
       {
          ExceptionMonitor.add(e);
       }
    }

    @Override
    public void prepare(DrawContext context)
    {

    }

    @Override
    public int getPassCount(int layer)
    {
        return 0;
    }

}
