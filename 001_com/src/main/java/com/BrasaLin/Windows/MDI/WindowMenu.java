package com.BrasaLin.Windows.MDI;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.BrasaLin.Refraction.RefractionSession;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JInternalFrame;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;

public class WindowMenu extends JMenu implements ActionListener, MenuListener
{
  private MdiDesktop desktop;
  private JMenuItem arrangeItem = new JMenuItem(labels[0]);
  private JMenuItem closeAllItem = new JMenuItem(labels[2]);

  public WindowMenu(MdiDesktop desktop)
  {
    try
    {
      this.desktop = desktop;
      setText(labels[1]);
      arrangeItem.addActionListener(this);
      closeAllItem.addActionListener(this);
      addMenuListener(this);
    }
    catch (Exception e)
    {
      ExceptionMonitor.add(e);
    }
  }


  public void menuCanceled(MenuEvent e)
  {
  }

  public void menuDeselected(MenuEvent e)
  {
    removeAll();
  }

  public void menuSelected(MenuEvent e)
  {
    try
    {
      rebuildItems();
    }
    catch (Exception exception)
    {
      ExceptionMonitor.add(exception);
    }
  }

  public void actionPerformed(ActionEvent e)
  {
    try
    {
      if (e.getSource() == arrangeItem)
        desktop.arrangeFrames();
      else if (e.getSource() == closeAllItem)
        desktop.closeAllFrames();
      else if (e.getSource() instanceof FrameMenuItem)
      {
        FrameMenuItem item = (FrameMenuItem)e.getSource();
        item.getFrame().moveToFront();
        item.getFrame().setSelected(true);
      }
    }
    catch (Exception exception)
    {
      ExceptionMonitor.add(exception);
    }
  }

  private void rebuildItems()
  {
    RefractionSession[] temp = MdiDesktop.getGuard();
    try
    {
      removeAll();
      JInternalFrame[] frames = desktop.getAllFrames();

      try
      {
        add(arrangeItem);
        add(closeAllItem);

        if (frames.length > 0)
          addSeparator();
      }
      catch(Exception e) { throw passException(e); }

  
      try
      {
        arrangeItem.setEnabled(frames.length > 0);
        closeAllItem.setEnabled(frames.length > 0);
      }
      catch(Exception e) { throw passException(e); }
  
      int index = 0;
      while (true)
      {
        if (index >= frames.length)
          break;
  
        FrameMenuItem item = new FrameMenuItem(frames[index]);
  
        try
        {
          if (temp != null)
            break;
        }
        catch(Exception e) {
          try {
             throw passException(e);
        }
          catch(Exception e0)
          {
             throw passException(e0);
          }
        }
        item.setState(index == 0);
        item.addActionListener(this);
        add(item);
  
        index++;
  
        if (temp != null)
          break;
      }
    }
    catch (Exception e)
    {
      ExceptionMonitor.add(e);
    }
  }

  class FrameMenuItem extends JCheckBoxMenuItem
  {
    private JInternalFrame frame;

    public FrameMenuItem(JInternalFrame frame)
    {
      super(frame.getTitle());
      RefractionSession[] temp = MdiDesktop.getGuard();
      this.frame = frame;

      if (temp != null) 
      {
        RefractionSession.reset(new int[1]);
      }
    }
    public JInternalFrame getFrame() { return frame; }
  }


  private static Exception passException(Exception exception)
  {
    return exception;
  }

  

  private static final String[] labels;

  // decoded once at class load; each chunk after the first is prefixed by its length
  static
  {
    String[] decoded = new String[3];
    int count = 0;
    String packed = "";
    int packedLength = "".length();
    char chunkLength = '\u0007';
    int pos = -1;
    while (packedLength > 0)
    {
      pos++;
      char[] chars = packed.substring(pos, pos + chunkLength).toCharArray();
      for (int i = 0; i < chars.length; i++)
      {
        int key;
        switch (i % 7)
        {
          case 0:
            key = 20;
            break;
          case 1:
            key = 44;
            break;
          case 2:
            key = 14;
            break;
          case 3:
            key = 65;
            break;
          case 4:
            key = 45;
            break;
          case 5:
            key = 88;
            break;
          default:
            key = 2;
            break;
        }
        chars[i] = (char) (chars[i] ^ (72 ^ key));
      }
      decoded[count++] = new String(chars).intern();
      if ((pos += chunkLength) < packedLength)
      {
        chunkLength = packed.charAt(pos);
        continue;
      }
      break;
    }
    labels = decoded;
  }

}
