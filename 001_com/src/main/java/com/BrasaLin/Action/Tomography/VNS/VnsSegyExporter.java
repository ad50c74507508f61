package com.BrasaLin.Action.Tomography.VNS;

import com.SoldeBex.Data.DataType;
import com.SoldeBex.Data.FloatArrayWrapper;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.EnsembleHeaderDictionary;
import com.SoldeBex.Ensemble.EnsembleTrace;
import com.SoldeBex.Seismic.Segy.Segy_Dictionary;
import com.SoldeBex.Seismic.Segy.Segy_Exporter;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Windows.Shared.IProgressMonitor;
import com.BrasaLin.Action.BaseAction;
import com.BrasaLin.Math.Guard;
import com.BrasaLin.Refraction.Tomography.VNS.RefractionModel;
import com.BrasaLin.Refraction.RefractionSession;

public class VnsSegyExporter extends BaseAction
   {
	public double[] cornerX = new double[3];
    public double[] cornerY = new double[3];

    public int[] inlineRange    = new int[3];
    public int[] crosslineRange = new int[3];

    public double sampleInterval = 25.0;
    public double startTime      = 0.0;
    public double endTime        = 0.0;

	@Override protected void afterLoad()
	   {
	    }
	
    public String fileName = "";

    public boolean outputSlowness;
    public boolean outputVelocity;

    public boolean useSurveyGrid = false;
    public boolean useCornerLines = false;

	private static final String[] elements;

	public VnsSegyExporter()
	   {
		BaseAction.sessions();
		this.modified = true;
		this.actionName = elements[18];
		this.complete = false;
		this.bufferSize = 2*256;
		
	    if (RefractionSession.getFlags() != null)
            { 
            BaseAction.setSessions(new RefractionSession[4]); 
	        }
	    }

	/* (non-Javadoc)
	 * @see com.BrasaLin.Action.BaseAction#execute(com.SoldeBex.Windows.Shared.IProgressMonitor)
	 */
	@Override
	public boolean execute(IProgressMonitor monitor)
		{
	    RefractionSession[] sessions0 = BaseAction.sessions(); 

	    try
	        { 
	        if (useSurveyGrid) return exportSurveyGrid(monitor);
	        if (useCornerLines) return exportCornerLines(monitor);

	        RefractionSession session = RefractionSession.getInstance();
	        RefractionModel model = session.currentModel();

    	    int numberSamples = (int)(1.5 + (startTime-endTime)/sampleInterval);
		    
	        Segy_Exporter exporter = new Segy_Exporter();
	        
	        exporter.setUnits(session.units_feet());
		    exporter.fileName = fileName; 
		    exporter.sampleInterval = (float)sampleInterval;
		    exporter.sampleCount = numberSamples;
		    exporter.amplitudeScale = 1.0f;
	    
	        float[] outputVector = new float[numberSamples];

	        exporter.headerDictionary = new Segy_Dictionary(); 
		    exporter.headerDictionary.addEntry(elements[10], elements[16], DataType.Int, DataType.Int, 208, Segy_Dictionary.Modification.None, 1); 
		    exporter.headerDictionary.addEntry(elements[10], elements[15], DataType.Int, DataType.Int, 212, Segy_Dictionary.Modification.None, 1); 
		    exporter.headerDictionary.addEntry(elements[10], elements[6], DataType.Int, DataType.Int, 200, Segy_Dictionary.Modification.None, 1); 
		    exporter.headerDictionary.addEntry(elements[10], elements[17], DataType.Int, DataType.Int, 204, Segy_Dictionary.Modification.None, 1); 
		    exporter.headerDictionary.addEntry(elements[10], elements[0], DataType.Int, DataType.Int, 228, Segy_Dictionary.Modification.None, 1); 
		    exporter.headerDictionary.addEntry(elements[10], elements[1], DataType.Short, DataType.Short, 116, Segy_Dictionary.Modification.None, 1); 
		    exporter.headerDictionary.addEntry(elements[10], elements[5], DataType.Short, DataType.Short, 114, Segy_Dictionary.Modification.None, 1); 

    	    exporter.prepareFile();

	        float[][][] slownessCells = model.getSlownessCells();
	        float[][][] velocityCells = model.getVelocityCells();
	        float[][] cellDatums = model.getCellDatums();

	        float[] modelOffsets = model.getOffsets();
	        int numberOffsets = modelOffsets.length;
	        
	        float[] modelTimes = new float[numberOffsets]; 
	        float[] modelCVs = null; 

	        session.getGuard();

            for (int row=0; row<model.rowCount(); ++row)
                { 
	            percentDone = 100.0 * row / model.rowCount();
                monitor.setPercentDone(percentDone);
            
                Ensemble ensemble = new Ensemble();

                EnsembleHeaderDictionary ensembleHeader = ensemble.dictionary();

                int rowIndex = ensembleHeader.addEntry(elements[10], elements[16], DataType.Int);
                int columnIndex = ensembleHeader.addEntry(elements[10], elements[15], DataType.Int);
                int xCoordinateIndex = ensembleHeader.addEntry(elements[10], elements[6], DataType.Int);
                int yCoordinateIndex = ensembleHeader.addEntry(elements[10], elements[17], DataType.Int);
                int originalThumpTimeIndex = ensembleHeader.addEntry(elements[10], elements[0], DataType.Float);
                int sampleIntervalIndex = ensembleHeader.addEntry(elements[10], elements[1], DataType.Short);
                int sampleCountIndex = ensembleHeader.addEntry(elements[10], elements[5], DataType.Short);

                if (sessions0 != null) return false;

                for (int column=0; column<model.columnCount(); ++column)
                    {
                    EnsembleTrace trace  = ensemble.addTrace();

                    model.selectCell(row, column);

                    float datum = cellDatums[row][column];

                    // Axis values of this cell, measured from its datum
                    for (int jj=0; jj<numberOffsets; ++jj)
                        {
                        modelTimes[jj] = datum - modelOffsets[jj];
                        }

                	trace.header().putInt(rowIndex, row + 1000);
                	trace.header().putInt(columnIndex, column + 1000);
                	trace.header().putDouble(xCoordinateIndex, model.sourceX);
                	trace.header().putDouble(yCoordinateIndex, model.sourceY);
                	trace.header().putDouble(originalThumpTimeIndex, datum);
                	trace.header().putInt(sampleIntervalIndex, (int)sampleInterval);
                	trace.header().putInt(sampleCountIndex, numberSamples);

	                if (outputSlowness)
	                    {
	                    modelCVs = velocityCells[row][column]; 
                	
                        for (int jj=0; jj<numberSamples; ++jj)
                            {
                            float timeValue = (float)(startTime - jj*sampleInterval);
                        
                            outputVector[jj] = interpolate(modelTimes, modelCVs, timeValue); 
                            }
                        
                    	FloatArrayWrapper data = trace.data();
                    	data.setSampleInterval((float)sampleInterval);
                    	data.insertArray(outputVector, numberSamples);
	                    }
            	    
                	if (outputVelocity)
	                    {
                	    modelCVs = slownessCells[row][column]; 
                	
                        for (int jj=0; jj<numberSamples; ++jj)
                            {
                            float timeValue = (float)(startTime - jj*sampleInterval);
                        
                            outputVector[jj] = 1000.0f/interpolate(modelTimes, modelCVs, timeValue); 
                            }
                        
                    	FloatArrayWrapper data = trace.data();
                    	data.setSampleInterval((float)sampleInterval);
                    	data.insertArray(outputVector, numberSamples);
                	    }
                    }

                exporter.appendEnsemble(ensemble, false);
                }

            return true;
	        }
	    catch (Exception ex)
	        {
			ExceptionMonitor.add(ex);
			return false;
	        }
		}

    public boolean exportSurveyGrid(IProgressMonitor monitor)
	   {
        RefractionSession[] sessions0 = BaseAction.sessions(); 
        try
            {
	        RefractionSession session = RefractionSession.getInstance();
	        Guard grid = session.getGuard();
	        
	        int  incrInline = 1;
            int incrCrossline = 1;

            int inlineStart = grid.inlineMin();
            int crosslineStart = grid.crosslineMin();
            int numberCrossline = grid.numCrossline();

	        RefractionModel model = session.currentModel();

    	    int numberSamples = (int)(1.5 + (startTime-endTime)/sampleInterval);
		    
	        Segy_Exporter exporter = new Segy_Exporter();
	        
	        exporter.setUnits(session.units_feet());
		    exporter.fileName = fileName; 
		    exporter.sampleInterval = (float)sampleInterval;
		    exporter.sampleCount = numberSamples;
		    exporter.amplitudeScale = 1.0f;
	    
	        float[] outputVector = new float[numberSamples];

	        exporter.headerDictionary = new Segy_Dictionary(); 
		    exporter.headerDictionary.addEntry(elements[9], elements[7], DataType.Int, DataType.Int, 208, Segy_Dictionary.Modification.None, 1); 
		    exporter.headerDictionary.addEntry(elements[10], elements[12], DataType.Int, DataType.Int, 212, Segy_Dictionary.Modification.None, 1); 
		    exporter.headerDictionary.addEntry(elements[10], elements[2], DataType.Int, DataType.Int, 20, Segy_Dictionary.Modification.None, 1); 
		    exporter.headerDictionary.addEntry(elements[10], elements[3], DataType.Int, DataType.Int, 200, Segy_Dictionary.Modification.None, 1); 
		    exporter.headerDictionary.addEntry(elements[10], elements[13], DataType.Int, DataType.Int, 204, Segy_Dictionary.Modification.None, 1); 
		    exporter.headerDictionary.addEntry(elements[10], elements[8], DataType.Int, DataType.Int, 228, Segy_Dictionary.Modification.None, 1); 
		    exporter.headerDictionary.addEntry(elements[10], elements[4], DataType.Short, DataType.Short, 116, Segy_Dictionary.Modification.None, 1); 
		    exporter.headerDictionary.addEntry(elements[10], elements[11], DataType.Short, DataType.Short, 114, Segy_Dictionary.Modification.None, 1); 

    	    exporter.prepareFile();
    	    
	        float[] modelOffsets = model.getOffsets();
	        int numberOffsets = modelOffsets.length;
	        
	        float[] modelTimes = new float[numberOffsets]; 
	        float[] modelCVs = null; 

            for (int inlineNumber=grid.inlineMin(); inlineNumber<=grid.inlineMax(); ++inlineNumber)
                { 
	            percentDone = 100.0 * (inlineNumber - grid.inlineMin())/grid.numInline();
                monitor.setPercentDone(percentDone);
            
                Ensemble ensemble = new Ensemble();

                EnsembleHeaderDictionary ensembleHeader = ensemble.dictionary();

                int inlineIndex = ensembleHeader.addEntry(elements[10], elements[16], DataType.Int);
                int crosslineIndex = ensembleHeader.addEntry(elements[10], elements[15], DataType.Int);
                int traceNumberIndex= ensembleHeader.addEntry(elements[10], elements[14], DataType.Int);
                int xCoordinateIndex = ensembleHeader.addEntry(elements[10], elements[6], DataType.Int);
                int yCoordinateIndex = ensembleHeader.addEntry(elements[10], elements[17], DataType.Int);
                int originalThumpTimeIndex = ensembleHeader.addEntry(elements[10], elements[0], DataType.Float);
                int sampleIntervalIndex = ensembleHeader.addEntry(elements[10], elements[1], DataType.Short);
                int sampleCountIndex = ensembleHeader.addEntry(elements[10], elements[5], DataType.Short);

                int firstCrossline = grid.crosslineMin();

                if (sessions0 != null) return (firstCrossline & 1) != 0;
                	    
	            for (int crosslineNumber=firstCrossline; crosslineNumber<=grid.crosslineMax(); ++crosslineNumber)
	                {
                    EnsembleTrace trace  = ensemble.addTrace();

        	        int traceNumber = ((inlineNumber-inlineStart)/incrInline)*numberCrossline 
        	                        + (crosslineNumber-crosslineStart)/incrCrossline 
        	                        + 1;

                	double coordX = grid.getWorldX(inlineNumber, crosslineNumber);
	                double coordY = grid.getWorldY(inlineNumber, crosslineNumber);
	                
	                model.computeAt(coordX, coordY, true, true, true, true);
                	
                	modelTimes = model.axis;
                	
                	trace.header().putDouble(xCoordinateIndex, model.sourceX);
                	trace.header().putDouble(yCoordinateIndex, model.sourceY);
                	trace.header().putInt(inlineIndex, inlineNumber);
                	trace.header().putInt(crosslineIndex, crosslineNumber);
                	trace.header().putInt(traceNumberIndex, traceNumber);
                	trace.header().putDouble(originalThumpTimeIndex, modelTimes[0]);
                	trace.header().putInt(sampleIntervalIndex, (int)sampleInterval);
                	trace.header().putInt(sampleCountIndex, numberSamples);
	                
	                if (outputSlowness)
	                    {
	                    modelCVs = model.velocity; 
                	
                        for (int jj=0; jj<numberSamples; ++jj)
                            {
                            float timeValue = (float)(startTime - jj*sampleInterval);
                        
                            outputVector[jj] = interpolate(modelTimes, modelCVs, timeValue); 
                            }
                        
                    	FloatArrayWrapper data = trace.data();
                    	data.setSampleInterval((float)sampleInterval);
                    	data.insertArray(outputVector, numberSamples);
	                    }
            	    
                	if (outputVelocity)
	                    {
                	    modelCVs = model.slowness; 
                	
                        for (int jj=0; jj<numberSamples; ++jj)
                            {
                            float timeValue = (float)(startTime - jj*sampleInterval);
                        
                            outputVector[jj] = 1000.0f/interpolate(modelTimes, modelCVs, timeValue); 
                            }
                        
                    	FloatArrayWrapper data = trace.data();
                    	data.setSampleInterval((float)sampleInterval);
                    	data.insertArray(outputVector, numberSamples);
                	    }
                    }
	        
                exporter.appendEnsemble(ensemble, false);
                }

            return true;
            }
        catch (Exception ex)
            {
    		ExceptionMonitor.add(ex);
    		return false;
	        }
		}
    
    public boolean exportCornerLines(IProgressMonitor monitor)
       {
        RefractionSession[] sessions0 = BaseAction.sessions(); 
        try
            {
            RefractionSession session = RefractionSession.getInstance();

	        int numberTraces = crosslineRange[1]-crosslineRange[0];
	        if (numberTraces <= 1) return false;
	        
	        double traceSpacingX = (cornerX[1]-cornerX[0])/numberTraces;
	        double traceSpacingY = (cornerY[1]-cornerY[0])/numberTraces;

	        int shotLines = inlineRange[2]-inlineRange[0];
	        if (shotLines <= 1) return false;
	        
	        double shotSpacingX = (cornerX[2]-cornerX[0])/shotLines;
	        double shotSpacingY = (cornerY[2]-cornerY[0])/shotLines;
	        
	        RefractionModel model = session.currentModel();

    	    int numberSamples = (int)(1.5 + (startTime-endTime)/sampleInterval);
		    
	        Segy_Exporter exporter = new Segy_Exporter();
	        
	        exporter.setUnits(session.units_feet());
            
		    exporter.fileName = fileName; 
		    exporter.sampleInterval = (float)sampleInterval;
		    exporter.sampleCount = numberSamples;
		    exporter.amplitudeScale = 1.0f;
	    
	        float[] outputVector = new float[numberSamples];

	        exporter.headerDictionary = new Segy_Dictionary(); 
		    exporter.headerDictionary.addEntry(elements[10], elements[16], DataType.Int, DataType.Int, 208, Segy_Dictionary.Modification.None, 1); 
		    exporter.headerDictionary.addEntry(elements[10], elements[15], DataType.Int, DataType.Int, 212, Segy_Dictionary.Modification.None, 1); 
		    exporter.headerDictionary.addEntry(elements[10], elements[14], DataType.Int, DataType.Int, 20, Segy_Dictionary.Modification.None, 1); 
		    exporter.headerDictionary.addEntry(elements[10], elements[6], DataType.Int, DataType.Int, 200, Segy_Dictionary.Modification.None, 1); 
		    exporter.headerDictionary.addEntry(elements[10], elements[17], DataType.Int, DataType.Int, 204, Segy_Dictionary.Modification.None, 1); 
		    exporter.headerDictionary.addEntry(elements[10], elements[0], DataType.Int, DataType.Int, 228, Segy_Dictionary.Modification.None, 1); 
		    exporter.headerDictionary.addEntry(elements[10], elements[1], DataType.Short, DataType.Short, 116, Segy_Dictionary.Modification.None, 1); 
		    exporter.headerDictionary.addEntry(elements[10], elements[5], DataType.Short, DataType.Short, 114, Segy_Dictionary.Modification.None, 1); 

    	    exporter.prepareFile();
    	    
	        float[] modelOffsets = model.getOffsets();
	        int numberOffsets = modelOffsets.length;
	        
	        float[] modelTimes = new float[numberOffsets]; 
	        float[] modelCVs = null; 

            for (int shotNumber=inlineRange[0]; shotNumber<=inlineRange[2]; ++shotNumber)
                { 
            	double coordX = cornerX[0] + (shotNumber-inlineRange[0])*shotSpacingX;
            	double coordY = cornerY[0] + (shotNumber-inlineRange[0])*shotSpacingY;
            
	            percentDone = 100.0 * (shotNumber - inlineRange[0])/shotLines;
                monitor.setPercentDone(percentDone);
            
                Ensemble ensemble = new Ensemble();

                EnsembleHeaderDictionary ensembleHeader = ensemble.dictionary();

                int inlineNumber = ensembleHeader.addEntry(elements[10], elements[16], DataType.Int);
                int crosslineNumber = ensembleHeader.addEntry(elements[10], elements[15], DataType.Int);
                int traceNumberIndex = ensembleHeader.addEntry(elements[10], elements[14], DataType.Int);
                int xCoordinateIndex = ensembleHeader.addEntry(elements[10], elements[6], DataType.Int);
                int yCoordinateIndex = ensembleHeader.addEntry(elements[10], elements[17], DataType.Int);
                int originalThumpTimeIndex = ensembleHeader.addEntry(elements[10], elements[0], DataType.Float);
                int sampleIntervalIndex = ensembleHeader.addEntry(elements[10], elements[1], DataType.Short);
                int sampleCountIndex = ensembleHeader.addEntry(elements[10], elements[5], DataType.Short);

                int firstTrace = crosslineRange[0];

                if (sessions0 != null) return (firstTrace & 1) != 0;
                
            	for (int traceIndex=firstTrace; traceIndex<=crosslineRange[1]; ++traceIndex)
	                {
                    EnsembleTrace trace  = ensemble.addTrace();
    	        
        	        int traceNumber = (shotNumber-inlineRange[0])*(numberTraces+1) + (traceIndex-crosslineRange[0]) + 1;
                   
                	double traceX = coordX + (traceIndex-crosslineRange[0])*traceSpacingX;
                	double traceY = coordY + (traceIndex-crosslineRange[0])*traceSpacingY;
                
                	model.computeAt(traceX, traceY, true, true, true, true);
                	modelTimes = model.axis;
                	
                	trace.header().putDouble(xCoordinateIndex, model.sourceX);
                	trace.header().putDouble(yCoordinateIndex, model.sourceY);
                	trace.header().putInt(inlineNumber, shotNumber);
                	trace.header().putInt(crosslineNumber, traceIndex);
                	trace.header().putInt(traceNumberIndex, traceNumber);
                	trace.header().putDouble(originalThumpTimeIndex, modelTimes[0]);
                	trace.header().putInt(sampleIntervalIndex, (int)sampleInterval);
                	trace.header().putInt(sampleCountIndex, numberSamples);
	                
	                if (outputSlowness)
	                    {
	                    modelCVs = model.velocity; 
                	
                        for (int jj=0; jj<numberSamples; ++jj)
                            {
                            float timeValue = (float)(startTime - jj*sampleInterval);
                        
                            outputVector[jj] = interpolate(modelTimes, modelCVs, timeValue); 
                            }
                        
                    	FloatArrayWrapper data = trace.data();
                    	data.setSampleInterval((float)sampleInterval);
                    	data.insertArray(outputVector, numberSamples);
	                    }
            	    
                	if (outputVelocity)
	                    {
                	    modelCVs = model.slowness; 
                	
                        for (int jj=0; jj<numberSamples; ++jj)
                            {
                            float timeValue = (float)(startTime - jj*sampleInterval);
                        
                            outputVector[jj] = 1000.0f/interpolate(modelTimes, modelCVs, timeValue); 
                            }
                        
                    	FloatArrayWrapper data = trace.data();
                    	data.setSampleInterval((float)sampleInterval);
                    	data.insertArray(outputVector, numberSamples);
                	    }
                    }
	        
                exporter.appendEnsemble(ensemble, false);
                }

            return true;
            }
        catch (Exception ex)
            {
    		ExceptionMonitor.add(ex);
    		return false;
	        }
		}

    protected float interpolate(float[] axis, float[] item, float value)
       {
        RefractionSession[] sessions0 = BaseAction.sessions(); 
        try
            {
            int numberSamples = axis.length;
            
            if (value >= axis[0]) return item[0];
            
            if (value <= axis[numberSamples-1]) return item[numberSamples-1];
            
            for (int ii=0; ii<numberSamples-1; ++ii)
                {
                if (sessions0 != null) return value;

                try {
                    if (value <= axis[ii] && value >= axis[ii+1])
                        {
                        float ratio = (axis[ii]-value) / (axis[ii]-axis[ii+1]);
                        return (1.0f-ratio)*item[ii] + ratio*item[ii+1];
                        }
                    } 
                	catch (Exception ex) { throw passThrough(ex); }
                }
            
            return item[numberSamples-1];
            }
        catch (Exception ex)
            {
    		ExceptionMonitor.add(ex);
            }
        
        return item[0];
        }

    protected double interpolateDouble(double[] axis, double[] item, float value)
        {
        RefractionSession[] sessions0 = BaseAction.sessions(); 
        try
            {
            int numberSamples = axis.length;
            
            if (value >= axis[0]) return item[0];
            
            if (value <= axis[numberSamples-1]) return item[numberSamples-1];
            
            for (int ii=0; ii<numberSamples-1; ++ii)
                {
                if (sessions0 != null) return value;

                try {
                    if (value <= axis[ii] && value >= axis[ii+1])
                        {
                        double ratio = (axis[ii]-value) / (axis[ii]-axis[ii+1]);
                        return (float)((1.0-ratio)*item[ii] + ratio*item[ii+1]);
                        }
                    } 
                	catch (Exception ex) { throw passThrough(ex); }
                }
            
            return item[numberSamples-1];
            }
        catch (Exception ex)
            {
    		ExceptionMonitor.add(ex);
            }
        
        return item[0];
        }

    protected double interpolateToDouble(float[] axis, double[] item, float value)
        {
            RefractionSession[] sessions0 = BaseAction.sessions(); 
            try
                {
                int numberSamples = axis.length;
                
                if (value >= axis[0]) return item[0];
                
                if (value <= axis[numberSamples-1]) return item[numberSamples-1];
                
                for (int ii=0; ii<numberSamples-1; ++ii)
                    {
                    try {
                        if (value <= axis[ii] && value >= axis[ii+1])
                            {
                            float ratio = (axis[ii]-value) / (axis[ii]-axis[ii+1]);
                            return (float)((1.0f-ratio)*item[ii] + ratio*item[ii+1]);
                            }
                        } 
                    	catch (Exception ex) { throw passThrough(ex); }
                    
                    if (sessions0 != null) break;
                    }
                
                return item[numberSamples-1];
                }
            catch (Exception ex)
                {
        		ExceptionMonitor.add(ex);
                }
            
            return item[0];
            }

    private static Exception passThrough(Exception ex)
        {
        return ex;
        }

    // Decodes the obfuscated string table
    static
        {
        String[] decoded = new String[19];
        int count = 0;
        String encoded = "";
        int length = "".length();
        char chunkLength = '\t';
        int offset = -1;

		loop1:	
			for (;;)
				{
				if (length == 0) { elements = decoded; break loop1; }
				int key = 16;
				++offset;
				String readString = encoded.substring(offset, offset + chunkLength);
				int mode = -1;

				for (;;)
					{
					char[] characters = readString.toCharArray();

					for (int iOut = 0; iOut < characters.length; ++iOut)
						{
						int mask;
						switch (iOut % 7)
							{
							case 0:  mask = 100; break;
							case 1:  mask = 57;  break;
							case 2:  mask = 93;  break;
							case 3:  mask = 52;  break;
							case 4:  mask = 30;  break;
							case 5:  mask = 49;  break;
							default: mask = 62;  break;
							}
						characters[iOut] = (char)(characters[iOut] ^ (key ^ mask));
						}

					String value = new String(characters).intern();

					switch (mode)
						{
						case 0:
							decoded[count++] = value;
							if ((offset += chunkLength) < length)
								{
								chunkLength = encoded.charAt(offset);
								break;
								}
							elements = decoded;
							break loop1;

						default:
							decoded[count++] = value;
							if ((offset += chunkLength) < length)
								{
								chunkLength = encoded.charAt(offset);
								continue loop1;
								}
							encoded = "";
							length = "".length();
							chunkLength = '\u0004';
							offset = -1;
							break;
						}

					key = 70;
					++offset;
					readString = encoded.substring(offset, offset + chunkLength);
					mode = 0;
					}
				}
	     }		
    }
