package com.BrasaLin.Windows.Java2D.Paintables;

import com.SoldeBex.Data.ByteBuffer_Shared;
import com.SoldeBex.Data.DataType;
import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Data.Table_Memory;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.EnsembleHeaderDictionary;
import com.SoldeBex.Ensemble.EnsembleTrace;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.Range_Double;
import com.SoldeBex.Tools.Tools_FileSystem;
import com.BrasaLin.Refraction.RefractionSession;
import com.BrasaLin.Windows.Java2D.DrawContext;
import com.BrasaLin.Windows.Java2D.Paintable;
import com.BrasaLin.Windows.Java2D.RenderSource;
import com.BrasaLin.Windows.Java2D.ViewTransform;

import java.awt.Color;
import java.awt.Graphics2D;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.util.ArrayList;

public class SampleGrid implements Paintable {
	protected ArrayList<Cell> cells = new ArrayList<Cell> ();
	protected String filePath;
	public double centerX, centerY;
	public int binX, binY;
	protected double cellSize;
	protected double radius;
	protected double radiusSquared;
	public boolean loaded = false;
	
	private final static String [] strings;
	
	// the string table is stored masked in two packed parts and decoded once at class load
	static {
		String [] decoded = new String [14];
		int count = 0;
		String packed = "";
		int chunkLength = '\n';
		int position = -1;
		boolean lastPart = false;
		
		while (packed.length () > 0) {
			position++;
			decoded [count++] = decode (packed.substring (position, position + chunkLength), 17);
			position += chunkLength;
			
			if (position < packed.length ()) {
				chunkLength = packed.charAt (position);
			} else if (lastPart == false) {
				packed = "";
				chunkLength = '\u000e';
				position = -1;
				lastPart = true;
			} else {
				break;
			}
		}
		strings = decoded;
	}
	
	private static String decode (String chunk, int key) {
		char [] chars = chunk.toCharArray ();
		int mask;
		
		for (int i=0; i<chars.length; i++) {
			switch (i % 7) {
				case 0: mask = 35; break;
				case 1: mask = 29; break;
				case 2: mask = 59; break;
				case 3: mask = 82; break;
				case 4: mask = 119; break;
				case 5: mask = 79; break;
				default: mask = 105; break;
			}
			chars [i] = (char) (chars [i] ^ (key ^ mask));
		}
		return new String (chars).intern ();
	}
	
