package com.BrasaLin.Geometry;

import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.BrasaLin.Refraction.RefractionSession;

/** Table of geometries under consideration. */

public class GeometryTable
{
   /** Number of rows contained in the table. */
            
   int count = 0;
	
   /** X, Y, and Z coordinates of all the geometries. */
            
   double[] xCoords = null, yCoords = null, zCoords = null;
		 
   /** Values. */
		 
   float[] values = null;
		 
   /** Flags. */
		 
   boolean[] flags = null;
   
   /** Indices, in row order. */
   
   int[] indices = null;

   /** Table of coefficients. */
      
   float[][] coeffs = null;

   /** Table of accumulated coefficients. */
   
   float[][] accumulated = null;
   
   /** Table of phases corresponding to harmonic terms. */
   
   float[][] phases = null;
   
   /** Table of amplitudes corresponding to harmonic terms. */
   
   float[][] amplitudes = null;

   /** Scratch coefficient tables. */
   
   public float[][] scratchA = null, scratchB = null;
   
   /** Auxiliary values. */
   
   float[] auxA = null, auxB = null;
   
   /** Degree of polynomial under consideration. */
   
   int degree = 0; 
	
   /** Mapping from index to row, built on demand. */
   
   transient int[] inverseIndex = null;

   /** Message strings, stored encoded. */

   private static final String[] messages;

   static
   {
      //Decodes the message table from its two packed segments.

      String[] packedSegments = {"", ""};
      int[] keys = {34, 82};
      int[] firstLengths = {19, 40};
      int[] mask = {92, 7, 69, 75, 67, 112, 40};
      String[] decoded = new String[31];
      int decodedCount = 0;

      for(int segment=0; segment<2; segment++)
      {
         String packed = packedSegments[segment];
         int partLength = firstLengths[segment];
         int pos = 0;
         while(packed.length() > 0)
         {
            char[] chars = packed.substring(pos, pos + partLength).toCharArray();
            for(int j=0; j<chars.length; j++)
               chars[j] = (char) (chars[j] ^ (keys[segment] ^ mask[j % 7]));
            decoded[decodedCount++] = new String(chars).intern();
            pos += partLength;
            if(pos >= packed.length())
               break;
            partLength = packed.charAt(pos);
            pos++;
         }
      }

      messages = decoded;
   }

   /** Create an empty table. */
   
   public GeometryTable(){}
   
   public int getDegree(){return degree;}
   
   public float[][] getCoeffs(){return coeffs;}
   
   public float[][] getAccumulated(){return accumulated;}
   
   public float[] getValues(){return values;}
   
   public float[]getAuxA(){return auxA;}
   
   public float[] getAuxB(){return auxB;}
   
   public double[] getXCoords(){return xCoords;}
   
   public double[] getYCoords(){return yCoords;}
   
   public boolean[] getFlags(){return flags;}
   
   public int[] getIndices(){return indices;}
   
	final void allocate(int n)
   {
   	//Allocates necessary internal memory. 
   	
	   count = n;
		
	   xCoords = new double[n];
	   yCoords = new double[n];
	   zCoords = new double[n];
	   values = new float[n];
      indices = new int[n];
      
      flags = new boolean[n]; 

      inverseIndex = null;
      
      auxA = new float[n];
      auxB = new float[n];
   }
      
   public GeometryTable(int n)
   {   	      
   	//Constructor performing allocation.
   	
      super(); 
      
      allocate(n);      

      if(RefractionSession.getSessionData() != null)
      {
         ConfigStore.setInitialStrings(new String[1]);
      }         
   }
   
   /** Initialize data from provided (starting) table.
     * @throws Exception */
   
