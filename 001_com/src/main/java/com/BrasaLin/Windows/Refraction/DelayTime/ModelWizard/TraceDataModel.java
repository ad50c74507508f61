/*
 * Holds the shot and receiver values of one trace for a node type, either in local arrays or read
 * straight from session tables. The three-argument constructor only sizes zeroed arrays from the
 * session's tables and leaves every column index at -1. The four-argument constructor looks up a
 * column by name through the DelayModel and copies its values into the arrays. While a column
 * index is set, the accessors read the table and the setters write to both the table and the
 * array. The TraceLabel built at the end of each constructor reads these accessors to build its
 * display text.
 */
package com.BrasaLin.Windows.Refraction.DelayTime.ModelWizard;

import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.Range_Double;
import com.BrasaLin.Refraction.RefractionSession;

public class TraceDataModel {
    
    /**
     * The node type this trace belongs to; toString returns its text.
     */
    NodeType source;
    TraceData traceData = new TraceData();

    DelayAnchor group;
    double[] shotValues;
    double[] receiverValues;
    /**
     * Stored as a flag only; nothing in this class reads it apart from isEnabled.
     */
    Boolean enabled = false;
    int shotIndex = -1;
    Table_Abstract receiverTable;
    Table_Abstract shotTable;
    String columnName;
    /**
     * Stays at -1 when the column is missing, which tells shotValueAt to use the local array
     * instead.
     */
    int shotValueColumn = -1;
    int receiverValueColumn = -1;
    int shotIntColumn = -1;
    int receiverIntColumn = -1;
    /**
     * Set by both setters and cleared only through setModified.
     */
    Boolean modified = false;
    DelayModel context;
    TraceLabel describer;

    public TraceDataModel(NodeType source,DelayModel context,DelayAnchor anchor){
      try{
        this.source = source;
        this.group = anchor;
        this.context = context;

        RefractionSession session = RefractionSession.getInstance();
        Table_Abstract recTable = session.receiverTable();
        Table_Abstract shotTable = session.shotTable();
        
        
        // If either table is missing, both arrays stay null.
        if(shotTable!= null && recTable != null){
          shotValues = new double[shotTable.row_count()];
          receiverValues = new double[recTable.row_count()];
        }
        describer = new TraceLabel(this,context);

      }catch(Exception e){ExceptionMonitor.add(e);}
    }

    public TraceDataModel(NodeType source,DelayModel context,DelayAnchor anchor,int shotIndex){
      try{
        this.shotIndex = shotIndex;
        this.source = source;
        this.group = anchor;
        this.context = context;

        receiverTable = context.getReceiverTable();
        shotTable = context.getShotTable();
        // The column name depends on both the shot index and the node type, so each shot index
        // gets its own column.
        columnName = context.getColumnName(this.shotIndex,this.source);
        if(shotTable.column_exists(columnName)){
          this.shotValueColumn = shotTable.column_indexOfColumn(columnName);
        }
        if(receiverTable.column_exists(columnName)){
          this.receiverValueColumn = receiverTable.column_indexOfColumn(columnName);
        }

        // The integer columns are resolved from the lookup names, and they stay at -1 when the
        // checked name is absent from the table.
        if(shotTable.column_exists(lookupNames[3])){
          this.shotIntColumn = shotTable.column_indexOfColumn(lookupNames[0]);
        }
        if(receiverTable.column_exists(lookupNames[2])){
          this.receiverIntColumn = receiverTable.column_indexOfColumn(lookupNames[1]);
        }


        if(shotTable!= null && receiverTable != null){
          shotValues = new double[shotTable.row_count()];
          receiverValues = new double[receiverTable.row_count()];

          String s = context.getColumnName(this.shotIndex,this.source);
          // Values are copied only when the column exists in both tables; otherwise the arrays
          // keep their zero defaults.
          if(shotTable.column_exists(s) && receiverTable.column_exists(s)){
            int sColumn = shotTable.column_indexOfColumn(s);
            int rColumn = receiverTable.column_indexOfColumn(s);

            for(int i=0;i<shotValues.length;i++){
              shotValues[i] = shotTable.getDouble(i, sColumn);
            }
            for(int i=0;i<receiverValues.length;i++){
              receiverValues[i] = receiverTable.getDouble(i, rColumn);
            }
          }
        }
        describer = new TraceLabel(this,context);

      }catch(Exception e){ExceptionMonitor.add(e);}
    }

    public TraceLabel getDescriber(){
      return this.describer;
    }

    public String getColumnName(){
      return this.columnName;
    }

    /**
     * The loops use the counts from DelayModel rather than the array lengths, so they assume the
     * two agree. With shot values 2 and 5 and receiver values 3 and 9, the range grows to cover
     * all four values.
     */
    public Range_Double computeRange()throws Exception{
      Range_Double s = new Range_Double();
      int s_count = context.getShotCount();
      int r_count = context.getReceiverCount();
  
      
      for(int i=0;i<s_count;i++){
        double v = this.shotValueAt(i);
        s.expandRange(v);
      }
      for(int i=0;i<r_count;i++){
        double v = this.receiverValueAt(i);
        s.expandRange(v);
      }
      return s;
    }