	/*
	=================================================================
		methods
	=================================================================
	*/
	public SampleGrid (String filePath) {
		super ();
		
		try {
			this.filePath = filePath;
			
		} catch (Exception e) {ExceptionMonitor.add (e);}
	}
	
	
	/*
	=================================================================
		freezeCells
	=================================================================
	*/
	public void freezeCells () {
		Cell cell;
		
		try {
			for (Cell quickCell: cells) {
				cell = quickCell;
				cell.freezeToArrays ();
			}
			
			System.gc ();
			
		} catch (Exception e) {ExceptionMonitor.add (e);}
	}
	
	
	/*
	=================================================================
		save
	=================================================================
	*/
	public void save () {
		RandomAccessFile file;
		int version;
		Cell cell;
		
		try {
			file = new RandomAccessFile (filePath, strings [13]);
			
			for (int i=cells.size () - 1; i>=0; i--) {
				cell = cells.get (i);
				if (cell.traceCount < 1) {cells.remove (i);}
			}
			
			file.writeInt (34553);
			version = 1000;
			file.writeInt (version);
			
			if (version == 1000) {
				file.writeInt (cellCount ());
				for (Cell quickCell: cells) {
					cell = quickCell;
					cell.writeTo (file);
				}
			}
			
			file.close ();
			
		} catch (Exception e) {ExceptionMonitor.add (e);}
	}
	
	
	/*
	=================================================================
		load
	=================================================================
	*/
	public void load () {
		RandomAccessFile file;
		int supportedVersion, dataVersion;
		int count;
		Cell cell;
		
		try {
			clear ();
			
			if (Tools_FileSystem.exists_file (filePath) == false) {return;}
			file = new RandomAccessFile (filePath, strings [6]);
			
			if (file.readInt () != 34553) {throw new Exception (strings [12]);}
			
			supportedVersion = 1000;
			dataVersion = file.readInt ();
			
			if (dataVersion == supportedVersion) {
				count = file.readInt ();
				for (int i=0; i<count; i++) {
					cell = new Cell (file);
					cells.add (cell);
				}
			}
			
			file.close ();
			
		} catch (Exception e) {ExceptionMonitor.add (e);}
	}
	
	
	/*
	=================================================================
		hasCells
	=================================================================
	*/
	public boolean hasCells () {
		return (cells.size () > 0);
	}
	
	
	/*
	=================================================================
		cellCount
	=================================================================
	*/
	public int cellCount () {return cells.size ();}
	
	
	/*
	=================================================================
		resetAndSave
	=================================================================
	*/
	public void resetAndSave () {
		try {
			clear ();
			save ();
			
		} catch (Exception e) {ExceptionMonitor.add (e);}
	}
	
	
	/*
	=================================================================
		clear
	=================================================================
	*/
	public void clear () {
		try {
			System.out.println (strings [8]);
			cells.clear ();
			System.gc ();
			System.gc ();
			System.gc ();
			
		} catch (Exception e) {ExceptionMonitor.add (e);}
	}
	
	
	/*
	=================================================================
		addNearestTraces
	=================================================================
	*/
	public boolean addNearestTraces (Ensemble ensemble, int targetBinX, int targetBinY) {
		Cell closestCell;
		int distance;
		int bestDistance;
		EnsembleTrace trace;
		EnsembleHeaderDictionary dictionary;
		int sourceIndex, receiverIndex, xPositionIndex, yPositionIndex;
		
		try {
			ensemble.clearTraces (false);
			
			closestCell = null;
			bestDistance = 1000000;
			for (Cell quickCell: cells) {
				if (quickCell.traceCount > 1) {
					distance = Math.abs (targetBinX - quickCell.binX) + Math.abs (targetBinY - quickCell.binY);
					if (distance < bestDistance) {
						bestDistance = distance;
						closestCell = quickCell;
					}
				}
			}
			
			if (closestCell == null) {return false;}
			centerX = closestCell.x;
			centerY = closestCell.y;
			binX = closestCell.binX;
			binY = closestCell.binY;
			
			dictionary = ensemble.dictionary ();
			sourceIndex = dictionary.addEntry (strings [2], strings [1], DataType.Int);
			
			dictionary = ensemble.dictionary ();
			receiverIndex = dictionary.addEntry (strings [11], strings [0], DataType.Int);
			
			xPositionIndex = ensemble.dictionary ().addEntry (strings [11], strings [7], DataType.Float);
			yPositionIndex = ensemble.dictionary ().addEntry (strings [11], strings [9], DataType.Float);
			
			for (int i=0; i<closestCell.traceCount; i++) {
				trace = ensemble.addTrace ();
				trace.header ().putInt (sourceIndex, closestCell.sourceIds [i]);
				trace.header ().putInt (receiverIndex, closestCell.receiverIds [i]);
				trace.header ().putFloat (xPositionIndex, closestCell.xPositions [i]);
				trace.header ().putFloat (yPositionIndex, closestCell.yPositions [i]);
			}
			RefractionSession.getInstance().updateEnsemble (ensemble, true, true);
			
			return true;
			
		} catch (Exception e) {ExceptionMonitor.add (e);}
		
		return false;
	}
	
	
	/*
	=================================================================
		buildGrid
	=================================================================
	*/
	public void buildGrid (double cellSize, double radius) {
		Range_Double rangeShotX, rangeShotY;
		Cell cell;
		
		try {
			this.radius = radius;
			radiusSquared = radius * radius;
			this.cellSize = cellSize;
			
			cells.clear ();
			rangeShotX = new Range_Double ();
			rangeShotY = new Range_Double ();
			RefractionSession.getInstance().shotTable ().column_range (strings [4], rangeShotX);
			RefractionSession.getInstance().shotTable ().column_range (strings [3], rangeShotY);
			RefractionSession.getInstance().receiverTable ().column_range (strings [10], rangeShotX);
			RefractionSession.getInstance().receiverTable ().column_range (strings [5], rangeShotY);
			
			for (double x=rangeShotX.rangeMin () + 0.5 * cellSize; x<rangeShotX.rangeMax (); x+=cellSize) {
				for (double y=rangeShotY.rangeMin () + 0.5 * cellSize; y<rangeShotY.rangeMax (); y+=cellSize) {
					cell = new Cell (x, y);
					cells.add (cell);
				}
			}
			
		} catch (Exception e) {ExceptionMonitor.add (e);}
	}
	
	
	/*
	=================================================================
		accumulate
	=================================================================
	*/
	public void accumulate (double x, double y, int binX, int binY, float valueA, float valueB) {
		double dx, dy;
		int row;
		
		try {
			for (Cell cell: cells) {
				dx = x - cell.x;
				dy = y - cell.y;
				
				if (dx * dx + dy * dy < radiusSquared) {
					row = cell.table.row_increment ();
					cell.table.putInt (row, cell.colBinX, binX);
					cell.table.putInt (row, cell.colBinY, binY);
					cell.table.putFloat (row, cell.colValueA, valueA);
					cell.table.putFloat (row, cell.colValueB, valueB);
				}
			}
			
		} catch (Exception e) {ExceptionMonitor.add (e);}
	}
	
	
	/*
	=================================================================
		Paintable
	=================================================================
	*/
	@Override
	public boolean needsRender (int layer) {return false;}
	@Override
	public int getPassCount (int layer) {return 0;}
	
