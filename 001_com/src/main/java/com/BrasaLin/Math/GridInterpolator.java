/*
 * Stores scattered measurements (position, value, weight) in parallel growable arrays and files
 * each point's index under the square cell of side `scale` that contains it, so an estimate only
 * visits nearby cells. Points arrive one at a time through addPoint or row by row from a table
 * through addPointsFromTable. fillInterpolated then writes an estimate into every row of a target
 * table, using either squared or fourth-power distance weighting. The cell bound fields track the
 * extreme cell indices added so far, and table columns are located through the static columnNames
 * array.
 */
package com.BrasaLin.Math;

import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Map.HashMap_Integers;

import java.util.ArrayList;
import java.util.Arrays;

public class GridInterpolator {
	protected double scale;
	
	protected double[] xs;//x raw value 
	protected double[] ys;//y raw value
	protected double[] values;//pre-determined value 
	protected double[] weights;
	protected int count = 0;//total number of measurements
	
	protected HashMap_Integers<ArrayList<Integer>> grid;
	
	public int maxCellX = Integer.MIN_VALUE;
	public int minCellX = Integer.MAX_VALUE;
	public int maxCellY = Integer.MIN_VALUE;
	public int minCellY = Integer.MAX_VALUE;
	
	
	public GridInterpolator(double cell_size, int capacity) {
		try {
		// Cells are never smaller than 20 units, so a requested size of 5 becomes 20.
		scale = Math.max(cell_size, 20);
		grid = new HashMap_Integers<ArrayList<Integer>>();
		xs = new double[capacity];
		ys = new double[capacity];
		values = new double[capacity];
		weights = new double[capacity];
		}catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	
	public void addPointsFromTable(Table_Abstract table, String column_value, String column_weight){
		try {
			int column_x = table.column_indexOfColumn(columnNames[1]);
			int column_y = table.column_indexOfColumn(columnNames[2]);
			int column_v = table.column_indexOfColumn(column_value);
			int column_s = table.column_indexOfColumn(columnNames[3]);
			// A negative index means no weight column was found, and each point then gets weight
			// 1.0.
			int column_e = -99;
			if(table.column_exists(column_weight)) {
				column_e = table.column_indexOfColumn(column_weight);
			}
			for(int i1 = 0; i1 < table.row_count(); i1++) {
				// rows flagged in this column are skipped
				if(table.getBool(i1 ,column_s))
					continue;
				
				double x = table.getDouble(i1, column_x);
				double y = table.getDouble(i1, column_y);
				double v = table.getDouble(i1, column_v);
				double e = 1.0;
				if(column_e >= 0)
					e = table.getDouble(i1, column_e);
				
				addPoint(x, y, v, e);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public void addPoint(double x, double y, double v, double weight) {
		try {
			// Arrays grow only when full, to twice the count plus 16, so capacity 0 grows to 16
			// and then 48; a capacity of zero is therefore accepted.
			if(count == xs.length) {
				int capacity = 2 * count + 16;
				xs		= Arrays.copyOf(xs, capacity);
				ys		= Arrays.copyOf(ys, capacity);
				values	= Arrays.copyOf(values, capacity);
				weights	= Arrays.copyOf(weights, capacity);
			}
			xs[count]		= x;
			ys[count]		= y;
			values[count]	= v;
			weights[count]	= weight;
			
			// The cast truncates toward zero, so with scale 20 both x = -5 and x = 5 fall in cell
			// 0, which spans (-20, 20).
			int cx = (int)(x/scale);
			int cy = (int)(y/scale);
			
			if(!grid.containsKey(cx,cy))
				grid.put(new ArrayList<Integer>(),cx,cy);
			
			ArrayList<Integer> cell = grid.get(cx,cy);
			
			// The cell list stores the index into the parallel arrays, which stays valid after
			// growth because copyOf keeps positions.
			cell.add(new Integer(count));
			count++;
			
			maxCellX = Math.max(maxCellX, cx);
			minCellX = Math.min(minCellX, cx);
			maxCellY = Math.max(maxCellY, cy);
			minCellY = Math.min(minCellY, cy);
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public void fillInterpolated(Table_Abstract table, String column_value, boolean strictly_square) {
		
		try {
			// The position columns here use entries 0 and 4, which differ from the entries 1 and 2
			// that addPointsFromTable reads.
			int column_x = table.column_indexOfColumn(columnNames[0]);
			int column_y = table.column_indexOfColumn(columnNames[4]);
			int column_v = table.column_indexOfColumn(column_value);
	
			for(int i1 = 0; i1 < table.row_count(); i1++) {
				double x = table.getDouble(i1, column_x);
				double y = table.getDouble(i1, column_y);
				if(strictly_square)
					table.putDouble(i1, column_v, interpolateSquare(x,y));
				else
					table.putDouble(i1, column_v, interpolateQuartic(x,y));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
	
	// inverse-distance weighting over the neighbouring cells, weight falls off with the 4th power
	public double interpolateQuartic(double x, double y) {
		try {
			// This searches the 9 by 9 block of cells around the query cell, so points more than
			// four cells away are ignored.
			int cx = (int)(x/scale);
			int cy = (int)(y/scale);
			int radius = 4;
			
			double total_v = 0.0;
			// The tiny starting weight makes an empty neighbourhood return 0 instead of NaN.
			double total_w = 1e-30;
			
			for(int i1 = cx-radius; i1 <= cx + radius; i1++) {
				for(int i2 = cy-radius; i2 <= cy + radius; i2++) {
					if(!grid.containsKey(i1,i2))
						continue;
					for(Integer i : grid.get(i1,i2)) {
						int index = i.intValue();
						double dx = x-xs[index];
						double dy = y-ys[index];
						double d = Math.sqrt(1e-20+dx*dx+dy*dy);
						// The base weight is 1 at distance 0 and 0.5 at distance scale; after the
						// fourth power, a point one cell away counts 1/16 and is then scaled by
						// its own weight.
						double w = scale/(scale+d);
						
						w = w*w*w*w;
						w *= weights[index];
						
						total_v += w*values[index];
						total_w += w;
					}
				}
			}
			return total_v/total_w;
		}catch(Exception e) {
			e.printStackTrace();
			// Any exception yields -9999, which fillInterpolated writes into the table like any
			// other value.
			return -9999;
		}
	}
	
	// inverse-distance weighting over a wider neighbourhood, weight falls off with the square
	public double interpolateSquare(double x, double y) {
		try {
			int cx = (int)(x/scale);
			int cy = (int)(y/scale);
			// The wider 13 by 13 block compensates for the slower fall-off, since a point at
			// distance scale keeps 1/4 of its weight.
			int radius = 6;
			
			double total_v = 0.0;
			double total_w = 1e-30;
			
			for(int i1 = cx-radius; i1 <= cx + radius; i1++) {
				for(int i2 = cy-radius; i2 <= cy + radius; i2++) {
					if(!grid.containsKey(i1,i2))
						continue;
					for(Integer i : grid.get(i1,i2)) {
						int index = 	i.intValue();
						double dx = 	x-xs[index];
						double dy = 	y-ys[index];
						double d = 		Math.sqrt(1e-20+dx*dx+dy*dy);
						double w = scale/(scale+d);
						
						w = w*w;
						w *= weights[index];
						
						total_v += w*values[index];
						total_w += w;
					}
				}
			}
			
			return total_v/total_w;
		}catch(Exception e) {
			e.printStackTrace();
			return -9999;
		}
	}
	
	/**
	 * Five names, read by index in addPointsFromTable and fillInterpolated.
	 */
	private static final String[] columnNames;
	static {
		// decodes the lookup names from two packed sections
		String[] names = new String[5];
		int count = 0;
		String data = "";
		int length = data.length();
		char chunk = 7;
		int pos = -1;
		int key = 5;
		boolean lastSection = false;
		// Each pass XORs one chunk of `chunk` characters, starting just after pos, with key
		// combined with a mask that cycles by position modulo 7. The character after that chunk
		// gives the next chunk's length, and when a section is used up, the second section is read
		// with its own key and first length before the loop ends.
		while(length > 0) {
			pos++;
			char[] chars = data.substring(pos, pos + chunk).toCharArray();
			for(int j = 0; j < chars.length; j++) {
				int mask;
				switch(j % 7) {
				case 0:
					mask = 26;
					break;
				case 1:
					mask = 109;
					break;
				case 2:
					mask = 28;
					break;
				case 3:
					mask = 43;
					break;
				case 4:
					mask = 69;
					break;
				case 5:
					mask = 83;
					break;
				default:
					mask = 4;
					break;
				}
				chars[j] = (char)(chars[j] ^ (key ^ mask));
			}
			names[count++] = new String(chars).intern();
			pos += chunk;
			if(pos < length) {
				chunk = data.charAt(pos);
				continue;
			}
			if(lastSection)
				break;
			data = "";
			length = data.length();
			chunk = 6;
			pos = -1;
			key = 49;
			lastSection = true;
		}
		columnNames = names;
	}
}
