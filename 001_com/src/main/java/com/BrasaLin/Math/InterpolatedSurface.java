/*
 * Keeps a copy of scattered points and samples a weighted-mean estimate of them onto a regular
 * grid, then paints that grid as coloured squares with a circle over each point. setData must come
 * before buildGrid or buildGridPadded, which fill grid, originX, originY, cellSize and valueRange.
 * paint, expandBounds and expandValueRange read these fields. The ready flag is what needsRender
 * reports: setData and buildGrid set it, and a completed paint clears it.
 */
package com.BrasaLin.Math;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.Range_Double;
import com.BrasaLin.Windows.Java2D.DrawContext;
import com.BrasaLin.Windows.Java2D.Paintable;
import com.BrasaLin.Windows.Java2D.RenderSource;
import com.BrasaLin.Windows.Java2D.ViewTransform;

import java.awt.Color;
import java.awt.Graphics2D;

public class InterpolatedSurface implements Paintable{
	protected double[] xs;//x 
	protected double[] ys;//y 
	protected double[] values;//value 
	protected double originX;
	protected double originY;
	protected double cellSize;
	
	protected double[][] grid = null;
	protected Range_Double valueRange = new Range_Double();
	protected boolean ready = true;
	
	/**
	 * With points spanning x from 0 to 10 and padding 2, the grid covers -2 to 12. If no data has
	 * been set, the resulting exception is reported and grid stays null.
	 */
	public void buildGridPadded(double padding, double cellSize) {
		grid = null;
		try {
			double minX = Double.MAX_VALUE; 
			double maxX = -Double.MAX_VALUE; 
			double minY = Double.MAX_VALUE; 
			double maxY = -Double.MAX_VALUE; 
	
			for(int i = 0; i < xs.length; i++) {
				minX = Math.min(minX, xs[i]-padding);
				maxX = Math.max(maxX, xs[i]+padding);
				minY = Math.min(minY, ys[i]-padding);
				maxY = Math.max(maxY, ys[i]+padding);
			}
			buildGrid(minX,minY,maxX,maxY,cellSize);
		}catch(Exception e) {
			ExceptionMonitor.add(e);
		}
	}
	
	public void buildGrid(double minX, double minY, double maxX, double maxY, double cellSize){
		try {
			ready = true;
			valueRange.clearRange();
			grid = null;
			this.cellSize = cellSize;
			if(xs == null)
				return;
			// Fewer than two points leave grid null, so paint draws only the point circles.
			if(xs.length < 2)
				return;
			
			// The count is floored, so a span of 14 with cell size 5 gives 3 samples at -2, 3 and
			// 8, and maxX itself may not be sampled.
			int countX = 1+(int)((maxX-minX)/cellSize);
			int countY = 1+(int)((maxY-minY)/cellSize);
			
			originX =minX;
			originY =minY;
			
			this.grid = new double[countX][countY];
			for(int iX = 0; iX < countX; iX++) {
				for(int iY = 0; iY < countY; iY++) {
					double x = originX + iX*this.cellSize;
					double y = originY + iY*this.cellSize;
					
					grid[iX][iY] = interpolateAt(x,y);
					valueRange.expandRange(grid[iX][iY]);
				}
			}
		} catch (Exception e) {
			ExceptionMonitor.add(e);
		}
	}
	
	public void setData(double[] x, double[] y, double[] value){
		try {
			ready = true;
			
			if(x == null) {
				xs = null;	ys = null;	values = null;
				return;
			}
			
			// Lengths follow x, so y and value must be at least as long as x.
			xs = new double[x.length];
			ys = new double[x.length];
			values = new double[x.length];
	
			System.arraycopy(x, 0, xs, 0, x.length);
			System.arraycopy(y, 0, ys, 0, x.length);
			System.arraycopy(value, 0, values, 0, x.length);
			
		} catch (Exception e) {
			ExceptionMonitor.add(e);
		}
	}
	
