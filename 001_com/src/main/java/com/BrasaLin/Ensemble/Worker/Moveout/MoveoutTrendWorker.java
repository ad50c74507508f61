package com.BrasaLin.Ensemble.Worker.Moveout;

import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Base;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.Messenger;
import com.SoldeBex.Windows.Parameter.IParameterWidgetListener;
import com.SoldeBex.Windows.Parameter.SliderWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Refraction.RefractionSession;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBox;
import javax.swing.JComponent;

public class MoveoutTrendWorker
        extends EnsembleWorker_Base
        implements
        IParameterWidgetListener,
        Messenger.Listener,
        ActionListener
{
   // input
   protected Ensemble ensemble = null;

   protected float[]              samples = null;

   // ui
   protected LinearLayoutWidget   layout;
   protected JCheckBox            trendCheckBox;
   protected SliderWidget         trendSlider;

   private static final String[] STRINGS;

   // decodes the string table used by this worker
   static
   {
      String[] table = new String[10];
      int count = 0;
      String encoded = "";
      int encodedLength = "".length();
      char chunkLength = '\u0005';
      int key = 56;
      int position = -1;
      boolean secondPass = false;
      while (encodedLength > 0)
      {
         position++;
         char[] chars = encoded.substring(position, position + chunkLength).toCharArray();
         for (int j = 0; j < chars.length; j++)
         {
            int mask;
            switch (j % 7)
            {
               case 0:
                  mask = 30;
                  break;
               case 1:
                  mask = 63;
                  break;
               case 2:
                  mask = 51;
                  break;
               case 3:
                  mask = 44;
                  break;
               case 4:
                  mask = 122;
                  break;
               case 5:
                  mask = 72;
                  break;
               default:
                  mask = 66;
                  break;
            }
            chars[j] = (char) (chars[j] ^ (key ^ mask));
         }
         table[count++] = new String(chars).intern();
         if ((position += chunkLength) < encodedLength)
         {
            chunkLength = encoded.charAt(position);
            continue;
         }
         if (secondPass)
         {
            break;
         }
         secondPass = true;
         encoded = "";
         encodedLength = "".length();
         chunkLength = '\b';
         key = 96;
         position = -1;
      }
      STRINGS = table;
   }


   // ================================
   //  CONSTRUCTOR
   // ================================

   public MoveoutTrendWorker()
   {
      try
      {
         title = STRINGS[4];
         title = STRINGS[1];

         editable = true;

         enabled = true;

         description = STRINGS[2];
      }
      catch(Exception ex)
      {
         ExceptionMonitor.add(ex);
      }
   }


   // ================================
   //  REQUIRED GENERIC CODE
   // ================================

   @Override
   public String uniqueID()
   {
      return STRINGS[3];
   }

   @Override
   public void handleMessenger(Messenger.Message message, Object src, Object params)
   {
      try
      {
         if (message == Messenger.Message.MoveoutTrendModified)
         {
            broadcast(MoveoutTrendWorker.this, STRINGS[9]);
         }


      }
      catch(Exception ex)
      {
         ExceptionMonitor.add(ex);
      }
   }


   // ================================
   //  INTERFACE IMPLEMENTATIONS
   // ================================


   // IParameterWidgetListener
   @Override
   public void handleParameterWidgetChanged(Object src)
   {
   }


   // ActionListener
   @Override
   public void actionPerformed(ActionEvent e)
   {
      try
      {
         if (e.getSource() == trendCheckBox)
         {
            getParametersFromWidget();
            broadcast(this, STRINGS[8]);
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
         if (layout == null)
         {
            return;
         }

         if (trendCheckBox != null)
         {
            parameters.bool_put(STRINGS[6], trendCheckBox.isSelected());
         }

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
         if (layout == null)
         {
            layout = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 0, null);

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

   @Override
   public void reloadEditorWidgetFromParams()
   {
   }


   protected void work(Ensemble ensemble) throws Exception
   {
      int flagValue = StackMoveoutWorker.getFlagCode();
      try
      {
         this.ensemble = ensemble;

         parameters.bool_get(STRINGS[5], false);
         RefractionSession.getInstance().getMoveoutTrend().applyTimeShift(this.ensemble, true);


      }
      catch(Exception ex)
      {
         ExceptionMonitor.add(ex);
         workSucceeded = false;
         statusMessage = ex.getMessage();
      }

      if (flagValue == 0)
      {
         RefractionSession.setFlags(new int[2]);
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
            return STRINGS[7];
         }
      }
      catch(Exception ex)
      {
         throw ex;
      }

      return STRINGS[0];
   }

   @Override
   public Ensemble output(int i) throws Exception
   {
      try
      {
         if (i == 0)
         {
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
