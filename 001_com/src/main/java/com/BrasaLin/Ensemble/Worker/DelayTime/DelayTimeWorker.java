/*
 * A pipeline worker that applies the refraction session's delay-time settings to an incoming
 * ensemble and offers that ensemble as its single output. editorWidget builds, once, a vertical
 * panel of two labels and five checkboxes seeded from boolean parameters; each checkbox click
 * copies all five states back into the parameters and broadcasts a notice. work stores the
 * ensemble, checks that the session is ready and has delay-time layers, then calls applyDelayTime
 * with five boolean parameters. Every label, key and message comes from stringTable. A static
 * currentTag, set while the editor is built, decides whether work resets the session markers
 * afterwards.
 */
package com.BrasaLin.Ensemble.Worker.DelayTime;

import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Base;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Windows.Parameter.IParameterWidgetListener;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Refraction.DelayTime.DelayTimeSettings;
import com.BrasaLin.Refraction.RefractionSession;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;

public class DelayTimeWorker extends EnsembleWorker_Base                       
                            implements IParameterWidgetListener, ActionListener {            
                                                                                                
    private static final String[] stringTable;

    // decodes the string table from its length-prefixed, XOR-encoded chunks
    static {
        // Fixed capacity of 25 entries: a 26th decoded chunk would throw inside this static
        // initializer, and the class would then fail to load.
        String[] table = new String[25];
        int count = 0;
        // This runs before any instance exists, so currentTag starts out null and work leaves the
        // markers alone until editorWidget has set a tag.
        setCurrentTag( null );
        String data = "";
        int dataLength = ""
                .length();
        // The first chunk's length is given here; each later chunk's length is the character that
        // follows the previous chunk in the data.
        char chunkLength = '\u001e';
        int pos = -1;
        int key = 118;
        boolean lastPart = false;

        // The data is laid out as chunk, length character, chunk, and so on; pos starts at -1 so
        // that the pos++ at the top of each pass skips the length character.
        while( dataLength > 0 ) {
            pos++;
            char[] chars = data.substring( pos, pos + chunkLength ).toCharArray();
            for( int j = 0; j < chars.length; j++ ) {
                int mask;
                // The mask repeats every seven characters within a chunk and is combined with the
                // current segment key, so each position is XORed with key ^ mask.
                switch( j % 7 ) {
                    case 0: mask = 57; break;
                    case 1: mask = 89; break;
                    case 2: mask = 90; break;
                    case 3: mask = 61; break;
                    case 4: mask = 39; break;
                    case 5: mask = 116; break;
                    default: mask = 126; break;
                }
                chars[j] = (char) ( chars[j] ^ ( key ^ mask ) );
            }
            table[count++] = new String( chars ).intern();

            // pos now points at the character after the chunk; if data remains, that character is
            // the next chunk's length.
            if( ( pos += chunkLength ) < dataLength ) {
                chunkLength = data.charAt( pos );
                continue;
            }
            // Only two segments are decoded; the flag ends the loop after the second one runs out.
            if( lastPart ) break;

            lastPart = true;
            data = "";
            dataLength = ""
                    .length();
            // The second segment starts with its own initial chunk length and key, and pos is
            // reset so that the offsets count from its start.
            chunkLength = '\u001b';
            pos = -1;
            key = 61;
        }
        stringTable = table;
    }
    
    protected LinearLayoutWidget layoutWidget;
    
    //parameter widgets
    protected JCheckBox
        firstOptionBox,
        secondOptionBox,
        thirdOptionBox,
        fourthOptionBox,
        fifthOptionBox;
    
    /**
     * Exceptions here are logged to ExceptionMonitor rather than thrown, so a failed lookup still
     * yields an instance.
     */
    public DelayTimeWorker() {
        try {            
            title = stringTable[12];
            category = stringTable[13];
            description = stringTable[7];
            enabled = true;
            visible = true;            
        }
        catch (Exception e) {
            ExceptionMonitor.add(e);
        }        
    }
    
    @Override
    public String uniqueID() {
        return stringTable[0];
    }                       
    
    @Override
    public void actionPerformed( ActionEvent e ) {
        try {
            
            // The parameters are updated before the broadcast, so listeners read the new checkbox
            // states.
            getParametersFromWidget();
            
            broadcast( this, stringTable[5] );            
        }
        catch (Exception ex) { ExceptionMonitor.add(ex); }
    }
    
    /**
     * Nothing happens here; checkbox changes arrive through actionPerformed instead.
     */
    public void handleParameterWidgetChanged(Object source) {
        
    }   
    
    @Override
    public void getParametersFromWidget() {
        try {
            // The checkboxes exist only after editorWidget has built the panel; returning early
            // avoids a NullPointerException before then.
            if( layoutWidget == null ) return;
            
            parameters.bool_put( stringTable[15], firstOptionBox.isSelected());
            parameters.bool_put( stringTable[18], thirdOptionBox.isSelected());
            parameters.bool_put( stringTable[17], secondOptionBox.isSelected());
            parameters.bool_put( stringTable[6], fourthOptionBox.isSelected());
            parameters.bool_put( stringTable[2], fifthOptionBox.isSelected());           
        }
        catch( Exception e ) { ExceptionMonitor.add(e); }
    }
    
    @Override
    public boolean hasEditorWidget() {
        return true;
    }
    
    @Override
    public JComponent editorWidget() throws Exception {
        // The return value is discarded.
        getCurrentTag();
        JLabel label;
        
        try {
            String s;
            boolean b_secondOption;
            boolean b_thirdOption;
            boolean b_firstOption;
            boolean b_fourthOption;
            boolean b_fifthOption;            

            // The panel is built once; later calls return the same panel without rereading the
            // parameters into the checkboxes.
            if( layoutWidget == null ) {
                layoutWidget = new LinearLayoutWidget( LinearLayoutWidget.Direction.Vertical, 0, null );

                s = stringTable[9];
                label = new JLabel( s );                
                layoutWidget.addComponent( label, 0 );                
                layoutWidget.createGapLabel(15);

                s = stringTable[19];
                label = new JLabel( s );                
                layoutWidget.addComponent( label, 0 );                
                layoutWidget.createGapLabel(15);
                
                // A default of true means that any unset parameter shows its checkbox as ticked.
                b_secondOption = parameters.bool_get( stringTable[17], true );                                
                b_thirdOption = parameters.bool_get( stringTable[18], true );     
                b_firstOption = parameters.bool_get( stringTable[15], true );     
                b_fourthOption = parameters.bool_get( stringTable[6], true );     
                b_fifthOption = parameters.bool_get( stringTable[2], true );     

                firstOptionBox = new JCheckBox( stringTable[23] );
                secondOptionBox = new JCheckBox( stringTable[10] );
                thirdOptionBox = new JCheckBox( stringTable[24] );
                fourthOptionBox = new JCheckBox( stringTable[21] );                
                fifthOptionBox = new JCheckBox( stringTable[1] );                

                firstOptionBox.setSelected( b_firstOption );
                secondOptionBox.setSelected( b_secondOption);
                fourthOptionBox.setSelected( b_fourthOption);
                thirdOptionBox.setSelected( b_thirdOption);
                fifthOptionBox.setSelected( b_fifthOption);
                
                layoutWidget.addComponent( firstOptionBox, 0 );
                layoutWidget.addComponent( secondOptionBox, 0 );
                layoutWidget.addComponent( thirdOptionBox, 0 );
                layoutWidget.addComponent( fourthOptionBox, 0 );
                layoutWidget.addComponent( fifthOptionBox, 0 );

                //add action listener to check box
                firstOptionBox.addActionListener(this);
                secondOptionBox.addActionListener(this);                             
                fourthOptionBox.addActionListener(this);  
                thirdOptionBox.addActionListener(this);  
                fifthOptionBox.addActionListener(this); 
                
                layoutWidget.addStretch(10);
            }
        }
        catch( Exception e ) { ExceptionMonitor.add(e); throw e; }

        // When the session holds markers at the time the editor is requested, the tag becomes
        // non-null, and a later work call then replaces the markers.
        if( RefractionSession.getMarkers() != null )
            setCurrentTag( "" );
        
        return layoutWidget;
    }            
    
    protected Ensemble inputEnsemble = null;
    
    protected float[] floatBuffer = null;
    
    // processing of the input ensemble
    protected void work( Ensemble ens ) throws Exception {
        // The tag is captured on entry, so a change made during processing does not affect the
        // marker step at the end.
        String savedTag = getCurrentTag(), output = stringTable[16];        
        
        try {
            // The ensemble is stored before any check, so output(0) returns it even when the
            // session is not ready or processing fails.
            inputEnsemble = ens;            

            if( !RefractionSession.getInstance().isReady() ) return;
            
            DelayTimeSettings settings = RefractionSession.getDelayTimeSettings();                            
            
            int cdpGatherCount = settings.getDelayTimeList().getLayerCount();
            
            // With no delay-time layers, the run is marked as failed and stringTable[16] becomes
            // the status message.
            if( cdpGatherCount < 1 ) {
                workSucceeded = false;
                statusMessage = output;                
                return;
            }
            
            // Each flag defaults to true when its parameter is unset.
            boolean b_firstOption = parameters.bool_get( stringTable[4], true );
            boolean b_secondOption = parameters.bool_get( stringTable[14], true );
            boolean b_thirdOption = parameters.bool_get( stringTable[8], true );
            boolean b_fourthOption = parameters.bool_get( stringTable[3], true );
            boolean b_fifthOption = parameters.bool_get( stringTable[20], true );
            
            // The same ensemble object passed in here is the one output(0) later hands on.
            settings.applyDelayTime(ens, b_firstOption, b_secondOption, b_thirdOption, b_fourthOption, b_fifthOption);
            
            
        }
        catch( Exception e ) { ExceptionMonitor.add(e); workSucceeded = false;  statusMessage = e.getMessage(); }       

        // Both early returns above skip this step; it runs only after the try block completes or
        // an exception is caught there.
        if( savedTag != null )
            RefractionSession.setMarkers( new int[2] );
    }

    
    /**
     * Callers may query indices 0 through outputCount() - 1; only index 0 has an ensemble.
     */
    public int outputCount() {
        return 1;
    }
    
    public boolean outputValid(int N) throws Exception {
        try {
            switch( N ) {
                // Index 0 is valid only once work has received an ensemble; every other index
                // reports false.
                case 0: return inputEnsemble != null;
            }
        }
        catch( Exception e ) { throw e; }
        
        return false;
    }
    
    public String outputName(int N) throws Exception {
        try {
            switch( N ) {
                case 0: return stringTable[11];
            }
        }
        catch( Exception e ) { throw e; }
        
        // Indices other than 0 still get a name, although outputValid reports them as invalid.
        return stringTable[22];
    }    
    
    @Override
    public Ensemble output(int N) throws Exception {
        try {
            switch( N ) {
                case 0: return inputEnsemble;
            }
        }
        catch( Exception e ) { throw e; }
        
        // Any index other than 0 yields null.
        return null;
    }

    public void reloadEditorWidgetFromParams() {
        
    }
    


    ////////////////////// STATIC ////////////////////////    
  
    private static String currentTag;
    /**
     * The tag is static, so it is shared by every DelayTimeWorker instance.
     */
    public static void setCurrentTag(String tag) {        
        currentTag = tag;
    }
    public static String getCurrentTag() { return currentTag; }
}
