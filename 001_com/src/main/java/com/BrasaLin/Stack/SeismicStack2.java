package com.BrasaLin.Stack;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.Range_Double;
import com.SoldeBex.Tools.Tools_FileSystem;
import com.BrasaLin.Seismic.SeismicLine;
import com.BrasaLin.Windows.Java2D.DrawContext;
import com.BrasaLin.Windows.Java2D.Paintable;
import com.BrasaLin.Windows.Java2D.RenderSource;
import com.BrasaLin.Windows.Java2D.ViewTransform;

import java.awt.Color;
import java.awt.Graphics2D;
import java.io.RandomAccessFile;
import java.util.ArrayList;

public class SeismicStack2 implements Paintable {
	protected boolean valid;
	protected ArrayList<Page> pages;
	protected String fileName;
	protected float[] buffer;
	protected int sampleCount;
	protected float scale;
	protected float offset;
	protected int firstIndex, lastIndex;
	private static final String[] lookupStrings;
	// Decodes the lookup strings when the class is loaded.
	static {
	    String encoded = "";
	    String[] decoded = new String[2];
	    int count = 0;
	    int length = encoded.length();
	    char chunkLength = '\u0002';
	    int pos = -1;

	    while(length > 0) {
	       ++pos;
	       char[] chars = encoded.substring(pos, pos + chunkLength).toCharArray();

	       for(int idx = 0; idx < chars.length; idx++) {
	          int key;
	          switch(idx % 7) {
	          case 0:
	             key = 108;
	             break;
	          case 1:
	             key = 29;
	             break;
	          case 2:
	             key = 59;
	             break;
	          case 3:
	             key = 70;
	             break;
	          case 4:
	             key = 37;
	             break;
	          case 5:
	             key = 60;
	             break;
	          default:
	             key = 75;
	          }

	          chars[idx] = (char)(chars[idx] ^ (117 ^ key));
	       }

	       decoded[count++] = (new String(chars)).intern();
	       pos += chunkLength;
	       if(pos >= length) {
	          break;
	       }

	       chunkLength = encoded.charAt(pos);
	    }
	    lookupStrings = decoded;
	 }

	public int pageCount(){
		return pages.size();
	}
	public SeismicStack2(String fileName, int numStations, SeismicLine line){
		pages = new ArrayList<Page>();
		buffer = new float[10];
		valid = true;
		sampleCount = 10;
		scale = 4;
		offset = 0;
		try {
			this.fileName = fileName;
			for(int i=0; i < numStations; i++){
				Page page = new Page();
				page.stationX = line.getStationX(i);
				page.stationY = line.getStationY(i);
				pages.add(page);
			}
			if(Tools_FileSystem.exists_file(this.fileName)) {
				RandomAccessFile file = new RandomAccessFile(this.fileName, lookupStrings[0]);
				int fileStationCount = file.readInt();
				if(fileStationCount == numStations){
					for(int i=0; i<fileStationCount; i++){
						pages.get(i).read(file);
					}
				}
				
				file.close();
			
			} else save();
		} catch (Exception e) {
			ExceptionMonitor.add(e);
		}
	}
	public Page getPage(int index){
		try {
			return pages.get(index);
		} catch (Exception e) {
			ExceptionMonitor.add(e);
			return null;
		}
	}
	public int countNonEmptyPages(){
		try {
			int count = 0;
			for(Page page : pages){
				if(page.getSampleCount() > 0) count++;
			}
			return count;
		} catch (Exception e) {
			ExceptionMonitor.add(e);
			return 0;
		}
	}
	public void configure(float offset, float scale, int sampleCount){
		try {
			this.sampleCount = Math.max(sampleCount, 10);
			buffer = new float[this.sampleCount];
			this.scale = Math.max(scale, 2);
			this.offset = offset;
			firstIndex = 1000000;
			lastIndex = 0;
			for(int i=0; i<pages.size(); i++){
				Page page = pages.get(i);
				
				page.resample(this.offset, this.scale, this.sampleCount);
				if(page.getSampleCount() > 0) {
					firstIndex = Math.min(firstIndex, i);
					lastIndex = Math.max(lastIndex, i);
				}
				
			}
		} catch (Exception e) {
			ExceptionMonitor.add(e);
		}
	}
	public float[] getInterpolated(int currentIndex) throws Exception {
		try {
			if(currentIndex <= firstIndex) return pages.get(firstIndex).getValues();
			if(currentIndex >= lastIndex) return pages.get(lastIndex).getValues();
			Page currentPage = pages.get(currentIndex);
			if(currentPage.getSampleCount() > 0) return currentPage.getValues();

			int prevIndex = currentIndex-1;
			Page prevPage = pages.get(prevIndex);
			while(prevPage.getSampleCount() < 1) {
				prevIndex --;
				prevPage = pages.get(prevIndex);
			}
			int nextIndex = currentIndex+1;
			Page nextPage = pages.get(nextIndex);
			while(nextPage.getSampleCount() < 1) {
				nextIndex ++;
				nextPage = pages.get(nextIndex);
			}

			float weight = (nextIndex - prevIndex);
			float nextFactor = (currentIndex - prevIndex) / weight;
			float prevFactor = (nextIndex - currentIndex) / weight;
			float[] prevValues = prevPage.getValues();
			float[] nextValues = nextPage.getValues();
			for(int i=0; i<sampleCount; i++){
				buffer[i] = (prevFactor * prevValues[i] + nextFactor * nextValues[i]);
			}
			return buffer;
		} catch (Exception e) {
			ExceptionMonitor.add(e);
			throw e;
		}

	}
	public void save() {
		try {
			RandomAccessFile file = new RandomAccessFile(fileName, lookupStrings[1]);
			file.writeInt(pages.size());
			for(int i=0; i<pages.size(); i++){
				pages.get(i).write(file);
			}
			file.close();
		} catch (Exception e) {
			ExceptionMonitor.add(e);
		}
	}

	@Override
	public void paint(DrawContext context, int range) {
		try {
			RenderSource source = context.renderer;
			ViewTransform transform = context.transform;
			Graphics2D graphics = context.graphics;
			graphics.setColor(Color.black);
			double sx = transform.getScaleX();
			double ox = transform.getOffsetX();
			double sy = transform.getScaleY();
			double oy = transform.getOffsetY();
			for(int i=0; i<pages.size(); i++){
				Page page = pages.get(i);
				page.screenX = -999999;
				page.screenX = (int) (ox + i * sx);
				for(int j = 0; j < page.getSampleCount(); j++){
					Page.Sample sample = page.getSample(j);
					int sampleY = (int) (oy + sample.value * sy);

					graphics.fillRect(page.screenX - 2, sampleY - 2, 5,5);
				
				}
			}
		} catch (Exception e) {
			ExceptionMonitor.add(e);
		}

	}
	@Override
	public void expandBounds(Range_Double rx, Range_Double ry, int size) {}

	@Override
	public boolean needsRender(int index) {
		return false;
	}

	@Override
	public int getPassCount(int index) {
		return 0;
	}
	@Override
	public void prepare(DrawContext context) {
	}
	@Override
	public void expandValueRange(Range_Double ranges, int padding) {
		
	}
}
