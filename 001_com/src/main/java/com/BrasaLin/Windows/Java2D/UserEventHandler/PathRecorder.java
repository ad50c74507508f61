/*
 * Records a polyline of logical points from key presses and mouse clicks, then hands a finished
 * copy to listeners. Key A or a left click appends the event's point, key F appends and finishes,
 * and a left double click finishes without appending. Finishing copies xPoints/yPoints into
 * snapX/snapY and adds model times to each y when model is set. It then clears the working list,
 * checks spacing in validateSegments and broadcasts only if points remain. draw shows two text
 * lines and the path from the origin through the points to the cursor, which mouse moves update.
 */
package com.BrasaLin.Windows.Java2D.UserEventHandler;

import com.SoldeBex.Data.ParameterTree;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.SharedApplicationData;
import com.BrasaLin.Refraction.RefractionModel;
import com.BrasaLin.Windows.Java2D.DrawContext;
import com.BrasaLin.Windows.Java2D.ViewTransform;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Stroke;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;

import javax.swing.JOptionPane;

public class PathRecorder extends BaseEventHandler
{
	public boolean verbose = false;
	public Color lineColor = Color.YELLOW;
	
	// encrypted strings
	private static final String[] strings; static { 
		// There are nine slots: the first block fills from index 0, and the second continues at
		// the index the first call returned.
		String[] args = new String[9];
		int count = decrypt_strings("", 20, 97, args, 0);
		decrypt_strings("", 15, 59, args, count);
		strings = args;
	}
	
	// decodes a packed block of strings into target, starting at index; returns the next free index
	private static int decrypt_strings(String packed, int firstLength, int key, String[] target, int index) {
		int length = firstLength;
		int pos = 0;
		if (packed.length() == 0) return index;
		while (true) {
			char[] array = packed.substring(pos, pos + length).toCharArray();
			
			for(int i=0;i<array.length;i++) {
				int mask;
				switch(i%7) {
					case 0: mask = 34; break;
					
					case 1: mask = 10; break;
					
					case 2: mask = 56; break;
					
					case 3: mask = 30; break;
					
					case 4: mask = 73; break;
					
					case 5: mask = 44; break;
					
					default: mask = 9; break;
				}
				
				// Each character is XORed with key combined with one of seven masks, picked by its
				// position modulo 7, so each block's own key changes its result.
				array[i] ^= (char) (key ^ mask);
			}
			
			target[index++] = new String(array).intern();
			
			pos += length;
			
			// The length prefixes must add up to exactly the block's end; if a prefix points past
			// the end, substring throws during class loading.
			if (pos >= packed.length()) return index;
			
			// every following string is preceded by its length
			length = packed.charAt(pos);
			pos++;
		}
	}
	
	/**
	 * Stroke for the path lines, 4 pixels wide; the text lines are always drawn in blue.
	 */
	public Stroke stroke = new BasicStroke(4.0f); 
	
	public int pointCount = 0;

	/**
	 * Working list of unfinished points, 200 entries each. Appending past that throws, and
	 * handleEvent reports the exception to ExceptionMonitor.
	 */
	public float [] xPoints = new float[200];
	public float [] yPoints = new float[200];
	
  public float cursorX = 0.0f;
  public float cursorY = 0.0f;
  
  public int savedCount = 0;
  /**
   * Copy of the last finished path with model times added to y; savedCount is 0 after a rejected
   * path.
   */
  public float [] snapX = new float[200];
  public float [] snapY = new float[200];
  
  public boolean active = true;
  
  /**
   * Smallest allowed x step between successive finished points, in logical units.
   */
  public float maxGap = 50.0f;
  
  /**
   * When null, finished points are copied without adding any times.
   */
  public RefractionModel model = null;
  
  public boolean finished = false;;
  
	protected long clickTime = System.currentTimeMillis();
	/**
	 * Starting at 0 makes the first press's time difference huge, so it never counts as a timed
	 * double click.
	 */
	protected long previousClickTime = 0;

  /**
   * True only while the current MouseMoved event is handled, since handleEvent clears it first.
   */
  public boolean mouseMoved = false;
  public boolean broadcastOnMove = false;
  
