package com.evtator.client.javaclient;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.util.HashSet;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Checks the start-up resources against what the client reads from them: the app-def's action
 * and window classes must exist and each menu item must name a defined action (a missing class or
 * key only shows up as a silently dropped menu item), and the images it names must be there.
 */
public class StartupResourcesTest {

    @Test
    public void appDefNamesExistingClassesAndDefinedActions() throws Exception {
        Document doc;
        // The leading slash looks the resource up from the classpath root.
        try (InputStream in = getClass().getResourceAsStream("/javaclient-app-def.xml")) {
            doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
        }
        Set<String> keys = new HashSet<>();
        NodeList actions = doc.getElementsByTagName("action");
        for (int i = 0; i < actions.getLength(); i++) {
            Element action = (Element) actions.item(i);
            // add returns false on a repeat. A missing key reads as "", so two actions without a
            // key also fail here.
            assertTrue("duplicate action key " + action.getAttribute("key"), keys.add(action.getAttribute("key")));
            for (String attr : new String[] {"class", "window-class"}) {
                String cls = action.getAttribute(attr);
                if (!cls.isEmpty()) {
                    // Only dots are replaced, so a nested class named with "$", or a class outside
                    // this module's src/main/java, finds no file. The path is relative to the
                    // working directory.
                    assertTrue("no class " + cls, new File("src/main/java", cls.replace('.', '/') + ".java").isFile());
                }
            }
        }
        NodeList items = doc.getElementsByTagName("menuitem");
        for (int i = 0; i < items.getLength(); i++) {
            String key = ((Element) items.item(i)).getAttribute("action");
            // An item with neither an action nor a type fails below.
            if (key.isEmpty() && ((Element) items.item(i)).hasAttribute("type")) {
                continue; // a separator, a typed menu or group
            }
            assertTrue("menu item without action " + key, keys.contains(key));
        }
        NodeList icons = doc.getElementsByTagName("icon");
        // Without this check, an app-def with no icons would pass the loop with nothing checked.
        assertTrue(icons.getLength() > 0);
        for (int i = 0; i < icons.getLength(); i++) {
            String icon = ((Element) icons.item(i)).getAttribute("resource");
            assertTrue("no icon " + icon, getClass().getResource("/" + icon) != null);
        }
        assertTrue(getClass().getResource("/com/evtator/client/javaclient/res/SplashScreenClient.png") != null);
    }
}
