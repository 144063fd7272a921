package com.evtator.client.support.application.osgi.impl;

import com.evtator.client.support.application.AbstractApplication;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.application.osgi.EvtatorBundlePeer;
import com.evtator.client.support.application.osgi.EvtatorBundleService;
import com.evtator.client.support.application.osgi.OSGiBundle;
import com.evtator.support.xml.AXml;

import java.util.Collections;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.osgi.framework.Bundle;

/**
 * Adapts a bundle and its EvtatorBundleService. init loads the raw fragments once and merges them
 * into the application and session. init first merges the bundle's strings into the session's,
 * then appends the localized app-def fragment to a copy of the application definition and the
 * dialog fragment to a copy of the session's dialog definitions. The XML getters return fresh
 * localized deep copies, so the stored raw fragments keep their ${...} tokens and can be localized
 * again after a locale change. Localized strings are cached per locale in an atomic reference.
 */
final class EvtatorBundlePeerImpl implements EvtatorBundlePeer {
	private static final Logger logger = Logger.getLogger(EvtatorBundlePeerImpl.class.getName());

	private final OSGiBundleImpl bundle;
	private final EvtatorBundleService bundleService;

	/**
	 * Raw fragments as returned by the service, possibly null; they stay null until init runs.
	 */
	private AXml appDefXml;
	private AXml dialogsXml;
	/**
	 * Holds the last loaded strings together with their locale. A call under a different locale
	 * reloads and replaces the pair.
	 */
	private AtomicReference<LocalizedProperties> localizedProperties = new AtomicReference<>();

	private static final class LocalizedProperties {
		public final Locale locale;
		public final Map<String, String> properties;
		LocalizedProperties(Locale locale, Map<String, String> properties) {
			this.locale = locale;
			this.properties = properties;
		}
	}

	public EvtatorBundlePeerImpl(Bundle bundle, EvtatorBundleService service) {
		if (bundle == null)
			throw new NullPointerException("No bundle");
		if (service == null)
			throw new NullPointerException("No EvtatorBundleService");
		this.bundle = new OSGiBundleImpl(bundle);
		this.bundleService = service;
    }

	void init() throws Exception {
		AbstractApplication application = AbstractApplication.getInstance();
		ApplicationSession session = ApplicationSession.getSession();
		appDefXml = this.bundleService.getAppDefFragment();
		dialogsXml = this.bundleService.getDialogsFragment();
		// Bundle entries are put first and session entries second, so the session wins on a
		// duplicate key. With bundle title=A and session title=B, the merged value is B.
		Map<String, String> bundleProperties = this.getLocalizedStrings();
		if (!bundleProperties.isEmpty()) {
			logger.info("found localized properties for bundle " + bundle);
			Properties newProperties = new Properties();
			newProperties.putAll(bundleProperties);
			newProperties.putAll(session.getLocalizedStrings());
			session.setLocalizedStrings(newProperties);
		}
		else {
			logger.warning("No localized properties found in bundle " + bundle);
		}

		// use method getAppDefXml() here as it applies localized strings
		AXml appDefFragmentXml = this.getAppDefXml();
		if (appDefFragmentXml != null && application.getAppDefXml() != null) {
			// Deep copy, because appendChildren mutates the tree; the application's current
			// definition is only replaced through setApplicationDef. The step is skipped when
			// either tree is null.
			AXml appDefXml = application.getAppDefXml().cloneMutableDeep();
			appDefXml.appendChildren(appDefFragmentXml);
			application.setApplicationDef(appDefXml);
		}

		// use method getDialogsXml() here as it applies localized strings
		AXml dialogsFragmentXml = this.getDialogsXml();
		if (dialogsFragmentXml != null && session.getDialogDefinitionXml() != null) {
			// Same copy-then-replace pattern for the dialogs. updateUIProperties sees the merged
			// tree before the session stores it.
			AXml xml = session.getDialogDefinitionXml().cloneMutableDeep();
			xml.appendChildren(dialogsFragmentXml);
			application.updateUIProperties(xml);
			session.setDialogDefinitionXml(xml);
		}
	}

	@Override
    public OSGiBundle getBundle() {
    	return bundle;
    }

	@Override
	public AXml getAppDefXml() {
		if (appDefXml == null)
			return null;
		ApplicationSession session = ApplicationSession.getSession();
		AXml xml = appDefXml.cloneMutableDeep();
		// Session strings are applied first and bundle strings second. A token found in both is
		// filled from the session map, and tokens known only to the bundle are then filled from
		// its own map.
		xml.replaceTokens(session.getLocalizedStrings(), "${", "}", null);
		Map<String, String> properties = this.getLocalizedStrings();
		xml.replaceTokens(properties, "${", "}", null);
		return xml;
	}

	@Override
	public AXml getDialogsXml() {
		if (dialogsXml == null)
			return null;
		AXml xml = dialogsXml.cloneMutableDeep();
		xml.replaceTokens(ApplicationSession.getSession().getLocalizedStrings(), "${", "}", null);
		Map<String, String> properties = this.getLocalizedStrings();
		xml.replaceTokens(properties, "${", "}", null);
		return xml;
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	@Override
	public Map<String, String> getLocalizedStrings() {
		Locale currentLocale = ApplicationSession.getSession().getLocale();
		LocalizedProperties cachedProps = localizedProperties.get();
		// Cache hit requires Locale.equals on the stored locale, so a language switch in the
		// session forces a reload.
		if (cachedProps != null && cachedProps.locale.equals(currentLocale))
			return cachedProps.properties;

	    try {
			Properties props = bundleService.getLocalizedProperties();
			// A null result (no file found) is not cached, so each later call asks the service
			// again and returns the empty map. A read failure is logged and also yields the empty
			// map.
			if (props != null) {
				// Raw types are needed because Properties is a Map of Object to Object. The
				// unmodifiable view stops callers from changing the cached strings.
				Map result = Collections.unmodifiableMap(props);
				localizedProperties.set(new LocalizedProperties(currentLocale, result));
				return result;
			}
		}
	    catch (Exception e) {
	    	logger.log(Level.WARNING, "Cannot read properties file from bundle", e);
		}

	    return Collections.emptyMap();
    }
}