	/**
	 * Checks only x: each step snapX[i]-snapX[i-1] must be at least maxGap. With maxGap 50, x
	 * values 0, 60, 100 fail at the third point (step 40), and any leftward step fails. The first
	 * failure clears savedCount, which stops the caller's broadcast, and shows one error dialog.
	 */
	protected void validateSegments() { try {
		// reject the path if two successive points are closer than maxGap
		for(int i=1;i<savedCount;i++) { try {
			float dx = snapX[i] - snapX[i-1];
			
			if (dx < maxGap) { try {
				savedCount = 0;
				JOptionPane.showMessageDialog(null, 
						strings[3],
						strings[2], JOptionPane.ERROR_MESSAGE);
				break;
			} catch(Exception e) {throw e;} }
		} catch(Exception e) {throw e;} }
	} catch(Exception e) {ExceptionMonitor.add(e);} }
	
	@Override
	public void handleEvent(InputEvent ie) { try {
		// Both flags are cleared for every event, so only events that change the path or cursor
		// request a repaint.
		needsRepaint = false;
		mouseMoved = false;
		
		if (ie.type == EventType.KeyPressed)
		{ try {
			int code = ie.keyEvent.getKeyCode();
			
			boolean pushPoint = false;
			
			boolean finish = false;
			
			// F appends the point before finishing, so the path ends at the F position.
			if (code == KeyEvent.VK_A) pushPoint = true;
			
			if (code == KeyEvent.VK_F) { pushPoint = true; finish = true; }
			
			try {
			if (pushPoint) { try {
				xPoints[pointCount] = (float)ie.logicalX;
				yPoints[pointCount] = (float)ie.logicalY;
				pointCount++;
				needsRepaint = true;
			} catch(Exception e) {throw e;} }
			} catch(Exception e) {throw e;} 
			
			if (finish) { try {
				savedCount = pointCount;
				
				for(int i=0;i<savedCount;i++) { try {
					snapX[i] = xPoints[i];
				
					snapY[i] = yPoints[i];
					
					try {
					// Direct time is 1000*x/model.velocity, so x=500 with velocity 2000 adds 250.
					// Refraction time is whatever model.getTime returns for x with timeParameters;
					// both are added to y.
					if (model != null) { try {
						if (model.addDirectTime)
						snapY[i] += (float)(1000.0*snapX[i]/model.velocity);
						
						if (model.addRefractionTime)
						snapY[i] += model.getTime(model.timeParameters.first, model.timeParameters.second, snapX[i], true);
					} catch(Exception e) {throw e;} }
					} catch(Exception e) {throw e;} 
				} catch(Exception e) {throw e;} }
				
				// The working list is cleared before validation, so a rejected path is thrown away
				// rather than kept for editing.
				pointCount = 0;
			
				validateSegments();
				
				if (savedCount > 0)
				broadcast(this,null);
			} catch(Exception e) {throw e;} }
		} catch(Exception e) {throw e;} }
		else if (ie.type == EventType.MousePressed)
		{
			// Presses with other buttons return before any click time is recorded.
			if (ie.mouseEvent.getButton() != MouseEvent.BUTTON1) return;
			
			ParameterTree ptree = SharedApplicationData.singleton().getParameterTree();
			
			// Both settings are read from the shared parameter tree on every press. The timeout
			// defaults to 300 ms and is clamped to 100..1000, so 50 becomes 100 and 5000 becomes
			// 1000.
			boolean dblclickNeedTiming = ptree.bool_get(strings[0], false);
			long dblclickTimeout = SharedApplicationData.singleton().getParameterTree()
					.int_get(strings[7], 300);

			dblclickTimeout = Math.max(dblclickTimeout, 100);
			dblclickTimeout = Math.min(dblclickTimeout, 1000);
			
			
			clickTime = System.currentTimeMillis();
			
			long difftime =  clickTime - previousClickTime;
						
			previousClickTime = clickTime;
			
			boolean dblclick = false;
			
			try {
			// Timed mode compares with the previous left press: presses at 1000 and 1200 ms with a
			// 300 ms timeout count as a double click. Otherwise the AWT click count decides.
			if (dblclickNeedTiming) { try {
			dblclick = (difftime < dblclickTimeout);
			} catch(Exception e) {throw e;} }
			else { try {
			dblclick = ie.mouseEvent.getClickCount() >= 2;
			} catch(Exception e) {throw e;} }
			} catch(Exception e) {throw e;} 
			
			try {
			if (dblclick) { try {
				// A double click with no pending points only prints a message.
				if (pointCount <= 0)
				{
					System.out.println(strings[4]);
					return; 
				}
							
				// The first click of a double click has already appended its point, so that point
				// ends the path.
				savedCount = pointCount;
				
				for(int i=0;i<savedCount;i++) { try {
					snapX[i] = xPoints[i];
				
					snapY[i] = yPoints[i];
					
					try {
					if (model != null) { try {
						if (model.addDirectTime)
						snapY[i] += (float)(1000.0*snapX[i]/model.velocity);
						
						if (model.addRefractionTime)
						snapY[i] += model.getTime(model.timeParameters.first, model.timeParameters.second, snapX[i], true);
					} catch(Exception e) {throw e;} }
					} catch(Exception e) {throw e;} 				
				} catch(Exception e) {throw e;} }
				
				pointCount = 0;
			
				validateSegments();
				
				if (savedCount > 0)
				broadcast(this,null);
				
				return;
			} catch(Exception e) {throw e;} }
			} catch(Exception e) {throw e;} 
			
			// A single click logs the count before appending its point.
			System.out.println(strings[5]+pointCount);
			
			xPoints[pointCount] = (float)ie.logicalX;
			yPoints[pointCount] = (float)ie.logicalY;
			pointCount++;
			needsRepaint = true;
		}	
		else try {
		// Moves update the cursor end of the segment drawn from the last point.
		if (ie.type == EventType.MouseMoved) { try {
			cursorX = (float) ie.logicalX;
			cursorY = (float) ie.logicalY;
			needsRepaint = true;
			mouseMoved = true;
			
			if (broadcastOnMove)
			broadcast(this,null);
		}  catch(Exception e) {throw e;} }
		} catch(Exception e) {throw e;} 
	} catch(Exception e) {ExceptionMonitor.add(e);} }
	
  
  /**
   * Maps each logical end point to pixels as scale*value+offset per axis, taken from the view
   * transform and truncated to int; with scale 2, offset 10 and x=3, the pixel x is 16.
   */
  protected void drawSegment(DrawContext dc, double x1, double y1, 
  		double x2, double y2) { try {
		Graphics2D g = dc.graphics;
		
		ViewTransform vt = dc.transform;

		double xLeft = vt.getScaleX();
		double offsetLeft = vt.getOffsetX();
				
		double yTop = vt.getScaleY();
		
		double offsetTop = vt.getOffsetY();
		
		int screenX1 = (int)(xLeft * x1 + offsetLeft);
		int screenY1 = (int)(yTop * y1 + offsetTop);
	 
		int screenX2 = (int)(xLeft * x2 + offsetLeft);
		int screenY2 = (int)(yTop * y2 + offsetTop);
  
	  g.drawLine(screenX1, screenY1, screenX2, screenY2);
	} catch(Exception e) {ExceptionMonitor.add(e);} }
  