	@Override
	public void paint (DrawContext screen, int layer) {
		RenderSource source;
		ViewTransform view;
		Graphics2D g;
		double scaleX, offsetX, scaleY, offsetY;
		int diameter;
		int offset;
		
		try {
			if (screen.pass != 0) {return;}
			
			source = screen.renderer;
			view = screen.transform;
			g = screen.graphics;
			
			scaleX = view.getScaleX ();
			offsetX = view.getOffsetX ();
			scaleY = view.getScaleY ();
			offsetY = view.getOffsetY ();
			
			diameter = 13;
			offset = diameter / 2;
			g.setColor (Color.magenta);
			
			for (Cell cell: cells) {
				if (cell.traceCount > 0) {
					cell.binX = (int) (scaleX * cell.x + offsetX);
					cell.binY = (int) (scaleY * cell.y + offsetY);
					
					g.drawOval (cell.binX - offset, cell.binY - offset, diameter, diameter);
				}
			}
			
		} catch (Exception e) {ExceptionMonitor.add (e);}
	}
	@Override
	public void expandBounds (Range_Double rangeX, Range_Double rangeY, int layer) {
		try {
			for (Cell cell: cells) {
				if (cell.traceCount > 0) {
					rangeX.expandRange (cell.x);
					rangeY.expandRange (cell.y);
				}
			}
			
		} catch (Exception e) {ExceptionMonitor.add (e);}
	}
	@Override
	public void expandValueRange (Range_Double range, int layer) {}
	@Override
	public void prepare (DrawContext screen) {}
	
	
	/*
	=================================================================
		Cell
	=================================================================
	*/
	protected class Cell {
		public double x, y;
		public int binX, binY;
		protected Table_Abstract table = new Table_Memory ();
		protected int colBinX, colBinY, colValueA, colValueB;
		
		public int traceCount = 0;
		public int [] sourceIds;
		public int [] receiverIds;
		public float [] xPositions;
		public float [] yPositions;
		
		private final static String [] strings;
		
		// the string table is stored masked in two packed parts and decoded once at class load
		static {
			String [] decoded = new String [10];
			int count = 0;
			String packed = "";
			int chunkLength = '\u0006';
			int position = -1;
			boolean lastPart = false;
			
			while (packed.length () > 0) {
				position++;
				decoded [count++] = decode (packed.substring (position, position + chunkLength), lastPart ? 35 : 105);
				position += chunkLength;
				
				if (position < packed.length ()) {
					chunkLength = packed.charAt (position);
				} else if (lastPart == false) {
					packed = "";
					chunkLength = '\n';
					position = -1;
					lastPart = true;
				} else {
					break;
				}
			}
			strings = decoded;
		}
		
		private static String decode (String chunk, int key) {
			char [] chars = chunk.toCharArray ();
			int mask;
			
			for (int i=0; i<chars.length; i++) {
				switch (i % 7) {
					case 0: mask = 103; break;
					case 1: mask = 110; break;
					case 2: mask = 60; break;
					case 3: mask = 27; break;
					case 4: mask = 47; break;
					case 5: mask = 85; break;
					default: mask = 39; break;
				}
				chars [i] = (char) (chars [i] ^ (key ^ mask));
			}
			return new String (chars).intern ();
		}
		
