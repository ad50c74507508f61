/*
 * Loads two tables of geometry data into the lists and map below and keeps a per-project settings
 * location. loadOutlines reads rows in order: a row with a group of 1 or more starts a new
 * Outline, and a row with a group below 1 adds its two segments to the most recent one.
 * loadSamples stores each row as a Sample by code, then fills selectedSamples in ascending code
 * order. Every table column is found by a name from columnNames, which the static initializer
 * fills before any constructor or method runs.
 */
package com.BrasaLin.Geometry;

import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Map.HashMap_Integers;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.SharedApplicationData;
import com.SoldeBex.Tools.Tools_FileSystem;

import java.util.ArrayList;

public class GeometryProject extends ConfigStore
{
	//Data Containers
	public ArrayList<Outline> outlines = new ArrayList<>();
	public HashMap_Integers<Sample> samplesByCode = new HashMap_Integers<>();
	public ArrayList<Sample> selectedSamples = new ArrayList<>();

	//Member Variables
	public int minCode, maxCode;

	/**
	 * A Segment is valid only when it runs rightward in X and spans the same distance in X as in
	 * Y. For example, (2, 5, 10, 13) is valid because 5-2 equals 13-10, while (2, 5, 10, 12) is
	 * not.
	 */
	public class Segment
	{
		public boolean valid = false;
		public int startX, endX, startY, endY;
		//
		//----------------------------------------------------------------------------------------------------
		//
		public Segment(int _startX, int _endX, int _startY, int _endY)
		{
			startX = _startX;
			endX = _endX;
			startY = _startY;
			endY = _endY;

			// No order is required in Y, so a valid segment may have endY below startY only if the
			// Y span still equals the positive X span.
			valid = (startX < endX) && (endX - startX == endY - startY);
		}
	}

	/**
	 * The fields start at -9999, so a group of 0 or less marks an outline that no table row has
	 * begun. loadOutlines checks group against this before appending segments.
	 */
	public class Outline
	{
		//Member Variables
		public int startCode = -9999;
		public int endCode = -9999;
		public int group = -9999;
		public double minY = 0;
		public double maxY = 0;
		public double minZ = 0;

		//Extra Member Variables
		public double extraG = 0;
		public double extraH = 0;
		public double extraI = 0;

		//Data Containers
		public ArrayList<Segment> segments = new ArrayList<>();

		//
		//----------------------------------------------------------------------------------------------------
		//
		public boolean addSegment(int startX, int endX, int startY, int endY)
		{
			// Negative coordinates and invalid segments are dropped without being stored, and the
			// only signal is the false result. loadOutlines ignores that result, so bad segments
			// in the table vanish silently.
			if(startX < 0 || endX < 0 || startY < 0 || endY < 0)
				return false;

			Segment newSegment = new Segment(startX, endX, startY, endY);

			if(!newSegment.valid)
				return false;

			segments.add(newSegment);
			return true;
		}
	}

	public class Sample
	{
		//Member Variables
		public int index = -9999;
		public int code = -9999;

		public double offset = 0;
		public double depth = 0;
		public double width = 0;
		public double height = 0;
		public double weight = 0;
	}

	//
	//----------------------------------------------------------------------------------------------------
	//
	public boolean loadOutlines(Table_Abstract datafile)
	{
		try
		{
			//Clear current data
			outlines.clear();

			//Current outline
			Outline currentOutline = new Outline();

			//Column indexes
			int iend_code = datafile.column_indexOfColumn(columnNames[5]);
			int igroup = datafile.column_indexOfColumn(columnNames[6]);
			int imin_y = datafile.column_indexOfColumn(columnNames[9]);
			int imax_y = datafile.column_indexOfColumn(columnNames[11]);
			int imin_z = datafile.column_indexOfColumn(columnNames[1]);
			int istart_x_1 = datafile.column_indexOfColumn(columnNames[17]);
			int iend_x_1 = datafile.column_indexOfColumn(columnNames[13]);
			int istart_x_2 = datafile.column_indexOfColumn(columnNames[18]);
			int iend_x_2 = datafile.column_indexOfColumn(columnNames[14]);
			int istart_y_1 = datafile.column_indexOfColumn(columnNames[10]);
			int iend_y_1 = datafile.column_indexOfColumn(columnNames[12]);
			int istart_y_2 = datafile.column_indexOfColumn(columnNames[7]);
			int iend_y_2 = datafile.column_indexOfColumn(columnNames[16]);

			//Process data
			for(int i=0; i<datafile.row_count(); i++)
			{
				//Read values
				int group = datafile.getInt(i, igroup);
				// Both segment pairs are read before the group check because rows of either kind
				// carry segments.
				int start_x_1 = datafile.getInt(i, istart_x_1);
				int end_x_1 = datafile.getInt(i, iend_x_1);
				int start_x_2 = datafile.getInt(i, istart_x_2);
				int end_x_2 = datafile.getInt(i, iend_x_2);
				int start_y_1 = datafile.getInt(i, istart_y_1);
				int end_y_1 = datafile.getInt(i, iend_y_1);
				int start_y_2 = datafile.getInt(i, istart_y_2);
				int end_y_2 = datafile.getInt(i, iend_y_2);

				//Check for invalid group
				if(group < 1)
				{
					//Add segments to the current outline
					if(currentOutline.group > 0)
					{
						currentOutline.addSegment(start_x_1, end_x_1, start_y_1, end_y_1);
						currentOutline.addSegment(start_x_2, end_x_2, start_y_2, end_y_2);
					}

					continue;
				}

				//Start new outline
				//Read values, set to 0 if out of range
				double min_y = getValueOrDefault(datafile.getDouble(i, imin_y), 0);
				double max_y = getValueOrDefault(datafile.getDouble(i, imax_y), 0);
				double end_code = datafile.getInt(i, iend_code);
				double min_z = getValueOrDefault(datafile.getDouble(i, imin_z), 0);

				// The outline is added to the list before its segments are added. Later segment
				// rows reach it through currentOutline.
				currentOutline = new Outline();
				currentOutline.group = group;

				currentOutline.minY = min_y;
				currentOutline.maxY = max_y;
				currentOutline.endCode = (int)end_code;
				currentOutline.minZ = min_z;

				outlines.add(currentOutline);

				//Add segments
				currentOutline.addSegment(start_x_1, end_x_1, start_y_1, end_y_1);
				currentOutline.addSegment(start_x_2, end_x_2, start_y_2, end_y_2);
			}

			return true;
		}
		catch(Exception e) {ExceptionMonitor.add(e); return false;}
	}

