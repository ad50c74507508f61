/*
 * Keeps nested settings as three insertion-ordered maps per node: text values, text lists and
 * child trees; the typed put and get methods convert through text. Every method that reads or
 * changes the maps directly is synchronized on its own node, and a parent keeps its lock while it
 * writes or reads its children. save builds a DOM document and hands the root to writeToNode,
 * which escapes every key and text. read parses the file and hands the root to readFromNode, which
 * clears the node and rebuilds it with unescaping. In these four methods failures are passed to
 * ExceptionMonitor.add and then rethrown.
 */
package com.SoldeBex.Data;

import com.SoldeBex.Shared.ExceptionMonitor;

import java.awt.Color;
import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

import javax.swing.text.JTextComponent;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * A tree of named parameters. Each node holds
 * <ul>
 * <li>single values by key (one name space for all types: they are kept as text and converted by the typed
 * getters, so string_put("a","2") followed by int_get("a",0) gives 2),</li>
 * <li>lists of strings by key,</li>
 * <li>child trees by name (ParameterTree_get creates them on first use).</li>
 * </ul>
 * Getters never store their default. Trees are written as XML, to a file (save/read) or into a DOM element
 * (writeToNode/readFromNode). Text is escaped so that every string, including control characters, comes back
 * exactly as it was stored.
 */
public class ParameterTree {

    /**
     * Element and attribute names of the XML layout. readFromNode recognises only these, so after
     * renaming one, elements written under the old name are skipped when read.
     */
    protected static final String rootTag = "ParameterTree";
    protected static final String valueTag = "value";
    protected static final String listTag = "list";
    protected static final String itemTag = "item";
    protected static final String treeTag = "tree";
    protected static final String keyAttribute = "key";
    protected static final String textAttribute = "text";

    /**
     * Values of every type share this map as text, so a put of one type overwrites a value of
     * another type under the same key. No null value is ever stored, because string_put removes
     * the key instead.
     */
    protected final LinkedHashMap<String, String> values = new LinkedHashMap<>();
    /**
     * Lists handed out by stringList_get can be changed by callers directly, outside this object's
     * lock.
     */
    protected final LinkedHashMap<String, ArrayList<String>> lists = new LinkedHashMap<>();
    protected final LinkedHashMap<String, ParameterTree> children = new LinkedHashMap<>();

    public ParameterTree() {
    }

    //===============================================================================================================
    //  Structure

    /**
     * The child tree of that name; it is created (empty) when it does not exist yet
     */
    public synchronized ParameterTree ParameterTree_get(String name) {
        // Because a get creates the child, ParameterTree_exists is true afterwards and save writes
        // an empty tree element for it.
        ParameterTree child = children.get(name);
        if (child == null) {
            child = new ParameterTree();
            children.put(name, child);
        }
        return child;
    }

    public synchronized boolean ParameterTree_exists(String name) {
        return children.containsKey(name);
    }

    /**
     * Remove every value, list and child tree
     */
    public synchronized void clear() {
        // Child trees are dropped rather than cleared, so a caller still holding one keeps its
        // contents.
        values.clear();
        lists.clear();
        children.clear();
    }

    //===============================================================================================================
    //  Text values

    public synchronized boolean string_exists(String key) {
        return values.containsKey(key);
    }

    public synchronized String string_get(String key, String defaultValue) {
        String value = values.get(key);
        return (value == null) ? defaultValue : value;
    }

    /**
     * @return the stored text, "" when missing
     */
    public String string_get(String key) {
        return string_get(key, "");
    }

    /**
     * @return the keys of the single values of this node, in the order they were first stored
     */
    public synchronized ArrayList<String> string_keyList() {
        // A copy, so later puts or removals do not change the returned list.
        return new ArrayList<>(values.keySet());
    }

    public synchronized void string_put(String key, String value) {
        // A null value removes the key, so string_exists turns false and every typed getter
        // returns its default.
        if (value == null) {
            values.remove(key);
        } else {
            values.put(key, value);
        }
    }

    //===============================================================================================================
    //  Numbers and flags (stored as their Java text form, which converts back exactly)

    public synchronized void int_put(String key, int value) {
        values.put(key, Integer.toString(value));
    }

    /**
     * @return the stored value; a stored decimal number is rounded; the default when missing or not a number
     */
    public synchronized int int_get(String key, int defaultValue) {
        String text = values.get(key);
        if (text == null) return defaultValue;
        try {
            // The integer form is tried first. Otherwise any decimal text is rounded: "2.5" gives
            // 3, "-2.5" gives -2, "1e3" gives 1000, and "abc" gives the default. Surrounding
            // spaces are trimmed.
            return Integer.parseInt(text.trim());
        } catch (NumberFormatException notInteger) {
            try {
                return (int) Math.round(Double.parseDouble(text.trim()));
            } catch (NumberFormatException notNumber) {
                return defaultValue;
            }
        }
    }

