package com.SoldeBex.Windows.Parameter;

import com.SoldeBex.Data.ParameterTree;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;

public class ParameterManager implements ParameterBase.Listener
{
    protected ParameterTree tree;
    
    private static final String[] strings;
    
    static
    {
        String[] decoded = new String[6];
        int count = unpack("", '\u0007', 84, decoded, 0);
        unpack("", '\u0015', 118, decoded, count);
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
                case 0: mask = 56; break;
                case 1: mask = 47; break;
                case 2: mask = 22; break;
                case 3: mask = 14; break;
                case 4: mask = 107; break;
                case 5: mask = 122; break;
                default: mask = 124; break;
            }
            chars[idx] = (char) (chars[idx] ^ (key ^ mask));
        }
        return new String(chars).intern();
    }
    
    public ParameterTree parameterTree() { return this.tree; }
    
    public ParameterManager(ParameterTree tree)
    {
        try
        {
            this.tree = tree;
            
            if (this.tree == null)
            {
                this.tree = new ParameterTree();
            }
        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
        }
    }

    protected ArrayList<ParameterBase> parameterBases = new ArrayList<>();

    public ParameterBase getParameterBase(String parameterName) throws Exception
    {
        try
        {
            for (ParameterBase parameterBase : parameterBases)
            {
                if (parameterName.equalsIgnoreCase(parameterBase.parameterName())) return parameterBase;
            }
            
            throw new Exception(strings[3] + parameterName);
        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
            throw ex;
        }
    }
    
    public String getString(String parameterName) throws Exception
    {
        try
        {
            return getParameterBase(parameterName).getString();
        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
            throw ex;
        }
    }
    
    public double getDouble(String parameterName, double min, double max, double defaultVal) throws Exception
    {
        try
        {
            return getParameterBase(parameterName).getDouble(min, max, defaultVal);
        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
            throw ex;
        }
    }
    
    public int getInt(String parameterName, int min, int max, int defaultVal) throws Exception
    {
        try
        {
            return getParameterBase(parameterName).getInt(min, max, defaultVal);
        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
            throw ex;
        }
    }
    
    public ArrayList<String> getStringList(String parameterName) throws Exception
    {
        try
        {
            return getParameterBase(parameterName).getStringList();
        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
            throw ex;
        }
    }
    
    public String getGridString(String parameterName, String formName) throws Exception
    {
        try
        {
            return getParameterBase(parameterName).getGridString(formName);
        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
            throw ex;
        }
    }
    
    public double getGridDouble(String parameterName, String formName, double min, double max, double defaultVal) throws Exception
    {
        try
        {
            return getParameterBase(parameterName).getGridDouble(formName, min, max, defaultVal);
        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
            throw ex;
        }
    }
    
    public int getGridInt(String parameterName, String formName, int min, int max, int defaultVal) throws Exception
    {
        try
        {
            return getParameterBase(parameterName).getGridInt(formName, min, max, defaultVal);
        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
            throw ex;
        }
    }
    
    protected String checkTabName(String tabPageName)
    {
        try
        {
            if(tabPageName == null) return strings[5];
            if(tabPageName.isEmpty()) return strings[0];
            return tabPageName;
        }
        catch(Exception ex)
        {
            return strings[0];
        }
    }
    
    protected void checkParameterName(String parameterName) throws Exception
    {
        try
        {
            if (parameterName == null)
            {
                throw new Exception(strings[4]);
            }
            
            if (parameterName.isEmpty())
            {
                throw new Exception(strings[2]);
            }
            
            for (ParameterBase parameterBase : parameterBases)
            {
                if (parameterName.equalsIgnoreCase(parameterBase.parameterName()))
                {
                    throw new Exception(strings[1]);
                }
            }
        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
            throw ex;
        }
    }
    
    public Parameter_Grid create_Parameter_Grid(String parameterName, String tabPageName) throws Exception
    {
        try
        {
            tabPageName = checkTabName(tabPageName);
            checkParameterName(parameterName);            
            ParameterTree parameterTree = tree.ParameterTree_get(parameterName);
            Parameter_Grid parameterBase = new Parameter_Grid(parameterTree, parameterName, tabPageName, 0, 1);
            appendParameterBase(parameterBase);
            return parameterBase;
        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
            throw ex;
        }
    }
    
    protected void appendParameterBase(ParameterBase parameterBase)
    {
        try
        {
            if (parameterBase != null)
            {
                parameterBase.addListener(this);
                parameterBases.add(parameterBase);
            }
        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
        }
    }    
    
    public JComponent editor()
    {
        try
        {
            if (parameterBases.size() < 1) { return new JPanel(); }
            
            ArrayList<String> tabPageNames = new ArrayList<>();
            
            for (ParameterBase parameterBase : parameterBases)
            {
                String tabName = parameterBase.tabPageName();
                boolean found = false;
                for (String pageName : tabPageNames)
                {
                    found = found || tabName.equalsIgnoreCase(pageName);
                }
                
                if (!found)
                {
                    tabPageNames.add(tabName);
                }
            }
            
            if (tabPageNames.size() == 1)
            {
                return createPage(tabPageNames.get(0));
            }
            
            JTabbedPane tabbedPane = new JTabbedPane();
            
            for (String tabPageName : tabPageNames)
            {
                tabbedPane.addTab(tabPageName, createPage(tabPageName));
            }
            
            return tabbedPane;
        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
            return null;
        }
    }

    protected JComponent createPage(String tabPageName)
    {
        try
        {
            JComponent editor;
            LinearLayoutWidget linearLayout = LinearLayoutWidget.vert(0, null);

            for (ParameterBase parameterBase : parameterBases)
            {
                if (parameterBase.tabPageName().equalsIgnoreCase(tabPageName))
                {
                    editor = parameterBase.editor();
                    linearLayout.addComponent(editor, parameterBase.editorVerticalStretch());
                }
            }
            
            linearLayout.addStretch(10);
            
            return linearLayout;
        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
            return null;
        }
    }
    
    protected interface Listener { void handleParameterEdited(String parameterName, Object token); }
    
    protected ArrayList<WeakReference<Listener>> listeners = new ArrayList<>();

    @Override
    public void handleParameterModified(ParameterBase parameterBase, Object token)
    {
        try
        {
            broadcast(parameterBase.name, token);
        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
        }
    }
    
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
    
    public void broadcast(String parameterName, Object token)
    {
        try
        {
            for (int jdx = listeners.size() - 1; jdx >= 0; jdx--)
            {
                WeakReference<Listener> wr = listeners.get(jdx);
                Listener listener = wr.get();
                
                if (listener != null)
                {
                    listener.handleParameterEdited(parameterName, token);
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
