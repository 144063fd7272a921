package com.evtator.client.support.application.osgi;

import com.evtator.support.xml.AXml;

/**
 * Abstract handle to the running framework. The one current instance is published through a
 * volatile static, so readers on any thread see the latest set or cleared value.
 */
public abstract class OSGiFramework {

	protected static volatile OSGiFramework currentFramework;

	public static OSGiFramework getFramework() {
		return currentFramework;
	}

	public abstract Object getFrameworkImpl();
	public abstract Iterable<OSGiBundle> getBundles();
	public abstract OSGiBundle getBundle(long bundleId);
	public abstract AXml getDebugInfo();
	public abstract ServiceLocator createServiceLocator();

	/**
	 * Loads the implementation reflectively by class name, so this package has no compile-time
	 * link to it. Any loading failure is wrapped in a RuntimeException.
	 */
	public static Extender getExtender() {
		try {
			return (Extender)Class.forName("com.evtator.client.support.application.osgi.impl.ExtenderImpl").newInstance();
		}
		catch (InstantiationException | IllegalAccessException
				| ClassNotFoundException e) {
			throw new RuntimeException(e);
		}
	}
}
