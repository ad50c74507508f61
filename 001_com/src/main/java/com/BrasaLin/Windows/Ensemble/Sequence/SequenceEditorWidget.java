package com.BrasaLin.Windows.Ensemble.Sequence;

import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Base;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Sequence;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Shared.SharedApplicationData;
import com.SoldeBex.Tools.Tools_Chooser;
import com.SoldeBex.Tools.Tools_FontChanger;
import com.SoldeBex.Tools.Tools_Strings;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Ensemble.Worker.WorkerSequenceIO;
import com.BrasaLin.Refraction.RefractionSession;
import com.BrasaLin.Tools.ButtonDirection;
import com.BrasaLin.Tools.ToolButtonFactory;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JTextField;
import javax.swing.Timer;
import javax.swing.filechooser.FileNameExtensionFilter;

public class SequenceEditorWidget extends LinearLayoutWidget implements ActionListener, GenericObjectListener.Listener {

    protected EnsembleWorker_Sequence sequence = null;

    protected boolean syncEnabled = true;

    protected JTextField pathField = new JTextField();

    protected JButton openButton;
    protected JButton saveButton;
    protected JButton saveAsButton;
    protected JButton newButton;

    protected SequenceWidget sequenceList;

    protected Timer refreshTimer = new Timer(2000, this);

    /////////////////////////////////////////////////////
    // Common strings                                  //
    /////////////////////////////////////////////////////

    private static final String[] labels;

    // Decodes the encoded label strings at class load
    static {
        String[] decoded = new String[14];
        String[] shared = new String[2];
        int count = 0;
        String source = "";
        int sourceLength = "".length();
        char chunkLength = '\u0007';
        int position = -1;
        setSharedLabels(shared);
        if (sourceLength == 0) labels = decoded; else
        outer: while (true) {
            int key = 7;
            position++;
            String chunk = source.substring(position, position + chunkLength);
            int stage = -1;
            while (true) {
                char[] chars = chunk.toCharArray();
                for (int index = 0; index < chars.length; index++) {
                    int mask;
                    switch (index % 7) {
                        case 0:
                            mask = 1;
                            break;
                        case 1:
                            mask = 38;
                            break;
                        case 2:
                            mask = 100;
                            break;
                        case 3:
                            mask = 111;
                            break;
                        case 4:
                            mask = 24;
                            break;
                        case 5:
                            mask = 127;
                            break;
                        default:
                            mask = 64;
                            break;
                    }
                    chars[index] = (char) (chars[index] ^ (key ^ mask));
                }
                String value = new String(chars).intern();
                switch (stage) {
                    case 0:
                        decoded[count++] = value;
                        if ((position += chunkLength) < sourceLength) {
                            chunkLength = source.charAt(position);
                            break;
                        }
                        labels = decoded;
                        break outer;
                    default:
                        decoded[count++] = value;
                        if ((position += chunkLength) < sourceLength) {
                            chunkLength = source.charAt(position);
                            continue outer;
                        }
                        source = "";
                        sourceLength = "".length();
                        chunkLength = '\u0005';
                        position = -1;
                        break;
                }
                key = 10;
                position++;
                chunk = source.substring(position, position + chunkLength);
                stage = 0;
            }
        }
    }
    
    public SequenceEditorWidget(String path, EnsembleWorker_Sequence.SequenceType type) {

        super(LinearLayoutWidget.Direction.Vertical, 0, null);

        try {

            sequence = new EnsembleWorker_Sequence(type);

            buildLayout();

            sequenceList = new SequenceWidget(sequence);
            this.addComponent(sequenceList, 10);

            if (path == null) path = labels[0];
            if (path.length() < 1) path = labels[4];

            SharedApplicationData data = SharedApplicationData.singleton();

            path = data.homeSubDirectory(labels[9]) + "" + path + labels[3];

            loadFile(path);

            refreshTimer.start();
           
        } catch(Exception e) {
            ExceptionMonitor.add(e);
        }
    }

    public void reloadSequence() { try { sequenceList.toggleSelection(); } catch(Exception e) { ExceptionMonitor.add(e); } }
    
    public void redrawSequence() { try { sequenceList.toggleUnlocked(); } catch(Exception e) { ExceptionMonitor.add(e); } }