    /**
     * @return the stored value, 0 when missing or not a number
     */
    public int int_get(String key) {
        return int_get(key, 0);
    }

    /**
     * Show the stored value (or the default) in a text field
     *
     * @return the value shown
     */
    public int int_get(JTextComponent field, String key, int defaultValue) {
        int value = int_get(key, defaultValue);
        // The field shows the default when the key is missing, not empty text, so it always
        // displays the value returned.
        field.setText(Integer.toString(value));
        return value;
    }

    public synchronized void long_put(String key, long value) {
        values.put(key, Long.toString(value));
    }

    /**
     * @return the stored value; a stored decimal number is rounded; the default when missing or not a number
     */
    public synchronized long long_get(String key, long defaultValue) {
        String text = values.get(key);
        if (text == null) return defaultValue;
        try {
            // The long form is tried first because a double holds integers exactly only up to
            // 2^53. Decimal text is rounded by Math.round, which caps at Long.MAX_VALUE or
            // Long.MIN_VALUE.
            return Long.parseLong(text.trim());
        } catch (NumberFormatException notInteger) {
            try {
                return Math.round(Double.parseDouble(text.trim()));
            } catch (NumberFormatException notNumber) {
                return defaultValue;
            }
        }
    }

    /**
     * @return the stored value, 0 when missing or not a number
     */
    public long long_get(String key) {
        return long_get(key, 0L);
    }

    public synchronized void float_put(String key, float value) {
        // Float.toString gives text that parses back to the same float. float_get also reads text
        // written by int_put or double_put, the latter rounded to float.
        values.put(key, Float.toString(value));
    }

    public synchronized float float_get(String key, float defaultValue) {
        String text = values.get(key);
        if (text == null) return defaultValue;
        try {
            // Float.parseFloat also accepts "NaN" and "Infinity", so those come back as such
            // rather than as the default.
            return Float.parseFloat(text.trim());
        } catch (NumberFormatException notNumber) {
            return defaultValue;
        }
    }

    public synchronized void double_put(String key, double value) {
        values.put(key, Double.toString(value));
    }

    public synchronized double double_get(String key, double defaultValue) {
        String text = values.get(key);
        if (text == null) return defaultValue;
        try {
            return Double.parseDouble(text.trim());
        } catch (NumberFormatException notNumber) {
            return defaultValue;
        }
    }

    /**
     * @return the stored value, 0 when missing or not a number
     */
    public double double_get(String key) {
        return double_get(key, 0.0);
    }

    /**
     * Show the stored value (or the default) in a text field
     *
     * @return the value shown
     */
    public double double_get(JTextComponent field, String key, double defaultValue) {
        double value = double_get(key, defaultValue);
        field.setText(Double.toString(value));
        return value;
    }

    /**
     * @return true when a value is stored for key and it is a number
     */
    public synchronized boolean double_exists(String key) {
        String text = values.get(key);
        if (text == null) return false;
        try {
            Double.parseDouble(text.trim());
            return true;
        } catch (NumberFormatException notNumber) {
            return false;
        }
    }

    /**
     * @return the stored value limited to [minimum, maximum]; the default when missing or not a number
     */
    public double double_get_range(String key, double defaultValue, double minimum, double maximum) {
        double value = double_get(key, defaultValue);
        // Stored "NaN" would pass through Math.min and Math.max, so the default is returned,
        // unclamped. With range [0,10] and default 20: missing gives 10, "NaN" gives 20, "15"
        // gives 10 and "-3" gives 0.
        if (Double.isNaN(value)) return defaultValue;
        return Math.max(minimum, Math.min(maximum, value));
    }

    public synchronized void bool_put(String key, boolean value) {
        values.put(key, Boolean.toString(value));
    }

    /**
     * @return true/false for "true"/"false" (any case), for a number whether it is not zero, else the default
     */
    public synchronized boolean bool_get(String key, boolean defaultValue) {
        String text = values.get(key);
        if (text == null) return defaultValue;
        text = text.trim();
        // Words are compared ignoring case. Numbers count as flags: "1" gives true, "0.0" gives
        // false, and "yes" gives the default.
        if (text.equalsIgnoreCase(Boolean.toString(true))) return true;
        if (text.equalsIgnoreCase(Boolean.toString(false))) return false;
        try {
            return Double.parseDouble(text) != 0.0;
        } catch (NumberFormatException notNumber) {
            return defaultValue;
        }
    }

    /**
     * @return the stored flag, false when missing or not readable as a flag
     */
    public boolean bool_get(String key) {
        return bool_get(key, false);
    }

