/*
 * Estimates a scalar field at any (x, y) position from scattered weighted samples held in three
 * grids of cells, with near, mid and far cell sizes. setKernel should run before samples are
 * added, because the cell size of each grid comes from its radius and existing cells are not
 * rebuilt when the kernel changes. addPoint, or loadSamples for a whole table, files every sample
 * into all three grids. estimateAt tries the near grid first, then mid, then far, and takes the
 * first one with enough samples nearby. computeColumn writes that estimate into one table column,
 * row by row.
 */
package com.BrasaLin.Math;

import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Map.HashKey_TwoInt;
import com.SoldeBex.Shared.ExceptionMonitor;

import java.util.ArrayList;
import java.util.HashMap;

public class RefractionContext 
{

	/**
	 * Near-scale kernel width and cell size; the mid and far sets below are these scaled by 5 and
	 * 50 in setKernel.
	 */
	protected double					sigma, negInvSigmaSq, radius;
	protected HashKey_TwoInt			nearKey = new HashKey_TwoInt(0, 0);
	protected HashMap<HashKey_TwoInt, Cell>	nearCells = new HashMap<HashKey_TwoInt, Cell>();
	protected double					midSigma, midNegInvSigmaSq, midRadius;
	protected HashKey_TwoInt			midKey = new HashKey_TwoInt(0, 0);
	protected HashMap<HashKey_TwoInt, Cell>	midCells = new HashMap<HashKey_TwoInt, Cell>();
	protected double					farSigma, farNegInvSigmaSq, farRadius;
	protected HashKey_TwoInt			farKey = new HashKey_TwoInt(0, 0);
	protected HashMap<HashKey_TwoInt, Cell>	farCells = new HashMap<HashKey_TwoInt, Cell>();
	/**
	 * Results of the last estimateFromCells call that returned true; estimateAt reads estimate
	 * right after that call.
	 */
	protected double					estimate, sampleCount;


	//-----------------------------------------------------------------------
	protected class Sample
	{
		public double	posX, posY, value, weight;

		public Sample(double posX, double posY, double value, double weight)
		{
			this.posX	= posX;
			this.posY	= posY;
			this.value	= value;
			this.weight	= weight;
		}
	}


	//-----------------------------------------------------------------------
	protected class Cell
	{
		/**
		 * A cell keeps every sample it receives, as well as running totals.
		 */
		public ArrayList<Sample> samples = new ArrayList<Sample>();
		public double centerX, centerY;
		public double meanValue = 0;
		public double weightedSum = 0;
		/**
		 * Starting the total at a tiny positive value keeps meanValue finite. For one sample with
		 * value 4 and weight 2, weightedSum is 8 and the mean is about 4.
		 */
		public double weightTotal = 1e-50;

		public Cell(double centerX, double centerY)
		{
			this.centerX = centerX;
			this.centerY = centerY;
		}

		/**
		 * Updates the weighted mean on each insert, so meanValue is always current without
		 * rescanning samples.
		 */
		void insert(double posX, double posY, double value, double weight)
		{
			samples.add(new Sample(posX, posY, value, weight));
			weightedSum	+= value * weight;
			weightTotal	+= weight;
			meanValue	 = weightedSum / weightTotal;
		}
	}


	//-----------------------------------------------------------------------
	public double nearestDistance = 0.0;


	//-----------------------------------------------------------------------
	public void setKernel(double sigma, double radius)
	{
		try
		{
			// Sigma is floored at 1e-5 so the squared terms never divide by zero.
			this.sigma			 = Math.max( 1e-5, sigma );
			this.negInvSigmaSq	 = -1 / (this.sigma * this.sigma);
			this.radius	 = radius;

			// The radius is at least three sigmas. For sigma 2 and radius 1 this gives radius 6,
			// then mid sigma 10 and radius 30, and far sigma 100 and radius 300.
			this.radius	 = Math.max( this.radius, 3.0 * this.sigma );

			this.midSigma			 = this.sigma * 5.0;
			this.midNegInvSigmaSq	 = -1 / (this.midSigma * this.midSigma);
			this.midRadius	 = this.radius * 5.0;


			this.farSigma			 = this.sigma * 50.0;
			this.farNegInvSigmaSq	 = -1 / (this.farSigma * this.farSigma);
			this.farRadius	 = this.radius * 50.0;
		}
		catch( Exception ex )
		{
			ex.printStackTrace();
		}
	}