    public String getFilePath() { try { return pathField.getText(); } catch(Exception e) { ExceptionMonitor.add(e); } return labels[12]; }

    public void loadFile(String path) {

        try {

            pathField.setText(path);

            WorkerSequenceIO.loadFromFileNotifying(sequence, path);

            sequence.setRefractionStaticsProject(RefractionSession.getInstance());
        }

        catch(Exception e) { ExceptionMonitor.add(e); }
    }

    /////////////////////////////////////////////////////
    // GUI construction                                //
    /////////////////////////////////////////////////////
    
    protected void addToolbar() {

        try {

            createLinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal, 0, labels[5], 0);
        }

        catch(Exception e) { ExceptionMonitor.add(e); }
    }

    protected JComponent buildLayout() {

        try {

            LinearLayoutWidget parent = createLinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 0, "", 0);

            pathField = parent.createTextField("", null, 0);
            pathField.setEditable(false);
            Tools_FontChanger.changeSizeOfFont(pathField, -2);

            LinearLayoutWidget bottomLayout = parent.createLinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal, 0, null, 0);
            
            openButton = ToolButtonFactory.createButton(bottomLayout, ButtonDirection.FileOpen, labels[13], this);

            saveButton = ToolButtonFactory.createButton(bottomLayout, ButtonDirection.FileSave, labels[8], this);

            saveAsButton = ToolButtonFactory.createButton(bottomLayout, ButtonDirection.FileSaveAs, labels[11], this);

            newButton = ToolButtonFactory.createButton(bottomLayout, ButtonDirection.FileNew, labels[7], this);

            bottomLayout.addStretch(10);
            
            return parent;
        }
        
        catch(Exception e) { ExceptionMonitor.add(e); }

        return null;
    }

    /////////////////////////////////////////////////////
    // Public Interface                                //
    /////////////////////////////////////////////////////
    
    public EnsembleWorker_Sequence getSequence() {

        try {

            saveSequence();
            return sequence;
        }

        catch(Exception e) { ExceptionMonitor.add(e); }

        return null;
    }

    public void handleGenericObjectListener(Object sender, Object message) {

        try {

            if (!(sender instanceof EnsembleWorker_Base) || message == null) return;

            if (!(message instanceof String)) return;

            String messageString = (String) message;
        }

        catch(Exception e) { ExceptionMonitor.add(e); }
    }
    
    public void saveSequence() { 

        try { 
            
            if (!syncEnabled) return;
           
            sequence.setRefractionStaticsProject(RefractionSession.getInstance());

            sequence.getParametersFromWidgets();

            WorkerSequenceIO.saveToFile(sequence, pathField.getText());
        }
        
        catch(Exception e) { ExceptionMonitor.add(e); }
    }
    
    @Override
    public void actionPerformed(ActionEvent e) {

        try {

            if (e.getSource() == refreshTimer) { try { if (sequence.isDirty()) saveSequence(); } catch(Exception err) { ExceptionMonitor.add(err); } }

            else if (e.getSource() == saveButton) { saveSequence(); }

            else if (e.getSource() == saveAsButton) {

                String filePath = Tools_Chooser.getSaveFileName(labels[2]);

                if (filePath == null) return;

                filePath = Tools_Strings.confirmSuffix(filePath, labels[1]);

                pathField.setText(filePath);

                saveSequence();
            }

            else if (e.getSource() == newButton) {

                String filePath = Tools_Chooser.getSaveFileName(labels[1]);

                if (filePath == null) return;

                filePath = Tools_Strings.confirmSuffix(filePath, labels[1]);

                sequence.clear();

                pathField.setText(filePath);

                saveSequence();
            }

            else if (e.getSource() == openButton) {

                FileNameExtensionFilter filter = new FileNameExtensionFilter(labels[10], labels[1]);

                String filePath = Tools_Chooser.getFileName(labels[6], filter);

                if (filePath == null) return;

                pathField.setText(filePath);

                WorkerSequenceIO.loadFromFileNotifying(sequence, filePath);

                return;
            }
        }

        catch(Exception err) { ExceptionMonitor.add(err); }
    }

    private static String[] sharedLabels;
    public static void setSharedLabels(String[]labels) { sharedLabels = labels; }
    public static String[] getSharedLabels() { return sharedLabels; }
}
