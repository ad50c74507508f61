/*
 * Offers the user follow-up refraction steps through choice dialogs and opens the matching
 * delay-time or pick tool. One shared instance is created lazily by getInstance, and its
 * constructor reads the enabled switch from the application parameter tree; each prompting method
 * returns at once when the switch is off. checkDelayTime and refreshDelayTime first sync the
 * RefractionSession and read the layer count of its delay-time list, and that count decides which
 * options are offered. Each prompt compares the dialog's choice, ignoring case, with the id string
 * of the option it acts on.
 */
package com.BrasaLin.Refraction;

import com.SoldeBex.Data.ParameterTree;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.Messenger;
import com.SoldeBex.Shared.SharedApplicationData;
import com.BrasaLin.Refraction.DelayTime.DelayTimeList;
import com.BrasaLin.Refraction.DelayTime.DelayTimeAlert;
import com.BrasaLin.Windows.Refraction.DelayTime.DelayTimeDialog2;
import com.BrasaLin.Windows.Refraction.DelayTime.DelayTimeType;
import com.BrasaLin.Windows.Refraction.Picking.TracePickDialog;
import com.BrasaLin.Windows.Shared.ChoiceDialog;

public class RefractionManager
{
    /**
     * Static, so the value read by the most recently constructed instance applies to every caller.
     * If reading the parameter throws, it keeps its previous value.
     */
    public static boolean enabled = true;
    protected static RefractionManager instance;

    protected TextBuilder log;

    /**
     * Collects message text for the manager. The dirty flag marks text that has already been
     * handed out, so the next append or flush begins again through clearText.
     */
    protected class TextBuilder
    {
        protected String text = com.BrasaLin.Refraction.RefractionManager.TextBuilder.strings[5];
        /**
         * Starts true, so the first append or flush replaces the initial text through clearText.
         */
        protected boolean dirty = true;

        public void clearText()
        {
            text = com.BrasaLin.Refraction.RefractionManager.TextBuilder.strings[0];
            dirty = false;
        }
        /**
         * Closes the current text with a trailing string and marks it dirty, so the returned text
         * lasts only until the next append or flush starts a new one. Two flushes in a row
         * therefore return a fresh text holding only that closing string.
         */
        public String flush()
        {
            if (dirty)
                clearText();
            text += com.BrasaLin.Refraction.RefractionManager.TextBuilder.strings[3];
            dirty = true;
            return text;
        }
        /**
         * Adds the message and a separator to the text. With showNow, the whole text is flushed
         * and returned. Otherwise a fixed string from the table comes back, and any failure prints
         * the stack trace and returns another fixed string.
         */
        public String append(String message, boolean showNow)
        {
            try
            {
                if (dirty)
                    clearText();
                text += message + com.BrasaLin.Refraction.RefractionManager.TextBuilder.strings[2];
                if (showNow)
                    return flush();
            }
            catch (Exception exc)
            {
                exc.printStackTrace();
                return com.BrasaLin.Refraction.RefractionManager.TextBuilder.strings[4];
            }
            return com.BrasaLin.Refraction.RefractionManager.TextBuilder.strings[1];
        }
        private static final String[] strings;
        // decodes the class's string table, stored as two encoded blocks
        static
        {
            String[] strs = new String[6];
            int i = 0;
            String s = "";
            int len = s.length();
            int kchar = 6;
            int key = 23;
            int spos = -1;
            boolean second = false;
            int[] mask = { 23, 103, 108, 15, 112, 28, 21 };
            while (len > 0)
            {
                char[] chars = s.substring(++spos, spos + kchar).toCharArray();
                for (int j = 0; j < chars.length; j++)
                    chars[j] ^= key ^ mask[j % 7];
                strs[i++] = (new String(chars)).intern();
                if ((spos += kchar) < len)
                {
                    kchar = s.charAt(spos);
                    continue;
                }
                if (second)
                    break;
                second = true;
                s = "";
                len = s.length();
                kchar = 5;
                spos = -1;
                key = 108;
            }
            strings = strs;
        }
    };