	//-----------------------------------------------------------------------
	protected boolean estimateFromCells(HashMap<HashKey_TwoInt, Cell> cells, double radius, double sigma, double worldX, double worldY)
	{
		try
		{
			// Rounds to the cell index with the same formula as addSample, so lookups hit the
			// cells that samples went into. For x 14 and radius 10, (int)1.9 gives 1. Truncation
			// toward zero maps x -14 to (int)-0.9, which is 0.
			int cellX = (int)(0.5 + worldX / radius);
			int cellY = (int)(0.5 + worldY / radius);
			double result = 0;
			// A tiny starting weight avoids dividing by zero if every kernel weight underflows.
			double resultWeight = 1e-90;
			int nCellSamples = 0;
			Cell subCell;
			// Scans a 17 by 17 block of cells, which is ±8 around the query cell.
			int nbRadius = 8;
			HashKey_TwoInt subKey;
			nearestDistance = 1.0e100;
			sigma = Math.max( sigma, 1e-10 );
			double sigmaSq = sigma * sigma;

			for (int x = cellX - nbRadius; x <= cellX + nbRadius; x++)
				for (int y = cellY - nbRadius; y <= cellY + nbRadius; y++)
				{
					subKey = new HashKey_TwoInt(x, y);

					if( cells.containsKey(subKey) )
					{
						subCell = cells.get(subKey);
						nCellSamples += subCell.samples.size();

						for( Sample sample: subCell.samples )
						{
							double subDx = worldX - sample.posX;
							double subDy = worldY - sample.posY;
							double dSq = (subDx * subDx + subDy * subDy);
							double w = dSq / sigmaSq;
							// The kernel is 1 / (1 + (d²/σ²)²). At d = σ it gives 0.5, and at d =
							// 2σ it gives 1/17. Each sample's own weight then scales it.
							w = 1.0 / (1.0 + w * w);
							// Tracks the squared distance and takes the root after the loop. With
							// no samples found, the result stays at 1e50.
							nearestDistance = Math.min( nearestDistance, dSq );
							w *= sample.weight;
							result += w * sample.value;
							resultWeight += w;
						}
					}
				}
			nearestDistance = Math.sqrt( nearestDistance );

			// Below 10 samples the call fails and leaves estimate unchanged, but nearestDistance
			// has still been overwritten.
			if (nCellSamples < 10)
				return false;

			estimate = result / resultWeight;

			sampleCount = nCellSamples;

			return true;
		}
		catch( Exception ex )
		{
			ex.printStackTrace();
		}

		return false;
	}


	//-----------------------------------------------------------------------
	public double estimateAt(double worldX, double worldY)
	{
		try
		{

			if( estimateFromCells(nearCells, radius, sigma, worldX, worldY) )
				return estimate;

			if( estimateFromCells(midCells, midRadius, midSigma, worldX, worldY) )
				return estimate;

			if( estimateFromCells(farCells, farRadius, farSigma, worldX, worldY) )
				return estimate;

			// Too few samples at every scale: blend the near cells' means by inverse distance
			double result = 0;
			// Reached only when no grid had 10 samples near the point. Each near cell is weighted
			// by weightTotal / (1 + squared distance to its centre). With no near cells the result
			// is 0.
			double resultWeight = 1e-40;
			for (Cell c: nearCells.values())
			{
				double dx = worldX - c.centerX;
				double dy = worldY - c.centerY; 
				
				double w = c.weightTotal / (1.0 + dx * dx + dy * dy);
				result += w * c.meanValue;
				resultWeight += w;
			}

			return result / resultWeight;
		}
		catch( Exception ex )
		{
			ex.printStackTrace();
		}

		return 0;
	}



	//-----------------------------------------------------------------------
	public void computeColumn(Table_Abstract table, String columnName)
	{
		try
		{
			// The coordinate columns are looked up by the names in encodedNames[1] and [3]. Errors
			// here go to ExceptionMonitor rather than being printed.
			int xCol = table.column_indexOfColumn( encodedNames[1] );
			int yCol = table.column_indexOfColumn( encodedNames[3] );
			int zCol = table.column_indexOfColumn(columnName);

			for( int row = 0; row < table.row_count(); row++)
			{
				double x = table.getDouble(row, xCol);
				double y = table.getDouble(row, yCol);

				double v = estimateAt(x, y);
				table.putDouble( row, zCol, v );
			}
		}
		catch( Exception ex )
		{
			ExceptionMonitor.add( ex );
		}
	}


