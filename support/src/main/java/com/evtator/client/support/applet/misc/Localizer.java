package com.evtator.client.support.applet.misc;

import java.net.URL;
import java.text.MessageFormat;
import java.util.Locale;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Localizes string by address the resource with the class where the resource is located and the resource ID (key).
 *
 */
public class Localizer {

    private static Logger logger = Logger.getLogger(Localizer.class.getName());

    /**
     * Shared by all instances; every Localizer reloads its properties on next use after this
     * changes.
     */
    private static Locale globalLocale = new Locale("en");


    private final Class<?> clazz;
    private Locale locale;
    private Properties properties;


    public Localizer(Class<?> clazz) {
        this.clazz = clazz;
    }


    /**
     * Gets the localized string or if no message for the key and the current locale could be found, a string
     * starting and ending with "!" and containing the key and the current locale.
     *
     * @param key the key pointing to the message to return
     * @param args the message parameters, see {@link MessageFormat#format(String, Object...)}
     *
     * @return the localized message for given key (or error description of no message for key could be found)
     */
    public String getLocalizedString(String key, Object... args) {
        checkLocale();
        String value = properties.getProperty(key);
        if (value == null) {
            // A missing key yields a marked placeholder, for example "!title[en]!", instead of
            // null.
            return "!" + key + "[" + locale + "]" + "!";
        } else {
            // Without arguments the text is returned as stored, so quotes and braces are not
            // processed by MessageFormat.
            if (args == null || args.length == 0) {
                return value;
            } else {
                return MessageFormat.format(value, args);
            }
        }
    }

    private void checkLocale() {
        // Comparing with the global locale on every lookup is what makes setLocale take effect for
        // instances created earlier.
        if (properties == null || !locale.equals(globalLocale)) {
            properties = getProperties(clazz, globalLocale);
            locale = globalLocale;
        }
    }

    /**
     * Sets the default locale for ALL instances of this class.
     *
     * @param locale the default locale
     */
    public static void setLocale(Locale locale) {
        if (locale == null) {
            // fallback to default system locale.
            locale = Locale.getDefault();
        }
        globalLocale = locale;
    }


    private static Properties getProperties(Class<?> clazz, Locale locale) {
        String baseKey = "";
        // For locale de_CH this gives "_de"; the country key below gives "_de_CH".
        String languageKey = locale.getLanguage().length() > 0 ? "_" + locale.getLanguage() : null;
        String countryKey = (locale.getLanguage().length() > 0 && locale.getCountry().length() > 0)
                ? "_" + locale.getLanguage() + "_" + locale.getCountry() : null;
        // Country and variant keys need all lower parts, so a locale with a variant but no country
        // only tries the language and base files.
        String variantKey = (locale.getLanguage().length() > 0 && locale.getCountry().length() > 0 && locale.getVariant().length() > 0)
                ? "_" + locale.getLanguage() + "_" + locale.getCountry() + "_" + locale.getVariant() : null;

        // search from most specific to least specific, stop if properties found
        Properties properties = getProperties(clazz, variantKey);
        if (properties == null) {
            properties = getProperties(clazz, countryKey);
        }
        if (properties == null) {
            properties = getProperties(clazz, languageKey);
        }
        if (properties == null) {
            // fallback
            properties = getProperties(clazz, baseKey);
        }
        // An empty Properties is cached, so every key then returns the placeholder text, and no
        // reload happens until the locale changes.
        if (properties == null) {
            logger.warning("Unable to load properties for class " + clazz + " (locale:" + locale + ")");
            properties = new Properties();
        }

        return properties;
    }


    private static Properties getProperties(Class<?> clazz, String key) {
        if (key == null) {
            return null;
        }
        // The file is resolved relative to the class's package, for example
        // "Localizer_de.properties" next to Localizer.
        String resource = clazz.getSimpleName() + key + ".properties";

        URL url = clazz.getResource(resource);
        if (url == null) {
            // not found
            return null;
        }
        try {
            Properties properties = new Properties();
            // The stream from openStream is not closed here.
            properties.load(url.openStream());
            logger.info("Loaded properties for resource '" + resource + "'");
            return properties;
        } catch (Exception e) {
            e.printStackTrace();
            logger.log(Level.WARNING, "Error loading properties from " + resource);
            return null;
        }
    }
}
