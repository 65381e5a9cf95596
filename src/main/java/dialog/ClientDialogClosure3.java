package dialog;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import procimg.SpectrometerImage;

class ClientDialogClosure3
implements PropertyChangeListener
{

    final SpectrometerImage spec;
    final ClientDialog clientDialog;

    @Override
    public void propertyChange(PropertyChangeEvent evt)
    {
        if(null == evt.getPropertyName())
        {
            return;
        }
        switch(evt.getPropertyName())
        {
        case "data_ready_property":
            int code = ((Integer)evt.getNewValue()).intValue();
            switch(code)
            {
            case 4:
            case 6:
            case 8:
            case 10:
            case 15:
            case 34:
                ClientDialog.access$200(clientDialog).getMesConditionsPanel().readValue(code);
                break;

            default:
                break;

            case 50:
            case 51:
                if (ClientDialog.access$300(clientDialog) != null)
                {
                    ClientDialog.access$300(clientDialog).saveCurrentValues();
                }
                break;

            case 0:
                ClientDialog.access$100(clientDialog).getFPGA().readData();
                break;
            }
            break;
        case "spectrometer_data_ready":
            if (!ClientDialog.access$400(clientDialog).isContinuosMeasurement())
            {
                ClientDialog.access$500().debug("Getting data from Spectrometer Image");
                float data[] = spec.getSpectrum();
                ClientDialog.access$500().debug("Got data from Spectrometer Image");
                ClientDialog.access$500().debug("Updating results");
                ClientDialog.access$400(clientDialog).updateResults(data, 0, true);
            }
            break;
        case "error_message":
        default:
        break;
        }
    }


    ClientDialogClosure3(final ClientDialog clientDialog, final SpectrometerImage image)
    {
        this.clientDialog = clientDialog;
        spec = image;
    }
}
