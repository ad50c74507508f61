/*
 * Builds a regular grid of cell values from scattered samples, fills the empty cells by averaging
 * nearby filled ones, and paints the result as coloured squares. Each constructor first finds the
 * lowest and highest cell index the data covers, sizes and allocates the parallel per-cell arrays,
 * and then feeds samples through addSample before calling smooth. All arrays share one indexing
 * scheme: world coordinate divided by cellSize, minus minIndexX or minIndexY. valueAt and the
 * Paintable methods only read values, so they give meaningful results only after smooth has run.
 */
package com.BrasaLin.Math;

import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Shared.Range_Double;
import com.BrasaLin.Refraction.Uphole.UpholeModel;
import com.BrasaLin.Refraction.Uphole.UpholeStation;
import com.BrasaLin.Windows.Java2D.DrawContext;
import com.BrasaLin.Windows.Java2D.Paintable;
import com.BrasaLin.Windows.Java2D.RenderSource;
import com.BrasaLin.Windows.Java2D.ViewTransform;

import java.awt.Graphics2D;

public class GridModel implements Paintable {
	/**
	 * Filled once by the static initializer; the table constructor reads entries 0, 1, 3, 4, 5 and
	 * 6 as column names, and smooth uses entry 2 as its exception message.
	 */
	private static final String[] columnNames;
    public double cellSize = 100;
    /**
     * True where a cell holds a value that smooth may use as a source; addSample sets it, and
     * smooth sets it for cells it fills.
     */
    public boolean hasValue[][];
    /**
     * Scratch copy of hasValue that smooth writes during a pass, so cells filled in that pass do
     * not act as sources until the next pass.
     */
    public boolean valueFlags[][];
    public boolean visited[][];
    /**
     * Running sum of value times weight for each cell; it is divided by weightSums to give the
     * cell's mean.
     */
    public double weightedSums[][];
    /**
     * Total sample weight per cell; smooth also multiplies each source cell's influence by this
     * value.
     */
    public double weightSums[][];
    public double values[][];
    /**
     * The bounds start at opposite extremes so that the first sample sets both the minimum and the
     * maximum.
     */
    public int maxIndexX = Integer.MIN_VALUE;
    public int minIndexX = Integer.MAX_VALUE;
    public int maxIndexY = Integer.MIN_VALUE;
    public int minIndexY = Integer.MAX_VALUE;
    /**
     * Number of cells along each axis, max index minus min index plus one; for example, indices 3
     * to 7 give 5 cells.
     */
    public int cellCountX;
    public int cellCountY; 

    static {
        // the encoded text is split into chunks, each followed by the length of the next one
        final String[] decoded = new String[7];
        int count = 0;
        String encoded = "";
        int encodedLength = "".length();
        // Each character is XORed with key XOR a mask chosen by its position modulo 7, and the key
        // and chunk length change once for the second part.
        int chunkLength = 7;
        int position = -1;
        int key = 25;
        boolean secondPart = false;
        while (encodedLength > 0) {
            position++;
            final char[] chars = encoded.substring(position, position + chunkLength).toCharArray();
            for (int index = 0; index < chars.length; index++) {
                int mask;
                switch (index % 7) {
                    case 0:
                        mask = 125;
                        break;
                    case 1:
                        mask = 11;
                        break;
                    case 2:
                        mask = 78;
                        break;
                    case 3:
                        mask = 15;
                        break;
                    case 4:
                        mask = 54;
                        break;
                    case 5:
                        mask = 8;
                        break;
                    default:
                        mask = 86;
                        break;
                }
                chars[index] = (char) (chars[index] ^ (key ^ mask));
            }
            decoded[count++] = new String(chars).intern();
            position += chunkLength;
            if (position < encodedLength) {
                chunkLength = encoded.charAt(position);
            } else if (!secondPart) {
                encoded = "";
                encodedLength = "".length();
                chunkLength = 6;
                position = -1;
                key = 86;
                secondPart = true;
            } else {
                break;
            }
        }
        columnNames = decoded;
    }
    