   public GeometryTable(Table_Abstract table) throws Exception
   {
      super();
   	
      try
      {
         int i, n, idCol, xCol, yCol, zCol, flagCol, valueCol, auxACol, auxBCol;
         int index;
         double xCoord, yCoord, zCoord;
         float value = 0, auxB = 0, auxA = 0;
         boolean flag;
   
         String idColTitle = table.name() + messages[12];
         
         idCol = table.column_indexOfColumn(idColTitle);
         zCol = table.column_indexOfColumn(messages[19]);
         xCol = table.column_indexOfColumn(messages[23]);
         yCol = table.column_indexOfColumn(messages[21]);
   
         flagCol = -1;
         if(table.column_exists(messages[8]))
            flagCol = table.column_indexOfColumn(messages[6]);            
         
         valueCol = -1;
         if(table.column_exists(messages[30]))
            valueCol = table.column_indexOfColumn(messages[13]);            
   
         auxBCol = -1;
         if(table.column_exists(messages[1]))
            auxBCol = table.column_indexOfColumn(messages[25]);         
   
         auxACol = -1;
         if(table.column_exists(messages[2]))
            auxACol = table.column_indexOfColumn(messages[26]);         

   		n = table.row_count();
   
         allocate(n);
   
         for(i=0; i<n; i++)
         {
            index = table.getInt(i,idCol);
            xCoord = table.getDouble(i,xCol);
            yCoord = table.getDouble(i,yCol);
            zCoord = table.getDouble(i,zCol);
            if(valueCol >= 0)
               value = table.getFloat(i,valueCol);
   
            if(flagCol >= 0)
               flag = table.getBool(i,flagCol);
            else
               flag = false;
   
            if(auxBCol >= 0)
               auxB = table.getFloat(i,auxBCol);
            if(auxACol >= 0)
               auxA = table.getFloat(i,auxACol);
   
            xCoords[i] = xCoord;
            yCoords[i] = yCoord;
            zCoords[i] = zCoord;
            values[i] = value;
            this.auxA[i] = auxA;
            this.auxB[i] = auxB;
            flags[i] = flag;
            indices[i] = index;
         }      
      }

      catch(Exception err){
         ExceptionMonitor.add(err);
         throw err;
      }      
   }
   
   /** Find row associated with the index provided. Returns -1 if index not contained in table. */
   
   public int findRow(int index)
   {
   	if(inverseIndex == null)
      {
         //Create inverse index mapping...
      
         int i, id;
         int maxIndex = 0;
         for(i=0; i<count; i++)
         {
            id = indices[i];
            if(id >= maxIndex)
               maxIndex = id;
         }      
   
         inverseIndex = new int[maxIndex+1];
            
         for(i=0; i<=maxIndex; i++)
            inverseIndex[i] = -1;
   
         for(i=0; i<count; i++)
         {
            id = indices[i];
            inverseIndex[id] = i;
         }   
      }
         
      if(index >= 0 && index<inverseIndex.length)
         return inverseIndex[index];
      else
         return -1;
   }
   
   /** Get x coordinate at specified row. */
   
   public double getXCoordAt(int row){return xCoords[row];}

   /** Set x coordinate at specified row. */
   
   public void setXCoordAt(int row, double value){xCoords[row] = value;}

   /** Get y coordinate at specified row. */
   
   public double getYCoordAt(int row){return yCoords[row];}

   /** Set y coordinate at specified row. */
   
   public void setYCoordAt(int row, double value){yCoords[row] = value;}
              
   /** Get z coordinate at specified row. */
   
   public double getZCoordAt(int row){return zCoords[row];}

   /** Set z coordinate at specified row. */
   
   public void setZCoordAt(int row, double value){zCoords[row] = value;}
    
   /** Get value at specified row. */
   
   public float getValueAt(int row){return values[row];}

   /** Set value at specified row. */
   
   public void setValueAt(int row, float value){values[row] = value;}

   /** Get auxB value at specified row. */
   
   public float getAuxBAt(int row){return auxB[row];}

   /** Set auxB value at specified row. */
   
   public void setAuxBAt(int row, float value){auxB[row] = value;}
   
   /** Get auxA value at specified row. */
   
   public float getAuxAAt(int row){return auxA[row];}

   /** Set auxA value at specified row. */
   
   public void setAuxAAt(int row, float value){auxA[row] = value;}

   /** Get index at specified row. */
   
   public int getIndexAt(int row){return indices[row];}
   
   /** Set index at specified row. */
   
   public void setIndexAt(int row, int value){indices[row] = value;}
        
   /** Get flag at specified row. */
   
   public boolean getFlagAt(int row){return flags[row];}
   
   /** Set flag at specified row. */
   
   public void setFlagAt(int row, boolean value){flags[row] = value;}

   /** Count. */
   
   public int getCount(){return count;}
   
   /** Get coefficient value at specified row and column (degree of polynomial). */
   
   public float getCoeffAt(int row, int coeff){return coeffs[coeff][row];}

   /** Set coefficient value at specified row and column (degree of polynomial). */
   
   public void setCoeffAt(int row, int coeff, float value){coeffs[coeff][row] = value;}
        
   /** Get accumulated coefficient value at specified row and column (degree of polynomial). */
   
   public float getAccumulatedAt(int row, int coeff){return accumulated[coeff][row];}

   /** Set accumulated coefficient value at specified row and column (degree of polynomial). */
   
   public void setAccumulatedAt(int row, int coeff, float value){accumulated[coeff][row] = value;}

