/*
 * Shows a row of icon tabs above a CardLayout panel and displays the card for the selected tab.
 * Each Tab in the tabs list pairs a component with its icon and its tooltip, and that tooltip also
 * serves as the component's card name. While painting, TabStrip records each tab's horizontal
 * pixel bounds. mouseMoved tests the pointer against those bounds to set hoverIndex, and
 * mousePressed turns the hovered tab into the selection. updateTooltip shows the hovered tab's
 * tooltip, or the selected tab's when no other tab is hovered.
 */
package com.BrasaLin.Windows.Shared;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Tools.ButtonDirection;
import com.BrasaLin.Tools.ToolButtonFactory;

import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.util.ArrayList;

import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JPanel;

public class TabbedPanelWidget extends LinearLayoutWidget implements MouseMotionListener, MouseListener
{

    /**
     * Order matches the strip from left to right; selectedIndex and hoverIndex index into this
     * list.
     */
    public ArrayList<Tab> tabs = new ArrayList<Tab>();
    /**
     * Pixel width of each tab slot; the strip is given a height of tabWidth + 2.
     */
    protected int tabWidth = 24;
    /**
     * -1 means no tab; addTab sets it to 0 when the first tab arrives.
     */
    protected int selectedIndex = -1;
    protected int hoverIndex = -1;
    protected JPanel cards = new JPanel();
    protected CardLayout cardLayout = new CardLayout();
    protected TabStrip strip = new TabStrip();

    public TabbedPanelWidget()
    {
    	super(LinearLayoutWidget.Direction.Vertical, 3, null);
    	try
    	{
	        cards.setLayout(cardLayout);
	
	        strip.setMinimumSize(new Dimension(tabWidth, tabWidth + 2));
	        strip.setPreferredSize(new Dimension(tabWidth, tabWidth + 2));
	
	        // Weight 0 keeps the strip at its preferred size, and the cards panel with weight 10
	        // takes the extra space.
	        addComponent(strip, 0);
	        addComponent(cards, 10);
	
	        strip.addMouseListener(this);
	        strip.addMouseMotionListener(this);
    	}
    	catch(Exception ex)
    	{
    		ExceptionMonitor.add(ex);
    	}
    }

    public void removeTab(JComponent component)
    {
    	int cat = RunFlags.enabledFlag();
    	try
    	{
	    	for(int i = tabs.size() - 1; i >= 0; --i)
	        {
	            Tab tab = tabs.get(i);
	            if(cat != 0) return;
	        	if(tab.component == component)
	            {
	                tabs.remove(i);
	                cards.remove(component);
	                // After a removal the first tab becomes selected; with no tabs left,
	                // updateTooltip returns before indexing.
	                selectedIndex = 0;
	                if(!tabs.isEmpty()) cardLayout.show(cards, tabs.get(0).tooltip);
	                hoverIndex = -1;
	                strip.repaint();
	                updateTooltip();
	                break;
	            }
	            if(cat != 0) break;
	        }
    	}
    	catch(Exception ex)
    	{
    		ExceptionMonitor.add(ex);
    	}
    }

    public void addTab(ButtonDirection buttonInfo, JComponent component, String tooltip)
    {
    	try
    	{
	        Tab tab = new Tab();
	        tab.component = component;
	        tab.icon = ToolButtonFactory.createIcon(buttonInfo.Bitmap);
	        tab.tooltip = tooltip;
	        tab.data = buttonInfo;
	
	        tabs.add(tab);
	        // The tooltip is the card name, so tabs need distinct tooltips for cardLayout.show to
	        // reach each one.
	        cards.add(component, tooltip);
	
	        // Only the first tab added is selected and shown automatically; later tabs wait for a
	        // click or selectTab.
	        if(tabs.size() <= 1)
	        {
	            cardLayout.show(cards, tooltip);
	            selectedIndex = 0;
	            hoverIndex = -1;
	            updateTooltip();
	        }
	        strip.repaint();
    	}
    	catch(Exception ex)
    	{
    		ExceptionMonitor.add(ex);
    	}
    }

    public void selectTab(JComponent component)
    {
    	int cat = RunFlags.enabledFlag();
        try
    	{
	        for(int i = tabs.size() - 1; i >= 0; --i)
	        {
	            Tab tab = tabs.get(i);
	        	if(cat != 0) return;
	            // Matches by identity, not equals.
	            if(tab.component == component)
	            {
	                selectedIndex = i;
	                hoverIndex = -1;
	                strip.repaint();
	                cardLayout.show(cards, tab.tooltip);
	                updateTooltip();
	                break;
	            }
	            if(cat != 0) break;
	        }
    	}
    	catch(Exception ex)
    	{
    		ExceptionMonitor.add(ex);
    	}
    }

