package com.SoldeBex.Ensemble;

import com.SoldeBex.Shared.ExceptionMonitor;

import java.util.ArrayList;

/*
 * FileName: EnsembleGroupManager.java                                 
 *                                               
 * Splits a parent ensemble into groups of traces.
 *  
 */

public class EnsembleGroupManager
{
    private static final String[] stringTable;

    // Decodes the string table from two encoded blocks; each following segment length is read from the encoded text.
    static
    {
        String[] decoded = new String[5];
        int count = 0;
        String encoded = "";
        int encodedLength = "".length();
        char segmentLength = '\u0005';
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
                        key = 83;
                        break;
                    case 1:
                        key = 10;
                        break;
                    case 2:
                        key = 33;
                        break;
                    case 3:
                        key = 27;
                        break;
                    case 4:
                        key = 47;
                        break;
                    case 5:
                        key = 111;
                        break;
                    default:
                        key = 91;
                        break;
                }
                chars[index] = (char) (chars[index] ^ (28 ^ key));
            }
            decoded[count++] = new String(chars).intern();
            position += segmentLength;
            if (position >= encodedLength)
            {
                break;
            }
            segmentLength = encoded.charAt(position);
        }
        encoded = "";
        encodedLength = "".length();
        segmentLength = '\f';
        position = -1;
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
                        key = 83;
                        break;
                    case 1:
                        key = 10;
                        break;
                    case 2:
                        key = 33;
                        break;
                    case 3:
                        key = 27;
                        break;
                    case 4:
                        key = 47;
                        break;
                    case 5:
                        key = 111;
                        break;
                    default:
                        key = 91;
                        break;
                }
                chars[index] = (char) (chars[index] ^ (99 ^ key));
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
    
    public EnsembleGroupManager() {}
    public String groupingMode = "";
    protected Ensemble parent = null;
    public ArrayList<GroupInfo> groups = new ArrayList<GroupInfo>();
    
    public class GroupInfo
    {
        public GroupInfo() {}
        public Ensemble ensemble = null;
        public String label = "";
        public int key = -999;
    }

    public String description(int index)
    {
        String returnString;
        try
        {
            returnString = groups.get(index).label;
        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
            returnString = stringTable[4];
        }
        return returnString;
    }

    public void prepareNoGrouping() throws Exception
    {
        try
        {
            groupingMode = stringTable[3];
            groups.clear();
            if (parent == null)
            {
                return;
            }
            GroupInfo groupInfo = new GroupInfo();
            groupInfo.ensemble = parent;
            groupInfo.label = stringTable[1];
            groups.add(groupInfo);
        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
            throw ex;
        }
    }

    public void prepareGroupsBasedOnCount(int traceCountPerGroup) throws Exception
    {
        try
        {
            groupingMode = stringTable[0];
            groups.clear();
            if (parent == null)
            {
                return;
            }
            traceCountPerGroup = Math.max(10, traceCountPerGroup);
            traceCountPerGroup = Math.min(1000, traceCountPerGroup);
            for (int index = 0; index < parent.traceCount(); index += traceCountPerGroup)
            {
                GroupInfo groupInfo = new GroupInfo();
                groupInfo.ensemble = Tools_Ensemble.createChildEnsemble(parent, index, traceCountPerGroup);
                groupInfo.label = Integer.toString(index+1) + "" + Integer.toString(index + groupInfo.ensemble.traceCount());
                groups.add(groupInfo);
            }
        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
            throw ex;
        }
    }

    public void prepareGroupsBasedOnInteger(String primaryKey, String secondaryKey) throws Exception
    {
        try
        {
            groupingMode = primaryKey +  "" + secondaryKey;
            groups.clear();
            if (parent == null)
            {
                return;
            }
            ArrayList<Integer> groupingKeysArray = Tools_Ensemble.getUniqueHeaderArray(parent, primaryKey, secondaryKey);
            if (groupingKeysArray.size() < 1)
            {
                return;
            }
            for (int groupingKey : groupingKeysArray)
            {
                GroupInfo groupInfo = new GroupInfo();
                groupInfo.key = groupingKey;
                groupInfo.ensemble = Tools_Ensemble.createChildEnsemble(parent, primaryKey, secondaryKey, groupingKey);
                groupInfo.label = String.format(stringTable[2], groupingKey, groupInfo.ensemble.traceCount());
                groups.add(groupInfo);
            }
        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
            throw ex;
        }
    }

    public Ensemble parentEnsemble()
    {
        return parent;
    }

    public void setParentEnsemble(Ensemble parent)
    {
        try { 
            groups.clear();
            this.parent = parent;
        } catch (Exception ex) { ExceptionMonitor.add(ex); }
    }
}
