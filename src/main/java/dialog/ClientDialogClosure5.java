package dialog;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import tfcomp.utils.Handler;
import tfcomp.utils.TFCompException;

class ClientDialogClosure5
implements PropertyChangeListener
{

    final ClientDialog clientDialog;

    @Override
    public void propertyChange(PropertyChangeEvent evt)
    {
        if ("Ccalibration_data_read_flash".equals(evt.getPropertyName()))
        {
            try
            {
                ClientDialog.access$600(clientDialog).dataReadyUpdate();
            }
            catch (TFCompException ex)
            {
                Handler.instance()
                .popMessage(
                ex.getMessageDescription(),
                "Problem reading calibration from flash", 
                "error");
            }
        }
    }

    ClientDialogClosure5(final ClientDialog clientDialog)
    {
        this.clientDialog = clientDialog;
    }
}
