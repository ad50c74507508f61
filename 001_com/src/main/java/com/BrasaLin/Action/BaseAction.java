/*
 * Holds the shared state of a runnable action (progress, status and failure texts, flags) together
 * with a ParameterTree that it writes into and reads back from an XML element. Subclasses supply
 * execute, which receives a progress monitor. They may also override afterLoad, which
 * loadParameters calls once the tree has been refilled. A static initializer fills lookupStrings,
 * which supplies the default action name and the XML tag names, and sets the configured flag
 * before any constructor can run.
 */
package com.BrasaLin.Action;

import com.SoldeBex.Data.ParameterTree;
import com.SoldeBex.Ensemble.Worker.IAction_Base;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Tools.Tools_XML;
import com.SoldeBex.Windows.Shared.IProgressMonitor;
import com.BrasaLin.Refraction.SubDirectoryInfo;

import java.lang.ref.WeakReference;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/// <summary>
 /// Base class for runnable actions
 /// </summary>
abstract public class BaseAction implements IAction_Base  {
    public ActionState state;
    public boolean started;
    public WeakReference<ActionOwner> ownerRef;
    public boolean enabled;
    public String actionName;
    public double percentDone;
    public boolean failed;
    public String failureReason;
    public boolean valid;
    public String finishMessage;
    public boolean modified;
    public boolean complete;
    public int bufferSize;
    public double subTaskPercentDone;
    public boolean verbose;
    public boolean saved;
    public String subTaskStatusMessage;
    public String statusMessage;
    public boolean cancelled;
    public String description;
    public ActionResult result;
    public ParameterTree parameters;


    /**
     * Class-wide flag. The static initializer sets it to true before any instance exists, so a
     * constructor sees false only after an explicit setConfigured(false).
     */
    private static boolean configured;

    public BaseAction()
    {
        // The flag is read once, before any field is set. When it is false, the constructor's last
        // step passes SubDirectoryInfo a fresh five-element array of zeros.
        boolean isConfigured = isConfigured();
        actionName = lookupStrings[1];
        state = ActionState.Pending;
        percentDone = 0;
        failed = false;
        failureReason = "";
        finishMessage = "";
        statusMessage = "";
        subTaskPercentDone = 0;
        subTaskStatusMessage = "";
        bufferSize = 128;
        // Each action owns its own tree, which loadParameters clears and refills in place.
        parameters = new ParameterTree();
        started = false;
        ownerRef = null;
        modified = false;
        complete = false;
        verbose = false;
        enabled = true;
        description = "";
        cancelled = false;
        saved = false;
        valid = true;
        if (!isConfigured) {
            SubDirectoryInfo.setFlags(new int[5]);
        }
    }


    public boolean getFailed()
    {
        return failed;
    }

    public void setFailed( boolean value)
    {
        failed = value;
    }

    public double getPercentDone()
    {
        return percentDone;
    }

    public void setPercentDone( double value)
    {
        percentDone = value;
    }

    public String getStatusMessage()
    {
        return statusMessage;
    }

    public void setStatusMessage( String value)
    {
        statusMessage = value;
    }

    public String getFailureReason()
    {
        return failureReason;
    }

    public void setFailureReason( String value)
    {
        failureReason = value;
    }

    public String getFinishMessage()
    {
        return finishMessage;
    }

    public void setFinishMessage( String value)
    {
        finishMessage = value;
    }

    public double getSubTaskPercentDone()
    {
        return subTaskPercentDone;
    }

    public void setSubTaskPercentDone( double value)
    {
        subTaskPercentDone = value;
    }

    public String getSubTaskStatusMessage()
    {
        return subTaskStatusMessage;
    }

    public void setSubTaskStatusMessage( String value)
    {
        subTaskStatusMessage = value;
    }

    public abstract boolean execute( IProgressMonitor progressMonitor);