   /** Return the accumulated coefficient. If the harmonicAdapt flag is true,
     * the harmonic term is added as well. */
      
   public float evaluate(
      int row, int deg, double trackCoord, boolean harmonicAdapt, boolean abortWait)
   {	    
      float coeff;
   	     
      if(harmonicAdapt == false)
        coeff = accumulated[deg][row];    
      else
      {
         coeff = accumulated[deg][row];
         
         float phase = phases[deg][row];
         float amplitude = amplitudes[deg][row];      
         coeff += (float) (amplitude * Math.cos(2.0*(trackCoord-phase)));     
      }
      
      return coeff;
   }
   
   /** Set coefficient tables for the rows matching the ids provided.
     * The tables are reallocated when the degree changes. Throws if an
     * argument is null, if the number of ids differs from the row count,
     * or if an id is not contained in the table.
     * @throws Exception */
   
   public void setCoefficients(
   	int turtle,int[] idList,float[][] coeffs_,float[][] accumulated_,
		float[][] phases_,float[][] amplitudes_, float[][] scratchA, float[][] scratchB)
		           //8 arguments
      throws Exception 
   {
      try
      {
         String excMsg;
         int count = this.count;
         Exception excep;
      
         if(idList == null)
         {
            excMsg = messages[18];
            excep = new Exception(excMsg);
            throw excep;
         }
         if(coeffs_ == null)
         {
            excMsg = messages[4];
            excep = new Exception(excMsg);
            throw excep;
         }
         if(accumulated_ == null)
         {
            excMsg = messages[28];
            excep = new Exception(excMsg);
            throw excep;
         }
         if(phases_ == null)
         {
            excMsg = messages[17];
            excep = new Exception(excMsg);
            throw excep;
         }
         if(amplitudes_ == null)
         {
            excMsg = messages[27];
            excep = new Exception(excMsg);
            throw excep;
         }
         if(scratchA == null)
         {
            excMsg = messages[22];
            excep = new Exception(excMsg);
            throw excep;
         }
      
         if(scratchB == null)
         {
            excMsg = messages[15];
            excep = new Exception(excMsg);
            throw excep;
         }
      
         int n = idList.length;
         
         if(n != count)
         {
            String countS = Integer.toString(count);
            String nS = Integer.toString(n);
            excMsg = messages[29]+countS+messages[11]+nS;
            excep = new Exception(excMsg);
            throw excep;
         }
      
         if(degree != turtle)
         {
            degree = turtle;
            coeffs = new float[count][degree+1];
            accumulated = new float[count][degree+1];
            phases = new float[count][degree+1];
            amplitudes = new float[count][degree+1];
            this.scratchA = new float[count][degree+1];
            this.scratchB = new float[count][degree+1];
         }
      
         int row, index;
         int i, j;

         for(i=0; i<n; i++)
         {
      	   index = idList[i];
            row = findRow(index);
            if(row >= 0)
            {
               for(j=0; j<=degree; j++)
               {
               	float coeffs_1 = coeffs_[i][j];
                  float accumulated_1 = accumulated_[i][j];
                  float phases_1 = phases_[i][j];
                  float amplitudes_1 = amplitudes_[i][j];
                  float scratchA_1 = scratchA[i][j];
                  float scratchB_1 = scratchB[i][j];
                  this.coeffs[row][j] = coeffs_1;
                  this.accumulated[row][j] = accumulated_1;
                  this.phases[row][j] = phases_1;
                  this.amplitudes[row][j] = amplitudes_1;
                  this.scratchA[row][j] = scratchA_1;
                  this.scratchB[row][j] = scratchB_1;
               }
            }
            else
            {
               String idS = Integer.toString(index);
               excMsg = messages[10]+idS;
               excep = new Exception(excMsg);
               throw excep;
         	}
         }
      }

      catch(Exception err){
         ExceptionMonitor.add(err);
         throw err;
      }      
   }   
      
   /** Copy accumulated coefficients from table into the supplied source array.
     * @throws Exception */

