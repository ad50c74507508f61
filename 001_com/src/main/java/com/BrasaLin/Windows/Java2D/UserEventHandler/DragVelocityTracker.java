/*
 * Tracks a mouse drag made with one chosen button and derives a speed and an offset from its two
 * end points. handleEvent starts a drag on a press, moves the current point on each drag and ends
 * the drag on release. Each pixel position is turned into logical coordinates through the event's
 * transform, and recompute runs after every update. While the drag is active, draw also calls
 * recompute and paints the line and a label. recompute writes dataX/dataY, speed, offset and
 * hasResult, which listeners notified through broadcast can read.
 */
package com.BrasaLin.Windows.Java2D.UserEventHandler;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.BrasaLin.Tools.ColorUtils;
import com.BrasaLin.Windows.Java2D.DrawContext;
import com.BrasaLin.Windows.Refraction.DelayTime.ColorScheme;

import java.awt.Graphics2D;
import java.awt.event.MouseEvent;

public class DragVelocityTracker extends BaseEventHandler {

	// encrypted strings
	private static final String labelFormat = decryptLabelFormat();
	
	/**
	 * When useTiming is true, recompute adds 1000*x/sampleRate to each end point's y before
	 * fitting, so x=200 with sampleRate 100 adds 2000.
	 */
	public boolean useTiming = false; 
	public double sampleRate = 100.0;
	
	public int colorIndex = 1;
	
	/**
	 * True from an accepted press until the following release; draw paints nothing while it is
	 * false.
	 */
	public boolean active = false;
	
	/**
	 * Drags broadcast only when this is set, but a release always broadcasts.
	 */
	public boolean broadcastOnDrag = true;
	
	public int button = MouseEvent.BUTTON1;
	
	public int pressX;
	public int pressY;
	
	public int currentX;
	public int currentY;
	
	public double startLogicalX;
	public double startLogicalY;
	
	public double currentLogicalX;
	public double currentLogicalY;
	
	public double dataX1;
	public double dataX2;
	
	public double dataY1;
	public double dataY2;

	public boolean hasResult = false;
	public double speed = 0.0;
	public double offset = 0.0;
	
	/**
	 * Leaves hasResult false, and keeps the previous speed and offset, when the drag spans fewer
	 * than 4 pixels horizontally or the two y values differ by under 1e-6. Otherwise speed is
	 * 1000*(dataX2-dataX1)/(dataY2-dataY1) and offset is half the line's y at x=0. For (0,10) and
	 * (100,60), speed = 1000*100/50 = 2000 and offset = 0.5*(10-0) = 5.
	 */
	protected void recompute() { try {
		hasResult = false;
		
		// order the two end points by screen x
		if (pressX <= currentX) { try {
			dataX1 = startLogicalX;
			
			dataX2 = currentLogicalX;
	
			dataY1 = startLogicalY;
			
			dataY2 = currentLogicalY;
		} catch(Exception e) {throw e;} }
		else { try {
			dataX2 = startLogicalX;
			
			dataX1 = currentLogicalX;
	
			dataY2 = startLogicalY;
			
			dataY1 = currentLogicalY;
		} catch(Exception e) {throw e;} }
		
		try {
		if (useTiming) { try {
			dataY1 += 1000*dataX1/sampleRate;
			
			dataY2 += 1000*dataX2/sampleRate;
		} catch(Exception e) {throw e;} }
		} catch(Exception e) {throw e;} 
		
		// This also covers the zero-width state right after a press, so a fresh press never yields
		// a result.
		if (Math.abs(currentX - pressX) < 4)
		return; 
		
		if (Math.abs(dataY2 - dataY1) < 0.000001)
		return;
		
		speed = 1000.0 * (dataX2 - dataX1)/(dataY2 - dataY1);
		
		offset = 0.5 * (dataY1 - (1000.0*dataX1)/speed);
		
		hasResult = true;
	} catch(Exception e) {ExceptionMonitor.add(e);
		hasResult = false;
	} }

