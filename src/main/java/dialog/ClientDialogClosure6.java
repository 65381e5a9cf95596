package dialog;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import procimg.TriggerImage;

import tfcomp.utils.Handler;

class ClientDialogClosure6
implements PropertyChangeListener
{

    final TriggerImage trigger;
    final ClientDialog clientDialog;

    @Override
    public void propertyChange(PropertyChangeEvent evt)
    {
        String propName = evt.getPropertyName();
        int funcNum = trigger.getFunctionNum(propName);
        switch(funcNum)
        {
        case 28:
            ClientDialog.access$200(clientDialog).getTriggerPanel().setValues(funcNum);
            break;

        case 61:
        case 63:
            ClientDialog.access$200(clientDialog).getAuxPanel().getStrobePanel().setValues(funcNum);
            break;

        default:
            break;

        case -1: 
            String msg[] = { trigger.getErrorMessage() };
            Handler.instance().popMessage(msg, "Command failed", "warning");
            break;
        }
    }

    ClientDialogClosure6(final ClientDialog clientDialog, final TriggerImage image)
    {
        this.clientDialog = clientDialog;
        trigger = image;
    }
}
