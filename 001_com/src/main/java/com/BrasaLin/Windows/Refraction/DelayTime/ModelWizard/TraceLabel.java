/*
 * Builds the display text for a trace at the DelayModel's current cell position. toString takes
 * the shot branch or the receiver branch depending on that position. When the index falls within
 * the model's count, it formats the trace value with a lookup format string, appends the integer
 * from the trace, and joins the parts with lookup separators. An out-of-range position yields the
 * bare source name, and any exception yields the first lookup entry.
 */
package com.BrasaLin.Windows.Refraction.DelayTime.ModelWizard;

import com.SoldeBex.Shared.ExceptionMonitor;

public class TraceLabel {
    TraceDataModel trace;
    NodeType source;
    DelayModel context;

    /**
     * The source is copied from the trace at construction, so the trace must already have its
     * source set, which both TraceDataModel constructors do before creating their label.
     */
    public TraceLabel(TraceDataModel nTrace,DelayModel context){
      this.context = context;
      this.trace = nTrace;
      source = trace.getSource();
    }

    public TraceDataModel getTrace(){
        return this.trace;
    }

    @Override
    public String toString() {
      try{
        
        CellPosition position = context.getPosition();
        
        if(position.isShot){
          int shotCount = context.getShotCount();
          // Negative indices and indices at or past the shot count skip formatting and return only
          // the source name.
          if(position.index >= 0 && position.index < shotCount){
            double valueAt = trace.shotValueAt(position.index);
            int shotInt = trace.shotIntAt(position.index);
            String oString = source.toString();
            // The shot and receiver branches use different format entries and different
            // separators, so each kind of position can be labelled differently.
            String sAt = String.format(lookupNames[5], valueAt);
            String gIndex = Integer.toString(shotInt);
            oString = oString + lookupNames[3] + sAt+lookupNames[4] + gIndex;
            return oString;
          }else{
            return source.toString();
          }
        }else{
          int recCount = context.getReceiverCount();
          // The receiver index is checked against the receiver count, not the shot count.
          if(position.index >= 0 && position.index < recCount){
            double valueAt = trace.receiverValueAt(position.index);
            int recInt = trace.receiverIntAt(position.index);
            String oString = source.toString();
            String sAt = String.format(lookupNames[6], valueAt);
            String gIndex = Integer.toString(recInt);
            oString = oString + lookupNames[1] + sAt+lookupNames[2] + gIndex;
            return oString;
          }else{
            return source.toString();
          }
        }
                
        

      }catch(Exception e){ExceptionMonitor.add(e);}

      // Reached only when an exception is thrown above; the exception is reported to
      // ExceptionMonitor before this return.
      return lookupNames[0];
    }



    private static final String[] lookupNames;
    // Decodes the lookup strings.
    static{

    	// The array has seven slots, one for each lookup index from 0 to 6 used by toString.
    	final String[] const_array = new String[4+3];
    	int const_ptr = 0;
    	String const_message = "";
    	int const_length = const_message.length();
    	int const_index = -1;
    	int const_state = 5;
    	
    	const_init: for(;const_length > 0;){
    		int const_key = 14;
    		String const_work = const_message.substring(++const_index, const_index+const_state);
    		int const_action = -1;
    		
    		for(;;){
	    		String const_value;
	    		char[] characters = const_work.toCharArray();
	    		
	    		for(int i=0,n=characters.length; i < n; i++){
	    			int const_mask;
	    			switch(i%7){
	    			case 0:{ const_mask = 86; break; }
	    			case 1:{ const_mask = 41; break; }
	    			case 2:{ const_mask = 80; break; }
	    			case 3:{ const_mask = 48; break; }
	    			case 4:{ const_mask = 25; break; }
	    			case 5:{ const_mask = 32; break; }
	    			default:{ const_mask = 42; }
	    			}
	    			// The same XOR scheme as in TraceDataModel, but with this class's own key and
	    			// mask values.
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
	    				const_index = -1;
	    				const_state = 4;
	    				const_message = "";
	    				const_length = const_message.length();
	    			}
	    		}
	    		}
	    		
	    		const_key = 124;
	    		const_work = const_message.substring(++const_index, const_index+const_state);
	    		const_action = 0;
    		}
    	}
    	
    	lookupNames = const_array;
    }
}