    /**
     * Sizes every per-cell array from cellCountX and cellCountY, so both counts must be set first;
     * an exception is printed and leaves the arrays unassigned.
     */
    protected void allocate(){
        try{
            this.hasValue = new boolean[this.cellCountX][this.cellCountY]; 
            this.valueFlags = new boolean[this.cellCountX][this.cellCountY];
            this.visited = new boolean[this.cellCountX][this.cellCountY];
            this.weightedSums = new double[this.cellCountX][this.cellCountY]; 
            this.weightSums = new double[this.cellCountX][this.cellCountY]; 
            this.values = new double[this.cellCountX][this.cellCountY];
            this.clearCells();
        }catch(Exception e){
            e.printStackTrace();
        }
    }
    
    public GridModel(final Table_Abstract table, final Table_Abstract cellTable, final String valuecolumn, final double cellSize){
        try{
            this.cellSize = cellSize;
            // The first two passes only scan the coordinates of rows whose flag is clear in both
            // tables, to find the index range before any array exists.
            for(int pass =0; pass < 2; ++pass){
                Table_Abstract table_use = table;
                if(pass == 1){
                    table_use = cellTable;
                }
                final int x_col = table_use.column_indexOfColumn(columnNames[4]);
                final int y_col = table_use.column_indexOfColumn(columnNames[6]); 
                final int value_col = table_use.column_indexOfColumn(valuecolumn);
                final int flag_col = table_use.column_indexOfColumn(columnNames[5]);
                for(int row = 0; row < table_use.row_count(); ++row){
                    if(table_use.getBool(row, flag_col)){ // skip rows whose flag is set
                        continue;
                    }
                    final double x = table_use.getDouble(row, x_col);
                    final double y = table_use.getDouble(row, y_col);
                    final double value = table_use.getDouble(row, value_col);
                    // The cast truncates toward zero, so with cellSize 100 both x = 250 and x =
                    // 299 give index 2.
                    final int xi = (int)(x / this.cellSize); 
                    final int yi = (int)(y / this.cellSize); 
                    this.maxIndexX = Math.max(this.maxIndexX,xi);
                    this.minIndexX = Math.min(this.minIndexX,xi);
                    this.maxIndexY = Math.max(this.maxIndexY,yi);
                    this.minIndexY = Math.min(this.minIndexY,yi);
                }
            }
            // The counts are derived only after both tables have been scanned, because allocate
            // needs the final extent.
            this.cellCountX = this.maxIndexX - this.minIndexX + 1;
            this.cellCountY = this.maxIndexY - this.minIndexY + 1;
            this.allocate();
            // The second two passes place every unflagged row into its cell, shifted so that the
            // lowest index becomes array index 0, each with weight 1.
            for(int pass =0; pass < 2; ++pass){
                Table_Abstract table_use = table;
                if(pass == 1){
                    table_use = cellTable;
                }
                final int x_col = table_use.column_indexOfColumn(columnNames[0]);
                final int y_col = table_use.column_indexOfColumn(columnNames[3]); 
                final int value_col = table_use.column_indexOfColumn(valuecolumn);
                final int flag_col = table_use.column_indexOfColumn(columnNames[1]);
                for(int row = 0; row < table_use.row_count(); ++row){
                    if(table_use.getBool(row, flag_col)){ // skip rows whose flag is set
                        continue;
                    }
                    final double x = table_use.getDouble(row, x_col);
                    final double y = table_use.getDouble(row, y_col);
                    final double value = table_use.getDouble(row, value_col);
                    final int xi = (int)(x / this.cellSize);
                    final int yi = (int)(y / this.cellSize);
                    this.addSample(xi-this.minIndexX, yi-this.minIndexY, value,1);
                }
            }
            // Turns the accumulated sums into means and spreads them into cells that received no
            // rows.
            this.smooth(20);
        }catch(Exception e){
            e.printStackTrace();
        }
    }
    
