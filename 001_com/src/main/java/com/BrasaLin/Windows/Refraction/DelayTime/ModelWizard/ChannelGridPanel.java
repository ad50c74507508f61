/*
 * Lays out one map panel per channel and stacks the first columnCount of them vertically, hiding
 * the rest. The constructor builds parallel lists, so index i in cells, panels and paintables all
 * refer to the same channel. Resizing the component and setColumnCount both go through relayout,
 * which recomputes the panel bounds from the current size. setPaintEnabled switches every grid
 * layer at once and redraws each canvas so the change shows immediately.
 */
package com.BrasaLin.Windows.Refraction.DelayTime.ModelWizard;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.BrasaLin.Tools.ColorUtils;
import com.BrasaLin.Windows.Java2D.MapPanel;
import com.BrasaLin.Windows.Java2D.Paintables.GridLayer;
import com.BrasaLin.Windows.Refraction.DelayTime.ComponentSettings;

import java.awt.Color;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.util.ArrayList;

import javax.swing.JPanel;

/**
 * Uses a null layout, so the child bounds set in relayout are the only positioning the panels get.
 */
public class ChannelGridPanel extends JPanel implements ComponentListener{

  public ArrayList<GridCell> cells = new ArrayList<>();
  public ArrayList<MapPanel> panels = new ArrayList<>();

  public ArrayList<GridLayer> paintables = new java.util.ArrayList<GridLayer>();

  /**
   * Read by relayout as the number of visible panels, after being clamped to between 1 and the
   * panel count.
   */
  public int columnCount = 1;
  
  public ChannelGridPanel(int nChannels){
    try{

      // Without this the layout manager would override the bounds that relayout assigns.
      setLayout(null);

      for(int i=0; i< nChannels; i++){
        GridCell cell = new GridCell(null);
        cell.index = i;
        
        MapPanel mp = new MapPanel(false);
        paintables.add(new GridLayer());
        mp.getCanvas().addLayer(cell,ComponentSettings.Layers.CELL);
        // The grid layer is added at depth -9999 while the cell uses the CELL constant, so the
        // grid sits on its own layer apart from the cell.
        mp.getCanvas().addLayer(paintables.get(i),-9999);
        
        // Channels 0 to 4 get red, blue, magenta, yellow and cyan, and any later channel stays
        // black.
        Color cColor = Color.black;
        if(i==0){
          cColor = Color.RED;
        }
        if(i==1){
          cColor = Color.BLUE;
        }
        if(i==2){
          cColor = Color.MAGENTA;
        }
        if(i==3){
          cColor = Color.YELLOW;
        }
        if(i==4){
          cColor = Color.CYAN;
        }
        
        
        
        cell.color = cColor;
        Color nColor = ColorUtils.deriveColor(cColor);
        // The plot background is derived from the channel colour, so each panel is tinted to match
        // its cell.
        mp.setPlotBackground(nColor);
        panels.add(mp);
        cells.add(cell);
        add(mp);
      }
      
      addComponentListener(this);
      relayout();
    }catch(Exception e){ExceptionMonitor.add(e);}
  }

  public void setPaintEnabled(boolean enabled){
    try{
      for(int i=0; i< paintables.size(); i++){
        // Indexing panels with the paintables index relies on both lists having been filled
        // together in the constructor.
        paintables.get(i).visible = enabled;
        panels.get(i).getCanvas().redraw();
      }
    }catch(Exception e){ExceptionMonitor.add(e);}
  }

  public void componentHidden(ComponentEvent e){

  }

  public void componentMoved(ComponentEvent e){

  }

  public void componentResized(ComponentEvent e){
    try{
      relayout();
    }catch(Exception ex){ExceptionMonitor.add(ex);}
  }

  public void componentShown(ComponentEvent e){

  }

  // Shows the first columnCount panels stacked vertically and hides the rest.
  public void relayout(){
    try{
      int ww = this.getSize().width;
      int hh = this.getSize().height;

      // For example, with 5 panels a count of 7 becomes 5 and a count of 0 becomes 1; with no
      // panels the result is 0 and the division below throws, which the catch reports.
      columnCount = Math.max(1, columnCount);
      columnCount = Math.min(columnCount, panels.size());
      // Integer division leaves any remainder unused at the bottom: a height of 503 split 3 ways
      // gives 167-pixel panels and a 2-pixel gap.
      int cHeight = hh / columnCount;
      int yy = 0;
      for(int i=0; i< panels.size();i++){
        MapPanel p = panels.get(i);
        p.setVisible(i < columnCount);
      }

      for(int i=0;i<columnCount;i++){
        MapPanel p = panels.get(i);
        p.setBounds(0,yy,ww,cHeight);
        yy = yy + cHeight;
      }
    }catch(Exception ex){ExceptionMonitor.add(ex);}
  }

  public void setColumnCount(int count){
    try{
      columnCount = count;
      relayout();
    }catch(Exception e){ExceptionMonitor.add(e);}
  }
  
}