	//-----------------------------------------------------------------------
	protected void addSample(HashMap<HashKey_TwoInt, Cell> cells, double pinRadius, double worldX, double worldY, double value, double weight)
	{
		try
		{
			// The cell size for this grid is pinRadius, and the rounding matches
			// estimateFromCells.
			int cellX = (int)(0.5 + worldX / pinRadius );
			int cellY = (int)(0.5 + worldY / pinRadius );

			HashKey_TwoInt key = new HashKey_TwoInt(cellX, cellY);

			// Cells are created lazily, and a new cell takes the position of its first sample as
			// its centre, not the grid-cell centre.
			if( !cells.containsKey(key) )
				cells.put( key, new Cell(worldX, worldY) );

			Cell cell = cells.get(key);
			cell.insert(worldX, worldY, value, weight);
		}
		catch( Exception ex )
		{
			ex.printStackTrace();
		}
	}


	//-----------------------------------------------------------------------
	public void loadSamples(Table_Abstract table, String valueColumnName)
	{
		try
		{
			// Coordinates come from the columns named by encodedNames[2] and [0]. Every row is
			// added with weight 1.0.
			int xCol	= table.column_indexOfColumn( encodedNames[2] );
			int yCol	= table.column_indexOfColumn( encodedNames[0] );
			int vCol	= table.column_indexOfColumn( valueColumnName );

			double	xValue, yValue, vValue;
			for( int row = 0; row < table.row_count(); row++ )
			{
				xValue = table.getDouble(row, xCol);
				yValue = table.getDouble(row, yCol);
				vValue = table.getDouble(row, vCol);

				addPoint(xValue, yValue, vValue, 1.0);
			}
		}
		catch( Exception ex )
		{
			ex.printStackTrace();
		}
	}


	//-----------------------------------------------------------------------
	public void addPoint(double worldX, double worldY, double fieldValue, double weight)
	{
		try
		{
			// The same sample goes into all three grids, so each sample is stored three times.
			addSample(nearCells, radius, worldX, worldY, fieldValue, weight);
			addSample(midCells, midRadius, worldX, worldY, fieldValue, weight);
			addSample(farCells, farRadius, worldX, worldY, fieldValue, weight);
		}
		catch( Exception ex )
		{
			ex.printStackTrace();
		}
	}



	//-----------------------------------------------------------------------
	// Begin string encryption code
	//-----------------------------------------------------------------------
	private final static String						encodedNames[];

	/**
	 * Builds encodedNames at class load. It XORs each character with the key and with a constant
	 * chosen by its position mod 7. After the first chunk, each chunk's length is read from the
	 * character just before it.
	 */
	static
	{
		String										decoder, working;
		int											lengthWorking, ofs, key, ci;
		char										ch;
		String[]									strings = new String[4];
		int											stringIndex = 0;
		boolean										secondPart = false;

		decoder = "";
		lengthWorking = decoder.length();
		ofs = -1;
		key = 1;
		ci = 8;

		while( lengthWorking > 0 )
		{
			ofs++;
			working = decoder.substring(ofs, ofs + ci);

			char		charArray[] = working.toCharArray();
			for( int i = 0, maxi = charArray.length; i < maxi; i++)
			{
				ch = charArray[i];

				switch( i % 7 )
				{
				case 0:				ch ^= key ^ 12;		break;
				case 1:				ch ^= key ^ 121;	break;
				case 2:				ch ^= key ^ 25;		break;
				case 3:				ch ^= key ^ 110;	break;
				case 4:				ch ^= key ^ 70;		break;
				case 5:				ch ^= key ^ 59;		break;
				default:			ch ^= key ^ 38;		break;
				}

				charArray[i] = ch;
			}

			strings[stringIndex++] = new String(charArray).intern();

			// each following chunk's length is stored just before it
			ofs += ci;
			if( ofs < lengthWorking )
			{
				ci = decoder.charAt(ofs);
				continue;
			}

			if( secondPart )
				break;

			// continue with the second encoded block
			decoder = "";
			lengthWorking = decoder.length();
			ofs = -1;
			key = 19;
			ci = 7;
			secondPart = true;
		}

		encodedNames = strings;
	}
	//-----------------------------------------------------------------------
	// End string encryption code
	//-----------------------------------------------------------------------

}