	@Override
	public void draw(DrawContext dc) {  try {
	  Graphics2D g = dc.graphics;
                    	
  	g.setColor(Color.blue);
  	
		ViewTransform vt = dc.transform;
  	
	  Font f = new Font(strings[1], Font.PLAIN, 15);

  	g.setFont(f);
  	
  	String s = strings[6];
  	
  	int slen = g.getFontMetrics().stringWidth(s);
  	
  	int h = g.getFontMetrics().getHeight();
  	  	  
  	// Both text lines are placed 10 pixels in from the view's right edge, on baselines 2+h and
  	// twice that, where h is the font's line height.
  	int sx = (vt.getPixelWidth() - slen - 10);
  	
  	int sy = 2 + h;
  	
  	g.drawString(s, sx, sy);
  	
  	s = strings[8];
  	  	
  	g.drawString(s, sx, sy*2);
  	
  	g.setStroke(stroke);
  	
  	g.setColor(lineColor);
  	
  	// With no points, a single segment runs from the logical origin to the cursor.
  	if (pointCount <= 0) { try {
  		drawSegment(dc, 0.0, 0.0, cursorX, cursorY);
  		return;
  	} catch(Exception e) {throw e;} }
  	  	
  	// The path starts at the logical origin, joins successive points, and links the last point to
  	// the cursor.
  	drawSegment(dc, 0.0, 0.0, xPoints[0], yPoints[0]);
  	
  	drawSegment(dc, 
  			xPoints[pointCount-1], yPoints[pointCount-1], 
  			cursorX, cursorY);
  	
  	for(int i=0;i<pointCount-1;i++) try {
  		drawSegment(dc, 
  				xPoints[i], yPoints[i], 
  				xPoints[i+1], yPoints[i+1]);
  	} catch(Exception e) {throw e;} 
	} catch(Exception e) {ExceptionMonitor.add(e);} }
	
	@Override
	public void reset() { try {
  	needsRepaint = false;
  	pointCount = 0;
	} catch(Exception e) {ExceptionMonitor.add(e);} }

}
