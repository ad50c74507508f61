/*
 * A form page whose advance check does the work: each call to canAdvance starts ECHOS and opens
 * the survey named in the entry, storing it as the settings' survey that later pages read. The
 * status label reports the outcome. On any failure the survey is cleared, the message appears both
 * in the label and in an error dialog, and the wizard stays on the page. Showing the page only
 * reports whether a survey is already open.
 */
package com.BrasaLin.Windows.Echos;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Echos.EchosLoader;
import com.BrasaLin.Windows.Wizard.WizardPage;

import javax.swing.JLabel;
import javax.swing.JOptionPane;

/**
 * Wizard page on which the user names the ECHOS survey (study and line). Going on starts the ECHOS environment
 * (login, native library) and opens the survey; the page keeps the user here with the reason when that fails.
 */
public class EchoInfoPage extends LinearLayoutWidget implements WizardPage {

    protected final EchoSettings settings;
    /**
     * The survey and line names typed here are what canAdvance opens.
     */
    protected final ModelCollection entry = new ModelCollection();
    protected final JLabel status = new JLabel(" ");

    public EchoInfoPage(EchoSettings settings) {
        super(Direction.Vertical, 3, "ECHOS survey");
        this.settings = settings;
        try {
            addComponent(entry, 0);
            addComponent(status, 0);
            addStretch(10);
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }

    @Override
    public GenericObjectListener getObjectListener() {
        return null;
    }

    /** true once the named survey is open in ECHOS (it is then the settings' survey) */
    @Override
    public boolean canAdvance() {
        try {
            // When ECHOS doesn't start, settings.survey is left as it was, so a survey opened
            // earlier still counts for later pages.
            if (!EchosLoader.initialize()) {
                status.setText("ECHOS could not be started");
                return false;
            }
            // Runs again on every advance attempt, so going back and on reopens the survey with
            // the names as they are typed now.
            settings.survey = EchosLoader.openSurvey(entry.getSurveyName(), entry.getLineName(), 0);
            status.setText("Survey " + entry.getSurveyName() + " " + entry.getLineName() + " is open");
            return true;
        } catch (Exception e) {
            ExceptionMonitor.add(e);
            // Cleared so that pages after this one see no survey rather than one from an earlier
            // attempt.
            settings.survey = null;
            status.setText(e.getMessage());
            JOptionPane.showMessageDialog(this, e.getMessage(), "ECHOS survey", JOptionPane.ERROR_MESSAGE);
            return false;
        }
    }

    @Override
    public void reset() {
        status.setText(" ");
    }

    @Override
    public void onShow() {
        // Only reports the state; no survey is opened until the user tries to go on.
        status.setText(settings.survey == null ? "No survey is open" : "A survey is open");
    }

    @Override
    public void onLeave() {
        status.setText(" ");
    }
}