    protected RefractionManager()
    {
        log = new TextBuilder();

        // enabled: true/false
        try
        {
            // Errors from reading the parameter tree are printed, and enabled is left as it was.
            ParameterTree pars = SharedApplicationData.singleton().getParameterTree();
            enabled = pars.bool_get(com.BrasaLin.Refraction.RefractionManager.strings[10], true);
        }
        catch (Exception e) { e.printStackTrace(); }
    }

    /**
     * Creates the instance on first use and reuses it until stop() clears it. Null comes back only
     * if creating the instance throws.
     */
    public static RefractionManager getInstance()
    {
        try
        {
            if (instance == null)
                instance = new RefractionManager();
            return instance;
        }
        catch (Exception e) { e.printStackTrace(); }
        return null;
    }

    public void onRefresh()
    {
    }

    /**
     * Does nothing when disabled or when the delay-time list has no layers. Otherwise it asks once
     * and shows the DelayTimeAlert if the choice equals id. Any exception, including one from the
     * session sync, goes to ExceptionMonitor.
     */
    public void checkDelayTime()
    {
        try
        {
            if (!enabled)
                return;

            RefractionSession.sync();
            DelayTimeList lst = RefractionSession.getDelayTimeSettings().getDelayTimeList();
            int cnt = lst.getLayerCount();

            if (cnt < 1)
                return;

            ChoiceDialog.OptionBuilder builder = new ChoiceDialog.OptionBuilder();

            // id and dflt hold the same string, so the option added below carries as its third
            // value exactly the string the choice is compared with.
            String id, label, dflt = id = com.BrasaLin.Refraction.RefractionManager.strings[6];
            String cancel = com.BrasaLin.Refraction.RefractionManager.strings[4];
            label = com.BrasaLin.Refraction.RefractionManager.strings[1];

            builder.addOption(com.BrasaLin.Refraction.RefractionManager.strings[0], label, dflt);
            // The cancel entry has an empty first value and no second value.
            builder.addOption("", null, cancel);
            ChoiceDialog dlg = new ChoiceDialog(null, null, com.BrasaLin.Refraction.RefractionManager.strings[0], builder);

            if (dlg.choice.equalsIgnoreCase(id))
                DelayTimeAlert.getInstance().show();
        }
        catch (Exception exc) { ExceptionMonitor.add(exc); }
    }

    /**
     * Unlike checkDelayTime, this prompts even when there are zero layers; the layer count only
     * changes which options are built.
     */
    public void refreshDelayTime()
    {
        try
        {
            if (!enabled)
                return;

            RefractionSession.sync();
            DelayTimeList lst = RefractionSession.getDelayTimeSettings().getDelayTimeList();
            int cnt = lst.getLayerCount();

            ChoiceDialog.OptionBuilder builder = new ChoiceDialog.OptionBuilder();

            String idPick = com.BrasaLin.Refraction.RefractionManager.strings[17];
            String idGlobal = com.BrasaLin.Refraction.RefractionManager.strings[5];
            String cancel = com.BrasaLin.Refraction.RefractionManager.strings[15];

            String labelPick, labelGlobal;
            String dfltPick, dfltGlobal;
            String dfltCancel = com.BrasaLin.Refraction.RefractionManager.strings[16];

            dfltPick = dfltGlobal = dfltCancel;
            // With at least one layer, the pick option gets its own default and a global option is
            // added. With cnt 0, only the pick and cancel options appear, and the pick option's
            // default is dfltCancel.
            if (cnt >= 1)
                dfltPick = com.BrasaLin.Refraction.RefractionManager.strings[9];
            labelPick = com.BrasaLin.Refraction.RefractionManager.strings[2];
            builder.addOption(labelPick, dfltPick, idPick);
            if (cnt >= 1)
            {
                dfltGlobal = com.BrasaLin.Refraction.RefractionManager.strings[14];
                labelGlobal = com.BrasaLin.Refraction.RefractionManager.strings[13];
                builder.addOption(labelGlobal, dfltGlobal, idGlobal);
            }

            builder.addOption("", null, cancel);
            ChoiceDialog dlg = new ChoiceDialog(com.BrasaLin.Refraction.RefractionManager.strings[3], null, com.BrasaLin.Refraction.RefractionManager.strings[0], builder);

            // The two ids are tested separately. The pick id opens a DelayTimeDialog2 for pick
            // delay times without keeping a reference to it, and the global id shows the
            // DelayTimeAlert.
            if (dlg.choice.equalsIgnoreCase(idPick))
            {
                DelayTimeDialog2 dDlg = new DelayTimeDialog2(DelayTimeType.DelayTimeKind.Picks, false);
            }

            if (dlg.choice.equalsIgnoreCase(idGlobal))
                DelayTimeAlert.getInstance().show();
        }
        catch (Exception exc) { ExceptionMonitor.add(exc); }
    }

