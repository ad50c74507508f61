package com.BrasaLin.Math;

import com.SoldeBex.Data.FloatArrayWrapper;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.EnsembleTrace;
import com.SoldeBex.Map.HashKey_Integers;
import com.SoldeBex.Seismic.Segy.Segy;

import java.util.ArrayList;
import java.util.HashMap;

public class SegyGrid
	{
	// Size (X and Y) of the region represented by a cell
	public double cellSize = 500;
	// This reusable key is for fast lookups
	protected HashKey_Integers lookupKey = new HashKey_Integers(0);
	// The cells object contains all the data samples
	public HashMap <HashKey_Integers, Cell> cells = new HashMap<HashKey_Integers, Cell>();
	
	public void loadSegy(Segy segy)
		{
		try
			{
			Ensemble ensemble = new Ensemble();

			int count = 1000;
			for(int traceId=0;traceId<segy.traceCount();traceId+=count)
				{
				ensemble.clearTraces(true);
				segy.populateEnsemble(ensemble, traceId, count, true, true);
	
				if (!ensemble.dictionary().containsEntry(keys[0], keys[3])) continue;
				if (!ensemble.dictionary().containsEntry(keys[1], keys[5])) continue;
				
				int xTag = ensemble.dictionary().getEntryIndex(keys[1], keys[2]);
				int yTag = ensemble.dictionary().getEntryIndex(keys[1], keys[4]);
				
				for(int i=0;i<ensemble.traceCount();i++)
					{
					EnsembleTrace trace = ensemble.trace(i);
					double x = trace.header().getDouble(xTag);
					double y = trace.header().getDouble(yTag);
					FloatArrayWrapper floats = trace.data();
					
					// The clone keeps the sample data separate from the reused ensemble
					addSample(floats.cloneData(), x, y);
					}
				}
			}
		catch(Exception ex)
			{
			ex.printStackTrace();
			}
		}
	
	public class Cell
		{
		public double originX;
		public double originY;
		public ArrayList<Sample> samples = new ArrayList<Sample>();
		
		public Cell(double originX, double originX2)
			{
			this.originX = originX;
			this.originY = originX2;
			}
		
		public void addSample(float[] data, double x, double y)
			{
			samples.add(new Sample(data, x, y));
			}
		}
	
	public class Sample
		{
		public float[] data;
		public double x;
		public double y;
		
		public Sample(float[] data, double x, double y)
			{
			this.data = data;
			this.x = x;
			this.y = y;
			}
		}
	
	public void addSample(float[] data, double x, double y)
		{
		try
			{
			// Identify the index of the cell this sample should be added to
			int xIndex = (int)(0.5 + x / this.cellSize);
			int yIndex = (int)(0.5 + y / this.cellSize);
			
			// Try to reuse the lookupKey object for fast processing				
			this.lookupKey.setKey(xIndex, yIndex);
				
			// Create a new cell if necessary
			if (!cells.containsKey(lookupKey))
				{
				cells.put(new HashKey_Integers(xIndex, yIndex), new Cell(xIndex * this.cellSize, yIndex * this.cellSize));
				}
			// Add the data sample to its cell
			this.cells.get(this.lookupKey).addSample(data, x, y);
			} 
		catch(Exception ex)
			{
			ex.printStackTrace();
			}
		}
	
	public float[] findNearestSample(double x, double y)
		{
		try
			{
			// Identify the index of the cell containing the query point
			int xMin = (int)(0.5 + x / this.cellSize);
			int yMin = (int)(0.5 + y / this.cellSize);
			
			// Start with the smallest box and work outwards until points are found
			float[] nearestData = null;
			double minT = 1e30;
			for(int s=2;s<1000;s++)
				{
				for(int xi=xMin-s;xi<=xMin+s;xi++)
					{
					for(int yi=yMin-s;yi<=yMin+s;yi++)
						{
						// Try to reuse the lookupKey object for fast processing
						this.lookupKey.setKey(xi, yi);
						
						if (this.cells.containsKey(lookupKey))
							{
							// This is the cell that qualifies as a target for searching
							Cell cell = cells.get(lookupKey);
							// Consider each data point in this cell
							for (Sample sample:cell.samples)
								{
								double dx = x - sample.x;
								double dy = y - sample.y;
								
								// A small 1e-10 term keeps the distance above zero
								double t = Math.sqrt(1e-10 + dx * dx + dy * dy);
								if (t < minT) 
									{
									minT = t;
									nearestData = sample.data;
									}
								}
							}
						}
					}
				
				if (nearestData != null) return nearestData;
				}

			return nearestData;
			} 
		catch(Exception ex)
			{
			ex.printStackTrace();
			return null;
			}
		}
	
	private static final String[] keys;
	static
		{
		String[] decoded = new String[6];
		int count = 0;
		String encoded = "";
		int encodedLength = "".length();
		char partLength = '\u0005';
		int position = -1;
		if (encodedLength == 0) keys = decoded; else
		outer:
		while (true)
			{
			int key = 86;
			position++;
			String part = encoded.substring(position, position + partLength);
			int mode = -1;
			while (true)
				{
				char[] chars = part.toCharArray();
				int charIndex = 0;
				while (true)
					{
					if (chars.length <= charIndex)
						{
						String value = new String(chars).intern();
						switch (mode)
							{
							case 0:
								decoded[count++] = value;
								if ((position += partLength) < encodedLength)
									{
									partLength = encoded.charAt(position);
									break;
									}
								keys = decoded;
								break outer;
							default:
								decoded[count++] = value;
								if ((position += partLength) < encodedLength)
									{
									partLength = encoded.charAt(position);
									continue outer;
									}
								encoded = "";
								encodedLength = "".length();
								partLength = '\u0004';
								position = -1;
								break;
							}
						key = 102;
						position++;
						part = encoded.substring(position, position + partLength);
						mode = 0;
						break;
						}
					int mask;
					switch (charIndex % 7)
						{
						case 0:
							mask = 68;
							break;
						case 1:
							mask = 50;
							break;
						case 2:
							mask = 81;
							break;
						case 3:
							mask = 51;
							break;
						case 4:
							mask = 24;
							break;
						case 5:
							mask = 22;
							break;
						default:
							mask = 97;
							break;
						}
					chars[charIndex] = (char) (chars[charIndex] ^ (key ^ mask));
					charIndex++;
					}
				}
			}
		}
	}
