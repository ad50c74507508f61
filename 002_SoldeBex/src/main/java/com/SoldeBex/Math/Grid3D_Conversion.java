/*
 * Converts between world X/Y coordinates and integer inline/crossline grid numbers on a grid that
 * is rotated by inlineAngle about a world origin, using per-axis bin sizes and line-number
 * increments. The defining parameters are turned by computeInternals into cached cosine, sine and
 * reciprocal values, so it must run after any parameter change before converting. setWorldLocation
 * and setInlineCrossline write their results into shared public fields rather than returning them.
 * A range finder built on setWorldLocation widens min/max line numbers over added points.
 * Parameters persist either as a fixed binary record or as a keyed ParameterTree file.
 */
package com.SoldeBex.Math;

import com.SoldeBex.Shared.ExceptionMonitor;

import java.awt.geom.Point2D;
import java.io.RandomAccessFile;
import java.io.Serializable;

// Converts world coordinates
// to Inline/Crossline numbers and back.

// Data in here:
// inlineAngle, inlineIncrement, crosslineIncrement, inlineAtOrigin, crosslineAtOrigin

public
class Grid3D_Conversion
   implements Serializable
   {
   // These are the essential fields
   public double originX = 0.0;
   /**
    * Origin coordinates, the line numbers found at the origin, increments, bin sizes and angle are
    * the only values saved, read and cloned; everything else is derived from them.
    */
   public double originY = 0.0;
   public int inlineAtOrigin = 0;
   public int crosslineAtOrigin = 0;
   public int inlineIncrement = 1;
   public int crosslineIncrement = 1;
   public double inlineBinSize = 25.0;
   public double crosslineBinSize = 25.0;
   /**
    * Passed straight to Math.cos and Math.sin, so it is taken in radians and measured from the
    * world X axis toward Y.
    */
   public double inlineAngle = 0.0;
	/**
	 * Cached by computeInternals from inlineAngle; stale until that method runs after the angle
	 * changes.
	 */
	protected double cosAngle = 0.0;
	protected double sinAngle;

	/**
	 * Reciprocals let conversions multiply instead of divide; computeInternals keeps them in step
	 * with the clamped increments and bin sizes.
	 */
	protected double inverseInlineIncrement;
	protected double inverseCrosslineIncrement;
	protected double inverseInlineBinSize;
	protected double inverseCrosslineBinSize;

   /**
    * These bounds also serve as the zero point for inlineBinIndex and crosslineBinIndex in
    * setWorldLocation.
    */
   protected int minInline;
   protected int maxInline;
   protected int numInline;
      // Range of grid (inline and crossline) numbers,
      // either set from bin counts or collected by the range finder.
   protected int minCrossline;
   protected int maxCrossline;
   protected int numCrossline;

   /**
    * Smallest projected distances seen by the range finder, from which cornerWorldX/Y are rebuilt.
    */
   public double minInlineDistance;
   public double minCrosslineDistance;
   public double cornerWorldY;
   public double cornerWorldX;

      public double inlineAngle()
         {
         return inlineAngle;
         }

      /**
       * Recomputing internals with computeRange true also resets the range finder, so any
       * collected range is lost.
       */
      public void setInlineAngle(double inlineAngle)
         {
         this.inlineAngle = inlineAngle;
         computeInternals(true);
         }

      public void setInlineAtOrigin(int inlineAtOrigin)
         {
         this.inlineAtOrigin = inlineAtOrigin;
         }

      public int inlineAtOrigin()
         {
         return inlineAtOrigin;
         }

      public void setCrosslineAtOrigin(int crosslineAtOrigin)
         {
         this.crosslineAtOrigin = crosslineAtOrigin;
         }

      public int crosslineAtOrigin()
         {
         return crosslineAtOrigin;
         }

      public int crosslineIncrement()
         {
         return crosslineIncrement;
         }

      public int inlineIncrement()
         {
         return inlineIncrement;
         }

      /**
       * Sets a zero-based range, for example 200 inlines give minInline 0 and maxInline 199;
       * unlike the range finder, it also fills numInline and numCrossline, which getNumInline and
       * getNumCrossline return.
       */
      public void setBinCounts(int _numInline, int _numCrossline)
         {
         this.minInline = 0;
         this.minCrossline = 0;
         this.numInline = _numInline;
         this.numCrossline = _numCrossline;
         this.maxInline = this.minInline + this.numInline - 1;
         this.maxCrossline = this.minCrossline + this.numCrossline - 1;
         }

      public int inlineMin()
         {
         return minInline;
         }

      public int inlineMax()
         {
         return maxInline;
         }

      public int crosslineMin()
         {
         return minCrossline;
         }

      public int crosslineMax()
         {
         return maxCrossline;
         }


      /**
       * Sets minima to the largest values and maxima to the smallest, so the first added point
       * sets all bounds and numInline() reports 0 until then.
       */
      public void prepareRangeFinder()
         {
         this.minInlineDistance = Double.MAX_VALUE;
         this.minCrosslineDistance = Double.MAX_VALUE;
         this.minCrossline = Integer.MAX_VALUE;
         this.maxCrossline = Integer.MIN_VALUE;
         this.minInline    = Integer.MAX_VALUE;
         this.maxInline    = Integer.MIN_VALUE;
         }

      public void addToRangeFinder(double x, double y)
         {
         // Converts the point first; the bounds below read the line numbers and distances it
         // leaves in the shared fields.
         this.setWorldLocation(x,y);
         this.minInline = Math.min(minInline, inlineNumber);
         this.maxInline = Math.max(maxInline, inlineNumber);
         this.minCrossline = Math.min(minCrossline, crosslineNumber);
         this.maxCrossline = Math.max(maxCrossline, crosslineNumber);
         this.minInlineDistance = Math.min(minInlineDistance, inlineDistance);
         this.minCrosslineDistance = Math.min(minCrosslineDistance, crosslineDistance);
         // Rotates the two running minimum distances back into world coordinates; because the
         // minima are tracked independently, the corner may lie where no added point was.
         this.cornerWorldX = originX + cosAngle * minInlineDistance - sinAngle * minCrosslineDistance;
         this.cornerWorldY = originY + cosAngle * minCrosslineDistance + sinAngle * minInlineDistance;

         if (ExceptionMonitor.getFlags() != null)
            setContext("");
      }

      // Adds the four corners of the square around the point

      public void addToRangeFinder(double x, double y, double halfwidth)
         {
         // All four corners are added so that, on a rotated grid, the square's full extent in line
         // numbers is covered rather than only its centre.
         addToRangeFinder(x - halfwidth,y - halfwidth);
         addToRangeFinder(x - halfwidth,y + halfwidth);
         addToRangeFinder(x + halfwidth,y - halfwidth);
         addToRangeFinder(x + halfwidth,y + halfwidth);
         }


      /**
       * Derived from the bounds rather than the numInline field, so it reflects the range finder;
       * with no points added, max is below min and the result is 0.
       */
      public int numInline()
         {
         if (maxInline < minInline)
            return 0;
         else
            return maxInline - minInline + 1;
         }

      public int numCrossline()
         {
         if (maxCrossline < minCrossline)
            return 0;
         else
            return maxCrossline - minCrossline + 1;
         }

   /**
    * Resulting grid: origin 0,0, line numbers 0 at the origin, increments 1, 25-unit bins and
    * angle 0.
    */
   public Grid3D_Conversion()
      {
      // default is 0 origin, 1 inline increment, 1 crossline increment, 25 bin size, 0 angle
      this.sinAngle = 0.0;
      this.inverseInlineIncrement  = 1.0;
      this.inverseCrosslineIncrement  = 1.0;
      this.inverseInlineBinSize  = 1.0;
      this.inverseCrosslineBinSize  = 1.0;
      // Fills the cached trigonometry and reciprocals that the initializers above only seed.
      this.computeInternals(true);
      this.prepareRangeFinder();
      }
   
   public Grid3D_Conversion(double originX, double originY,
       int inline0,int crossline0, int ilinc,int xlinc, double binSizeI, double binSizeX, double angleN)
      {
      String savedContext = getContext();
      this.sinAngle = 0.0;
      this.inverseInlineIncrement  = 1.0;
      this.inverseCrosslineIncrement  = 1.0;
      this.inverseInlineBinSize  = 1.0;
      this.inverseCrosslineBinSize  = 1.0;
      this.originX=originX;
      this.originY=originY;
      this.inlineAtOrigin=inline0;
      this.crosslineAtOrigin=crossline0;
      this.inlineIncrement=ilinc;
      this.crosslineIncrement=xlinc;
      this.inlineBinSize=binSizeI;
      this.crosslineBinSize=binSizeX;
      this.inlineAngle=angleN;
      // Clamping happens here, so an increment below 1 or a bin size below 10 passed in is raised.
      this.computeInternals(true);
      this.prepareRangeFinder();
         if (savedContext == null) ExceptionMonitor.setFlags(new int[2]);
      }

	@Override
	public Grid3D_Conversion clone()
		{
		// Only the nine defining parameters are copied; range bounds and last-conversion fields
		// start fresh because computeInternals(true) resets the range finder.
		Grid3D_Conversion answer = new Grid3D_Conversion();

		answer.originX = originX;
		answer.originY = originY;
		answer.inlineAtOrigin = inlineAtOrigin;
		answer.crosslineAtOrigin = crosslineAtOrigin;
		answer.inlineIncrement = inlineIncrement;
		answer.crosslineIncrement = crosslineIncrement;
		answer.inlineBinSize = inlineBinSize;
		answer.crosslineBinSize = crosslineBinSize;
		answer.inlineAngle = inlineAngle;

		answer.computeInternals(true);

		return answer;
		}

   public void setBinSize(double binSizeI, double binSizeX)
      {
      this.inlineBinSize=binSizeI;
      this.crosslineBinSize=binSizeX;
      computeInternals(true);
      }
   public double crosslineBinSize(){ return crosslineBinSize; }
   public double inlineBinSize(){ return inlineBinSize; }

   public void setOrigin(double originX, double originY) { this.originX=originX; this.originY=originY; computeInternals(true); }
   public double originX() { return originX; }
   public double originY() { return originY; }

   /**
    * Reads the record written by save(RandomAccessFile) in the same field order: two header ints,
    * four ints, then five doubles.
    */
   public void read(RandomAccessFile s) throws Exception
      {
      String savedContext = getContext();
      try
         {
         // the record starts with a marker and a version number
         int marker = s.readInt();
         try
            {
            // Rejects data whose first int differs from the value save(RandomAccessFile) writes
            // first.
            if (marker != 1000923)
               throw new Exception(keys[19]);
            }
         catch (Exception e)
            {
            throw wrapException(e);
            }
         int type = s.readInt();
         // Only this record layout is understood; any other value falls through to the exception
         // below.
         if (type == 1000) // version 1
            {
            this.inlineAtOrigin = s.readInt();
            this.crosslineAtOrigin = s.readInt();
            this.inlineIncrement = s.readInt();
            this.crosslineIncrement = s.readInt();
            this.originX = s.readDouble();
            this.originY = s.readDouble();
            this.inlineBinSize = s.readDouble();
            this.crosslineBinSize = s.readDouble();
            this.inlineAngle = s.readDouble();
            this.computeInternals(true);
            if (savedContext != null)
               return;
            }
         throw new Exception(keys[8]);
         } catch (Exception e){ ExceptionMonitor.add(e); throw e; }
      }
   /**
    * Writes a 64-byte record (two header ints, four parameter ints, five doubles) at the file's
    * current position; I/O errors are logged to ExceptionMonitor, not thrown.
    */
   public void save(RandomAccessFile s)
      {
      try
         {
         int marker, type;
      
         marker = 1000923;
         type = 1000;  // Set the version number
         try
            {
            s.writeInt(marker);
            s.writeInt(type);
            if (type == 1000) // version 1
            {
               s.writeInt(this.inlineAtOrigin);
               s.writeInt(this.crosslineAtOrigin);
               s.writeInt(this.inlineIncrement);
               s.writeInt(this.crosslineIncrement);
               s.writeDouble(this.originX);
               s.writeDouble(this.originY);
               s.writeDouble(this.inlineBinSize);
               s.writeDouble(this.crosslineBinSize);
               s.writeDouble(this.inlineAngle);
            }
    
            }catch (Exception e)
            {
            throw wrapException(e);
            }
         }
      catch (Exception e)
         {
         ExceptionMonitor.add(e);
         }
      }

   /**
    * Stores the nine parameters as named entries in a ParameterTree and writes it to the file;
    * errors are logged, not thrown.
    */
   public void save(String fileName)
      {
      try
         {
         com.SoldeBex.Data.ParameterTree tree;
         tree = new com.SoldeBex.Data.ParameterTree();
         tree.int_put(keys[2], this.inlineAtOrigin);
         tree.int_put(keys[13], this.crosslineAtOrigin);
         tree.int_put(keys[5], this.inlineIncrement);
         tree.int_put(keys[6], this.crosslineIncrement);
         tree.double_put(keys[18], this.originX);
         tree.double_put(keys[3], this.originY);
         tree.double_put(keys[17], this.inlineBinSize);
         tree.double_put(keys[0], this.crosslineBinSize);
         tree.double_put(keys[14], this.inlineAngle);
         tree.save(fileName);
         }
      catch (Exception e)
         {
         ExceptionMonitor.add(e);
         }
      }
      
   /**
    * Public names for the parameter-tree entries, each assigned from an entry of the keys table in
    * the static initializer.
    */
   public static final String unusedKey;
   public static final String originXKey;
   public static final String originYKey;
   public static final String inlineAtOriginKey;
   public static final String crosslineAtOriginKey;
   public static final String inlineIncrementKey;
   public static final String crosslineIncrementKey;
   public static final String inlineBinSizeKey;
   public static final String crosslineBinSizeKey;
   public static final String inlineAngleKey;

   /**
    * Missing entries default to 0, which computeInternals then raises to an increment of 1 and a
    * bin size of 10.
    */
   public void read(String fileName)
      {
      try
         {
         com.SoldeBex.Data.ParameterTree tree;
         tree = new com.SoldeBex.Data.ParameterTree();
         tree.read(fileName);
         this.inlineAtOrigin =
            tree.int_get(keys[4], 0);
         this.crosslineAtOrigin =
            tree.int_get(keys[7], 0);
         this.inlineIncrement =
            tree.int_get(keys[10], 0);
         this.crosslineIncrement =
            tree.int_get(keys[12], 0);
         this.originX =
            tree.double_get(keys[11], 0.0);
         this.originY =
            tree.double_get(keys[20], 0.0);
         this.inlineBinSize =
            tree.double_get(keys[9], 0.0);
         this.crosslineBinSize =
            tree.double_get(keys[15], 0.0);
         this.inlineAngle =
            tree.double_get(keys[16], 0.0);
         this.computeInternals(true);
         }
      catch (Exception e)
         {
         ExceptionMonitor.add(e);
         }
      }

    /**
     * Increments are clamped to at least 1 so the reciprocals and the integer division in
     * setInlineCrossline never divide by zero; bin sizes are clamped to at least 10, so for
     * example 5.0 becomes 10.0. Passing true also resets the range finder.
     */
    public void computeInternals(boolean computeRange)
      {
        try
        {
        this.inlineIncrement = Math.max(this.inlineIncrement,1);
        this.inverseInlineIncrement = 1.0 / this.inlineIncrement;
        this.crosslineIncrement = Math.max(this.crosslineIncrement,1);
        this.inverseCrosslineIncrement = 1.0 / this.crosslineIncrement;
        this.cosAngle = Math.cos(this.inlineAngle);
        this.sinAngle = Math.sin(this.inlineAngle);
        this.inlineBinSize = Math.max(10.0,this.inlineBinSize);
        this.crosslineBinSize = Math.max(10.0,this.crosslineBinSize);
        this.inverseInlineBinSize = 1.0 / this.inlineBinSize;
        this.inverseCrosslineBinSize = 1.0 / this.crosslineBinSize;
        if (computeRange)
            this.prepareRangeFinder();

        }
        catch (Exception e) { ExceptionMonitor.add(e); }
      }

    /**
     * Example with origin 1000,2000, angle 0, 25-unit bins, inlineAtOrigin 100 and increment 2: x
     * = 1060 gives inlineDistance 60, step round(2.4) = 2 and inline 104.
     */
    public void setWorldLocation(double x, double y)
      {
        try
        {
        this.worldX = x;
        this.worldY = y;
        x -= this.originX;
        y -= this.originY;

        // Rotates the origin-relative offset by minus inlineAngle, so inlineDistance runs along
        // the inline axis and crosslineDistance across it.
        this.crosslineDistance =  this.cosAngle * y - this.sinAngle * x;
        this.inlineDistance =     this.cosAngle * x + this.sinAngle * y;

        // Rounding snaps the point to the nearest bin centre, so a point up to half a bin from a
        // centre maps to that line.
        this.inlineStepCount = (int) Math.round(this.inlineDistance * this.inverseInlineBinSize);
        this.crosslineStepCount = (int) Math.round(this.crosslineDistance * this.inverseCrosslineBinSize);

        this.inlineNumber = this.inlineAtOrigin + this.inlineIncrement * this.inlineStepCount;
        this.crosslineNumber = this.crosslineAtOrigin + this.crosslineIncrement * this.crosslineStepCount;

        // Indexes are relative to the current range minima, so they are only meaningful after a
        // range has been set or collected.
        this.inlineBinIndex = this.inlineNumber - this.minInline;
        this.crosslineBinIndex = this.crosslineNumber - this.minCrossline;
 
        }
        catch (Exception e) { ExceptionMonitor.add(e); }
      }

    /**
     * Inverse of setWorldLocation; for the example grid, inline 104 gives step 2, distance 50 and
     * worldX 1050, the bin centre. Integer division truncates, so inline 105 also gives step 2.
     */
    public void setInlineCrossline(int inline, int crossline)
      {
        try
        {
        this.inlineNumber = inline;
        this.crosslineNumber = crossline;
        // Java integer division rounds toward zero, so a line number between increments maps
        // toward the origin line, on either side of it.
        this.inlineStepCount = (inline - this.inlineAtOrigin) / this.inlineIncrement;
        this.crosslineStepCount = (crossline - this.crosslineAtOrigin) / this.crosslineIncrement;
        this.inlineDistance = this.inlineStepCount * this.inlineBinSize;
        this.crosslineDistance = this.crosslineStepCount * this.crosslineBinSize;
        this.worldX = this.originX + this.inlineDistance * this.cosAngle - this.crosslineDistance * this.sinAngle;
        this.worldY = this.originY + this.inlineDistance * this.sinAngle + this.crosslineDistance * this.cosAngle;
        }
        catch (Exception e) { ExceptionMonitor.add(e); }
      }

    /**
     * Uses floating-point arithmetic, so fractional line numbers interpolate between bins; it also
     * overwrites the shared distance fields.
     */
    public double getWorldY(double inline, double crossline)
        {
        try
        {
      this.inlineDistance = (inline - this.inlineAtOrigin) * this.inverseInlineIncrement * this.inlineBinSize;
      this.crosslineDistance = (crossline - this.crosslineAtOrigin) * this.inverseCrosslineIncrement * this.crosslineBinSize;
        
      return (this.originY + this.cosAngle * this.crosslineDistance + this.sinAngle * this.inlineDistance);
        }
        catch (Exception e) { ExceptionMonitor.add(e); }

        return (0.0);

        }
        
    /**
     * Same projection as getWorldY and the X formula in setInlineCrossline, but without truncating
     * to whole steps.
     */
    public double getWorldX(double inline, double crossline)
        {
        try
        {
      this.inlineDistance = (inline - this.inlineAtOrigin) * this.inverseInlineIncrement * this.inlineBinSize;
      this.crosslineDistance = (crossline - this.crosslineAtOrigin) * this.inverseCrosslineIncrement * this.crosslineBinSize;
        
      return (this.originX + this.cosAngle * this.inlineDistance - this.sinAngle * this.crosslineDistance);
        }
        catch (Exception e) { ExceptionMonitor.add(e); }

        return (0.0);

        }
        
    public int getMinInline() { return this.minInline; }
    public int getMinCrossline() { return this.minCrossline; }
    public int getMaxInline() { return this.maxInline; }
    public int getMaxCrossline() { return this.maxCrossline; }
    public int getCrosslineIncrement() { return this.crosslineIncrement; }
    public int getInlineIncrement() { return this.inlineIncrement; }
    /**
     * Returns the field set only by setBinCounts, which can differ from numInline() after the
     * range finder runs.
     */
    public int getNumInline() { return this.numInline; }
    public int getNumCrossline() { return this.numCrossline; }



    /**
     * Results of the most recent conversion; every call to setWorldLocation, setInlineCrossline or
     * the getWorld methods overwrites some of them.
     */
    public double worldX;
    public double worldY;
    public double inlineDistance;
    public double crosslineDistance;
    public int inlineStepCount;
    public int crosslineStepCount;
    public int inlineNumber;
    public int crosslineNumber;
    public int inlineBinIndex;
    public int crosslineBinIndex;

    /**
     * Resets the range finder and widens it with a padding-sized square around each point, so the
     * grid range covers the listed locations.
     */
    public void setGridRangeFromPoints(java.util.List<Point2D.Double> pointList, double padding) throws Exception
        {
        String savedContext = getContext();
        int i;

        int pointListLength = pointList.size();

        // Add all points to the range-finder so we are guaranteed that the min/max
        // of the inline/crosslines in the grid will be inline/xlines defined by the
        // area of the marker points.
        this.prepareRangeFinder();
        for (i = 0; i < pointListLength; i++)
            {
            Point2D.Double r
                = (Point2D.Double) pointList.get(i);
            double x = (double) r.x;
            double y = (double) r.y;
            try
                {
                this.addToRangeFinder(x, y, padding);
                if (savedContext == null)
                    return;
                }
            catch (Exception e)
                {
                throw wrapException(e);
                }
                    }
      }
	/**
	 * Shared across all instances; the constructor, read(RandomAccessFile) and
	 * setGridRangeFromPoints branch on whether it is null.
	 */
	private static String context;
   public static void setContext(String value)
      {
      context=value;
      }
   public static String getContext()
      {
      return context;
      }
 
   /**
    * Returns its argument unchanged, so callers rethrow the original exception.
    */
   private static Exception wrapException(Exception e)
      {
      return e;
      }
      
    private static final String[] keys;
    
    static
    {
    // Table of 21 parameter names filled by the loop below; save(String) and read(String) index it
    // directly.
    String[] decodedKeys = new String[21];
    int count = 0;
    String packed = "";
    int packedLength = "".length();
    char segmentLength = '\r';
    int position = -1;
    setContext("");
    // each segment of the packed text is preceded by its length
    nextSegment:
    while (packedLength > 0)
       {
       int xorKey = 107;
       position++;
       String segment = packed.substring(position, position + segmentLength);
       int pass = -1;
       while (true)
          {
          char[] chars = segment.toCharArray();
          for (int index = 0; index < chars.length; index++)
             {
             int mask;
             // The mask cycles over seven values by character index and is combined with xorKey,
             // so the same character decodes differently at different positions.
             switch (index % 7)
                {
                case 0: mask = 64; break;
                case 1: mask = 110; break;
                case 2: mask = 34; break;
                case 3: mask = 28; break;
                case 4: mask = 55; break;
                case 5: mask = 62; break;
                default: mask = 69; break;
                }
             chars[index] = (char) (chars[index] ^ (xorKey ^ mask));
             }
          String decoded = new String(chars).intern();
          if (pass == 0)
             {
             decodedKeys[count++] = decoded;
             position += segmentLength;
             if (position >= packedLength)
                break nextSegment;
             segmentLength = packed.charAt(position);
             }
          else
             {
             decodedKeys[count++] = decoded;
             position += segmentLength;
             if (position < packedLength)
                {
                segmentLength = packed.charAt(position);
                continue nextSegment;
                }
             packed = "";
             packedLength = "".length();
             segmentLength = '\u0010';
             position = -1;
             }
          // Segments after the first use a different xorKey, so the first entry is decoded
          // differently from the rest.
          xorKey = 109;
          position++;
          segment = packed.substring(position, position + segmentLength);
          pass = 0;
          }
       }
    keys = decodedKeys;
    // Each named key constant takes a fixed position in the decoded table.
    crosslineIncrementKey = keys[12];
    inlineIncrementKey = keys[10];
    originXKey = keys[11];
    inlineBinSizeKey = keys[9];
    crosslineAtOriginKey = keys[7];
    crosslineBinSizeKey = keys[15];
    unusedKey = keys[1];
    inlineAtOriginKey = keys[4];
    inlineAngleKey = keys[16];
    originYKey = keys[20];
    }

      }