    /**
     * Makes a grid whose indices start at 0, so cell (i, j) lies at world position (i times
     * cellSize, j times cellSize); values stay zero until samples are added and smooth runs.
     */
    public GridModel(final int cellCountX, final int cellCountY, final double cellSize){
        this.cellSize = cellSize;
        this.maxIndexX = cellCountX - 1;
        this.minIndexX = 0;
        this.maxIndexY = cellCountY - 1;
        this.minIndexY = 0;
        this.cellCountX = cellCountX;
        this.cellCountY = cellCountY;
        this.allocate();
    }
    
	/**
	 * Resets the sample flags and both accumulators, but not values or valueFlags.
	 */
	protected void clearCells(){
        try{
            for (int i = 0; i < this.cellCountX; i++) {
                for (int j = 0; j < this.cellCountY; j++) {
                    this.hasValue[i][j] = false;
                    this.weightedSums[i][j] = 0;
                    this.weightSums[i][j] = 0;
                }
            }
        }catch(Exception e){
            e.printStackTrace();
        }
	}
    
	/**
	 * Lays the grid over the uphole stations' extent and samples the model once per cell.
	 */
	public GridModel(final UpholeModel model, final double cellSize, final boolean stopAtStation, final double stationPlaceRadius){
        try{
            this.cellSize = cellSize;
            final Range_Double range_x = new Range_Double();
            final Range_Double range_y = new Range_Double();
            for(final UpholeStation s : model.stations){
                final int xi = (int)(s.x / this.cellSize); 
                final int yi = (int)(s.y / this.cellSize); 
                this.maxIndexX = Math.max(this.maxIndexX,xi);
                this.minIndexX = Math.min(this.minIndexX,xi);
                this.maxIndexY = Math.max(this.maxIndexY,yi);
                this.minIndexY = Math.min(this.minIndexY,yi);
                range_x.expandRange(s.x);
                range_y.expandRange(s.y);
            }
            // For example, with cellSize 100, an x spread of 900, a y spread of 400 and 6
            // stations: area is 1000 times 500, its square root is about 707, and dividing by the
            // square root of 16 gives about 177.
            final double area = (cellSize + range_x.range()) * (cellSize + range_y.range());
            final double minGrid = Math.sqrt(area);
            final double minStations = Math.sqrt(10.0 + model.stations.size());
            
            final double minCellWeight = minGrid / minStations;
            this.cellCountX = this.maxIndexX - this.minIndexX + 1;
            this.cellCountY = this.maxIndexY - this.minIndexY + 1;
            this.allocate();
            for(int xi = 0 ; xi < this.cellCountX; ++xi){
                for(int yi = 0 ; yi < this.cellCountY; ++yi){
                    final int xi_use = xi + this.minIndexX;
                    final int yi_use = yi + this.minIndexY;
                    final double x = xi_use * this.cellSize;
                    final double y = yi_use * this.cellSize;
                    // evaluate is called with the cell's lower corner and 0.4 times the derived
                    // weight, and the estimate fields are read right after it, so the call must
                    // come before each read.
                    model.evaluate(x, y, stationPlaceRadius, true, minCellWeight * 0.4);
                    if (stopAtStation) {
                        this.addSample(xi, yi, model.stationEstimate, 1);
                    } else {
                        this.addSample(xi, yi, model.gridEstimate, 1);
                    }
                }
            }
            // Every cell already has a sample here, so smooth only converts the sums into means.
            this.smooth(20);
        }catch(Exception e){
            e.printStackTrace();
        }
	}
	
	/**
	 * Points outside the grid are clamped to the nearest edge cell; with cellSize 100, minIndexX 3
	 * and 5 cells, x = 1250 gives 12 minus 3 = 9, which is clamped to 4.
	 */
	public double valueAt(final double x, final double y){
	    try{
	        int xi = (int)(x / this.cellSize);
	        int yi = (int)(y / this.cellSize);
	        xi -= this.minIndexX;
	        yi -= this.minIndexY;
	        xi = Math.max(xi,0);
	        xi = Math.min(xi,this.cellCountX-1);
            yi = Math.max(yi,0);
            yi = Math.min(yi,this.cellCountY-1);
	        return this.values[xi][yi];
	    }catch(Exception e){
	        e.printStackTrace();
	        return 0.0;
	    }
	}
    