   public void copyAccumulated(
      int degree, int[] sourceIndices, float[][] sourceCoeffs,
		double[] sourceX, double[] sourceY)    //5 arguments
		throws Exception
	{      	      
      String excMsg;
      Exception excep;
   
   	int count = this.count;        
      int n = sourceIndices.length;
      
      if(n != count)
      { 
         String nS = Integer.toString(n);
         String countS = Integer.toString(count);
         excMsg = messages[5]+nS+messages[20]+countS;
         excep = new Exception(excMsg);
         throw excep;
      }
   
      if(this.degree != degree)
      {
         excMsg = messages[9];
         excep = new Exception(excMsg);
         throw excep;         
      }
      
      int row, index;
      int i, j;
      double x, y;
   
      for(i=0; i<n; i++)
      {
   	   index = sourceIndices[i];
         row = findRow(index);
         if(row >= 0)
         {
            x = sourceX[i];
            y = sourceY[i];
   
            double xCoord = xCoords[row];
            double yCoord = yCoords[row];
         
            if(x != xCoord || y != yCoord)
            {
               excMsg = messages[0];
               excep = new Exception(excMsg);
               throw excep;
            }
   
            for(j=0; j<=degree; j++)
            {
               float coeff = accumulated[row][j];
               sourceCoeffs[i][j] = coeff;
            }
         }
         else
         {
            String idS = Integer.toString(index);
            excMsg = messages[14]+idS;
            excep = new Exception(excMsg);
            throw excep;
      	}
      }
   }
      
   /** Copy coefficients from table into the supplied source array.
     * @throws Exception */
      
   public void copyCoeffs(
   	int degree,int[] sourceIndices,float[][] sourceCoeffs,
		double[] sourceX, double[] sourceY)    //5 arguments
		throws Exception
	{      	      
      String excMsg;
      Exception excep;
   
   	int count = this.count;        
      int n = sourceIndices.length;
      
      if(n != count)
      {               
         String nS = Integer.toString(n);
         String countS = Integer.toString(count);
         excMsg = messages[16]+nS+messages[24]+countS;
         excep = new Exception(excMsg);
         throw excep;
      }
   
      if(this.degree != degree)
      {
         excMsg = messages[7];
         excep = new Exception(excMsg);
         throw excep;         
      }
      
      int row, index;
      int i, j;
      double x, y;
   
      for(i=0; i<n; i++)
      {
   	   index = sourceIndices[i];
         row = findRow(index);
         if(row >= 0)
         {
            x = sourceX[i];
            y = sourceY[i];
   
            double xCoord = xCoords[row];
            double yCoord = yCoords[row];
         
            if(x != xCoord || y != yCoord)
            {
               excMsg = messages[3];
               excep = new Exception(excMsg);
               throw excep;
            }
   
            for(j=0; j<=degree; j++)
            {
               float coeff = coeffs[row][j];
               sourceCoeffs[i][j] = coeff;
            }
         }
         else
         {
            String idS = Integer.toString(index);
            excMsg = messages[14]+idS;
            excep = new Exception(excMsg);
            throw excep;
      	}
      }
   }
   
   /** Add a constant value to all accumulated coefficients of the specified degree. */
   
   public void addToAccumulated(int degree, double addition) throws Exception
   {      
      try
      {
         int row = 0;
         while(row<count)
         {
            accumulated[row][degree] += (float) addition;
            row++;
         }
      }

      catch(Exception err){
         ExceptionMonitor.add(err);
         throw err;
      }      
   }
   
   /** Enforce accumulated coefficients that increase by at least one from
     * each degree to the next, for degrees 2 and greater. Returns true if
     * any value had to be adjusted.
     * @throws Exception */
	    
   public boolean enforceMonotonic() throws Exception
   {  
      try
      {
      	boolean fixApplied = false;
      
      	int k, i; 
         double variantRowRatio = 1.0;      
      	
      	for(k=2; k <= degree; k++)
      	{
      		for(i=0; i<count; i++)
      		{
            	if(accumulated[i][k] < accumulated[i][k-1]+variantRowRatio)
            	{
            		fixApplied = true;
            		accumulated[i][k] = accumulated[i][k-1] + (float) variantRowRatio;
            	}
      		}
      	}
      	
      	return fixApplied;
      }

      catch(Exception err){
         ExceptionMonitor.add(err);
         throw err;
      }      
   }
   
   /** Clears contents of coefficient scratch array B.
     * @throws Exception */
   
   public void clearScratchB() throws Exception 
   { 	
      try
      {
         int i, j;

         for(j=0; j<=degree; j++)
         {
            for(i=0; i<count; i++)
            {
               scratchB[i][j] = (float) 0.;
            }
         }   
      }

      catch(Exception err){
         ExceptionMonitor.add(err);
         throw err;
      }      
   }    

   /** Clears contents of coefficient scratch array A.
     * @throws Exception */
    
   public void clearScratchA() throws Exception 
   { 	
      try
      {
         int i, j;
   
         for(j=0; j<=degree; j++)
         {
            for(i=0; i<count; i++)
            {
               scratchA[i][j] = (float) 0.;
            }
         }   
      }

      catch(Exception err){
         ExceptionMonitor.add(err);
         throw err;
      }      
   } 

}
