package com.BrasaLin.Windows.Segy;

import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.Tools_Ensemble;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Base;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Sequence;
import com.SoldeBex.Seismic.Segy.Segy;
import com.SoldeBex.Seismic.Segy.Segy_Dictionary;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Parameter.TextFieldInt;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Action.Sequence.SequenceAction;
import com.BrasaLin.Ensemble.Worker.Import.SegyImportWorker;
import com.BrasaLin.Ensemble.Worker.Output.HeaderFileOutput;
import com.BrasaLin.Ensemble.Worker.Picker.PickingWorker;
import com.BrasaLin.Refraction.RefractionSession;
import com.BrasaLin.Windows.Ensemble.Sequence.SequenceEditorWidget;
import com.BrasaLin.Windows.Java2D.Ensemble.EnsembleGraphView;
import com.BrasaLin.Windows.Java2D.Ensemble.SpacingMode;
import com.BrasaLin.Windows.Shared.CardPanel;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JSplitPane;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class SegyEnsembleSplitPane extends JSplitPane
implements ItemListener, ChangeListener, ActionListener, GenericObjectListener.Listener
{
protected CardPanel         settings            = new CardPanel();
protected EnsembleGraphView ensembleView        = new EnsembleGraphView(1);

protected SequenceEditorWidget sequenceWidget;

protected TextFieldInt      firstTraceField     = new TextFieldInt();
protected TextFieldInt      traceCountField     = new TextFieldInt();
protected JSlider           traceSlider         = new JSlider();

protected boolean           suppressEvents      = true;
protected JButton           runButton;

protected Segy              segy;
protected Segy_Dictionary   dictionary;

protected long              []traceNumbers      = new long[400];
protected Ensemble          inputEnsemble       = new Ensemble();
protected Ensemble          outputEnsemble      = new Ensemble();

private static final String []strings;

// decode the packed string table

static
{
    String[] decoded = new String[13];
    int count = 0;
    String packed = "";
    int packedLength = "".length();
    char chunkLength = '\u0011';
    int position = -1;
    int key = 29;
    boolean lastBlock = false;

    while (packedLength > 0)
    {
        position++;
        char[] chars = packed.substring(position,position+chunkLength).toCharArray();

        for (int C = 0; C < chars.length; C++)
        {
            int mask;
            switch (C % 7)
            {
                case 0:  mask = 6;   break;
                case 1:  mask = 75;  break;
                case 2:  mask = 39;  break;
                case 3:  mask = 103; break;
                case 4:  mask = 88;  break;
                case 5:  mask = 107; break;
                default: mask = 48;  break;
            }
            chars[C] = (char)(chars[C] ^ (key ^ mask));
        }

        decoded[count++] = new String(chars).intern();

        if ((position += chunkLength) < packedLength)
        { chunkLength = packed.charAt(position); continue; }

        if (lastBlock) break;

        packed = "";
        packedLength = "".length();
        chunkLength = '\u0006';
        position = -1;
        key = 41;
        lastBlock = true;
    }

    strings = decoded;
}

public
SegyEnsembleSplitPane(Segy segy,Segy_Dictionary dictionary)
{
    super(JSplitPane.HORIZONTAL_SPLIT);

    try
    {
        this.dictionary = dictionary;
        this.dictionary.getListenerController().addListener(this);

        this.segy = segy;
        this.segy.getListenerController().addListener(this);

        setLeftComponent(createLeftPanel());
        setRightComponent(createSequencePanel());
        setResizeWeight(1.0);

  ensembleView.setSpacingMode(SpacingMode.UniformSpacing);
  ensembleView.setDisplayMode(1);
  ensembleView.applySettings();
}
catch (Exception e) { ExceptionMonitor.add(e); }
}

protected JComponent
createLeftPanel()
{
try
{
    JPanel panel = new JPanel();
    panel.setLayout(new BorderLayout());
    panel.add(ensembleView,strings[1]);
    panel.add(createControls(),strings[4]);
    return(panel);
}
catch (Exception e) { ExceptionMonitor.add(e); return(null); }
}

protected JComponent
createControls()
{
try
{
    LinearLayoutWidget panel;

    panel = new LinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal,3,null);
    panel.createLabel(strings[3],0,0);
    traceCountField.setPreferredSize(new Dimension(75,15));
    panel.addComponent(traceCountField,0);
    panel.createLabel(strings[10],0,0);
    firstTraceField.setPreferredSize(new Dimension(75,15));
    panel.addComponent(firstTraceField,0);
    firstTraceField.addActionListener(this);
    traceCountField.addActionListener(this);

    panel.addComponent(traceSlider,10);
    traceSlider.addChangeListener(this);

    runButton = panel.createButton(strings[7],this,0);

    return(panel);
}
catch (Exception e) { ExceptionMonitor.add(e); return(null); }
}

protected JComponent
createSequencePanel()
{
try
{
    sequenceWidget = new SequenceEditorWidget(strings[5],EnsembleWorker_Sequence.SequenceType.Interactive);
    sequenceWidget.getSequence().addListener(this);
    return(sequenceWidget);
}
catch (Exception e) { ExceptionMonitor.add(e); return(null); }
}

public void
setSegy(Segy segy)
{
try
{
    if (segy == null) return;
    this.segy = segy;
    this.segy.getListenerController().addListener(this);
    updateControls();
}
catch (Exception e) { ExceptionMonitor.add(e); }
}

protected void
runSequence()
{
try
{
    outputEnsemble.clearTraces(true);
    inputEnsemble.copyToOtherEnsemble(outputEnsemble);
    outputEnsemble = sequenceWidget.getSequence().work(outputEnsemble);
}
catch (Exception e) { ExceptionMonitor.add(e); }
}

