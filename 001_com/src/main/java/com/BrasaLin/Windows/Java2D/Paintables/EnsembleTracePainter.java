/*
 * Paints the traces of an Ensemble as columns of colored bars, one column per usable displayed
 * trace, with each sample's amplitude mapped through a ColorScale, and overlays first-break pick
 * markers. paint copies the view transform into fields on every call. On pass 0 it gives usable
 * displayed traces consecutive plot positions, flags those inside the horizontal view, and stores
 * each one's amplitude span and pixel geometry in its paintInfo before filling the bars. Later
 * passes call drawPicks, which relies on the pixelX and inView values that pass 0 left behind.
 * expandBounds reports the plot extents, and toImage builds a separate one-pixel-per-sample image
 * without any transform.
 */
package com.BrasaLin.Windows.Java2D.Paintables;

import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.EnsembleFirstBreakPickPlotData;
import com.SoldeBex.Ensemble.EnsembleTrace;
import com.SoldeBex.Ensemble.Tools_Ensemble;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.Range_Double;
import com.SoldeBex.Windows.Java2D.Java2D_PointSymbol;
import com.BrasaLin.Tools.ColorUtils;
import com.BrasaLin.Windows.Java2D.ColorScale;
import com.BrasaLin.Windows.Java2D.DrawContext;
import com.BrasaLin.Windows.Java2D.Paintable;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

public class EnsembleTracePainter implements Paintable
{
  @Override
  public boolean needsRender (int zOrder)
  {
    return visible;
  }

  @Override
  public int getPassCount (int zOrder)
  {
    return layer;
  }

  protected Ensemble ensemble;
  /**
   * Number of traces given a plot position on the last pass 0; plot positions run from 0 to
   * visibleCount minus 1.
   */
  public int visibleCount;
  public boolean visible;
  public int layer;
  public boolean useAltFill;
  public double xScale;
  public double xOffset;
  public double yScale;
  public double yOffset;
  /**
   * minTime and maxTime hold the transform's horizontal range and are compared against trace plot
   * positions, not sample times.
   */
  public double minTime;
  public double maxTime;
  public double viewStart;
  public double viewEnd;
  public int sampleCount;
  protected Graphics2D graphics;
  public float penWidth;
  public float penHeight;
  public boolean rendering;
  public boolean normalizePerTrace;
  /**
   * Scratch array reused across traces and replaced only when a trace's sample count differs from
   * its length.
   */
  protected float[] sampleBuffer;
  protected double lastScale;
  protected int lastLayer;
  protected double lastXScale;
  protected double lastXOffset;
  protected double lastYScale;
  protected double lastYOffset;

  public EnsembleTracePainter ()
  {
    this.ensemble = null;
    this.visibleCount = 0;
    this.visible = true;
    this.layer = 1;
    this.useAltFill = false;
    this.graphics = null;
    this.penWidth = 1.1f;
    this.penHeight = 1.1f;
    this.rendering = false;
    this.normalizePerTrace = true;
    this.sampleBuffer = new float[3];
  }

  protected void onTrace (EnsembleTrace trace)
  {
  }