    public int shotIntAt(int index)throws Exception{
      // The shot integer column is used only when a value column is in use; otherwise the row
      // index itself serves as the integer.
      if(this.shotValueColumn < 0){
          return index;
      }else{
          return shotTable.getInt(index, shotIntColumn);
      }
    }

    public double shotValueAt(int index)throws Exception{
        if(this.shotValueColumn < 0){
          return shotValues[index];
        }else{
          double dbl = shotTable.getDouble(index, shotValueColumn);
          return dbl;
        }
    }

    public int receiverIntAt(int index)throws Exception{
      // Falls back to the row index in the same way, and the choice depends on shotValueColumn.
      if(this.shotValueColumn < 0){
          return index;
      }else{
          return receiverTable.getInt(index, receiverIntColumn);
      }
  }

    public double receiverValueAt(int index)throws Exception{
        if(this.receiverValueColumn < 0){
          return receiverValues[index];
        }else{
          return receiverTable.getDouble(index, receiverValueColumn);
        }
    }

    public void setShotValue(int index,double value)throws Exception{
        // The value is written to the table column when there is one and mirrored into the array
        // when it exists, so both views return the new value.
        if(this.shotValueColumn >= 0){
            shotTable.putDouble(index, shotValueColumn, value);
        }
        if(this.shotValues!= null){
            shotValues[index] = value;
        }
        modified = true;
    }

    public void setReceiverValue(int index,double value)throws Exception{
        if(this.receiverValueColumn >= 0){
          receiverTable.putDouble(index, receiverValueColumn, value);
        }
        if(receiverValues != null){
            receiverValues[index] = value;
        }
        modified = true;
    }

    public Boolean isModified(){
        return modified;
    }
    public void setModified(Boolean modified){
        this.modified = modified;
    }

    public DelayAnchor getGroup(){
        return this.group;
    }

    public String toString(){
      return source.toString();
    }

    public Boolean isEnabled(){
      return enabled;
    }

    public void setEnabled(Boolean enabled){
      this.enabled = enabled;
    }

    /**
     * @return the shotValues
     */
    public double[] getShotValues() {
      return shotValues;
    }

    /**
     * @return the receiverValues
     */
    public double[] getReceiverValues() {
      return receiverValues;
    }

    /**
     * @return the traceData
     */
    public TraceData getTraceData() {
      return traceData;
    }

    /**
     * @param traceData the traceData to set
     */
    public void setTraceData(TraceData traceData) {
      this.traceData = traceData;
    }

    public NodeType getSource(){
      return source;
    }



    private static final String[] lookupNames;
    // Decodes the lookup strings.
    static{

    	final String[] const_array = new String[2+2];
    	int const_ptr = 0;
    	String const_message = "";
    	int const_length = const_message.length();
    	int const_index = -1;
    	int const_state = 6;
    	
    	// The first chunk is const_state characters long, and each later chunk's length is read
    	// from the character that follows the previous chunk.
    	const_init: for(;const_length > 0;){
    		int const_key = 39;
    		String const_work = const_message.substring(++const_index, const_index+const_state);
    		int const_action = -1;
    		
    		for(;;){
	    		String const_value;
	    		char[] characters = const_work.toCharArray();
	    		
	    		for(int i=0,n=characters.length; i < n; i++){
	    			int const_mask;
	    			switch(i%7){
	    			case 0:{ const_mask = 24; break; }
	    			case 1:{ const_mask = 60; break; }
	    			case 2:{ const_mask = 5; break; }
	    			case 3:{ const_mask = 67; break; }
	    			case 4:{ const_mask = 74; break; }
	    			case 5:{ const_mask = 95; break; }
	    			default:{ const_mask = 61; }
	    			}
	    			// Each character is XORed with the current key combined with a mask that
	    			// repeats every seven positions.
	    			characters[i] ^= (const_key ^ const_mask);
	    		}
	    		
	    		const_value = new String(characters).intern();
	    		
	    		switch(const_action){
	    		case 0:{
	    			const_array[const_ptr++] = const_value;
	    			const_index += const_state;
	    			if(const_index < const_length){
	    				const_state = const_message.charAt(const_index);
	    				break;
	    			} else {
	    				break const_init;
	    			}
	    		}
	    		default:{
	    			const_array[const_ptr++] = const_value;
	    			const_index += const_state;
	    			if(const_index < const_length){
	    				const_state = const_message.charAt(const_index);
	    				continue const_init;
	    			} else {
	    				// Once the first message is used up, the state resets for a second
	    				// message, which is read with key 110 and action 0.
	    				const_index = -1;
	    				const_state = 10;
	    				const_message = "";
	    				const_length = const_message.length();
	    			}
	    		}
	    		}
	    		
	    		const_key = 110;
	    		const_work = const_message.substring(++const_index, const_index+const_state);
	    		const_action = 0;
    		}
    	}
    	
    	lookupNames = const_array;
    }
}
