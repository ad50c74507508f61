package com.BrasaLin.Windows.Spreadsheet;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Tools.Tools_FontChanger;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Windows.ApplicationFrames.ApplicationFrame;
import com.BrasaLin.Windows.Shared.FileChooserWidget;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JSplitPane;

public class SpreadsheetPane extends JSplitPane implements ActionListener, GenericObjectListener.Listener, ApplicationFrame 
{
  protected FileChooserWidget widget; 
  protected JButton runButton; 

  @Override
  public boolean isClosable()
  {
    return false;
  }

  public SpreadsheetPane()
  {
    super(JSplitPane.HORIZONTAL_SPLIT);

    try
    {
      setLeftComponent(createTopPanel());
      setRightComponent(createBottomPanel());
    }
    catch (Exception e)
    {
      ExceptionMonitor.add(e);
    }
  }

  protected JComponent createTopPanel()
  {
    try
    {
      LinearLayoutWidget pane = LinearLayoutWidget.vert(0,null); 
      widget = new FileChooserWidget(false, false, 0, labels[4], this);
      pane.addComponent(widget, 0); 
      runButton = pane.createButton(labels[0], this, 0); 
      pane.addStretch(10); 
      com.SoldeBex.Tools.Tools_FontChanger.changeSizeOfFont(pane, -2, null, true); 
      return pane;
    }
    catch (Exception e)
    {
      ExceptionMonitor.add(e);
      return null; 
    }
  }

  protected JComponent createBottomPanel()
  {
    try
    {
      LinearLayoutWidget pane = LinearLayoutWidget.vert(0,null); 
      com.SoldeBex.Tools.Tools_FontChanger.changeSizeOfFont(pane, -2, null, true); 
      return pane;
    }
    catch (Exception e)
    {
      ExceptionMonitor.add(e);
      return null; 
    }
  }

  public boolean isRefreshEnabled()
  {
    return true;
  }

  public boolean isReloadEnabled()
  {
    return true;
  }

  public void refreshSelection()
  {
    try
    {
      String name = widget.getPath(); 
      boolean flag = false;

      if (name.endsWith(labels[1]))
        flag = isRefreshEnabled(); 

      if (name.endsWith(labels[5])) 
        flag = isReloadEnabled(); 
    }
    catch (Exception e)
    {
      ExceptionMonitor.add(e);
    }
  }

  @Override
  public void handleGenericObjectListener(Object sender, Object graphic)
  {
    try
    {
      if (sender == widget)
        refreshSelection(); 
    }
    catch (Exception e)
    {
      ExceptionMonitor.add(e);
    }
  }

  @Override /* java.awt.event.ActionListener */
  public void actionPerformed(ActionEvent event)
  {
    try
    {
      if (event.getSource() == runButton) 
        refreshSelection(); 
    }
    catch (Exception e)
    {
      ExceptionMonitor.add(e);
    }
  }

  @Override
  public String getSubtitle()
  {
    return labels[6]; 
  }

  @Override
  public String getTitle()
  {
    return labels[3];  
  }

  @Override
  public String getDescription()
  {
    return labels[2]; 
  }

  private static final String[] labels; 

  // Decodes the label table
  static 
  {
    String[] out = new String[7]; 
    int[] table = new int[1];
    int count = 0;
    String buf = "";
    int bufLen = "".length();
    setKeyTable(table);  
    char code = '\u0014';
    int idx = -1;

    decode:
    for (;;)
    {
      if (bufLen == 0) { labels = out; break; }
      int key = 103;
      idx++;
      String str = buf.substring(idx, idx + code);
      int pass = -1;
      for (;;)
      {
        char[] tableData = str.toCharArray();
        int tlen = tableData.length;
        int n = 0;
        for (;;)
        {
          if (tlen <= n)
          {
            String text = new String(tableData).intern();
            switch (pass)
            {
              case 0:
                out[count++] = text;
                if ((idx += code) < bufLen)
                {
                  code = buf.charAt(idx);
                  break;
                }
                labels = out;
                break decode;
              default:
                out[count++] = text;
                if ((idx += code) < bufLen)
                {
                  code = buf.charAt(idx);
                  continue decode;
                }
                buf = "";
                bufLen = "".length();
                code = '\u0004';
                idx = -1;
                break;
            }
            key = 47;
            idx++;
            str = buf.substring(idx, idx + code);
            pass = 0;
            break;
          }
          int mask;
          switch (n % 7)
          {
            case 0:
              mask = 37;
              break;
            case 1:
              mask = 52;
              break;
            case 2:
              mask = 67;
              break;
            case 3:
              mask = 62;
              break;
            case 4:
              mask = 2;
              break;
            case 5:
              mask = 126;
              break;
            default:
              mask = 109;
              break;
          }
          tableData[n] = (char) (tableData[n] ^ (key ^ mask));
          n++;
        }
      }
    }
  }

  private static int[] s_KeyTable; 

  public static void setKeyTable(int[] table)
  {
    s_KeyTable = table; 
  }

  public static int[] getKeyTable()
  {
    return s_KeyTable; 
  }
}
