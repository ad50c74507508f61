/*
 * Applies a linear moveout at a chosen velocity to an ensemble, with an optional zero-mean variant
 * and a fixed-datum option. Swing widgets are built lazily by editorWidget or buildLayout and
 * share one layout, slider and set of check boxes. Widget and check-box events copy their state
 * into the inherited parameters and broadcast a change. work reads the velocity and options from
 * parameters, calls Tools_Ensemble, keeps the ensemble as the single output, and updates a flag
 * code shared with StackMoveoutWorker through RefractionSession. Every label, key and message is
 * taken from the STRINGS table built in the static initializer.
 */
package com.BrasaLin.Ensemble.Worker.Moveout;

import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.Tools_Ensemble;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Base;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Tools.Tools_FontChanger;
import com.SoldeBex.Windows.Parameter.IParameterWidgetListener;
import com.SoldeBex.Windows.Parameter.SliderWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Refraction.RefractionSession;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;

public class LinearMoveoutWorker
        extends EnsembleWorker_Base
        implements
        IParameterWidgetListener,
        ActionListener
{
   // input
   protected Ensemble ensemble = null;

   protected float[]              samples = null;

   // ui
   protected LinearLayoutWidget   layout;
   /**
    * Fixed-datum option; created by whichever layout builder runs first, and read in
    * getParametersFromWidget.
    */
   protected JCheckBox checkBox;
   protected JCheckBox zeroMeanCheckBox;




   protected SliderWidget         slider;
   /**
    * Added only by buildLayout; actionPerformed compares sources only with checkBox and
    * zeroMeanCheckBox, so events from this box change nothing.
    */
   protected JCheckBox            placeholderCheckBox;

   /**
    * Indexed by position throughout the class; entries are filled in the order their chunks are
    * decoded.
    */
   private static final String[] STRINGS;

   // decodes the string table used by this worker
   static
   {
      String[] table = new String[25];
      int count = 0;
      String encoded = "";
      int encodedLength = "".length();
      // Length of the first chunk only; each later chunk's length is the character just before it
      // in encoded.
      char chunkLength = '\b';
      int key = 99;
      int position = -1;
      boolean secondPass = false;
      // Each turn of the loop takes one chunk from the current encoded string and turns it into
      // one table entry.
      while (encodedLength > 0)
      {
         // Starting at -1 makes the first chunk begin at 0; later this step skips the length
         // character, e.g. after an 8-char chunk position is 8, the length is read there, and the
         // next chunk starts at 9.
         position++;
         char[] chars = encoded.substring(position, position + chunkLength).toCharArray();
         for (int j = 0; j < chars.length; j++)
         {
            int mask;
            // The mask repeats every 7 characters of a chunk, and each character is XORed with key
            // ^ mask; for j = 9, 9 % 7 = 2 gives mask 100, and 99 ^ 100 = 7.
            switch (j % 7)
            {
               case 0:
                  mask = 38;
                  break;
               case 1:
                  mask = 120;
                  break;
               case 2:
                  mask = 100;
                  break;
               case 3:
                  mask = 109;
                  break;
               case 4:
                  mask = 55;
                  break;
               case 5:
                  mask = 79;
                  break;
               default:
                  mask = 95;
                  break;
            }
            chars[j] = (char) (chars[j] ^ (key ^ mask));
         }
         // Interning lets equal entries share one instance; count only grows, so entries keep
         // decoding order.
         table[count++] = new String(chars).intern();
         if ((position += chunkLength) < encodedLength)
         {
            chunkLength = encoded.charAt(position);
            continue;
         }
         // When the first string runs out, a second pass starts with key 89 and a first chunk
         // length of 20; running out again ends the loop.
         if (secondPass)
         {
            break;
         }
         secondPass = true;
         encoded = "";
         encodedLength = "".length();
         chunkLength = '\u0014';
         key = 89;
         position = -1;
      }
      STRINGS = table;
   }


   // ================================
   //  CONSTRUCTOR
   // ================================

   public LinearMoveoutWorker()
   {
      try
      {
         title = STRINGS[4];
         // This assignment replaces the previous one, so title ends as STRINGS[9].
         title = STRINGS[9];

         enabled = true;


         description = STRINGS[24];
      }
      catch(Exception ex)
      {
         // Failures are recorded instead of thrown, so construction always completes.
         ExceptionMonitor.add(ex);
      }
   }


   // ================================
   //  REQUIRED GENERIC CODE
   // ================================

   @Override
   public String uniqueID()
   {
      return STRINGS[12];
   }


   // ================================
   //  INTERFACE IMPLEMENTATIONS
   // ================================


   // IParameterWidgetListener
   @Override
   public void handleParameterWidgetChanged(Object src)
   {
      try
      {
         // Slider changes arrive here; parameters are refreshed before the broadcast so listeners
         // read current values.
         getParametersFromWidget();
         broadcast(this, STRINGS[18]);
      }
      catch(Exception ex)
      {
         ExceptionMonitor.add(ex);
      }
   }

   // ActionListener
   @Override
   public void actionPerformed(ActionEvent e)
   {
      try
      {
         // Both check boxes take the same path, so either change refreshes all parameters at once.
         if (e.getSource() == checkBox)
         {
            getParametersFromWidget();
            broadcast(this, STRINGS[0]);

         }

         if (e.getSource() == zeroMeanCheckBox)
         {
            getParametersFromWidget();
            broadcast(this, STRINGS[0]);
         }

      }
      catch(Exception ex)
      {
         ExceptionMonitor.add(ex);
      }
   }

   @Override
   public void getParametersFromWidget()
   {
      try
      {
         // Before a layout builder has run, the widget fields are null and nothing is stored;
         // checkBox and zeroMeanCheckBox are created in the same block as slider.
         if (layout == null)
         {
            return;
         }

         if (slider == null)
         {
            return;
         }

         parameters.double_put(STRINGS[15], slider.getDoubleValue());
         parameters.bool_put(STRINGS[8], zeroMeanCheckBox.isSelected());

         parameters.bool_put(STRINGS[22], checkBox.isSelected());
      }
      catch(Exception ex)
      {
         ExceptionMonitor.add(ex);
      }
   }


   @Override
   public boolean hasEditorWidget()
   {
      return true;
   }

   @Override
   public JComponent editorWidget() throws Exception
   {
      try
      {
         // Built only once; editorWidget and buildLayout share the layout field, so whichever is
         // called first decides its contents and later calls return it unchanged.
         if (layout == null)
         {
            layout = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 0, null);

            // The slider defaults to 2000 when the key is unset, whereas work defaults to 0.
            double velocity = parameters.double_get(STRINGS[24], 2000.0);
            boolean zeroMeanIsSelected = parameters.bool_get(STRINGS[19], false);
            boolean datumIsFixed = parameters.bool_get(STRINGS[5], false);

            slider = new SliderWidget(this, null, STRINGS[14], 0, velocity, 100.0, 30000.0);
            slider.setRangeLocked(false);

            checkBox = new JCheckBox(STRINGS[21]);
            checkBox.setSelected(datumIsFixed);
            checkBox.addActionListener(this);

            layout.addComponent(checkBox, 0);
            Tools_FontChanger.changeSizeOfFont(slider, -1, null, true);
            layout.addComponent(slider, 0);

            layout.createGapLabel(20);
            layout.addComponent(new JLabel(STRINGS[16]), 0);

            zeroMeanCheckBox = new JCheckBox(STRINGS[3]);
            zeroMeanCheckBox.setSelected(zeroMeanIsSelected);
            zeroMeanCheckBox.addActionListener(this);
            layout.addComponent(zeroMeanCheckBox, 0);


            layout.addStretch(10);
         }

         return layout;
      }
      catch(Exception ex)
      {
         ExceptionMonitor.add(ex);
         // Recorded and then rethrown so the caller still sees the failure.
         throw ex;
      }
   }

   /**
    * Widgets are never reloaded here, so they keep their values for the life of the layout.
    */
   @Override
   public void reloadEditorWidgetFromParams()
   {
   }


   /**
    * Same widgets as editorWidget, plus placeholderCheckBox at the top and without the gap label.
    */
   public JComponent buildLayout(boolean includeStageName) throws Exception
   {
      try
      {
         if (layout == null)
         {
            layout = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 0, null);

            double velocity = parameters.double_get(STRINGS[24], 2000.0);
            boolean zeroMeanIsSelected = parameters.bool_get(STRINGS[19], false);
            boolean datumIsFixed = parameters.bool_get(STRINGS[5], false);

            slider = new SliderWidget(this, null, STRINGS[6], 0, velocity, 100.0, 30000.0);
            slider.setRangeLocked(false);
            Tools_FontChanger.changeSizeOfFont(slider, -1, null, true);


            placeholderCheckBox = new JCheckBox(STRINGS[23]);
            placeholderCheckBox.setSelected(false);
            placeholderCheckBox.addActionListener(this);


            checkBox = new JCheckBox(STRINGS[7]);
            checkBox.setSelected(datumIsFixed);
            checkBox.addActionListener(this);


            layout.addComponent(placeholderCheckBox, 0);

            layout.addComponent(checkBox, 0);
            layout.addComponent(slider, 0);


            layout.addComponent(new JLabel(STRINGS[2]), 0);

            zeroMeanCheckBox = new JCheckBox(STRINGS[1]);
            zeroMeanCheckBox.setSelected(zeroMeanIsSelected);
            zeroMeanCheckBox.addActionListener(this);
            layout.addComponent(zeroMeanCheckBox, 0);


            layout.addStretch(10);
         }

         return layout;
      }
      catch(Exception ex)
      {
         ExceptionMonitor.add(ex);
         throw ex;
      }

   }


   protected void work(Ensemble ensemble) throws Exception
   {
      // Read before the try block so the flag update at the end can use it whether or not the
      // moveout fails.
      int value = StackMoveoutWorker.getFlagCode();
      try
      {
         this.ensemble = ensemble;

         boolean datumIsFixed = parameters.bool_get(STRINGS[5], false);

         boolean isActive = parameters.bool_get(STRINGS[10], true);
         // Returning inside the try block also skips the flag update at the end; the ensemble has
         // already been stored, so outputValid is true.
         if ( !isActive )
         {
            return;
         }

         double velocity = parameters.double_get(STRINGS[24], 0.0);
         boolean zeroMeanIsChecked = parameters.bool_get(STRINGS[19], false);

         // A magnitude under 0.001, including the default 0 when the key is unset, marks the work
         // as failed; this early return also skips the flag update.
         if ( Math.abs(velocity) < 0.001 )
         {
            workSucceeded = false;
            statusMessage = STRINGS[13];
            return;
         }

         boolean success = false;

         if (zeroMeanIsChecked) {

            success = Tools_Ensemble.applyLinearMoveout_ZeroMean(ensemble, velocity, datumIsFixed);
            // With a non-zero flag code, the plain linear moveout is applied after the zero-mean
            // one, and its result replaces success.
            if (value != 0) {
               success = Tools_Ensemble.applyLinearMoveout(ensemble, velocity, datumIsFixed);
            }

         }
         else {
            success = Tools_Ensemble.applyLinearMoveout(ensemble, velocity, datumIsFixed);
         }

         // Tools_Ensemble reports failure through its return value, turned here into a failed
         // status with a fixed message.
         if (!success) {
            workSucceeded = false;
            statusMessage = STRINGS[20];
         }

      }
      catch(Exception ex)
      {
         ExceptionMonitor.add(ex);
         workSucceeded = false;
         // The exception's message becomes the status; execution continues to the flag update
         // below.
         statusMessage = ex.getMessage();
      }

      // When RefractionSession holds flags, the code read at the start is incremented and stored
      // back, e.g. 0 becomes 1, so later zero-mean runs take the extra pass.
      if (RefractionSession.getFlags() != null ) {
         value++;
         StackMoveoutWorker.setFlag(value);
      }
   }

   @Override
   public int outputCount()
   {
      return 1;
   }

   @Override
   public boolean outputValid(int i) throws Exception
   {
      try
      {
         if (i != 0)
         {
            return false;
         }
         // True once work has been called with a non-null ensemble, even if the moveout failed or
         // was skipped.
         return ensemble != null;
      }
      catch(Exception ex)
      {
         throw ex;
      }
   }

   @Override
   public String outputName(int i) throws Exception
   {
      try
      {
         if (i == 0)
         {
            return STRINGS[11];
         }
      }
      catch(Exception ex)
      {
         throw ex;
      }

      // Any index other than 0 gets this fallback name.
      return STRINGS[17];
   }

   @Override
   public Ensemble output(int i) throws Exception
   {
      try
      {
         if (i == 0)
         {
            // Returns the same ensemble object work received.
            return this.ensemble;
         }
         else
         {
            return null;
         }
      }
      catch(Exception ex)
      {
         throw ex;
      }
   }


}
