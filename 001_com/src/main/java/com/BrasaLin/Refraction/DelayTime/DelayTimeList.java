/*
 * Holds the ordered refractor layers of the delay-time analysis and moves them between memory, a
 * space-separated project file, a comma-separated export and the trace headers of an ensemble.
 * Every change made through the list's own methods ends in changed(), which broadcasts the list to
 * its listeners; code that edits a Layer's fields directly must call changed() itself. Only open
 * and saveAs bind the list to the file that save later writes, while load, append and importFile
 * just read through readInto. isConsistent checks the windows before use, and indexOf and applyTo
 * map an offset to a 1-based layer number, with 0 meaning no layer.
 */
package com.BrasaLin.Refraction.DelayTime;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Locale;

/**
 * The refractor layers of the delay-time analysis: layer i (1 ..) takes the picks whose absolute offset lies in its
 * offset window [minOffset, maxOffset); its velocity is the starting (or last computed) refractor velocity, m/s.
 * The windows must follow one another (each starts at or after the previous one and ends after it starts).
 * Stored as a text file: a header line, then one line per layer "minOffset maxOffset velocity".
 */
public class DelayTimeList
{
	/** one refractor layer */
	public static class Layer
	{
		/**
		 * In indexOf, minOffset is inclusive and maxOffset exclusive, and both are compared with
		 * the absolute offset, so they act as non-negative distances; isEntryValid rejects a
		 * negative minOffset.
		 */
		public double minOffset;
		public double maxOffset;
		public double velocity;

		public Layer(double minOffset, double maxOffset, double velocity)
		{
			this.minOffset = minOffset;
			this.maxOffset = maxOffset;
			this.velocity = velocity;
		}
	}

	/**
	 * save writes this as the first line, and readInto skips it because none of its words parse as
	 * numbers.
	 */
	public static final String HEADER = "# delay-time layers: minOffset maxOffset velocity";

	/**
	 * Kept in window order; the layer numbers seen from outside are index + 1.
	 */
	protected final ArrayList<Layer> layers = new ArrayList<>();
	/**
	 * Every change broadcasts this list as the object; copy() does not carry these listeners over.
	 */
	protected final GenericObjectListener listeners = new GenericObjectListener();
	/** the file the list was opened from or saved to last */
	protected String path;
	/** why the last isConsistent() failed */
	public String errorMessage = "";

	public int getLayerCount()
	{
		return layers.size();
	}

	/** layer 1 .. getLayerCount() */
	public Layer getLayer(int layer)
	{
		// Numbers are 1-based, so 0, or a number above getLayerCount(), makes ArrayList.get throw
		// IndexOutOfBoundsException.
		return layers.get(layer - 1);
	}

	public void addLayer(double minOffset, double maxOffset, double velocity)
	{
		layers.add(new Layer(minOffset, maxOffset, velocity));
		changed();
	}

	public void removeLayer(int layer)
	{
		// Removes by 1-based number, so every later layer moves down one number.
		layers.remove(layer - 1);
		changed();
	}

	public void clear()
	{
		layers.clear();
		changed();
	}

	public String getPath()
	{
		return path;
	}

	public void addListener(GenericObjectListener.Listener listener)
	{
		listeners.addListener(listener);
	}

	/** tells the listeners that the layers changed (also called by editors after they changed a layer) */
	public void changed()
	{
		listeners.broadcast(this, null);
	}

	/**
	 * Whether entry {@code index} (0-based) is valid by itself and after the one before it: a window that ends
	 * after it starts, a positive velocity, and a start not before the start of the previous window.
	 */
	public boolean isEntryValid(int index)
	{
		if (index < 0 || index >= layers.size())
			return false;
		Layer layer = layers.get(index);
		// The negated comparisons make a NaN bound or velocity fail too, since every comparison
		// with NaN is false.
		if (!(layer.maxOffset > layer.minOffset) || layer.minOffset < 0 || !(layer.velocity > 0))
			return false;
		if (index == 0)
			return true;
		// Only the starts are ordered here; isConsistent checks overlap with the previous window's
		// end.
		return layer.minOffset >= layers.get(index - 1).minOffset;
	}

	/** whether every entry is valid and the windows do not overlap; sets {@link #errorMessage} when not */
	public boolean isConsistent()
	{
		// Reset first, so a check that passes leaves an empty message.
		errorMessage = "";
		if (layers.isEmpty())
		{
			errorMessage = "No delay-time layers";
			return false;
		}
		for (int index = 0; index < layers.size(); index++)
		{
			if (!isEntryValid(index))
			{
				errorMessage = "Layer " + (index + 1) + " is not valid";
				return false;
			}
			// Windows may touch: after layer 1 with [0, 500), layer 2 starting at 500 passes, but
			// starting at 499 fails.
			if (index > 0 && layers.get(index).minOffset < layers.get(index - 1).maxOffset)
			{
				errorMessage = "The offset window of layer " + (index + 1) + " overlaps layer " + index;
				return false;
			}
		}
		return true;
	}