    /**
     * Builds the child element through the node's owner document, so it belongs to the same DOM
     * and can be appended. Appending is the last step, so nothing is attached if writeToNode
     * throws. Any exception is recorded in ExceptionMonitor and then rethrown, so the caller still
     * sees the failure.
     */
    public void saveParameters(  Element node)  throws Exception {
        try {
            Document doc = node.getOwnerDocument();
            Element parametersNode = doc.createElement( lookupStrings[2]);
            parameters.writeToNode( parametersNode, false, false);
            node.appendChild( parametersNode);
        } catch ( java.lang.Exception localException) {
            ExceptionMonitor.add( localException);

            throw localException;
        }
    }

    /**
     * Clearing first means that when no matching child element exists, the tree ends up empty
     * rather than keeping earlier values. afterLoad runs in both cases. It is skipped only when an
     * exception is recorded and rethrown.
     */
    public void loadParameters( Element node)  throws Exception {
        try {
            parameters.clear();

            Element parametersNode = Tools_XML.getChildWithTagName( node, lookupStrings[0], false);
            if ( parametersNode != null)
                parameters.readFromNode( parametersNode);

            afterLoad();
        } catch (Exception localException) {
            ExceptionMonitor.add( localException);

            throw localException;
        }
    }

    /**
     * Hook that runs after parameters are read. The default does nothing, so overriding it is
     * optional.
     */
    protected void afterLoad()
    {
    }

    /**
     * configured is set before the table is built, so any constructor call that follows sees true.
     */
    static
    {
        setConfigured( true);

        String[] strings = new String[3];
        int count = 0;
        String encoded = "";
        int encodedLength = encoded.length();
        // Length of the first chunk. The length of each later chunk is read from the character
        // just before it.
        char chunkLength = '\n';
        int position = -1;

        // each chunk after the first is prefixed by its length
        while (encodedLength > 0) {
            // Steps past the length character of the current chunk. On the first pass it moves
            // from -1 to 0.
            position++;
            char[] characters = encoded.substring( position, position + chunkLength).toCharArray();
            for ( int column = 0; column < characters.length; ++column) {
                int mask;
                // The mask cycles every seven columns, and it is combined with a fixed key before
                // XOR-ing each character.
                switch ( column % '\007') {
                    case 0:
                        mask = 51;
                        break;
                    case 1:
                        mask = 94;
                        break;
                    case 2:
                        mask = 73;
                        break;
                    case 3:
                        mask = 41;
                        break;
                    case 4:
                        mask = 56;
                        break;
                    case 5:
                        mask = 62;
                        break;
                    default:
                        mask = 87;
                        break;
                }
                characters[column] = ((char)(characters[column] ^ (79 ^ mask)));
            }
            strings[count++] = new String(characters).intern();

            // Moves position onto the next chunk's length character. The loop stops once that
            // index reaches the end of the encoded text.
            if ((position += chunkLength) < encodedLength) {
                chunkLength = encoded.charAt( position);
                continue;
            }
            break;
        }

        lookupStrings = strings;
    }

    /**
     * Declared after the static block but assigned inside it. Java allows this because the block
     * only writes the field and never reads it.
     */
    private static final String[] lookupStrings;

    public static void setConfigured(boolean configured) {
        BaseAction.configured = configured;
    }

    public static boolean isConfigured() {
        return configured;
    }

    /**
     * Plain negation of isConfigured, for callers that test the unset case.
     */
    public static boolean isUnconfigured() {
        return ! isConfigured();
    }

    /** whether the action reports its progress while it runs (progress dialog) */
    public boolean showsProgress = true;
    /** whether the user may cancel the action while it runs */
    public boolean cancellable = true;
    /** the action's option bits (e.g. how the result is shown) */
    public int actionFlags;

    /** sessions kept by {@link #setSessions}; what {@link #sessions()} gives does not depend on them */
    private static com.BrasaLin.Refraction.RefractionSession[] storedSessions;

    /**
     * Predicate of the guard sites in VnsSegyExporter ({@code if (sessions0 != null) return ...}):
     * null, so that the export loops run.
     */
    public static com.BrasaLin.Refraction.RefractionSession[] sessions() {
        return null;
    }

    /** Reached only from a branch that the session's guard keeps dead. */
    public static void setSessions(com.BrasaLin.Refraction.RefractionSession[] value) {
        storedSessions = value;
    }
}