    /**
     * A colour is stored as its ARGB value
     */
    public synchronized void color_put(String key, Color value) {
        // getRGB includes the alpha byte, so opaque colours are stored as negative numbers; opaque
        // red, for example, is stored as -65536. parseInt reads the sign back.
        values.put(key, Integer.toString(value.getRGB()));
    }

    public synchronized Color color_get(String key, Color defaultValue) {
        String text = values.get(key);
        if (text == null) return defaultValue;
        try {
            // The true flag keeps the stored alpha instead of making the colour opaque.
            return new Color(Integer.parseInt(text.trim()), true);
        } catch (NumberFormatException notNumber) {
            return defaultValue;
        }
    }

    //===============================================================================================================
    //  Lists of text

    public synchronized boolean stringList_exists(String key) {
        return lists.containsKey(key);
    }

    /**
     * The stored list itself (changes to it are kept); an empty list is stored when there is none yet
     */
    public synchronized ArrayList<String> stringList_get(String key) {
        // Storing the empty list on first get makes stringList_exists true afterwards, and save
        // then writes an empty list element.
        ArrayList<String> list = lists.get(key);
        if (list == null) {
            list = new ArrayList<>();
            lists.put(key, list);
        }
        return list;
    }

    /**
     * Store a copy of the given strings
     */
    public synchronized void stringList_put(String key, Collection<String> list) {
        if (list == null) {
            lists.remove(key);
        } else {
            // Copied, so later changes to the caller's collection are not stored. A null list
            // removes the key.
            lists.put(key, new ArrayList<>(list));
        }
    }

    //===============================================================================================================
    //  Files

    /**
     * Write the tree to an XML file (replacing it)
     */
    public synchronized void save(String path) throws Exception {
        try {
            // A fresh document on every save. The root tag is not checked by read, which uses only
            // the root's children.
            Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
            Element root = document.createElement(rootTag);
            document.appendChild(root);
            // Written unsorted and with children, so the file keeps the order of first storage and
            // holds the whole subtree.
            writeToNode(root, false, false);

            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
            transformer.setOutputProperty(OutputKeys.INDENT, "yes");
            // Indenting adds whitespace text nodes between the elements; readFromNode skips them.
            transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
            transformer.transform(new DOMSource(document), new StreamResult(new File(path)));
        } catch (Exception ex) {
            // Rethrown after being recorded, so callers still see the failure.
            ExceptionMonitor.add(ex);
            throw ex;
        }
    }