	/**
	 * The layer (1 ..) whose offset window holds the absolute offset of a trace with mid-point (x, y); 0 when none
	 * does. The windows are the same everywhere along the survey, so the mid-point does not change the answer.
	 */
	public int indexOf(double x, double y, double offset)
	{
		// Offsets of either sign map alike: -750 and 750 both fall in [500, 1000).
		double distance = Math.abs(offset);
		// The first window that holds the distance wins, and in a consistent list at most one
		// does; a distance in a gap between windows gives 0.
		for (int index = 0; index < layers.size(); index++)
		{
			Layer layer = layers.get(index);
			if (distance >= layer.minOffset && distance < layer.maxOffset)
				return index + 1;
		}
		return 0;
	}

	/** reads the layers of a file and remembers the file as the list's own */
	public void open(String fileName)
	{
		// The path is set before reading, so it stays even when the file is missing and the list
		// ends up empty.
		path = fileName;
		load(fileName);
	}

	/** replaces the layers by those of a file (a missing file leaves the list empty) */
	public void load(String fileName)
	{
		// Cleared first, so a missing or unreadable file leaves no layers; changed() is broadcast
		// either way.
		layers.clear();
		readInto(fileName, layers);
		changed();
	}

	/** adds the layers of a file after those in the list */
	public void append(String fileName)
	{
		// Appended layers are not checked against the existing windows; isConsistent reports any
		// overlap later.
		readInto(fileName, layers);
		changed();
	}

	/** replaces the layers by a plain table of numbers (comma, tab or blank separated; lines without numbers skipped) */
	public void importFile(String fileName)
	{
		// Same reading as load, since readInto already accepts comma, semicolon, tab or blank
		// separators and skips words; unlike open, it does not bind the list to the file.
		load(fileName);
	}

	/** writes the layers as a comma-separated table with a header row */
	public void exportFile(String fileName)
	{
		try (PrintWriter out = new PrintWriter(fileName))
		{
			// The layer-number column gives each exported line four numbers, against three on a
			// saved line, so readInto can drop the number when the export is read back.
			out.println("layer,minOffset,maxOffset,velocity");
			for (int index = 0; index < layers.size(); index++)
			{
				Layer layer = layers.get(index);
				// Locale.ROOT keeps a dot as the decimal mark, because readInto also splits on
				// commas; %s prints each double with Double.toString, so layer 1 with 0, 500 and
				// 1500 gives "1,0.0,500.0,1500.0".
				out.println(String.format(Locale.ROOT, "%d,%s,%s,%s", index + 1, layer.minOffset, layer.maxOffset,
						layer.velocity));
			}
		}
		catch (Exception e)
		{
			// Failures, such as a file that cannot be created, go to ExceptionMonitor and are not
			// thrown to the caller.
			ExceptionMonitor.add(e);
		}
	}

	/** saves to a file that becomes the list's own */
	public void saveAs(String fileName)
	{
		path = fileName;
		save();
	}

	/** saves to the list's own file */
	public void save()
	{
		// Without a bound file (never opened or saved as), nothing is written and no error is
		// reported.
		if (path == null)
			return;
		try
		{
			// Missing parent folders are made first, because PrintWriter does not create them.
			File parent = new File(path).getAbsoluteFile().getParentFile();
			if (parent != null)
				parent.mkdirs();
			try (PrintWriter out = new PrintWriter(path))
			{
				out.println(HEADER);
				// One space-separated line per layer, in list order, which readInto reads back as
				// three numbers.
				for (Layer layer : layers)
					out.println(String.format(Locale.ROOT, "%s %s %s", layer.minOffset, layer.maxOffset, layer.velocity));
			}
		}
		catch (Exception e)
		{
			ExceptionMonitor.add(e);
		}
	}

	/** a copy of the layers (not of the listeners), remembering the same file */
	public DelayTimeList copy()
	{
		// The copy has its own listener set, so its edits reach this list's listeners only when
		// passed back through setLayers.
		DelayTimeList copy = new DelayTimeList();
		copy.path = path;
		for (Layer layer : layers)
			copy.layers.add(new Layer(layer.minOffset, layer.maxOffset, layer.velocity));
		return copy;
	}