    public void addSample(final int xi, final int yi, final double value, double weight){
        try{
            // Weights below 0.01, including zero and negative ones, are raised to 0.01, so every
            // sample adds at least a small amount.
            weight = Math.max(0.01,weight);
            // Repeated samples in one cell accumulate; values is not updated until smooth runs.
            this.weightedSums[xi][yi] += value * weight;
            this.weightSums[xi][yi] += weight;
            this.hasValue[xi][yi] = true;
        }catch(Exception e){
            e.printStackTrace();
        }
    }
    
    public void smooth(final int maxRadius){
        try{
            int cells_before = 0;
            for(int xi = 0 ; xi < this.cellCountX; ++xi){
                for(int yi = 0 ; yi < this.cellCountY; ++yi){
                    if(this.hasValue[xi][yi]){
                        this.values[xi][yi] = this.weightedSums[xi][yi] / this.weightSums[xi][yi];
                        cells_before += 1;
                    }
                }
            }
            // With no filled cell there is nothing to spread, so values keep their previous
            // contents.
            if(cells_before < 1){
                return;
            }
            int maxValid = 0;
            // The grid grows by about one ring per pass, so more passes than the longer side means
            // some cell can never be reached; that case raises the exception caught below.
            maxValid = Math.max(this.cellCountX,this.cellCountY);
            int radius_use = maxRadius;
            boolean added = true; 
            // each pass fills empty cells next to filled ones with a distance- and weight-averaged value
            for(int iteration = 0; added; ++ iteration){
                if(iteration > maxValid){
                    throw new Exception(columnNames[2]);
                }
                added = false;
                radius_use++;
                // Starting at maxRadius, the increment is always clamped back, so every pass uses
                // maxRadius.
                radius_use = Math.min(radius_use,maxRadius);
                int cells_after_prelim = 0;
                for(int xi = 0 ; xi < this.cellCountX; ++xi){
                    for(int yi = 0 ; yi < this.cellCountY; ++yi){
                        this.valueFlags[xi][yi] = this.hasValue[xi][yi];
                        if(this.hasValue[xi][yi]){
                            cells_after_prelim += 1;
                        }
                    }
                }
                for(int xi = 0 ; xi < this.cellCountX; ++xi){
                    for(int yi = 0 ; yi < this.cellCountY; ++yi){
                        if(this.hasValue[xi][yi]){
                            continue;
                        }
                        // Set for every empty cell, even one skipped below, so passes continue
                        // until no empty cell remains.
                        added = true;
                        int xi_min0 = Math.max(xi-1,0);
                        int xi_max0 = Math.min(xi+1,this.cellCountX-1);
                        int yi_min0 = Math.max(yi-1,0);
                        int yi_max0 = Math.min(yi+1,this.cellCountY-1);
                        int preliminaryNeighbors = 0;
                        for(int i2 = xi_min0; i2 <= xi_max0; ++i2){
                            for(int yi2 = yi_min0; yi2 <= yi_max0; ++yi2){
                                if(this.hasValue[i2][yi2]){
                                    preliminaryNeighbors += 1;
                                }
                            }
                        }
                        // Only cells touching a filled cell among their 8 neighbours are filled in
                        // this pass; the others wait for the front to reach them.
                        if(preliminaryNeighbors < 1){
                            continue;
                        }
                        int xi_min = Math.max(xi-radius_use,0);
                        int xi_max = Math.min(xi+radius_use,this.cellCountX-1);
                        int yi_min = Math.max(yi-radius_use,0);
                        int yi_max = Math.min(yi+radius_use,this.cellCountY-1);
                        float w = 0;
                        float out = 0;
                        for(int i2 = xi_min; i2 <= xi_max; ++i2){
                            for(int yi2 = yi_min; yi2 <= yi_max; ++yi2){
                                if(!this.hasValue[i2][yi2]){
                                    continue;
                                }
                                final int di = Math.abs(xi - i2);
                                final int dj = Math.abs(yi - yi2);
                                // Weights fall off separately per axis; with radius 20, a source
                                // one cell away in x gives 10 times 20 = 200, and one 2 and 3
                                // cells away gives about 6.67 times 5 = 33.
                                float distanceWeight_2 = (float)radius_use/(float)(1 + di);
                                float distanceWeight_1 = (float)radius_use/(float)(1 + dj);
                                float distanceWeight = distanceWeight_2 * distanceWeight_1;
                                // Sources backed by more sample weight pull harder, and filled
                                // cells carry only 0.5 from the line below.
                                distanceWeight *= (float) this.weightSums[i2][yi2];
                                out += this.values[i2][yi2] * distanceWeight;
                                w += distanceWeight;
                            }
                            
                        }
                        // Written to the scratch flags, not hasValue, so this value is not a
                        // source until the copy after the loop.
                        this.valueFlags[xi][yi] = true;
                        this.values[xi][yi] = out / w;
                        this.weightSums[xi][yi] = 0.5;
                    }
                }
                // Publishes this pass's filled cells so the next pass can use them as sources.
                for(int xi = 0 ; xi < this.cellCountX; ++xi){
                    for(int yi = 0 ; yi < this.cellCountY; ++yi){
                        this.hasValue[xi][yi] = this.valueFlags[xi][yi];
                    }
                }
            }
        }catch(Exception e){
            e.printStackTrace();
        }
    }
    