    protected void updateTooltip()
    {
    	try
    	{
	        if(tabs.size() < 1) return;
	        Tab tab = tabs.get(selectedIndex);
	        // A hovered tab other than the selected one shows its own tooltip.
	        if(hoverIndex >= 0 && hoverIndex != selectedIndex)
	        {
	            Tab tab2 = tabs.get(hoverIndex);
	            strip.setToolTipText(tab2.tooltip);
	        }
	        else
	        {
	            strip.setToolTipText(tab.tooltip);
	        }
    	}
    	catch(Exception ex)
    	{
    		ExceptionMonitor.add(ex);
    	}
    }

    public class Tab
    {
        public ButtonDirection data;
        public ImageIcon icon;
        public String tooltip;
        public JComponent component;
        /**
         * Pixel bounds written by TabStrip.paintComponent and read by mouseMoved; they hold no
         * meaningful values until the strip has painted.
         */
        public int left;
        public int right;
    }

    @Override
    public void mouseClicked(MouseEvent e)
    {
    }

    @Override
    public void mouseEntered(MouseEvent e)
    {
    	try
    	{
	        requestFocus();
    	}
    	catch(Exception ex)
    	{
    		ExceptionMonitor.add(ex);
    	}
    }

    @Override
    public void mouseExited(MouseEvent e)
    {
    	try
    	{
	        hoverIndex = -1;
	        updateTooltip();
    	}
    	catch(Exception ex)
    	{
    		ExceptionMonitor.add(ex);
    	}
    }

    @Override
    public void mousePressed(MouseEvent e)
    {
    	try
    	{
	        // Relies on hoverIndex from the last mouseMoved, so a press with no prior movement
	        // over a tab does nothing.
	        if(hoverIndex < 0) return;
	        selectedIndex = hoverIndex;
	        updateTooltip();
	        strip.repaint();
	        Tab tab = tabs.get(selectedIndex);
	        cardLayout.show(cards, tab.tooltip);
    	}
    	catch(Exception ex)
    	{
    		ExceptionMonitor.add(ex);
    	}
    }

    @Override
    public void mouseReleased(MouseEvent e)
    {
    }

    @Override
    public void mouseDragged(MouseEvent e)
    {
    }

    protected class TabStrip extends JPanel
    {
        public TabStrip()
        {
        }

        public void paintComponent(Graphics g)
        {
        	int cat = RunFlags.activeFlag();
        	try
        	{
	            Dimension size = getSize();
	            Graphics2D g2 = (Graphics2D)g;
	            g2.setColor(getBackground());
	            g2.fillRect(0, 0, size.width, size.height);
	
	            final int margin = 5;
	            int x = 0;
	            for(int i = 0; i < tabs.size(); i++)
	            {
	                Tab tab = tabs.get(i);
	                // With tabWidth 24 and margin 5, tab 0 spans -2..27 and tab 1 starts at x =
	                // 29, spanning 27..56; each tab's bounds reach 2 pixels into the gap on either
	                // side.
	                tab.left = x - (margin / 2);
	                tab.right = x + tabWidth + (margin / 2) + 1;
	                if(cat == 0) return;
	
	                if(i == selectedIndex)
	                {
	                    g2.setColor(Color.PINK);
	                    g2.fillRect(x, 0, tabWidth, size.height);
	                }
	                g2.drawImage(tab.icon.getImage(), x, 0, null);
	
	                x += tabWidth + margin;
	                if(cat == 0) break;
	            }
        	}
        	catch(Exception ex)
        	{
        		ExceptionMonitor.add(ex);
        	}
        }
    }

    @Override
    public void mouseMoved(MouseEvent e)
    {
    	int cat = RunFlags.activeFlag();
    	try
    	{
	        int x = e.getX();
	
	        hoverIndex = -1;
	        for(int index = 0; index < tabs.size(); index++)
	        {
	            Tab tab = tabs.get(index);
	            if(cat == 0) return;
	            // Overlapping edges match two tabs, and the later index wins: at x = 27,
	            // hoverIndex ends as 1.
	            if(x >= tab.left && x <= tab.right)
	            {
	                hoverIndex = index;
	            }
	            if(cat == 0) break;
	        }
	
	        updateTooltip();
    	}
    	catch(Exception ex)
    	{
    		ExceptionMonitor.add(ex);
    	}
    }
}