  protected void drawPicks (DrawContext dc, Object userData)
  {
    try
    {
      EnsembleFirstBreakPickPlotData pickData = this.ensemble.pickPlotData();
      for (int i = 0; i < pickData.size(); ++i)
      {
        final EnsembleFirstBreakPickPlotData.Entry entry = pickData.getEntry(i);
        // Only entries whose name exists in the dictionary under strings[4] are drawn, and
        // colIndex is the header column read as each trace's pick time.
        if (this.ensemble.dictionary().containsEntry(EnsembleTracePainter.strings[4], entry.name))
        {
          this.graphics.setColor(entry.color);
          final int plotSize = entry.size;
          // Integer halving centres the marker: a size of 7 gives a half of 3, so a filled square
          // covers pixels x-3 to x+3.
          final int plotHalf = plotSize / 2;
          final int colIndex = this.ensemble.dictionary().getEntryIndex(EnsembleTracePainter.strings[4], entry.name);
          for (int j = 0; j < this.ensemble.traceCount(); ++j)
          {
            final EnsembleTrace trace = this.ensemble.trace(j);
            final float timeCoord = trace.header().getFloat(colIndex);
            // Traces outside the view and picks at or below -980 are skipped.
            if (trace.paintInfo.inView && timeCoord > -980.0f)
            {
              // The pick is shifted by the trace's total first-sample shifts so that it lines up
              // with the bars, which start at getFirstSampleCoord_WithShifts; a pick of 120 with
              // shifts of 8, yScale 2 and yOffset 5 lands at y = 2*128+5 = 261.
              final float corrections = trace.data().getTotalFirstSampleShifts();
              final float plotTime = timeCoord + corrections;
              final int yPixel = (int)(this.yScale * plotTime + this.yOffset);
              final int xPixel = trace.paintInfo.pixelX;
              if (entry.pointSymbol == Java2D_PointSymbol.FilledSquare) {
                this.graphics.fillRect(xPixel - plotHalf, yPixel - plotHalf, plotSize, plotSize);
              }
              if (entry.pointSymbol == Java2D_PointSymbol.FilledOval) {
                this.graphics.fillOval(xPixel - plotHalf, yPixel - plotHalf, plotSize, plotSize);
              }
              if (entry.pointSymbol == Java2D_PointSymbol.HollowSquare) {
                this.graphics.drawRect(xPixel - plotHalf, yPixel - plotHalf, plotSize, plotSize);
              }
              if (entry.pointSymbol == Java2D_PointSymbol.HollowOval) {
                this.graphics.drawOval(xPixel - plotHalf, yPixel - plotHalf, plotSize, plotSize);
              }
              if (entry.pointSymbol == Java2D_PointSymbol.X)
              {
                this.graphics.drawLine(xPixel - plotHalf, yPixel - plotHalf, xPixel + plotHalf, yPixel + plotHalf);
                this.graphics.drawLine(xPixel + plotHalf, yPixel - plotHalf, xPixel - plotHalf, yPixel + plotHalf);
              }
              // Every symbol except Plus ends here; Plus falls through and draws one horizontal
              // and one vertical line through the point.
              if (entry.pointSymbol != Java2D_PointSymbol.Plus) {
                continue;
              }
              this.graphics.drawLine(xPixel - plotHalf, yPixel, xPixel + plotHalf, yPixel);
              this.graphics.drawLine(xPixel, yPixel - plotHalf, xPixel, yPixel + plotHalf);
            }
          }
        }
      }
    }
    catch (Exception ex)
    {
      // A failure is recorded and the remaining entries are not drawn.
      ExceptionMonitor.add(ex);
    }
  }

  public Ensemble getEnsemble ()
  {
    return this.ensemble;
  }

  public void setEnsemble (final Ensemble value)
  {
    try
    {
      // The field is assigned before resetPaintInfo because that method reads it.
      this.ensemble = value;
      if (this.ensemble != null) {
        Tools_Ensemble.killTraces(this.ensemble);
      }
      this.resetPaintInfo();
    }
    catch (Exception ex)
    {
      ExceptionMonitor.add(ex);
    }
  }

  protected void resetPaintInfo ()
  {
    try
    {
      if (this.ensemble == null) {
        return;
      }
      for (int i = 0; i < this.ensemble.traceCount(); ++i)
      {
        final EnsembleTrace trace = this.ensemble.trace(i);
        trace.paintInfo.inView = false;
        // hasSignal is set only when the trace's absolute maximum exceeds 1e-10.
        trace.paintInfo.hasSignal = (trace.data().absoluteMax() > 1.0E-10f);
        // These positions lie far outside any view, so a trace that pass 0 does not reposition
        // fails its in-view range test.
        trace.paintInfo.pixelX = -999999;
        trace.paintInfo.plotPosition = -999999.0;
      }
    }
    catch (Exception ex)
    {
      ExceptionMonitor.add(ex);
    }
  }

  @Override
  public void prepare (DrawContext dc)
  {
  }