	// weighted mean of all measurements, weight 1/(1+distance^2)
	public double interpolateAt(double x, double y){
		try {
			int measurement_count	= xs.length;
			double total_value		= 0;
			double total_weight		= 1e-60;
			
			for(int index = 0; index < measurement_count; index++) {
				double dx = x-xs[index];
				double dy = y-ys[index];
				// The weight is 1 at the point, 0.5 at distance 1 and 0.1 at distance 3, in raw
				// coordinate units, and every point contributes. The tiny starting weight makes an
				// empty set return 0.
				double w = 1/(1+dx*dx+dy*dy);
				
				total_value += w*values[index];
				total_weight += w;
			}
			return total_value/total_weight;
		} catch (Exception e) {
			ExceptionMonitor.add(e);
			return 0;
		}
	}
	
	@Override
	public boolean needsRender(int sequence){return ready;}

	@Override
	public int getPassCount(int sequence){return 0;}

	@Override
	public void prepare(DrawContext context){}

	@Override
	public void paint(DrawContext context, int sequence){
		try {
			ready = true;
			if(xs == null)
				return;
			
			// Only the first pass draws anything.
			if(context.pass != 0 )
				return;
			
			RenderSource source = 	context.renderer;
			ViewTransform tx = 		context.transform;
			Graphics2D g2 = 		context.graphics;
			
			double ax = tx.getScaleX();
			double bx = tx.getOffsetX();
			double ay = tx.getScaleY();
			double by = tx.getOffsetY();
			
			if(grid != null) {
				int sx = 1+(int)(this.cellSize*ax);
				// Each square is one pixel wider than a cell and centred on its sample; the
				// absolute y scale keeps the height positive when the view flips the y axis. For
				// example, cell size 5 at scale 3 gives 16-pixel squares offset by 8.
				int sy = 1+(int)(this.cellSize*Math.abs(ay));
				int sx2 = sx/2;
				int sy2 = sy/2;
				
				for(int i = 0; i < this.grid.length; i++) {
					for(int j = 0; j < this.grid[0].length; j++) {
						double x = this.originX + i*this.cellSize;
						double y = this.originY + j*this.cellSize;
						int px0 = (int)(ax*x+bx);
						int py0 = (int)(ay*y+by);
						
						g2.setColor(source.getColor(grid[i][j]));
						g2.fillRect(px0-sx2,py0-sy2,sx,sy);
					}
				}
			}
			
			g2.setColor(Color.black);
			
			for(int i = 0; i < xs.length; i++) {
				int px = (int)(ax*xs[i]+bx);
				int py = (int)(ay*ys[i]+by);

				// Each measurement gets a 14-pixel circle centred on its position.
				g2.drawOval(px-7, py-7, 7*2, 7*2);
			}
			
			// Reached only when drawing finishes, so an early return or an exception leaves ready
			// true.
			ready = false;
		}catch(Exception e) {
			ExceptionMonitor.add(e);
		} 
	}

	@Override
	public void expandBounds(Range_Double x, Range_Double y, int sequence) {
		try {
			if(xs == null)
				return;
				
			if(grid == null) {
				for(int i = 0; i < xs.length; i++) {
					x.expandRange(xs[i]);
					y.expandRange(ys[i]);
				}
				return;
			}	
			x.expandRange(originX);
			// The upper bound is one whole cell past the last sample row or column.
			x.expandRange(originX+grid.length*cellSize);
			y.expandRange(originY);
			y.expandRange(originY+grid[0].length*cellSize);
		} catch (Exception e) {
			ExceptionMonitor.add(e);
		}
	}

	@Override
	public void expandValueRange(Range_Double value, int sequence) {
		try {
			// Without a grid, no values are added.
			if(grid != null)
				value.expandRange(valueRange);
		} catch (Exception e) {
			ExceptionMonitor.add(e);
		}
	}
}
