/*
 * Stand-in for a plug-in bundle the server hands to the client (client.osgi.load-osgi-bundles):
 * its activator registers the client's default bundle service and factories for its own classes.
 */
package sampleplugin;

import com.evtator.client.support.application.osgi.DefaultEvtatorBundleService;
import com.evtator.client.support.application.osgi.EvtatorBundleService;
import com.evtator.client.uisupport.application.osgi.DefaultDockableComponentFactoryImpl;
import com.evtator.client.uisupport.application.osgi.DefaultUIActionFactoryImpl;
import com.evtator.client.uisupport.application.osgi.DockableComponentFactory;
import com.evtator.client.uisupport.application.osgi.UIActionFactory;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

public class Activator implements BundleActivator {

    @Override
    public void start(BundleContext context) {
        ClassLoader classLoader = getClass().getClassLoader();
        context.registerService(EvtatorBundleService.class, new DefaultEvtatorBundleService(context), null);
        context.registerService(UIActionFactory.class, new DefaultUIActionFactoryImpl("sampleplugin.", classLoader), null);
        context.registerService(DockableComponentFactory.class, new DefaultDockableComponentFactoryImpl("sampleplugin.", classLoader), null);
    }

    @Override
    public void stop(BundleContext context) {
    }
}