protected void
refreshEnsemble()
{
try
{
    if (!segy.isFileOK()) { updateControls(); return; }

    int firstTrace = firstTraceField.getInt(1);
    int traceCount = traceCountField.getInt(100);
    resetState();

    for (int T = 0; T < traceCount; T++)
    traceNumbers[T] = (long)(firstTrace+T-1);

    inputEnsemble.clearDictionary();
    inputEnsemble.clearTraces(false);
    segy.setSegyDictionary(dictionary);
    segy.populateEnsemble(inputEnsemble,traceNumbers,traceCount,true,true);

    float diagonal = (float)(1.e-6*(segy.fileByteCount));

    Tools_Ensemble.computeAverageAmplitude(inputEnsemble,strings[11]);
    Tools_Ensemble.computeMaximumAmplitude(inputEnsemble,strings[2]);

    runSequence();

    ensembleView.setEnsemble(0,outputEnsemble);
    ensembleView.autoScale();
    ensembleView.refresh();
}
catch (Exception e) { ExceptionMonitor.add(e); }
}

@Override  public void
itemStateChanged(ItemEvent e)
{
}

@Override  public void
stateChanged(ChangeEvent e)
{
try
{
    if (e.getSource() != traceSlider) return;
    if (suppressEvents) return;
    int value = traceSlider.getValue();
    firstTraceField.setText(Integer.toString(value));
    refreshEnsemble();
}
catch (Exception x) { ExceptionMonitor.add(x); }
}

@Override  public void
actionPerformed(ActionEvent e)
{
try
{
    // when first trace number field is modified, update the slider

    if (e.getSource() == firstTraceField)
    {
        int traceNumber = Tools_Widget.extractInteger(firstTraceField,1,1,(int)(segy.traceCount()-2));
        traceSlider.setValue(traceNumber);
        refreshEnsemble();
        return;
    }

    if (e.getSource() == firstTraceField)
    { refreshEnsemble(); return; }

    if (e.getSource() == traceCountField)
    { refreshEnsemble(); return; }

    // run

    if (e.getSource() == runButton)
    { refreshEnsemble(); return; }

    if (e.getSource() != traceCountField) return;
    refreshEnsemble();
}
catch (Exception x) { ExceptionMonitor.add(x); }
}

protected void
resetState()
{
}

public void
updateControls()
{
try
{
    suppressEvents = true;
    resetState();

    traceCountField.setEnabled(segy.isFileOK());
    firstTraceField.setEnabled(segy.isFileOK());
    traceSlider.setEnabled(segy.isFileOK());
    runButton.setEnabled(segy.isFileOK());

    if (!segy.isFileOK()) return;

    int totalTraces = (int)segy.traceCount();
    firstTraceField.setRange(1,totalTraces);
    traceCountField.setRange(10,400);
    firstTraceField.setText("");

    traceSlider.setValue(1);
    traceSlider.setMaximum(totalTraces);

    suppressEvents = false;
    refreshEnsemble();
}
catch (Exception e) { ExceptionMonitor.add(e); }
}

protected void
buildExportSequence(Object object)
{
try
{
    // only a picking worker in the sequence triggers an export

    EnsembleWorker_Sequence sequence = sequenceWidget.getSequence();
    Object exportWorker = sequence.changeFlags.b;
    if (exportWorker == null) return;
    if (!(exportWorker instanceof PickingWorker)) return;
    EnsembleWorker_Base lastRealWorker = (EnsembleWorker_Base)exportWorker;

    System.out.println(strings[6]);

    // create new sequence, starting with an import of the current file,
    // and copy each flagged worker up to and including the picking worker

    EnsembleWorker_Sequence exportSequence = new EnsembleWorker_Sequence(EnsembleWorker_Sequence.SequenceType.Processing);

    SegyImportWorker importer = new SegyImportWorker();
    importer.addFileName(segy.fileName());
    importer.setFileNameParameter(this.dictionary.getFileName());
    exportSequence.add(importer);

    for (int workerNumber = 0; workerNumber < sequence.size(); workerNumber++)
    {
        EnsembleWorker_Base worker = sequence.worker(workerNumber);
        if (worker.enabled) exportSequence.add(worker);
        if (worker == lastRealWorker) workerNumber = 10000000;
    }

    // the output worker stores the picked header column

    HeaderFileOutput output = new HeaderFileOutput();
    String headerFileName = "";
    if (exportWorker instanceof PickingWorker)
    {
        PickingWorker pickingWorker = (PickingWorker)exportWorker;
        headerFileName = pickingWorker.getColumnName();
    }
    output.storeValue(headerFileName);
    exportSequence.add(output);

    SequenceAction sequenceAction = new SequenceAction();
    sequenceAction.workerSequence = exportSequence;
    sequenceAction.parameters.string_put(strings[9],strings[0]);
    sequenceAction.parameters.bool_put(strings[8],false);
    sequenceAction.parameters.bool_put(strings[12],false);
    RefractionSession.getInstance().runAction(sequenceAction);
}
catch (Exception e) { ExceptionMonitor.add(e); }
}

@Override  public void
handleGenericObjectListener(Object source,Object data)
{
try
{
    if (source == segy) updateControls();
    else
    if (source == dictionary) updateControls();
    else
    if (source == sequenceWidget.getSequence())
    {
        if (sequenceWidget.getSequence().changeFlags.changed)
        {
            runSequence();
            ensembleView.refresh();
        }

        if (sequenceWidget.getSequence().changeFlags.f)
        buildExportSequence(data);
    }
}
catch (Exception e) { ExceptionMonitor.add(e); }
}

}