	/** takes over the layers of another list and tells the listeners */
	public void setLayers(DelayTimeList other)
	{
		// New Layer objects are made, so afterwards the two lists share no layer.
		layers.clear();
		for (Layer layer : other.layers)
			layers.add(new Layer(layer.minOffset, layer.maxOffset, layer.velocity));
		changed();
	}

	protected static void readInto(String fileName, ArrayList<Layer> target)
	{
		// A null name, or a path that is not a regular file, adds nothing and reports nothing.
		if (fileName == null || !new File(fileName).isFile())
			return;
		try (BufferedReader in = new BufferedReader(new FileReader(fileName)))
		{
			String line;
			while ((line = in.readLine()) != null)
			{
				// Splits on runs of commas, semicolons and whitespace, so "0, 500\t1500" gives
				// three parts; the trim stops leading blanks from making an empty first part.
				String[] parts = line.trim().split("[,;\\s]+");
				double[] numbers = new double[parts.length];
				int count = 0;
				for (String part : parts)
				{
					try
					{
						// Parts that are not numbers are skipped, so the parsed numbers pack to
						// the front of the array and count says how many were found.
						numbers[count] = Double.parseDouble(part);
						count++;
					}
					catch (NumberFormatException e)
					{
						// words (headers, comments) are not numbers
					}
				}
				// an exported table starts with the layer number
				int first = count >= 4 ? count - 3 : 0;
				// With four or more numbers, the last three are used, so an exported
				// "1,0,500,1500" gives first = 1 and the layer 0, 500, 1500. Three numbers are
				// taken as they stand. Two give a window with velocity 0, which isEntryValid
				// rejects until a velocity is set. One number or none adds nothing.
				if (count - first >= 3)
					target.add(new Layer(numbers[first], numbers[first + 1], numbers[first + 2]));
				else if (count == 2)
					target.add(new Layer(numbers[0], numbers[1], 0));
			}
		}
		catch (Exception e)
		{
			// A read failure keeps the layers added before it.
			ExceptionMonitor.add(e);
		}
	}

	/**
	 * Writes into the trace-table header entry {@code column} of every trace the layer (1 ..) whose offset window
	 * holds the trace's offset, 0 when none does (see {@link #indexOf}). The offsets come from the coordinates or,
	 * without them, from the ensemble's offset entry; an ensemble with neither gets 0 everywhere.
	 */
	public void applyTo(com.SoldeBex.Ensemble.Ensemble ensemble, String column)
	{
		try
		{
			com.SoldeBex.Ensemble.EnsembleHeaderDictionary dictionary = ensemble.dictionary();
			// Runs before the entry lookups, so the lookups see the trace table as this call
			// leaves it.
			com.SoldeBex.Ensemble.Tools_Ensemble.computeAzimuthAndOffset(ensemble);
			// The checks below treat a negative index as a missing entry.
			int offsetIndex = dictionary.getEntryIndex_ReturnInvalid(com.SoldeBex.Ensemble.Tools_Ensemble.traceTableName,
					com.SoldeBex.Ensemble.Tools_Ensemble.offsetName);
			int xIndex = dictionary.getEntryIndex_ReturnInvalid(com.SoldeBex.Ensemble.Tools_Ensemble.traceTableName,
					com.SoldeBex.Ensemble.Tools_Ensemble.cmpXName);
			int yIndex = dictionary.getEntryIndex_ReturnInvalid(com.SoldeBex.Ensemble.Tools_Ensemble.traceTableName,
					com.SoldeBex.Ensemble.Tools_Ensemble.cmpYName);
			// The layer entry is added as an integer column of the trace table and written for
			// every trace, including those that get 0.
			int layerIndex = dictionary.addEntry(com.SoldeBex.Ensemble.Tools_Ensemble.traceTableName, column,
					com.SoldeBex.Data.DataType.Int);
			for (int k = 0; k < ensemble.traceCount(); k++)
			{
				com.SoldeBex.Ensemble.EnsembleTrace trace = ensemble.trace(k);
				int layer = 0;
				// A missing x or y falls back to 0, which cannot change the result because indexOf
				// ignores the mid-point; a missing offset entry gives layer 0.
				if (offsetIndex >= 0)
				{
					double x = xIndex >= 0 ? trace.header().getDouble(xIndex) : 0;
					double y = yIndex >= 0 ? trace.header().getDouble(yIndex) : 0;
					layer = indexOf(x, y, trace.header().getDouble(offsetIndex));
				}
				trace.header().putInt(layerIndex, layer);
			}
		}
		catch (Exception e)
		{
			// Any failure ends the loop, and the traces already handled keep their new layer
			// numbers.
			ExceptionMonitor.add(e);
		}
	}
}
