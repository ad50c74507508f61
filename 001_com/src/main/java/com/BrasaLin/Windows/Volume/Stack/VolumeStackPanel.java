package com.BrasaLin.Windows.Volume.Stack;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.JDBC.DatabaseConnection;
import com.BrasaLin.Refraction.RefractionContext;
import com.BrasaLin.Volume.VolumeData;
import com.BrasaLin.Volume.VolumeManager;
import com.BrasaLin.Windows.JDBC.DatabaseTabs;

import javax.swing.JTabbedPane;

public class VolumeStackPanel extends LinearLayoutWidget
{
    //
    // data
    //
    protected VolumeData volume;
    protected JTabbedPane tabs;
    protected DatabaseTabs dataTable;
    protected StackView panel;
    
    // decode the tab titles
    static
    {
        String[] decoded = new String[3];
        int count = 0;
        String encoded = "";
        int length = encoded.length();
        char partLength = '\u0005';
        int index = -1;
        while(length > 0)
        {
            ++index;
            char[] chars = encoded.substring(index, index + partLength).toCharArray();
            for(int pos = 0; pos < chars.length; ++pos)
            {
                int mask;
                switch(pos % 7)
                {
                    case 0:
                        mask = 48;
                        break;
                    case 1:
                        mask = 39;
                        break;
                    case 2:
                        mask = 104;
                        break;
                    case 3:
                        mask = 110;
                        break;
                    case 4:
                        mask = 37;
                        break;
                    case 5:
                        mask = 25;
                        break;
                    default:
                        mask = 55;
                        break;
                }
                chars[pos] = (char)(chars[pos] ^ (36 ^ mask));
            }
            decoded[count++] = new String(chars).intern();
            if((index += partLength) < length)
            {
                partLength = encoded.charAt(index);
                continue;
            }
            break;
        }
        tabTitles = decoded;
    }
    private static final String[] tabTitles;

    /**
     * // ==============================================================
     * // = constructor
     * // ==============================================================
     */
    public VolumeStackPanel()
    {
        super(Direction.Vertical, 0, null);
        
        this.tabs = new JTabbedPane();
        
        try
        {
            // get the volume data
            String location = VolumeManager.getInstance().mode;
            this.volume = new VolumeData(location);
            
            // create the interface
            this.addComponent(this.tabs, 10);
            
            DatabaseConnection database = this.volume.getDatabase();
            this.dataTable = new DatabaseTabs(database, VolumeStackPanel.tabTitles[0],
                    RefractionContext.StackTraceTable);
            
            // create the stack panel
            this.panel = new StackView(this.volume);
            
            this.tabs.addTab(VolumeStackPanel.tabTitles[1], this.panel);
            this.tabs.addTab(VolumeStackPanel.tabTitles[2], this.dataTable);
        }
        catch(Exception e)
        {
            ExceptionMonitor.add(e);
        }
    }
}