    @Override
	public boolean needsRender(int level) {
		// The grid is redrawn at every level.
		return true;
	}

	@Override
	public int getPassCount(int layer_index) {
		return 1;
	}

	@Override
	public void expandBounds(Range_Double x_range, Range_Double y_range, int level) {
		try{
			x_range.expandRange((double) minIndexX * cellSize);
			x_range.expandRange((double) maxIndexX * cellSize);
			y_range.expandRange((double) minIndexY * cellSize);
			y_range.expandRange((double) maxIndexY * cellSize);
        }catch(Exception e){
            e.printStackTrace();
        }
	}

	@Override
	public void expandValueRange(Range_Double a, int level) {
		try{
			for(int xi = 0 ; xi < cellCountX; ++xi){
	            for(int yi = 0 ; yi < cellCountY; ++yi){
	                final double value = values[xi][yi];
	                a.expandRange(value);
	            }
			}
        }catch(Exception e){
            e.printStackTrace();
        }
	}

	@Override
	public void prepare(DrawContext dc) {}

	@Override
	public void paint(DrawContext dc, int level) {
		try{
			final RenderSource render_source = dc.renderer;
			final ViewTransform view = dc.transform;
			final Graphics2D graph = dc.graphics;
			final double scale_x = view.getScaleX();
			final double offset_x = view.getOffsetX();
			final double scale_y = view.getScaleY();
			final double offset_y = view.getOffsetY();
			// scale cell size by current view zoom
			int rectSize = 1 + (int)(cellSize * scale_x);
	        rectSize = rectSize/2;
	        rectSize = Math.max(rectSize, 1);
	        rectSize = 1+rectSize*2;
	        
	        for(int xi = 0 ; xi < cellCountX; ++xi){
	            for(int yi = 0 ; yi < cellCountY; ++yi){
	            	final double value = values[xi][yi];
	            	// Array indices are shifted back by the minimum index to recover world
	            	// coordinates before the view transform maps them to screen pixels.
	            	final double x = ((double) (xi + minIndexX)) * cellSize;
	    			final double y = ((double) (yi + minIndexY)) * cellSize;
	            	final int draw_x = (int)(scale_x * x + offset_x);
	    			final int draw_y = (int)( scale_y * y + offset_y);
	                // Cells whose value the renderer rejects are not drawn.
	                if(render_source.accepts(value)){
	                    graph.setColor(render_source.getColor(value));
	                		graph.fillRect((int)(draw_x-rectSize/2), (int)(draw_y-rectSize/2), rectSize, rectSize);	                		
	                }
	            }
	        }
        }catch(Exception e){
            e.printStackTrace();
        }
	}
}