  @Override
  public void paint (DrawContext dc, int zOrder)
  {
    try
    {
      if (this.ensemble == null) {
        return;
      }
      // The transform is copied on every call, so drawPicks on later passes uses the same scale
      // and offsets as the bars drawn for the current view.
      this.xScale = dc.transform.getScaleX();
      this.xOffset = dc.transform.getOffsetX();
      this.yScale = dc.transform.getScaleY();
      this.yOffset = dc.transform.getOffsetY();
      this.minTime = dc.transform.getX();
      this.maxTime = dc.transform.getMaxX();
      this.viewStart = dc.transform.getY();
      this.viewEnd = dc.transform.getMaxY();
      this.sampleCount = dc.transform.getPixelHeight();
      this.graphics = dc.graphics;
      // Pass 0 draws the trace bars, and every later pass draws only the pick markers.
      if (dc.pass < 1)
      {
        this.resetPaintInfo();
        this.visibleCount = 0;
        Tools_Ensemble.killTraces(this.ensemble);
        int i = 0;
        while (i < this.ensemble.traceCount())
        {
          final EnsembleTrace trace = this.ensemble.trace(i);
          // Positions count only usable displayed traces, so hidden ones leave no gap: if trace 1
          // is hidden, traces 0, 2 and 3 get positions 0, 1 and 2.
          if (trace.traceOkay() && trace.paintInfo.displayed)
          {
            trace.paintInfo.plotPosition = this.visibleCount;
            trace.paintInfo.pixelX = (int)(this.xScale * trace.paintInfo.plotPosition + this.xOffset);
            ++this.visibleCount;
          }
          if (trace.paintInfo.plotPosition >= this.minTime && trace.paintInfo.plotPosition <= this.maxTime && trace.paintInfo.displayed && trace.traceOkay()) {
            trace.paintInfo.inView = true;
          }
          ++i;
        }
        // With nothing positioned, nothing is drawn and visible stays true.
        if (this.visibleCount < 1)
        {
          this.graphics = null;
          return;
        }
        // With shared normalization, every in-view trace gets the largest absolute maximum among
        // them as its span, so relative amplitudes are kept across traces.
        if (!this.normalizePerTrace)
        {
          float maxi = 1.0E-20f;
          for (i = 0; i < this.ensemble.traceCount(); ++i)
          {
            final EnsembleTrace trace = this.ensemble.trace(i);
            if (trace.paintInfo.inView)
            {
              // The 1e-20 floor keeps the span positive even for all-zero traces.
              final float amax = Math.max(1.0E-20f, trace.data().absoluteMax());
              maxi = Math.max(maxi, amax);
            }
          }
          for (i = 0; i < this.ensemble.traceCount(); ++i)
          {
            final EnsembleTrace trace = this.ensemble.trace(i);
            if (trace.paintInfo.inView) {
              trace.paintInfo.amplitudeMax = maxi;
            }
          }
        }
        else
        {
          for (i = 0; i < this.ensemble.traceCount(); ++i)
          {
            final EnsembleTrace trace = this.ensemble.trace(i);
            if (trace.paintInfo.inView)
            {
              // With per-trace normalization, a trace peaking at 0.5 and another peaking at 8 each
              // use their own peak, so both fill the full color range.
              final float maxi = Math.max(1.0E-20f, trace.data().absoluteMax());
              trace.paintInfo.amplitudeMax = maxi;
            }
          }
        }
        ColorScale colors = ColorScale.getBlueRed();
        if (this.useAltFill)
        {
          colors = ColorScale.getGrayscale();
        }
        for (i = 0; i < this.ensemble.traceCount(); ++i)
        {
          final EnsembleTrace trace = this.ensemble.trace(i);
          if (trace.paintInfo.inView && trace.hasData())
          {
            final double firstBin = trace.data().getFirstSampleCoord_WithShifts();
            final double binWidth = trace.data().getSampleInterval();
            // Example: yOffset 5, yScale 2, first sample at 10 and interval 4 give
            // firstSamplePixelY 25, samplePixelHeight 8, samplesPerPixel 0.125 and
            // sampleIndexOffset -3.125.
            trace.paintInfo.firstSamplePixelY = this.yOffset + this.yScale * firstBin;
            trace.paintInfo.samplePixelHeight = binWidth * this.yScale;
            trace.paintInfo.samplesPerPixel = 1.0 / trace.paintInfo.samplePixelHeight;
            trace.paintInfo.sampleIndexOffset = -trace.paintInfo.firstSamplePixelY / trace.paintInfo.samplePixelHeight;
          }
        }
        this.graphics.setStroke(ColorUtils.defaultStroke);
        int hdrTypeIndex = -999;
        if (this.ensemble.dictionary().containsEntry(EnsembleTracePainter.strings[0], EnsembleTracePainter.strings[1])) {
          hdrTypeIndex = this.ensemble.dictionary().getEntryIndex(EnsembleTracePainter.strings[4], EnsembleTracePainter.strings[3]);
        }
        i = 0;
        while (i < this.ensemble.traceCount())
        {
          final EnsembleTrace trace = this.ensemble.trace(i);
          if (trace.paintInfo.inView && trace.hasData())
          {
            // The loop below walks the whole buffer, so the buffer must match the data length
            // exactly.
            if (this.sampleBuffer.length != trace.data().length()) {
              this.sampleBuffer = new float[trace.data().length()];
            }
            trace.data().copyToArray(this.sampleBuffer);
            final double firstBin = trace.data().getFirstSampleCoord_WithShifts();
            final double binWidth = trace.data().getSampleInterval();
            final double barYDelta = binWidth * this.yScale;
            double barYPosition = firstBin * this.yScale + this.yOffset;
            // Adding one pixel to the truncated step makes neighbouring bars overlap instead of
            // leaving gaps; a step of 2.5 gives bars 3 pixels tall.
            final int barHeight = 1 + (int)barYDelta;
            // Each column is centred on its plot position: xScale 20, position 3 and xOffset 10
            // give barX = 20*2.5+10 = 60 and barWidth 21.
            final int barX = (int)(this.xScale * (trace.paintInfo.plotPosition - 0.5) + this.xOffset);
            final int barWidth = 1 + (int)this.xScale;
            // The span sets the amplitude that maps to the ends of the color scale, and
            // setColorFor then picks a color for each sample.
            colors.setSpan(trace.paintInfo.amplitudeMax);
            for (int k = 0; k < this.sampleBuffer.length; ++k)
            {
              colors.setColorFor(this.graphics, this.sampleBuffer[k]);
              this.graphics.fillRect(barX, (int)barYPosition, barWidth, barHeight);
              // The position is kept as a double and truncated only when drawing, so rounding
              // errors do not build up down the trace.
              barYPosition += barYDelta;
            }
          }
          ++i;
        }
        this.graphics = null;
        // Clearing visible makes needsRender return false until a caller sets it again.
        this.visible = false;
      }
      else
      {
        this.drawPicks(dc, zOrder);
      }
    }
    catch (Exception ex7)
    {
      ExceptionMonitor.add(ex7);
    }
    // The graphics reference is dropped after every call, including one that ended in an
    // exception.
    this.graphics = null;
  }

