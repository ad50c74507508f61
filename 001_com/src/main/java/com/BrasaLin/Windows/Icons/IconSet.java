/*
 * Loads a fixed set of seven toolbar-style images from class-path resources once and hands them
 * out through static getters. Every getter goes through getInstance, which builds the single
 * IconSet on first use; the constructor resolves each image name from the decoded labels table via
 * resourceUrl and wraps it in an ImageIcon. The labels table is filled by the static initializer
 * before any instance can exist, so the constructor may rely on it. Failures are reported to
 * ExceptionMonitor rather than thrown.
 */
package com.BrasaLin.Windows.Icons;

import com.SoldeBex.Shared.ExceptionMonitor;

import java.net.URL;

import javax.swing.ImageIcon;

/**
 *  A singleton set of icons loaded from class-path resources.
 */
public class IconSet
{
    /**
     * Builds the resource name by prefixing the shared entry labels[5] to filename and resolving
     * it through IconSet's class loader, so the lookup is relative to this class's package unless
     * the combined name starts with a slash; returns null when the lookup throws.
     */
    public URL resourceUrl(final String filename)
    {
        URL url = null;
        
        try
        {
            url = IconSet.class.getResource(labels[5] + filename);
        }
        catch (final Exception exception)
        {
            ExceptionMonitor.add(exception);
        }
        
        return url;
    }
    
    /**
     * Each getter calls getInstance, so the first icon requested from anywhere triggers loading of
     * all seven.
     */
    public static ImageIcon getSearchIcon() { return getInstance().searchIcon; }
    public static ImageIcon getEditIcon() { return getInstance().editIcon; }
    public static ImageIcon getSaveIcon() { return getInstance().saveIcon; }
    public static ImageIcon getDeleteIcon() { return getInstance().deleteIcon; }
    public static ImageIcon getRefreshIcon() { return getInstance().refreshIcon; }
    public static ImageIcon getAddIcon() { return getInstance().addIcon; }
    public static ImageIcon getRemoveIcon() { return getInstance().removeIcon; }
    
    
    /**
     * One try covers all seven loads, so if one throws, that field and every field assigned after
     * it stay null; saveIcon is loaded first and removeIcon last.
     */
    protected IconSet()
    {
        try
        {
            saveIcon = new ImageIcon(resourceUrl(labels[6]));
            refreshIcon = new ImageIcon(resourceUrl(labels[4]));
            deleteIcon = new ImageIcon(resourceUrl(labels[3]));
            searchIcon = new ImageIcon(resourceUrl(labels[7]));
            editIcon = new ImageIcon(resourceUrl(labels[0]));
            addIcon = new ImageIcon(resourceUrl(labels[1]));
            removeIcon = new ImageIcon(resourceUrl(labels[2]));
        }
        catch (final Exception exception)
        {
            ExceptionMonitor.add(exception);
        }
    }
    
    
    /**
     * Creates the instance lazily on the first call and returns the same object afterwards; null
     * is returned only if construction throws out of its own handler.
     */
    public static IconSet getInstance()
    {
        try
        {
            if (instance == null)
            {
                instance = new IconSet();
            }
            
            return instance;
        }
        catch (final Exception exception)
        {
            ExceptionMonitor.add(exception);
            
            return null;
        }
    }
    
    /**
     * Cleared explicitly by the static initializer and set only by getInstance.
     */
    protected static IconSet instance;
    
    // Icon images
    protected ImageIcon saveIcon;
    protected ImageIcon deleteIcon;
    protected ImageIcon refreshIcon;
    protected ImageIcon searchIcon;
    protected ImageIcon editIcon;
    protected ImageIcon addIcon;
    protected ImageIcon removeIcon;

    private static boolean initialized = false;
    public static boolean isNotInitialized() { return !isInitialized(); }
    public static boolean isInitialized() { return initialized; }
    public static void setInitialized(final boolean value) { initialized = value; }
    
    static
    {
        setInitialized(false);
        
        // Eight slots, matching the highest index the class reads, labels[7].
        final String[] decoded = new String[8];
        int count = 0;
        
        // unpack returns the next free slot, so the second block's entries continue right after
        // the first block's.
        count = unpack(decoded, count, "", '\t', 14);
        unpack(decoded, count, "", '\b', 89);
        
        labels = decoded;
        instance = null;
    };
    
    private static final String[] labels;
    
    /**
     * Splits a packed block into length-prefixed segments, decodes each one into the target
     * array and returns the next free index.
     */
    private static int unpack(final String[] target, int count, final String packed, final int firstLength, final int key)
    {
        // Walks the block as segments: the first segment's length is given by the caller, and each
        // later segment is preceded by one char whose code is its length.
        int index = 0;
        int length = firstLength;
        
        // An empty block writes nothing and leaves the caller's index unchanged.
        if (packed.length() == 0) return count;
        while (true)
        {
            target[count++] = decode(packed.substring(index, index + length), key);
            index += length;
            
            if (index >= packed.length())
            {
                return count;
            }
            
            length = packed.charAt(index);
            index++;
        }
    }
    
    private static String decode(final String text, final int key)
    {
        final char[] chars = text.toCharArray();
        
        for (int index = 0; index < chars.length; index++)
        {
            final int mask;
            
            // The mask repeats every seven characters, so position 8 uses the same mask as
            // position 1.
            switch (index % 7)
            {
                case 0:
                    mask = 93;
                    break;
                case 1:
                    mask = 85;
                    break;
                case 2:
                    mask = 28;
                    break;
                case 3:
                    mask = 113;
                    break;
                case 4:
                    mask = 16;
                    break;
                case 5:
                    mask = 6;
                    break;
                default:
                    mask = 5;
                    break;
            }
            
            // Each char is XORed with key ^ mask; with key 89 at position 1 that is 89 ^ 85 = 12,
            // and XORing again with the same value restores the input.
            chars[index] = (char) (chars[index] ^ (key ^ mask));
        }
        
        // Interning makes equal decoded strings share one instance.
        return new String(chars).intern();
    }
}