    /**
     * Asks whether to pick traces for the given refraction key, which String.format places into
     * the option label. When that option is chosen, the TracePickDialog instance is shown for the
     * same key.
     */
    public void addPick(String refrKey)
    {
        try
        {
            if (!enabled)
                return;

            ChoiceDialog.OptionBuilder builder = new ChoiceDialog.OptionBuilder();

            String id, label, cmd, dflt;
            String cancel = com.BrasaLin.Refraction.RefractionManager.strings[4];
            dflt = id = com.BrasaLin.Refraction.RefractionManager.strings[11];

            label = String.format(com.BrasaLin.Refraction.RefractionManager.strings[8], refrKey);
            cmd = com.BrasaLin.Refraction.RefractionManager.strings[7];
            builder.addOption(cmd, label, dflt);
            builder.addOption("", null, cancel);
            ChoiceDialog dlg = new ChoiceDialog(null, null, com.BrasaLin.Refraction.RefractionManager.strings[12], builder);

            if (dlg.choice.equalsIgnoreCase(id))
            {
                TracePickDialog tpDlg = TracePickDialog.getInstance();
                tpDlg.showDialog(refrKey);
                // PicksChanged is broadcast only when the pick dialog reports finished, so leaving
                // the dialog unfinished notifies nobody.
                if (tpDlg.finished)
                    Messenger.broadcast(Messenger.Message.PicksChanged, null, null);
            }
        }
        catch (Exception exc) { ExceptionMonitor.add(exc); }
    }
    private static final String[] strings;
    // decodes the class's string table, stored as two encoded blocks
    static
    {
        String[] strs = new String[18];
        int i = 0;
        String s = "";
        int len = s.length();
        int kchar = 19;
        int key = 95;
        int spos = -1;
        boolean second = false;
        int[] mask = { 61, 25, 82, 118, 6, 34, 113 };
        while (len > 0)
        {
            char[] chars = s.substring(++spos, spos + kchar).toCharArray();
            for (int j = 0; j < chars.length; j++)
                chars[j] ^= key ^ mask[j % 7];
            strs[i++] = (new String(chars)).intern();
            if ((spos += kchar) < len)
            {
                kchar = s.charAt(spos);
                continue;
            }
            if (second)
                break;
            second = true;
            s = "";
            len = s.length();
            kchar = 'K';
            spos = -1;
            key = 45;
        }
        strings = strs;
    }

    /**
     * ends the manager's prompting: drops the messages it collected and its instance, so that the next
     * getInstance() reads the enabled switch from the saved parameters again
     */
    public static void stop()
    {
        try
        {
            // The null check lets stop() be called before any getInstance call.
            if (instance != null)
                instance.log.clearText();
            instance = null;
        }
        catch (Exception e) { ExceptionMonitor.add(e); }
    }
}
