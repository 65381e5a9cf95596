package dialog;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import tfcomp.utils.Handler;
import tfcomp.utils.TFCompException;

class ClientDialogClosure4
implements PropertyChangeListener
{

    final ClientDialog clientDialog;

    @Override
    public void propertyChange(PropertyChangeEvent evt)
    {
        if ("flash_ready_property".equals(evt.getPropertyName()))
        {
            try
            {
                ClientDialog.access$100(clientDialog).readData();
            }
            catch (TFCompException tf)
            {
                Handler.instance().popMessage(tf.getMessageDescription(),
                                              "Problem reading flash", "error");
            }
        }
        else if ("Firmware_ready".equals(evt.getPropertyName()))
        {
            ClientDialog.access$100(clientDialog).FPGAVersionReady();
        }
    }

    ClientDialogClosure4(final ClientDialog clientDialog)
    {
        this.clientDialog = clientDialog;
    }

}
