/*
 * Lists every line of the settings' open survey as "id  text" and keeps each row's id in a
 * parallel list, so the chosen row can be turned back into a line id. Showing the page rebuilds
 * the list from the survey and preselects the row whose id equals settings.count. Leaving the page
 * stores the chosen row's id back into settings.count. Advancing needs both an open survey and a
 * chosen row.
 */
package com.BrasaLin.Windows.Echos;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Echos.XtLineInfo;
import com.BrasaLin.Windows.Wizard.WizardPage;

import java.util.ArrayList;
import java.util.List;

import javax.swing.DefaultListModel;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

/**
 * Wizard page listing the lines of the open ECHOS survey; the chosen line's id becomes the settings' line number
 * (the one whose text names the line in the results).
 */
public class EchoDetailPage extends LinearLayoutWidget implements WizardPage {

    protected final EchoSettings settings;
    protected final DefaultListModel<String> model = new DefaultListModel<>();
    protected final JList<String> list = new JList<>(model);
    /**
     * Line ids in the same order as the model's rows: row i of the list is the line with
     * ids.get(i), so both lists are filled and cleared together.
     */
    protected final List<Long> ids = new ArrayList<>();

    public EchoDetailPage(EchoSettings settings) {
        super(Direction.Vertical, 3, "ECHOS lines");
        this.settings = settings;
        try {
            list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
            addComponent(new JScrollPane(list), 10);
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }

    @Override
    public GenericObjectListener getObjectListener() {
        return null;
    }

    /** a survey is open and one of its lines is chosen */
    @Override
    public boolean canAdvance() {
        return settings.survey != null && list.getSelectedIndex() >= 0;
    }

    @Override
    public void reset() {
        model.clear();
        ids.clear();
    }

    /** lists the survey's lines, selecting the one of the settings' line number */
    @Override
    public void onShow() {
        // Rebuilt from the survey on every show, so a survey reopened on an earlier page is always
        // what is listed.
        reset();
        try {
            if (settings.survey == null)
                return;
            for (int i = 0; i < settings.survey.getLineCount(); i++) {
                XtLineInfo info = settings.survey.getLineInfo(i);
                model.addElement(info.getId() + "  " + info.getText());
                ids.add((long) info.getId());
                if (info.getId() == settings.count)
                    list.setSelectedIndex(i);
            }
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }

    @Override
    public void onLeave() {
        int selected = list.getSelectedIndex();
        // With no selection the settings keep their previous line number.
        if (selected >= 0)
            settings.count = ids.get(selected).intValue();
    }
}
