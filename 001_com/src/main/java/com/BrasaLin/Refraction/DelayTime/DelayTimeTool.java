package com.BrasaLin.Refraction.DelayTime;

import com.SoldeBex.Data.DataType;
import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Data.Table_Memory;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Shared.Pecos;
import com.SoldeBex.Shared.Range_Double;
import com.SoldeBex.Shared.SharedApplicationData;
import com.SoldeBex.Tools.Tools_FileSystem;
import com.SoldeBex.Tools.Tools_Strings;
import com.SoldeBex.Tools.Tools_XML;
import com.BrasaLin.Refraction.RefractionSession;
import com.BrasaLin.Refraction.RefractionUtils;
import com.BrasaLin.Tools.ColorUtils;
import com.BrasaLin.Windows.Java2D.DrawContext;
import com.BrasaLin.Windows.Java2D.Paintable;
import com.BrasaLin.Windows.Java2D.RenderSource;
import com.BrasaLin.Windows.Java2D.ViewTransform;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Graphics2D;
import java.util.ArrayList;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class DelayTimeTool extends GenericObjectListener
implements Paintable
{
	protected Color pointColor = new Color(0,0,255,100);
	protected Color outlineColor = new Color(0,0,255,100);
	
	protected ArrayList<DelayPoint> points = new ArrayList<DelayPoint>();
	protected DelayPoint selected;
	
	protected String filePath;
	
	protected Table_Abstract table = null;
	
	private static final String[] STRINGS;
	
	public DelayPoint getSelected() {
		return selected;
	}

	public static String formatDelayLabel(int delay) {
		return String.format(STRINGS[4], delay);
	}
	
	public static String formatRangeLabel(int rangeDist) {
		return String.format(STRINGS[7], rangeDist);
	}
	
	public void setFilePath(String filePath_) {
		try {
			filePath = filePath_;
			loadFromFile();
		}
		catch (Exception e) {
			ExceptionMonitor.add(e);
		}
	}
	public String getFilePath() {
		return filePath;
	}
	
	public Table_Abstract getTable() {
		return table;
	}

	public static String getToolName() {
		return STRINGS[2];
	}

	public double defaultDelay;
	public double searchRadius;
	
	public DelayTimeTool() {
		
		defaultDelay = 3000.0;
		searchRadius = 100.0;
		try {
	    	if (!RefractionSession.getInstance().units_feet()) {
	    		defaultDelay = 1000.0;
	    		searchRadius = 30.0;
	    	}
		}
    	catch (Exception e) {
    		ExceptionMonitor.add(e);
    	}
				
	}

	public int getPointCount() {
		return points.size();
	}

	public void rebuildTable() {
		try {if (SharedApplicationData.singleton().appFrame() != null) SharedApplicationData.singleton().appFrame().setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));}catch (Exception e) {ExceptionMonitor.add(e);}
		try {
			table = null;
			
			if (selected == null) return;
			
			table = new Table_Memory();
			table.setName(STRINGS[15]);
			
			int nPoints = 200;
			double startX = selected.srcX-selected.rangeX;
			double startY = selected.srcY-selected.rangeY;
			
			double dX = 2.0*selected.rangeX/(nPoints-1);
			double dY = 2.0*selected.rangeY/(nPoints-1);
			
			int xCol = table.column_append(STRINGS[10], DataType.Double);
			int yCol = table.column_append(STRINGS[6], DataType.Double);
			
			for (int i = 0 ; i < nPoints ; i++) {
				
				int row = table.row_increment();
				
				table.putDouble(row, xCol, startX + dX*i);
				table.putDouble(row, yCol, startY + dY*i);
				
			}
			
			RefractionUtils.computeDelayTimes(table, searchRadius, true);
		}
		catch (Exception e) {
			ExceptionMonitor.add(e);
		}
		try {if (SharedApplicationData.singleton().appFrame() != null) SharedApplicationData.singleton().appFrame().setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));}catch (Exception e) {ExceptionMonitor.add(e);}
	}

	public void addPoint(double srcX_, double srcY_, double rangeX_, double rangeY_) {
		try {
			selected = new DelayPoint();
			selected.srcX = srcX_;
			selected.srcY = srcY_;
			selected.rangeX = rangeX_;
			selected.rangeY = rangeY_;
			selected.delay = interpolateDelay(srcX_, srcY_);
			
			points.add(selected);
			
			rebuildTable();
			saveToFile();
		}
		catch (Exception e) {
			ExceptionMonitor.add(e);
		}
	}
	
	public void removePointNear(int screenX, int screenY) {
		try {
			if (points.size() < 1) return;
			
			DelayPoint best = null;
			int bestDist = 100000000;
			
			for (DelayPoint point : points) {
				
				int dist = Math.abs(screenX-point.screenX) + Math.abs(screenY-point.screenY);
				if (dist < bestDist) {
					best = point;
					bestDist = dist;
				}
				
			}
			
			points.remove(best);
			
			saveToFile();
			
			if (best == selected) {
				selected = null;
				rebuildTable();
			}
		}
		catch (Exception e) {
			ExceptionMonitor.add(e);
		}
	}

	public void selectNearest(int screenX, int screenY) {

		try {
			selected = null;
			table = null;
			
			if (points.size() < 1) return;
			
			DelayPoint best = null;
			int bestDist = 100000000;
			
			for (DelayPoint point : points) {
				
				int dist = Math.abs(screenX-point.screenX) + Math.abs(screenY-point.screenY);
				if (dist < bestDist) {
					best = point;
					bestDist = dist;
				}
				
			}
			
			selected = best;
			rebuildTable();
		}
		catch (Exception e) {
			ExceptionMonitor.add(e);
		}
		
	}

	public void addDelayColumns() {
		try {
			RefractionSession session = RefractionSession.getInstance();
			
	        fillDelayColumn(session.shotTable(), Pecos.getColNameDT(1));
	        
	        session.getDatabase().updateTable(session.shotTable(), Pecos.getColNameDT(1));
	           
	        fillDelayColumn(session.receiverTable(), Pecos.getColNameDT(1));
	        
	        session.getDatabase().updateTable(session.receiverTable(), Pecos.getColNameDT(1));
		}
		catch (Exception e) {
			ExceptionMonitor.add(e);
		}
		
	}

	public void fillDelayColumn(Table_Abstract table, String colName) {
		try {
			int col = table.column_append(colName,DataType.Double);
			
			int colSrcX = table.column_indexOfColumn(STRINGS[8]);
			int colSrcY = table.column_indexOfColumn(STRINGS[3]);
			
			for (int row = 0 ; row < table.row_count() ; row++) {
				
				double srcX = table.getDouble(row,colSrcX);
				double srcY = table.getDouble(row,colSrcY);
				
				double delay = interpolateDelay(srcX,srcY);
				
				table.putDouble(row, col, delay);
				
			}
		}
		catch (Exception e) {
			ExceptionMonitor.add(e);
		}
	}

	public double interpolateDelay(double srcX, double srcY) {
		try {
			if (points.size() < 1) return defaultDelay;
			
			double sum = 0;
			double weightSum = 1.e-40;
			
			for (DelayPoint point : points) {
				double dX = srcX - point.srcX;
				double dY = srcY - point.srcY;
				
				double weight=10.0/(10.0+dX*dX+dY*dY);
				
				weight = weight*weight;
				sum += weight*point.delay;
				weightSum += weight;
			}
			
			return sum/weightSum;
		}
		catch (Exception e) {
			ExceptionMonitor.add(e);
		}
		return defaultDelay;
	}

	
	@Override
	public boolean needsRender(int i) {
		return false;
	}

	@Override
	public int getPassCount(int i) {
		return 1;
	}
	
	protected void drawPoints(DrawContext dctx, Object drawTarget)
	{
		try {
			if (dctx.pass != 1)
				return;
			
			RenderSource  t = dctx.renderer;
			ViewTransform viewTransform = dctx.transform;
			Graphics2D g_ = dctx.graphics;

			g_.setStroke(ColorUtils.defaultStroke);
				
			g_.setColor(Color.green);
			
	
			int pointSize = 15;
	        int pointRadius = pointSize/2;
			
			double xFactor = viewTransform.getScaleX(); 
			double xOffset = viewTransform.getOffsetX(); 
			double yFactor = viewTransform.getScaleY(); 
			double yOffset = viewTransform.getOffsetY();
			
			g_.setColor(pointColor);
			
			for (DelayPoint point : points) {
				
				viewTransform.drawRegion(g_,
						point.srcX-point.rangeX,
						point.srcY-point.rangeY,
						point.srcX+point.rangeX,
						point.srcY+point.rangeY);
				
				point.screenX = (int)(xFactor*point.srcX + xOffset);
				point.screenY = (int)(yFactor*point.srcY + yOffset); 
	
				g_.fillOval(point.screenX-pointRadius, 
						point.screenY-pointRadius,
						pointSize, pointSize);

			}
			
			if (selected != null) {
				g_.setColor(Color.red);
				
				DelayPoint point = selected;
				
				viewTransform.drawRegion(g_,
						point.srcX-point.rangeX,
						point.srcY-point.rangeY,
						point.srcX+point.rangeX,
						point.srcY+point.rangeY);
				
				g_.fillOval(point.screenX-pointRadius, 
						point.screenY-pointRadius,
						pointSize, pointSize);

			}
		}
		catch (Exception e) {
			ExceptionMonitor.add(e);
		}
		
	}

	@Override
	public void prepare(DrawContext arg0) {
		
	}

	@Override
	public void expandBounds(final Range_Double arg0, Range_Double arg1, int arg2) {
		
	}

	@Override
	public void expandValueRange(Range_Double arg0, int arg1) {
		
	}

	@Override
	public void paint(DrawContext arg0,int arg1) {
		try {drawPoints(arg0,arg1);}catch (Exception e) {ExceptionMonitor.add(e);}
	}
	
	public void saveToFile() throws Exception {
		try {
			if (filePath == null) return;
			
			Document doc = Tools_XML.createDocument();
			
			Element rootEl = doc.createElement(STRINGS[12]);
			
			doc.appendChild(rootEl);
			
			writePointsXml(rootEl);
			
			Tools_XML.writeDocumentToFile(doc, filePath);
		
		}
		catch (Exception e) {
			ExceptionMonitor.add(e);
			throw e;
		}
		
	}

	public void loadFromFile() {
		
		try {
			if (filePath == null) return;
			
			if (!Tools_FileSystem.exists_file(filePath)) return; //file does not exist.
			
			Document doc = Tools_XML.readDocument(filePath);
			
			Element rootEl = (Element) doc.getFirstChild();
			
			readPointsXml(rootEl);
		}
		catch (Exception e) {
			ExceptionMonitor.add(e);
		}
		
	}

	public void readPointsXml(Element rootEl) throws Exception {
		try {
			points.clear();
			
			ArrayList<Element> children = Tools_XML.getChildListWithTagName(rootEl,STRINGS[13]);
			
			for (Element child : children) {
				DelayPoint p = new DelayPoint();
				
				points.add(p);
				
				p.srcX = Tools_XML.getDouble(child, "", -9999);
				p.srcY = Tools_XML.getDouble(child, "", -9999);
				p.rangeX = Tools_XML.getDouble(child, STRINGS[5], 0);
				p.rangeY = Tools_XML.getDouble(child, STRINGS[16], 0);
				p.delay = Tools_XML.getDouble(child, STRINGS[11], 2000);
				
			}
			
			if (points.size() < 1) return;
			
			selected = points.get(0);
			rebuildTable();
		}
		catch (Exception e) {
			ExceptionMonitor.add(e);
			throw e;
		}
	
	}
	
	public void writePointsXml(Element rootEl) throws Exception {
		try {
        
	        for (DelayPoint p : points) {
	        	
	        	Element newEl = rootEl.getOwnerDocument().createElement(STRINGS[9]);
	        	
	            newEl.setAttribute("",Tools_Strings.getString(p.srcX, 1));
	            newEl.setAttribute("",Tools_Strings.getString(p.srcY, 1));
	            newEl.setAttribute(STRINGS[1],Tools_Strings.getString(p.rangeX, 1));
	            newEl.setAttribute(STRINGS[0],Tools_Strings.getString(p.rangeY, 1));
	            newEl.setAttribute(STRINGS[14],Tools_Strings.getString(p.delay, 1));
	            
	            rootEl.appendChild(newEl);	        	
	        }
		}
		catch (Exception e) {
			ExceptionMonitor.add(e);
			throw e;
		}
	}
	
	// decodes the string table
	static 
	{ 
		String[] decoded = new String[17];
		int count = 0;
		String encoded = "";
		int encodedLength = "".length();
		char partLength = '\u0006';
		int pos = -1;
		if (encodedLength == 0) STRINGS = decoded; else
		outer: while (true) {
			int key = 69;
			pos++;
			String part = encoded.substring(pos, pos + partLength);
			int stage = -1;
			while (true) {
				char[] chars = part.toCharArray();
				int charCount = chars.length;
				int index = 0;
				while (true) {
					if (charCount <= index) {
						String value = new String(chars).intern();
						switch (stage) {
							case 0:
								decoded[count++] = value;
								if ((pos += partLength) < encodedLength) {
									partLength = encoded.charAt(pos);
									break;
								}
								STRINGS = decoded;
								break outer;
							default:
								decoded[count++] = value;
								if ((pos += partLength) < encodedLength) {
									partLength = encoded.charAt(pos);
									continue outer;
								}
								encoded = "";
								encodedLength = "".length();
								partLength = '\f';
								pos = -1;
								break;
						}
						key = 87;
						pos++;
						part = encoded.substring(pos, pos + partLength);
						stage = 0;
						break;
					}
					int mask;
					switch (index % 7) {
						case 0:
							mask = 79;
							break;
						case 1:
							mask = 119;
							break;
						case 2:
							mask = 59;
							break;
						case 3:
							mask = 99;
							break;
						case 4:
							mask = 74;
							break;
						case 5:
							mask = 117;
							break;
						default:
							mask = 111;
							break;
					}
					chars[index] = (char) (chars[index] ^ (key ^ mask));
					index++;
				}
			}
		}
	}
	
	public class DelayPoint {   
	    public double delay;
	    
	    public double srcX;
	    public double srcY;
	    
	    public double rangeX;
	    public double rangeY;
	    
	    public int screenX;
	    public int screenY;

	    public DelayPoint()
	    {
	    }

	}

}
