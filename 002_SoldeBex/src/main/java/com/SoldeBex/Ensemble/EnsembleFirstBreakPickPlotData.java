package com.SoldeBex.Ensemble;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Windows.Java2D.Java2D_PointSymbol;

import java.awt.Color;
import java.util.ArrayList;

/*
 * FileName: EnsembleFirstBreakPickPlotData.java                                 
 *                                                    
 * Plot styles for first break picks.
 *  
 */

public class EnsembleFirstBreakPickPlotData
{
    protected ArrayList<Entry> entries = new ArrayList<Entry>();
    protected ArrayList<String> requiredPicks = new ArrayList<String>();
    private static final String[] stringTable;

    // Decodes the string table; each following segment length is read from the encoded text.
    static
    {
        String[] decoded = new String[2];
        int count = 0;
        String encoded = "";
        int encodedLength = "".length();
        char segmentLength = '\u0004';
        int position = -1;
        while (encodedLength > 0)
        {
            position++;
            char[] chars = encoded.substring(position, position + segmentLength).toCharArray();
            for (int index = 0; index < chars.length; index++)
            {
                int key;
                switch (index % 7)
                {
                    case 0:
                        key = 104;
                        break;
                    case 1:
                        key = 39;
                        break;
                    case 2:
                        key = 2;
                        break;
                    case 3:
                        key = 5;
                        break;
                    case 4:
                        key = 10;
                        break;
                    case 5:
                        key = 83;
                        break;
                    default:
                        key = 22;
                        break;
                }
                chars[index] = (char) (chars[index] ^ (22 ^ key));
            }
            decoded[count++] = new String(chars).intern();
            position += segmentLength;
            if (position >= encodedLength)
            {
                break;
            }
            segmentLength = encoded.charAt(position);
        }
        stringTable = decoded;
    }
    
    public static class Entry
    {
        public Entry() {}
        public String name = "";
        public Color color = Color.RED;
        public int size = 9;
        public Java2D_PointSymbol pointSymbol = Java2D_PointSymbol.X;
    }
    
    public boolean isPickRequired(String pickName)
    {
        try { 
            for (String iterPickName : requiredPicks)
            {
                if (iterPickName.equalsIgnoreCase(pickName))
                {
                    return true;
                }
            }
        } catch (Exception ex) { ExceptionMonitor.add(ex); }
        return false;
    }
    
    public void removeRequiredPick(String pickName)
    {
        try { 
            if (!pickName.startsWith(stringTable[1]))
            {
                return;
            }
            for (int i = requiredPicks.size()-1; i>=0; i--)
            {
                String iterPickName = requiredPicks.get(i);
                if (iterPickName.equalsIgnoreCase(pickName))
                {
                    requiredPicks.remove(i);
                }
            }
        } catch (Exception ex) { ExceptionMonitor.add(ex); }
    }
    
    public void addRequiredPick(String pickName)
    {
        try { 
            if (!pickName.startsWith(stringTable[0]))
            {
                return;
            }
            for (String iterPickName : requiredPicks)
            {
                if (iterPickName.equalsIgnoreCase(pickName))
                {
                    return;
                }
            }
            requiredPicks.add(pickName);
        } catch (Exception ex) { ExceptionMonitor.add(ex); }
    }
    
    public void clearRequiredList()
    {
        requiredPicks.clear();
    }
    
    public Entry getEntry(String pickName)
    {
        try { 
            for (Entry iterPickName : entries)
            {
                if (iterPickName.name.equalsIgnoreCase(pickName))
                {
                    return iterPickName;
                }
            }
            Entry entry = new Entry();
            entries.add(entry);
            entry.name = pickName;
            return entry;
        } catch (Exception ex) { ExceptionMonitor.add(ex); }
        return null;
    }

    public void add(String pickName, Color color, int size, Java2D_PointSymbol pointSymbol)
    {
        try { 
            Entry entry = getEntry(pickName);
            entry.pointSymbol = pointSymbol;
            entry.color = color;
            entry.size = size;
        } catch (Exception ex) { ExceptionMonitor.add(ex); }
    }

    public void clear()
    {
        entries.clear();
    }

    public int size()
    {
        return entries.size();
    }

    public Entry getEntry(int i)
    {
        return entries.get(i);
    }

}