  @Override
  public void expandBounds (Range_Double x, Range_Double y, int zOrder)
  {
    try
    {
      if (this.ensemble == null) {
        return;
      }
      if (this.ensemble.traceCount() < 1) {
        return;
      }
      this.ensemble.expandTimeRange(y);
      // The x range runs from 0 to the count of usable displayed traces, which is the same test
      // paint uses to assign positions; the y range comes from the ensemble's time range.
      x.expandRange(0.0);
      int visibleTraces = 0;
      for (int i = 0; i < this.ensemble.traceCount(); ++i)
      {
        if (this.ensemble.trace(i).traceOkay() && this.ensemble.trace(i).paintInfo.displayed) {
          ++visibleTraces;
        }
      }
      x.expandRange(visibleTraces);
    }
    catch (Exception ex2)
    {
      ExceptionMonitor.add(ex2);
    }
  }

  @Override
  public void expandValueRange (Range_Double range, int zOrder)
  {
  }

  public static BufferedImage toImage (final Ensemble ensemble)
  {
    try
    {
      // The image has one column per trace, and its height is taken from trace 0's sample count,
      // which is also the length of the copy buffer.
      final int wIn = ensemble.traceCount();
      final int hIn = ensemble.trace(0).data().length();
      float amax = 1.0E-5f;
      final long t0 = System.currentTimeMillis();
      for (int i = 0; i < ensemble.traceCount(); ++i)
      {
        final EnsembleTrace trace = ensemble.trace(i);
        amax = Math.max(amax, trace.data().absoluteMax());
      }
      float scale = 255.0f / amax;
      float[] samples = new float[hIn];
      final int[] argbNegative = new int[256];
      final int[] argbPositive = new int[256];
      // Index 0 of both tables is white; index 255 is pure red in the negative table and pure blue
      // in the positive table.
      for (int j = 0; j < 256; ++j)
      {
        Color clrNeg = new Color(255, 255 - j, 255 - j);
        argbNegative[j] = clrNeg.getRGB();
        Color clrPos = new Color(255 - j, 255 - j, 255);
        argbPositive[j] = clrPos.getRGB();
      }
      // Image type 1 is BufferedImage.TYPE_INT_RGB.
      BufferedImage img = new BufferedImage(wIn, hIn, 1);
      for (int k = 0; k < ensemble.traceCount(); ++k)
      {
        final EnsembleTrace trace2 = ensemble.trace(k);
        trace2.data().copyToArray(samples);
        // The scale is set per trace, so a trace's largest magnitude maps just below 255: an
        // absolute maximum of 2 gives a scale of about 127.5, and a sample of -2 picks index 254
        // of the red table; the 1e-7 term keeps the divisor above zero.
        scale = 255.0f / (1.0E-7f + trace2.data().absoluteMax());
        for (int l = 0; l < hIn; ++l)
        {
          img.setRGB(k, l, 0);
          float sample = samples[l];
          // Zero samples take the negative branch and land on index 0, which is white.
          if (sample > 0.0f)
          {
            img.setRGB(k, l, argbPositive[(int)(scale * sample)]);
          }
          else
          {
            sample = -sample;
            img.setRGB(k, l, argbNegative[(int)(scale * sample)]);
          }
        }
      }
      final long millis = System.currentTimeMillis() - t0;
      // Elapsed milliseconds are printed after the prefix held in strings[2].
      System.out.println(EnsembleTracePainter.strings[2] + millis);
      return img;
    }
    catch (Exception ex)
    {
      ExceptionMonitor.add(ex);
      // On any failure the error is recorded and null is returned.
      return null;
    }
  }
  /**
   * Filled once at class load; entries 0 to 4 serve as dictionary keys and the log prefix used
   * above.
   */
  private static final String[] strings;
  static
  {
    // Each blob is a run of XOR-masked segments; every segment after the first is prefixed by its length.
    final String[] blobs = { "", "" };
    final int[] keys = { 19, 125 };
    final int[] firstLengths = { 5, 16 };
    final String[] decoded = new String[5];
    int count = 0;
    for (int blobIndex = 0; blobIndex < blobs.length; ++blobIndex)
    {
      final String blob = blobs[blobIndex];
      // The first segment's length comes from firstLengths, and each later length is read from the
      // character just before that segment.
      int segmentLength = firstLengths[blobIndex];
      int pos = 0;
      while (blob.length() > 0)
      {
        final char[] chars = blob.substring(pos, pos + segmentLength).toCharArray();
        for (int n = 0; n < chars.length; ++n)
        {
          int mask;
          switch (n % 7)
          {
            case 0:
              mask = 110;
              break;
            case 1:
              mask = 106;
              break;
            case 2:
              mask = 26;
              break;
            case 3:
              mask = 19;
              break;
            case 4:
              mask = 38;
              break;
            case 5:
              mask = 37;
              break;
            default:
              mask = 75;
              break;
          }
          // Each character is XORed with the blob's key combined with a mask that cycles through
          // seven values by position within the segment.
          chars[n] = (char)(chars[n] ^ (keys[blobIndex] ^ mask));
        }
        // Decoded segments fill the table in order across both blobs.
        decoded[count++] = new String(chars).intern();
        pos += segmentLength;
        if (pos >= blob.length())
        {
          break;
        }
        segmentLength = blob.charAt(pos);
        ++pos;
      }
    }
    strings = decoded;
  }
}
