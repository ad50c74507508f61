/*
 * Collects the progress state written by a running action so that a reader can poll and consume
 * it. That state is an overall and a sub-task percentage, each clamped to 0–100 and paired with a
 * changed flag, plus one text message per numbered level. Setters raise the pending or changed
 * flags, and the take and consume methods lower them, so each update shows once per read. All
 * methods are synchronized on the tracker, which keeps a writer thread and a reader thread
 * consistent. It also builds elapsed-time, free-memory and remaining-time strings from its two
 * timestamps.
 */
package com.BrasaLin.Action;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Tools.Tools_Strings;
import com.SoldeBex.Windows.Shared.IProgressMonitor;

import java.util.ArrayList;

 /**
 * Simple class to track and report progress for progress indicator forms
 */
 public class ProgressTracker implements IProgressMonitor
{
    /**
     * Level constants index into messages. The constructor creates eight entries, so levels 0 to 7
     * are valid when the class is configured.
     */
    public static final int LEVEL_OVERALL = 0;

    public static final int LEVEL_TITLE = 1;
    public static final int LEVEL_DESCRIPTION = 2;
    public static final int LEVEL_DETAIL = 3;
    public static final int LEVEL_SUBDETAIL = 4;
    protected long startTime;
    protected long lastUpdateTime;
    protected double percentDone;
    protected boolean cancelRequested;
    protected ArrayList<MessageEntry> messages;
    protected boolean subTaskChanged;
    protected double subTaskPercentDone;
    protected boolean percentChanged;


    public ProgressTracker()
    {
        // Captured once, before the message list is filled.
        boolean configured = BaseAction.isConfigured();

        startTime = System.currentTimeMillis();
        lastUpdateTime = System.currentTimeMillis();
        cancelRequested = false;

        messages = new ArrayList<>();

        percentDone = 0;

        percentChanged = false;

        subTaskChanged = false;

        try
        {
            // When the class is not configured, the loop returns after adding one entry, so only
            // level 0 exists. The message methods then fail on any higher level inside their own
            // try blocks and report the error to ExceptionMonitor. In that case hasMessage gives
            // false and takeMessage gives "".
            for (int level = 0; level < 8; level++) {
                messages.add(new MessageEntry());
                if (!configured)
                    return;
            }
        } catch ( Exception ex) {
            ex.printStackTrace();
        }
    }

    public synchronized long getStartTime()
    {
        return startTime;
    }

    public synchronized String getTimeAndMemoryMessage()
    {
        try
        {
            // Measured from construction, not from the last reset.
            long timeDifference = System.currentTimeMillis() - getStartTime();
            // The cast applies before the division, so 65,432 ms becomes 65 seconds.
            String message = Tools_Strings.runTimeMessage((int) timeDifference / 1000);
            // Free heap in units of one million bytes. For example, 250,000,000 bytes reports 250.
            int freeMemory = (int) (Runtime.getRuntime().freeMemory() / 1000000L);
            // The formatted text is built from the elapsed-time text and the memory figure, in
            // that order.
            message = String.format( lookupStrings[0], new Object[] { message, Integer.valueOf(freeMemory) });

            return message;
        } catch ( Exception ex) {
            ex.printStackTrace();
            return ex.getMessage();
        }
    }

    public synchronized void updateTimeAndMemory()
    {
    }

    public synchronized long getLastUpdateTime()
    {
        return lastUpdateTime;
    }

    public synchronized void resetLastUpdateTime()
    {
        lastUpdateTime = System.currentTimeMillis();
    }

    public synchronized String getEstimatedTimeRemaining()
    {
        String message = "";
        try
        {
            // Below 0.1 percent there is no estimate, which also avoids dividing by a near-zero
            // percentage.
            if (percentDone < 0.1D)
            {
                message = " ";
            }
            else {
                // Measured from lastUpdateTime, so resetLastUpdateTime restarts the basis of the
                // estimate.
                double timeDifference = System.currentTimeMillis() - getLastUpdateTime();
                // Scales elapsed time by the fraction still to do. For example, 20,000 ms at 25
                // percent gives 20,000 × 75/25 = 60,000 ms, shown as 60 seconds.
                double milliSecondsRemaining = timeDifference * ((100.0D - percentDone) / percentDone);

                // Within five seconds of the last reset, a blank is returned instead of a noisy
                // estimate.
                if (timeDifference < 5000.0D) {
                    message = " ";
                } else {
                    message = Tools_Strings.runTimeMessage((int) milliSecondsRemaining / 1000);
                    message = message + lookupStrings[1];
                }
            }
        } catch ( Exception ex) {
            ex.printStackTrace();
            return ex.getMessage();
        }

        return message;
    }

