/* Stand-in plug-in bundle (see Activator): a dockable component the client loads through the bundle's factory. */
package sampleplugin;

import com.evtator.client.uisupport.docking.AbstractDockableComponent;

import javax.swing.JLabel;

public class HelloComponent extends AbstractDockableComponent {

    public HelloComponent() {
        super(new JLabel("Component of bundle sampleplugin", JLabel.CENTER));
    }
}