	//
	//----------------------------------------------------------------------------------------------------
	//
	protected double getValueOrDefault(double value, double defaultValue)
	{
		// NaN also fails the comparison, so it maps to the default.
		return ((Math.abs(value) < 99999) ? value : defaultValue);
	}

	//
	//----------------------------------------------------------------------------------------------------
	//
	public boolean loadSamples(Table_Abstract datafile)
	{
		try
		{
			//Clear current data
			selectedSamples.clear();
			samplesByCode.clear();

			//Member Variables
			minCode = Integer.MAX_VALUE;
			maxCode = Integer.MIN_VALUE;

			//Column indexes
			int icode = datafile.column_indexOfColumn(columnNames[19]);
			int ioffset = datafile.column_indexOfColumn(columnNames[15]);
			int idepth = datafile.column_indexOfColumn(columnNames[3]);
			int iwidth = datafile.column_indexOfColumn(columnNames[2]);
			int iheight = datafile.column_indexOfColumn(columnNames[8]);
			int iweight = datafile.column_indexOfColumn(columnNames[4]);

			//Read data and load in dictionary by code
			for(int i=0; i<datafile.row_count(); i++)
			{
				Sample sample = new Sample();
				sample.index = i;
				sample.code = datafile.getInt(i, icode);
				sample.offset = datafile.getDouble(i, ioffset);
				sample.depth = datafile.getDouble(i, idepth);
				sample.width = datafile.getDouble(i, iwidth);
				sample.height = datafile.getDouble(i, iheight);
				sample.weight = datafile.getDouble(i, iweight);

				samplesByCode.put(sample, sample.code);

				minCode = Math.min(minCode, sample.code);
				maxCode = Math.max(maxCode, sample.code);
			}

			//Read in arranged order
			for(int i=minCode; i<=maxCode; i++)
			{
				//Check for nulls
				if(!samplesByCode.containsKey(i))
					continue;

				//Add sample
				selectedSamples.add(samplesByCode.get(i));
			}

			return true;
		}
		catch(Exception e){ExceptionMonitor.add(e); return false;}
	}

	//
	//----------------------------------------------------------------------------------------------------
	//
	public void clear()
	{
		try
		{
			selectedSamples.clear();
			samplesByCode.clear();
			outlines.clear();
		}
		catch(Exception e){ExceptionMonitor.add(e);}
	}

	//
	//----------------------------------------------------------------------------------------------------
	//
	private static final String[] columnNames;

	//Decode the string table
	static
	{
		String[] decoded = new String[20];
		int count = 0;
		String[] blocks = {"", ""};
		int[] firstLengths = {23, 3};
		int[] keys = {63, 26};
		int[] mask = {29, 122, 113, 72, 93, 125, 67};

		for(int block=0; block<blocks.length; block++)
		{
			String data = blocks[block];
			int length = firstLengths[block];
			int position = -1;

			while(data.length() > 0)
			{
				position++;
				char[] chars = data.substring(position, position + length).toCharArray();
				for(int k=0; k<chars.length; k++)
					chars[k] = (char)(chars[k] ^ (keys[block] ^ mask[k % 7]));
				decoded[count++] = new String(chars).intern();

				//Each following entry is prefixed by its length
				position += length;
				if(position >= data.length())
					break;
				length = data.charAt(position);
			}
		}

		columnNames = decoded;
	}

	//
	//----------------------------------------------------------------------------------------------------
	//
	public GeometryProject(String projectName) throws Exception
	{
		try
		{
			//Store directory
			directory = projectName;

			//Create File link
			String projectRootPath = SharedApplicationData.geometryProjectPath();
			basePath = Tools_FileSystem.confirmSubDirectoryExists(projectRootPath , directory);
			// The settings file path is the returned project directory path joined to the first
			// decoded name, and parameters.read loads from it.
			settingsFile = basePath + columnNames[0];

			//Load settings
			parameters.read(settingsFile);

			modified = true;
		}
		catch(Exception e){ExceptionMonitor.add(e);}
	}
}