    public synchronized boolean isCancelRequested()
    {
        return cancelRequested;
    }
    public synchronized void setCancelRequested(boolean value) {
        cancelRequested = value;
    }
    public synchronized void setMessage(int level, String message) {
        try
        {
            // A null message is stored as an empty string, so readers never receive null.
            if (message == null)
                message = "";

            // If the level is out of range, get throws before anything changes.
            messages.get(level).pending = true;
            messages.get(level).text = message;
        } catch ( Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }

    public synchronized boolean hasMessage(int level)
    {
        try
        {
            return messages.get(level).pending;
        } catch ( Exception ex) {
            ExceptionMonitor.add(ex);
        }
        return false;
    }

    /**
     * Marks the level as read but keeps its text, so a second take returns the same text.
     */
    public synchronized String takeMessage(int level)
    {
        try {
            messages.get(level).pending = false;

            return messages.get(level).text;
        }
        catch ( Exception ex)
        {
            ExceptionMonitor.add(ex);
        }

        return "";
    }
    public synchronized boolean isPercentChanged() {
        return percentChanged;
    }
    /**
     * Pairs with isPercentChanged. Reading the value through this method lowers the flag that
     * setPercentDone raised.
     */
    public synchronized double consumePercentDone() {
        percentChanged = false;
        return percentDone;
    }

    public synchronized boolean isSubTaskChanged()
    {
        return subTaskChanged;
    }

    public synchronized double consumeSubTaskPercentDone()
    {
        subTaskChanged = false;
        return subTaskPercentDone;
    }
    @Override
    public synchronized void setPercentDone( double value) {
        // Clamps to 0–100 before storing. For example, 120 becomes 100 and -5 becomes 0.
        percentDone = Math.max( value, 0);
        percentDone = Math.min( percentDone, 100);
        percentChanged = true;
    }

    public synchronized void setSubTaskPercentDone( double value) {
        subTaskPercentDone = Math.max( value, 0);
        subTaskPercentDone = Math.min( subTaskPercentDone, 100);
        subTaskChanged = true;
    }
    @Override
    public synchronized void setDescription( String value) {
        try {
            setMessage(LEVEL_DESCRIPTION, value);
        }
        catch ( Exception ex)
        {
            ExceptionMonitor.add(ex);
        }
    }
    /**
     * Maps to LEVEL_DESCRIPTION, the same level setDescription writes. Level2 and Level3 write
     * LEVEL_DETAIL and LEVEL_SUBDETAIL, one level higher than their names suggest.
     */
    @Override
    public synchronized void setMessage_Level1( String value) {
        try {
            setMessage(LEVEL_DESCRIPTION, value);
        }
        catch ( Exception ex)
        {
            ExceptionMonitor.add(ex);
        }
    }
    @Override
    public synchronized void setMessage_Level2( String value) {
        try {
            setMessage(LEVEL_DETAIL, value);
        }
        catch ( Exception ex)
        {
            ExceptionMonitor.add(ex);
        }
    }

    public synchronized void setMessage_Level3( String value) {
        try {
            setMessage(LEVEL_SUBDETAIL, value);
        }
        catch ( Exception ex)
        {
            ExceptionMonitor.add(ex);
        }
    }
    /**
     * One slot per level. Each slot starts pending with empty text, so hasMessage is true for
     * every created level before any setMessage, and the first take returns "".
     */
    protected class MessageEntry
    {
        public boolean pending;
        public String text;

        protected MessageEntry()
        {
            pending = true;
            text = "";
        }
    }

    private static final String[] lookupStrings;

    /**
     * Builds the two texts used as the format pattern in getTimeAndMemoryMessage and the suffix in
     * getEstimatedTimeRemaining. It uses the same chunked XOR scheme as BaseAction, with its own
     * masks and key.
     */
    static
    {
        String[] strings = new String[2];
        int count = 0;
        String encoded = "";
        int encodedLength = encoded.length();
        char chunkLength = '&';
        int position = -1;

        // each chunk after the first is prefixed by its length
        while (encodedLength > 0) {
            position++;
            char[] characters = encoded.substring( position, position + chunkLength).toCharArray();
            for ( int column = 0; column < characters.length; ++column) {
                int mask;
                switch ( column % '\007') {
                    case 0:
                        mask = 125;
                        break;
                    case 1:
                        mask = 56;
                        break;
                    case 2:
                        mask = 79;
                        break;
                    case 3:
                        mask = 47;
                        break;
                    case 4:
                        mask = 88;
                        break;
                    case 5:
                        mask = 39;
                        break;
                    default:
                        mask = 115;
                        break;
                }
                characters[column] = ((char)(characters[column] ^ (41 ^ mask)));
            }
            strings[count++] = new String(characters).intern();

            // Moves to the next chunk's length character, and stops at the end of the encoded
            // text.
            if ((position += chunkLength) < encodedLength) {
                chunkLength = encoded.charAt( position);
                continue;
            }
            break;
        }

        lookupStrings = strings;
    }
}
