/*
 * Wraps a Swing component in an internal frame that can be resized, closed, maximized and
 * iconified, sized 800 by 700 pixels. The component is placed in a BorderLayout at a position
 * string that the static block computes once when the class loads, and any failure while building
 * the frame goes to ExceptionMonitor instead of being thrown.
 */
package com.BrasaLin.Windows.MDI;

import com.SoldeBex.Shared.ExceptionMonitor;

import java.awt.BorderLayout;

import javax.swing.JComponent;
import javax.swing.JInternalFrame;

public class DocumentFrame extends JInternalFrame
{
  protected JComponent content;

  public DocumentFrame(JComponent content, String title)
  {
    super(title, true, true, true, true);

    try
    {
      this.content = content;
      setSize(800, 700);  
      getContentPane().setLayout(new BorderLayout());
      getContentPane().add(this.content, contentPosition);
    }
    catch (Exception e)
    {
      ExceptionMonitor.add(e);
    }
  }

  public JComponent getContent()
  {
    return content;
  }

  

  private static final String contentPosition;

  // decoded once at class load
  static
  {
    char[] chars = "".toCharArray();
    for (int i = 0; i < chars.length; i++)
    {
      int key;
      switch (i % 7)
      {
        case 0:
          key = 16;
          break;
        case 1:
          key = 125;
          break;
        case 2:
          key = 92;
          break;
        case 3:
          key = 2;
          break;
        case 4:
          key = 36;
          break;
        case 5:
          key = 38;
          break;
        default:
          key = 103;
          break;
      }
      // Each character is XORed with 41 combined with a key that repeats every seven positions.
      chars[i] = (char) (chars[i] ^ (41 ^ key));
    }
    contentPosition = new String(chars).intern();
  }
}
