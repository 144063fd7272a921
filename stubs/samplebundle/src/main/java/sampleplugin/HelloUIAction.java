/* Stand-in plug-in bundle (see Activator): a UI action the client loads through the bundle's factory. */
package sampleplugin;

import com.evtator.client.uisupport.application.UIAction;
import com.evtator.client.uisupport.application.UIActionController;
import com.evtator.client.uisupport.util.DialogFactory;
import com.evtator.support.xml.AXml;

import java.awt.event.ActionEvent;

public class HelloUIAction extends UIAction {

    public HelloUIAction(UIActionController controller, AXml actionXml, AXml menuItemXml) {
        super(controller, actionXml, menuItemXml);
    }

    @Override
    public void uiActionPerformed(ActionEvent event) {
        DialogFactory.showInfoDialog("Plug-in", "Action of bundle sampleplugin", getWindow().getWindowComponent());
    }
}
