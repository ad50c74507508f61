/*
 * Keeps an MDI desktop sized so the scroll pane around it can reach every internal frame. After
 * the inherited end of a frame drag or resize, resizeToFrames finds the enclosing JScrollPane
 * through the desktop's viewport parent and sizes the desktop to the frames' bottom-right extent,
 * or to the visible area when the frames fit. updateViewport fits the desktop to the visible area
 * alone, and these methods report exceptions to ExceptionMonitor instead of throwing.
 */
package com.BrasaLin.Windows.MDI;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.BrasaLin.Refraction.RefractionSession;

import java.awt.Dimension;
import java.awt.Insets;

import javax.swing.DefaultDesktopManager;
import javax.swing.JComponent;
import javax.swing.JInternalFrame;
import javax.swing.JScrollPane;
import javax.swing.JViewport;

class ScrollAwareDesktopManager extends DefaultDesktopManager
{
  private MdiDesktop desktop;

  public ScrollAwareDesktopManager(MdiDesktop desktop)
  {
    MdiDesktop.getGuard();
    this.desktop = desktop;

    if (RefractionSession.getFlags() != null)
    {
      MdiDesktop.setGuard(new RefractionSession[2]);
    }
  }

  public void endResizingFrame(JComponent frame)
  {
    try
    {
      super.endResizingFrame(frame);
      resizeToFrames();
    }
    catch (Exception e)
    {
      ExceptionMonitor.add(e);
    }
  }

  public void endDraggingFrame(JComponent frame)
  {
    try
    {
      super.endDraggingFrame(frame);
      resizeToFrames();
    }
    catch (Exception e)
    {
      ExceptionMonitor.add(e);
    }
  }

  public void updateViewport()
  {
    try
    {
      JScrollPane scrollPane = getScrollPane();
      Insets scrollBorderInsets = getScrollBorderInsets();
  
      if (scrollPane != null) 
      {
        Dimension d = scrollPane.getVisibleRect().getSize();
        try
        {
          if (scrollPane.getBorder() != null)
            d.setSize(d.getWidth() - scrollBorderInsets.left - scrollBorderInsets.right,
                      d.getHeight() - scrollBorderInsets.top - scrollBorderInsets.bottom);
        }
        catch(Exception e) { throw passException(e); }

        // Takes 20 pixels off each dimension, the same margin resizeToFrames uses when the frames
        // fit, so the desktop ends slightly smaller than the visible area.
        d.setSize(d.getWidth() - 20, d.getHeight() - 20);
        desktop.setDesktopSize((int)d.getWidth(), (int)d.getHeight());
        // Invalidating and then validating makes the scroll pane lay out again at once, so its
        // scrollbars match the new desktop size.
        scrollPane.invalidate();
        scrollPane.validate();
      }
    }
    catch (Exception e)
    {
      ExceptionMonitor.add(e);
    }
  }

  private Insets getScrollBorderInsets()
  {
    try
    {
      JScrollPane scrollPane = getScrollPane();
  
      if (scrollPane != null) 
      {
        // A pane with no border makes this call throw, and the catch then reports it and yields
        // zero insets; callers subtract insets only when a border exists.
        return getScrollPane().getBorder().getBorderInsets(scrollPane);
      }
      else
      {
        return new Insets(0, 0, 0, 0);
      }
    }
    catch(Exception e)
    {
      ExceptionMonitor.add(e);
      return new Insets(0, 0, 0, 0);
    }
  }
  
  private JScrollPane getScrollPane()
  {
    try
    {
      // Only a desktop that is the view of a JViewport inside a JScrollPane can scroll, so any
      // other parent yields null and the sizing methods do nothing.
      if (!(desktop.getParent() instanceof JViewport))
        return null;
  
      JViewport viewport = (JViewport)desktop.getParent();
  
      if (!(viewport.getParent() instanceof JScrollPane))
        return null;
  
      return (JScrollPane)viewport.getParent();
    }
    catch(Exception e)
    {
      ExceptionMonitor.add(e);
      return null;
    }
  }
  
  protected void resizeToFrames()
  {
    RefractionSession[] guard = MdiDesktop.getGuard();
    try
    {
      int width = 0;
      int height = 0;
      JScrollPane scrollPane = getScrollPane();
      Insets scrollBorderInsets = getScrollBorderInsets();

      if (scrollPane != null) 
      {
        JInternalFrame[] frames = desktop.getAllFrames();
  
        for (int i = 0; i < frames.length; i++)
        {
          try
          {
            if (guard != null)
              return;

            // Over the loop, width and height become the largest right and bottom frame edges in
            // desktop coordinates.
            if ((frames[i].getX() + frames[i].getWidth()) > width)
              width = frames[i].getX() + frames[i].getWidth();
          }
          catch(Exception e) { throw passException(e); }

          if ((frames[i].getY() + frames[i].getHeight()) > height)
            height = frames[i].getY() + frames[i].getHeight();
        }

        Dimension d = scrollPane.getVisibleRect().getSize();
        try
        {
          if (scrollPane.getBorder() != null)
            d.setSize(d.getWidth() - scrollBorderInsets.left - scrollBorderInsets.right,
                     d.getHeight() - scrollBorderInsets.top - scrollBorderInsets.bottom);
        }
        catch(Exception e) { throw passException(e); }

  
        // With a visible area of 800 by 600 and 2-pixel border insets, 796 by 596 remains. Frames
        // reaching x 500 and y 700 then give width 776 and height 700, so only vertical scrolling
        // is needed.
        if ((width <= d.getWidth()))
          width = (int)d.getWidth() - 20;
  
        if ((height <= d.getHeight()))
          height = (int)d.getHeight() - 20;
  
        desktop.setDesktopSize(width, height);
        scrollPane.invalidate();
        scrollPane.validate();
      }
    }
    catch (Exception e)
    {
      ExceptionMonitor.add(e);
    }
  }

/**
 * Returns its argument, so a nested catch can write throw passException(e) and hand the exception
 * to the enclosing catch that reports it.
 */
private static Exception passException(Exception exception)
  {
    return exception;
  }

}