    /**
     * Replace the contents of this tree by the tree stored in an XML file by save(); a file that does not exist
     * yet (a new project's or window's settings) leaves the tree empty, so its getters give their defaults
     */
    public synchronized void read(String path) throws Exception {
        try {
            File file = new File(path);
            // A directory at that path also counts as missing and leaves the tree cleared.
            if (!file.isFile()) {
                clear();
                return;
            }
            Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file);
            readFromNode(document.getDocumentElement());
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
            throw ex;
        }
    }

    //===============================================================================================================
    //  XML elements

    /**
     * Append the contents of this tree to an element as child elements.
     *
     * @param node the element to write into
     * @param valuesOnly write only the values and lists of this node, not the child trees
     * @param sorted write keys in alphabetical order instead of the order they were first stored
     */
    public synchronized void writeToNode(Element node, boolean valuesOnly, boolean sorted) throws Exception {
        try {
            Document document = node.getOwnerDocument();

            // Keys and texts are escaped because attribute parsing would turn tabs and line breaks
            // into spaces.
            for (Map.Entry<String, String> entry : ordered(values, sorted).entrySet()) {
                Element element = document.createElement(valueTag);
                element.setAttribute(keyAttribute, escape(entry.getKey()));
                element.setAttribute(textAttribute, escape(entry.getValue()));
                node.appendChild(element);
            }

            for (Map.Entry<String, ArrayList<String>> entry : ordered(lists, sorted).entrySet()) {
                Element element = document.createElement(listTag);
                element.setAttribute(keyAttribute, escape(entry.getKey()));
                for (String item : entry.getValue()) {
                    Element itemElement = document.createElement(itemTag);
                    itemElement.setAttribute(textAttribute, escape(item));
                    element.appendChild(itemElement);
                }
                node.appendChild(element);
            }

            // valuesOnly stops here, before any child. Nested trees below are always written in
            // full, with sorted passed down.
            if (valuesOnly) return;
            for (Map.Entry<String, ParameterTree> entry : ordered(children, sorted).entrySet()) {
                Element element = document.createElement(treeTag);
                element.setAttribute(keyAttribute, escape(entry.getKey()));
                // The child writes into its own tree element and takes its own lock while the
                // parent's lock is still held.
                entry.getValue().writeToNode(element, false, sorted);
                node.appendChild(element);
            }
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
            throw ex;
        }
    }

    /**
     * Replace the contents of this tree by what writeToNode() wrote into the element
     */
    public synchronized void readFromNode(Element node) throws Exception {
        try {
            // Clearing first makes this a replacement rather than a merge. If unescape throws part
            // way, the tree holds only the entries read before the failure.
            clear();
            NodeList nodes = node.getChildNodes();
            for (int i = 0; i < nodes.getLength(); i++) {
                Node child = nodes.item(i);
                // Skips the whitespace text nodes of indented files, and any comments.
                if (child.getNodeType() != Node.ELEMENT_NODE) continue;
                Element element = (Element) child;
                // getAttribute gives an empty string for a missing attribute, so an element
                // without a key is stored under "". Elements with other tags are ignored, and for
                // duplicate keys the later element wins.
                String key = unescape(element.getAttribute(keyAttribute));

                if (element.getTagName().equals(valueTag)) {
                    values.put(key, unescape(element.getAttribute(textAttribute)));
                } else if (element.getTagName().equals(listTag)) {
                    ArrayList<String> list = new ArrayList<>();
                    NodeList items = element.getChildNodes();
                    for (int j = 0; j < items.getLength(); j++) {
                        Node item = items.item(j);
                        // Only item elements count, and their document order gives the list order.
                        if (item.getNodeType() == Node.ELEMENT_NODE && ((Element) item).getTagName().equals(itemTag)) {
                            list.add(unescape(((Element) item).getAttribute(textAttribute)));
                        }
                    }
                    lists.put(key, list);
                } else if (element.getTagName().equals(treeTag)) {
                    // Each nested tree is read into a new object, so child trees obtained earlier
                    // with ParameterTree_get are no longer part of this tree.
                    ParameterTree tree = new ParameterTree();
                    tree.readFromNode(element);
                    children.put(key, tree);
                }
            }
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
            throw ex;
        }
    }

    /**
     * Returns a new map and leaves the stored one untouched. Sorting uses String.compareTo, so
     * upper case comes before lower case: "B" is written before "a".
     */
    protected static <V> Map<String, V> ordered(LinkedHashMap<String, V> map, boolean sorted) {
        // an entry stored under no name (null) has nothing to be written under: it is left out
        Map<String, V> named = sorted ? new TreeMap<>() : new LinkedHashMap<>();
        map.forEach((key, value) -> { if (key != null) named.put(key, value); });
        return named;
    }

    /**
     * Backslash escapes for the characters XML attributes would not keep: control characters (including tab and
     * line breaks, which attribute parsing turns into spaces), lone surrogates and the non-characters FFFE/FFFF.
     */
    protected static String escape(String text) {
        StringBuilder out = new StringBuilder(text.length() + 8);
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            // A valid high and low surrogate pair is copied unchanged; only a surrogate without
            // its partner is escaped.
            boolean pairedSurrogate = (Character.isHighSurrogate(c) && i + 1 < text.length()
                                       && Character.isLowSurrogate(text.charAt(i + 1)));
            if (c == '\\') {
                out.append("\\\\");
            } else if (pairedSurrogate) {
                out.append(c).append(text.charAt(++i));
            } else if (c < 0x20 || c == 0x7F || Character.isSurrogate(c) || c == '\uFFFE' || c == '\uFFFF') {
                out.append(String.format("\\u%04x", (int) c));
            } else {
                out.append(c);
            }
        }
        return out.toString();
    }

    protected static String unescape(String text) throws Exception {
        StringBuilder out = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c != '\\') {
                out.append(c);
            } else if (i + 1 < text.length() && text.charAt(i + 1) == '\\') {
                // A doubled backslash gives one backslash, and the second character is skipped.
                out.append('\\');
                i++;
            } else if (i + 5 < text.length() && text.charAt(i + 1) == 'u') {
                out.append((char) Integer.parseInt(text.substring(i + 2, i + 6), 16));
                i += 5;
            } else {
                throw new Exception("ParameterTree: bad escape in \"" + text + "\"");
            }
        }
        return out.toString();
    }

    //===============================================================================================================
    //  Display

    /**
     * Print the tree to standard output, children indented by two more spaces per level
     *
     * @param indent number of spaces before the entries of this node
     */
    public synchronized void print(int indent) {
        // Prints values, then lists in ArrayList's [a, b] form, then children. Text is printed
        // unescaped, exactly as stored.
        String pad = " ".repeat(Math.max(0, indent));
        for (Map.Entry<String, String> entry : values.entrySet()) {
            System.out.println(pad + entry.getKey() + " = " + entry.getValue());
        }
        for (Map.Entry<String, ArrayList<String>> entry : lists.entrySet()) {
            System.out.println(pad + entry.getKey() + " = " + entry.getValue());
        }
        for (Map.Entry<String, ParameterTree> entry : children.entrySet()) {
            System.out.println(pad + entry.getKey() + ":");
            entry.getValue().print(indent + 2);
        }
    }
}
