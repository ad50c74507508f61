package com.SoldeBex.Windows.Parameter;

import com.SoldeBex.Data.ParameterTree;
import com.SoldeBex.Shared.ExceptionMonitor;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import javax.swing.JComponent;

public abstract class ParameterBase implements IParameterWidgetListener
{
    protected ParameterTree tree;
    protected String name;
    protected String tabName;
    protected int verticalStretch;
    protected int horizontalStretch;
    
    private static final String[] strings;
    
    static
    {
        String[] decoded = new String[4];
        int count = unpack("", '\u0007', 109, decoded, 0);
        unpack("", '\u000f', 121, decoded, count);
        strings = decoded;
    }
    
    // Each packed segment holds masked entries; every entry after the first is preceded by its length.
    private static int unpack(String packed, int firstLength, int key, String[] target, int count)
    {
        int entryLength = firstLength;
        int pos = 0;
        if (packed.length() == 0) return count;
        while (true)
        {
            target[count++] = unmask(packed.substring(pos, pos + entryLength), key);
            pos += entryLength;
            if (pos >= packed.length()) return count;
            entryLength = packed.charAt(pos);
            pos++;
        }
    }
    
    private static String unmask(String masked, int key)
    {
        char[] chars = masked.toCharArray();
        for (int idx = 0; idx < chars.length; idx++)
        {
            int mask;
            switch (idx % 7)
            {
                case 0: mask = 48; break;
                case 1: mask = 4; break;
                case 2: mask = 108; break;
                case 3: mask = 88; break;
                case 4: mask = 59; break;
                case 5: mask = 32; break;
                default: mask = 77; break;
            }
            chars[idx] = (char) (chars[idx] ^ (key ^ mask));
        }
        return new String(chars).intern();
    }
    
    public ParameterTree parameterTree() { return this.tree; }
    public String parameterName() { return this.name; }
    public String tabPageName() { return this.tabName; }
    public int editorVerticalStretch() { return this.verticalStretch; }
    public int editorHorizontalStretch() { return this.horizontalStretch; }
    
    public abstract JComponent editor();
    public abstract void updateParametersFromEditor();
    
    public String getString() throws Exception { throw new Exception(strings[3]); }
    public double getDouble(double min, double max, double defaultVal) throws Exception { throw new Exception(strings[3]); }
    public int getInt(int min, int max, int defaultVal) throws Exception { throw new Exception(strings[3]); }
    public ArrayList<String> getStringList() throws Exception { throw new Exception(strings[3]); }
    public String getGridString(String formName) throws Exception { throw new Exception(strings[3]); }
    public double getGridDouble(String formName, double min, double max, double defaultVal) throws Exception { throw new Exception(strings[3]); }
    public int getGridInt(String formName, int min, int max, int defaultVal) throws Exception { throw new Exception(strings[2]); }
    
    public ParameterBase(ParameterTree tree, String name, String tabName, int verticalStretch, int horizontalStretch)
    {
        try
        {            
            this.verticalStretch = Math.max(verticalStretch, 0);
            this.horizontalStretch = Math.max(horizontalStretch, 0);
            
            this.name = name;
            if (this.name.isEmpty()) this.name = strings[1];
            
            this.tabName = tabName;
            if (this.tabName.isEmpty()) this.tabName = strings[0];
            
            this.tree = tree;
            if (this.tree == null) this.tree = new ParameterTree();
        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
        }
    }
    
    @Override
    public void handleParameterWidgetChanged(Object object)
    {
        try
        {
            updateParametersFromEditor();
            broadcast(null);
        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
        }
    }
    
    protected interface Listener { void handleParameterModified(ParameterBase parameterBase, Object token); }
    
    protected ArrayList<WeakReference<Listener>> listeners = new ArrayList<>();

    public void clearListeners()
    {
        try
        {
            listeners.clear();
        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
        }
    }
    
    public void addListener(Listener listener)
    {
        try
        {
            if (listener != null)
            {
                listeners.add(new WeakReference<>(listener));
            }
        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
        }
    }    
    
    public void broadcast(Object token)
    {
        try
        {
            for (int jdx = listeners.size() - 1; jdx >= 0; jdx--)
            {
                WeakReference<Listener> wr = listeners.get(jdx);
                Listener listener = wr.get();
                
                if (listener != null)
                {
                    listener.handleParameterModified(this, token);
                }
                else
                {
                    listeners.remove(jdx);
                }
            }
        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
        }
    }    
}