		/*
		=============================================================
			methods
		=============================================================
		*/
		public Cell (double x, double y) {
			super ();
			
			try {
				table = new Table_Memory ();
				
				this.x = x;
				this.y = y;
				
				colBinX = table.column_append (strings [9], DataType.Int);
				colBinY = table.column_append (strings [8], DataType.Int);
				colValueA = table.column_append (strings [3], DataType.Float);
				colValueB = table.column_append (strings [2], DataType.Float);
				
			} catch (Exception e) {ExceptionMonitor.add (e);}
		}
		
		/*
		=================================================================
			freezeToArrays
		=================================================================
		*/
		public void freezeToArrays () {
			try {
				if (table == null) {return;}
				traceCount = table.row_count ();
				if (traceCount < 0) {return;}
				
				sourceIds = new int [traceCount];
				receiverIds = new int [traceCount];
				xPositions = new float [traceCount];
				yPositions = new float [traceCount];
				
				for (int i=0; i<traceCount; i++) {
					sourceIds [i] = table.getInt (i, colBinX);
					receiverIds [i] = table.getInt (i, colBinY);
					
					xPositions [i] = table.getFloat (i, colValueA);
					yPositions [i] = table.getFloat (i, colValueB);
				}
				
				table = null;
				
			} catch (Exception e) {ExceptionMonitor.add (e);}
		}
		
		/*
		=================================================================
			writeTo
		=================================================================
		*/
		public void writeTo (RandomAccessFile file) {
			int version;
			int bufferLength;
			ByteBuffer buffer;
			
			try {
				if (traceCount < 1) {return;}
				
				file.writeInt (876332);
				
				version = 1001;
				file.writeInt (version);
				
				if (version == 1001) {
					file.writeDouble (x);
					file.writeDouble (y);
					
					bufferLength = 4 * 4 * traceCount;
					buffer = ByteBuffer_Shared.buffer (0, bufferLength);
					file.writeInt (traceCount);
					for (int i=0; i<traceCount; i++) {
						buffer.putInt (sourceIds [i]);
						buffer.putInt (receiverIds [i]);
						buffer.putFloat (xPositions [i]);
						buffer.putFloat (yPositions [i]);
					}
					file.write (buffer.array (), 0, bufferLength);
				}
				
			} catch (Exception e) {ExceptionMonitor.add (e);}
		}
		
		
		/*
		=============================================================
			readFrom
		=============================================================
		*/
		public Cell (RandomAccessFile file) throws Exception {
			super ();
			ByteBuffer buffer;
			int bufferLength;
			int version;
			int row;
			
			try {
				if (file.readInt () != 876332) {throw new Exception (strings [6]);}
				version = file.readInt ();
				
				colBinX = table.column_append (strings [0], DataType.Int);
				colBinY = table.column_append (strings [4], DataType.Int);
				colValueA = table.column_append (strings [1], DataType.Float);
				colValueB = table.column_append (strings [7], DataType.Float);
				
				if (version == 1000) {
					x = file.readDouble ();
					y = file.readDouble ();
					traceCount = file.readInt ();
					
					for (int i=0; i<traceCount; i++) {
						row = table.row_increment ();
						table.putInt (row, colBinX, file.readInt ());
						table.putInt (row, colBinY, file.readInt ());
						table.putFloat (row, colValueA, file.readFloat ());
						table.putFloat (row, colValueB, file.readFloat ());
					}
					freezeToArrays ();
					
				} else if (version == 1001) {
					table = null;
					
					x = file.readDouble ();
					y = file.readDouble ();
					traceCount = file.readInt ();
					
					sourceIds = new int [traceCount];
					receiverIds = new int [traceCount];
					xPositions = new float [traceCount];
					yPositions = new float [traceCount];
					
					bufferLength = 4 * 4 * traceCount;
					buffer = ByteBuffer_Shared.buffer (0, bufferLength);
					file.read (buffer.array (), 0, bufferLength);
					for (int i=0; i<traceCount; i++) {
						sourceIds [i] = buffer.getInt ();
						receiverIds [i] = buffer.getInt ();
						xPositions [i] = buffer.getFloat ();
						yPositions [i] = buffer.getFloat ();
					}
					
				} else {
					throw new Exception (strings [5]);
				}
				
			} catch (Exception e) {
				ExceptionMonitor.add (e);
				throw e;
			}
		}
	}
}
