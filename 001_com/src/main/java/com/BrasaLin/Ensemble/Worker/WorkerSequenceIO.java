/*
 * Saves and restores worker sequences as XML. saveToFile builds a document whose root receives,
 * from writeWorkersToXml, a block comment plus one element per worker holding its class name,
 * uniqueID and parameters. loadFromFile clears the sequence, reads the file and hands the first
 * node to readWorkersFromXml, which recreates workers through WorkerRegistry and attaches the
 * sequence as their listener. A static disabled flag, read once at the start of each read or
 * write, cuts both loops short. Errors are logged to ExceptionMonitor rather than propagated out
 * of the file-level methods.
 */
package com.BrasaLin.Ensemble.Worker;

import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Base;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Sequence;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Tools.Tools_FileSystem;
import com.SoldeBex.Tools.Tools_XML;

import java.util.ArrayList;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Static utility class for saving/loading ensemble worker sequences to/from XML files.
 */
public class WorkerSequenceIO {
    /**
     * When true, reading returns before creating any worker and writing stops after the first
     * worker's element.
     */
    private static boolean disabled;
    private static final String[] STRINGS;
    // Decodes the string table used by this class.
    static {
        String[] decoded = new String[12]; int count = 0;
        // The flag is reset while the class loads, so the class starts out enabled.
        setDisabled(false); String source = ""; int sourceLength = source.length(); char chunkLength = 9; int pos = -1;
        if (sourceLength == 0) STRINGS = decoded; else
        outer: while (true) {
            int seed = 74; pos++; String chunk = source.substring(pos, pos + chunkLength); int phase = -1;
            while (true) {
                char[] chars = chunk.toCharArray(); int len = chars.length; int keyByte;
                for (int k = 0; len > k; chars[k] = (char)(chars[k] ^ seed ^ keyByte), k++) {
                    switch (k % 7) { case 0: keyByte = 36; break; case 1: keyByte = 42; break; case 2: keyByte = 10; break; case 3: keyByte = 5; break; case 4: keyByte = 36; break; case 5: keyByte = 84; break; default: keyByte = 62; break; } } String value = (new String(chars)).intern();
                switch (phase) {
                    case 0: decoded[count++] = value; if ((pos += chunkLength) < sourceLength) { chunkLength = source.charAt(pos); break; } STRINGS = decoded; break outer;
                    default: decoded[count++] = value; if ((pos += chunkLength) < sourceLength) { chunkLength = source.charAt(pos); continue outer; } source = ""; sourceLength = source.length(); chunkLength = 18; pos = -1; break;
                }
                seed = 123; pos++; chunk = source.substring(pos, pos + chunkLength); phase = 0;
            }
        }
    }
    public static void readWorkersFromXml(EnsembleWorker_Sequence sequence, Element node) throws Exception {
        boolean enabled = isEnabled(); try {
            WorkerRegistry registry = WorkerRegistry.getInstance(); String mode = STRINGS[3];
            if (node.hasAttribute(STRINGS[9])) { mode = node.getAttribute(STRINGS[9]); }
            // The mode attribute is optional and compared case-insensitively; when it is absent,
            // the default mode string applies.
            boolean isRegex = mode.equalsIgnoreCase(STRINGS[2]);
            // Clearing first makes a reload replace the existing workers rather than append to
            // them.
            sequence.clear();
            ArrayList<Element> children = Tools_XML.getChildListWithTagName(node, STRINGS[4]);
            for (Element child : children) { 
            	EnsembleWorker_Base worker = null;
            	do {
                	// Outside the matching mode the break leaves worker null, so the child is
                	// skipped; a missing class attribute passes an empty name to the registry.
                	try { if (!enabled) return; if (!isRegex) break;
                		String className = "";
                		if (child.hasAttribute(STRINGS[6])) {
                			className = child.getAttribute(STRINGS[6]);
                		}
                		worker = registry.createWorker(className);
                	} catch(Exception e){throw passThrough(e);}
                } while (false);
            	try{if (worker != null) {
                    // Each worker reads its parameters from its own element and gets the sequence
                    // as listener before it is added.
                    worker.readParametersFromXmlNode(child);
                    worker.addListener(sequence);
                    sequence.add(worker);
                } } catch(Exception e){throw passThrough(e);}
            	if (!enabled) break;
            }
            // Selects the first worker after loading, even when no children were found.
            sequence.setSelectedIndex(0);
        } catch (Exception e) { 
        	// Errors are swallowed here, so the sequence may hold only the workers created before
        	// the failure.
        	ExceptionMonitor.add(e); 
        }
    }
    public static void writeWorkersToXml(EnsembleWorker_Sequence sequence, Element node, String name) throws Exception {
        boolean enabled = isEnabled(); try {
        node.setAttribute(STRINGS[10], name);
        for (int i = 0; sequence.size() > i; i++) { 
        	EnsembleWorker_Base worker = sequence.worker(i);
            // Each worker element is preceded by a comment formatted from its title and category.
            Tools_XML.addBlockComment(node, String.format(STRINGS[7], worker.title, worker.category));
            Element wNode = node.getOwnerDocument().createElement(STRINGS[8]);
            try {
            // Stores the runtime class name and uniqueID on the element, then lets the worker add
            // its own parameters before the element is appended.
            wNode.setAttribute(STRINGS[0], worker.getClass().getName());
            wNode.setAttribute(STRINGS[5], worker.uniqueID());
            worker.saveParametersInXmlNode(wNode);
            node.appendChild(wNode); } catch(Exception e){throw passThrough(e);}
            if (!enabled) break; 
        } } catch(Exception e){ExceptionMonitor.add(e); }
    }
    public static void saveToFile(EnsembleWorker_Sequence sequence, String fileName) {
        try {
            Document doc = Tools_XML.createDocument();
            Element root = doc.createElement(STRINGS[1]);
            String name = STRINGS[11];
            doc.appendChild(root);
            writeWorkersToXml(sequence, root, name);
            Tools_XML.writeDocumentToFile(doc, fileName);
            // The dirty flag is cleared only after the file write returns without throwing.
            sequence.setDirty(false);
        } catch (Exception e) { ExceptionMonitor.add(e); }
    }
    public static void loadFromFile(EnsembleWorker_Sequence sequence, String filePath, boolean notifyListeners) {
        try {
        	try {
            // The sequence is cleared even when the file is missing, so a missing file leaves it
            // empty.
            sequence.clear();
            if (Tools_FileSystem.exists_file(filePath)) {
                // loading stays set while workers are read and is cleared before listeners are
                // notified.
                sequence.loading = true;
                Document doc = Tools_XML.readDocument(filePath);
                // Takes the document's first child as the root element that readWorkersFromXml
                // parses.
                Element root = (Element) doc.getFirstChild();
                try{readWorkersFromXml(sequence, root); sequence.loading = false;
                if (notifyListeners) {
                	sequence.emit(EnsembleWorker_Sequence.MessageType.SequenceModified, null);
                }}catch(Exception e){throw passThrough(e);}
                sequence.setDirty(false);
            } else {
            	// File doesn't exist, but still notify listeners
                if (notifyListeners) {
                    sequence.emit(EnsembleWorker_Sequence.MessageType.SequenceModified, null);
                }
            }}catch(Exception e){throw passThrough(e);}
        } catch (Exception e) { ExceptionMonitor.add(e); }
    }
    /**
     * Same as loadFromFile with listener notification always on.
     */
    public static void loadFromFileNotifying(EnsembleWorker_Sequence sequence, String fileName) {
        try { loadFromFile(sequence, fileName, true); } 
        catch (Exception e) { ExceptionMonitor.add(e); }
    }
    public static void setDisabled(boolean disabled) {
        WorkerSequenceIO.disabled = disabled;
    }
    public static boolean isDisabled() { return disabled; }
    /**
     * Returns the inverse of the disabled flag.
     */
    public static boolean isEnabled() {
        if (isDisabled()) { return false; }
        return true;
    }
    private static Exception passThrough(Exception e) {
    	return e;
    }
}