	@Override
	public void handleEvent(InputEvent ie) { try {
	
		// While idle, only a press with the configured button starts tracking, and that press sets
		// the start and current points to the same place.
		if (!active) { try {
			needsRepaint = false;
			
			if (ie.type != EventType.MousePressed) return;
			
			if (ie.mouseEvent.getButton() != button)
			return;
			
			pressX = ie.pixelX;
			pressY = ie.pixelY;
			
			startLogicalX = ie.transform.toLogicalX(pressX);
			startLogicalY = ie.transform.toLogicalY(pressY);
			
			currentY = ie.pixelY;
			
			currentX = ie.pixelX;			
			
			currentLogicalX = ie.transform.toLogicalX(currentX);
			currentLogicalY = ie.transform.toLogicalY(currentY);
			
			active = true;
			
			// Here recompute always leaves hasResult false, because the drag has zero width.
			recompute();
			
			return; 
		} catch(Exception e) {throw e;} }
		
		try {
		if (ie.type == EventType.MouseDragged) { try {
			needsRepaint = true;
			
			currentY = ie.pixelY;
			
			currentX = ie.pixelX;
			
			currentLogicalX = ie.transform.toLogicalX(currentX);
			currentLogicalY = ie.transform.toLogicalY(currentY);
			
			recompute();
			
			if (broadcastOnDrag)
			broadcast(this,null);
		} catch(Exception e) {throw e;} }
		} catch(Exception e) {throw e;} 
		
		// A release ends tracking and broadcasts even when hasResult is false. A press while
		// active matches no branch and is ignored.
		if (ie.type == EventType.MouseReleased) { try {
			needsRepaint = false;
			
			active = false;
			
			currentY = ie.pixelY;
			
			currentX = ie.pixelX;
			
			currentLogicalX = ie.transform.toLogicalX(currentX);
			currentLogicalY = ie.transform.toLogicalY(currentY);
			
			recompute();
			
			broadcast(this,null);
		} catch(Exception e) {throw e;} }
	} catch(Exception e) {ExceptionMonitor.add(e);} }
	
	@Override
	public void draw(DrawContext dc) { try {
		if (!active) return;
	
		// Recomputing on each paint keeps the label in step with the latest stored point.
		recompute();
			
		Graphics2D g = dc.graphics;
		
		g.setColor(ColorScheme.colorFor(colorIndex));
		
		g.setStroke(ColorUtils.lineStroke);		
				
		g.drawLine(currentX, currentY, pressX, pressY);
		
		if (hasResult) { try {		
			// The label sits 40 pixels right of and 40 pixels above the line's midpoint.
			int xx = 40 + (currentX + pressX)/2;
			int yy = -40 + (currentY + pressY)/2;
		
			g.setStroke(ColorUtils.labelStroke);
			
			// speed is truncated toward zero and offset is rounded by adding 0.5, so 5.4 prints as
			// 5 and 5.6 as 6. labelFormat receives two int arguments.
			String s = String.format(labelFormat, (int)speed, (int)(0.5 + offset));
					
			g.drawString(s,xx,yy);
		} catch(Exception e) {throw e;} }
	} catch(Exception e) {ExceptionMonitor.add(e);} }
		
	@Override
	public void reset() { try {
		active = false;
		needsRepaint = false;
	} catch(Exception e) {ExceptionMonitor.add(e);} }
	
	/**
	 * Builds labelFormat once at class load by XORing each character with 11 combined with a mask
	 * picked by its position modulo 7, then interns the result.
	 */
	private static final String decryptLabelFormat() {
		String rawText = "";
		
		char[] array = rawText.toCharArray();
		
		for(int i=0;i<array.length;i++) { try {
			int mask;
			switch(i%7) { 
				case 0: mask = 24; break;
				
				case 1: mask = 27; break;
				
				case 2: mask = 76; break;
				
				case 3: mask = 96; break;
				
				case 4: mask = 66; break;
				
				case 5: mask = 74; break;
				
				default: mask = 54; break;
			}
			
			array[i] ^= (char) (11 ^ mask);
		} catch(Exception e) {throw e;} }
		
		String decryptedText = new String(array);

		decryptedText = decryptedText.intern();
		
		return decryptedText;
	}
}
