/*
 * Offers a password change that is enabled only while the session is online. A connection
 * listener, registered in the constructor and removed in dispose, keeps the enabled state current.
 * On execution, the host's authentication method chooses the path: internal authentication runs a
 * ChangePasswordAction through ActionManager, owned by the window. External authentication opens
 * the browser at a URL pattern from the user preferences, with placeholders filled in from the
 * Keycloak configuration that the server returns. isPassWordExpiredError is a static helper that
 * inspects an action's last exception.
 */
package com.evtator.client.uisupport.actions;

import com.evtator.client.support.action.Action;
import com.evtator.client.support.action.ActionManager;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.application.ChangePasswordAction;
import com.evtator.client.support.application.ConnectionListener;
import com.evtator.client.support.application.ConnectionObservable;
import com.evtator.client.support.rmi.PasswordExpiredException;
import com.evtator.client.uisupport.application.AppWindow;
import com.evtator.client.uisupport.application.UIAction;
import com.evtator.support.xml.AXml;

import java.awt.Desktop;
import java.awt.event.ActionEvent;
import java.net.URI;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.IOUtils;
import org.keycloak.adapters.KeycloakDeployment;
import org.keycloak.adapters.KeycloakDeploymentBuilder;

public class ChangePasswordUIAction extends UIAction {

    /**
     * Literal tokens in the configured URL pattern, replaced with the Keycloak base URL and realm.
     */
    private static final String PLACEHOLDER_AUTH_SERVER_BASE_URL = "{authServerBaseUrl}";
    private static final String PLACEHOLDER_REALM = "{realm}";

    private final ConnectionObservable connectionObservable;
    private final ConnectionObserver connectionObserver;

    public ChangePasswordUIAction(ApplicationSession appSession, AppWindow window, AXml actionXml) {
        super(appSession, window, actionXml);
        // Set directly because the listener below reacts only to later connection changes.
        this.setEnabled(appSession.isOnline());
        connectionObserver = new ConnectionObserver();
        connectionObservable = getApplication().getConnectionObservable();
        connectionObservable.addConnectionListener(connectionObserver);
    }

    @Override
    public void dispose() {
        connectionObservable.removeConnectionListener(connectionObserver);
    }

    public class ConnectionObserver implements ConnectionListener {

        @Override
        public void connectionStateChanged(ApplicationSession appSession, boolean isOnline, boolean isReconnect) {
            // Recomputes through calculateEnabledState so that the inherited rules still apply.
            ChangePasswordUIAction.this.setEnabled(ChangePasswordUIAction.this.calculateEnabledState());
        }
    }

    @Override
    public boolean calculateEnabledState() {
        return super.calculateEnabledState() && appSession.isOnline();
    }

    @Override
    public void uiActionPerformed(ActionEvent ev) throws Exception {
        logger.finer(this.getClass().getName() + ".uiActionPerformed:" + ev);

        if (appSession.getRMIConnection().getHost().getAuthenticationMethod().isExternalBased()) {
            externalPasswordChange();
        } else {
            internalPasswordChange();
        }
    }

    /**
     * Looks at the exception and its direct cause only; a PasswordExpiredException nested deeper
     * is not detected.
     */
    public static boolean isPassWordExpiredError(Action action) {
        if (action.lastException() == null) {
            return false;
        }
        if (action.lastException() instanceof PasswordExpiredException) {
            return true;
        }
        if (action.lastException().getCause() instanceof PasswordExpiredException) {
            return true;
        }
        return false;
    }

    private void internalPasswordChange() {
        ChangePasswordAction changePasswordAction = ChangePasswordAction.createInstance(appSession);
        changePasswordAction.setOwner(window);
        changePasswordAction.setActionController(defaultActionController);
        ActionManager.execute(changePasswordAction, null, defaultActionStateListener);
    }

    private void externalPasswordChange() throws Exception {
        // The null default makes a missing preference detectable, and a missing preference fails
        // with an IllegalStateException instead of opening a browser.
        String url = appSession.getUserPreferencesXml().get("authentication@change-password-url-pattern", null);
        if (url == null) {
            throw new IllegalStateException("Property \"authentication/@change-password-url-pattern\" must be defined in the client preferences (javaclient-prefereces.xml). It defines the URL to open the account or change password page of the external authentication server.");
        }
        logger.info("Using configured change password URL pattern " + url);
        // The server is contacted only if a placeholder is present, so a fixed URL works without
        // any Keycloak configuration.
        if (url.contains(PLACEHOLDER_AUTH_SERVER_BASE_URL) || url.contains(PLACEHOLDER_REALM)) {
            url = replacePlaceholdersInUrl(url);
        }
        logger.info("Opening web browser to change password with URL " + url);
        Desktop.getDesktop().browse(new URI(url));
    }

    private String replacePlaceholdersInUrl(String url) {
        try {
            String externalLoginConfiguration = appSession.getRMIConnection().getRMIServer().getExternalLoginConfiguration();
            // An empty JSON object from the server counts as "not configured".
            if (externalLoginConfiguration.equals("{}")) {
                throw new IllegalStateException("Keycloak credentials for native client not configured in evtator-Server's Keycloak Service.");
            }
            // The server's configuration string is parsed as a Keycloak adapter JSON to get the
            // base URL and the realm.
            KeycloakDeployment deployment = KeycloakDeploymentBuilder.build(IOUtils.toInputStream(externalLoginConfiguration, StandardCharsets.UTF_8));
            String baseUrl = deployment.getAuthServerBaseUrl();
            String realm = deployment.getRealm();
            if (baseUrl == null || baseUrl.isEmpty()) {
                throw new IllegalStateException("Authentication server URL for native client is not configured in evtator-Server's Keycloak Service.");
            }
            if (realm == null || realm.isEmpty()) {
                throw new IllegalStateException("Realm for native client is not configured in evtator-Server's Keycloak Service.");
            }
            return url.replace(PLACEHOLDER_AUTH_SERVER_BASE_URL, baseUrl).replace(PLACEHOLDER_REALM, realm);
        } catch (Exception e) {
            // Every failure, including the explicit checks above, is rewrapped, so the caller sees
            // a general prefix followed by the original message.
            throw new IllegalStateException("Authentication server for native client is not configured correctly in evtator-Server's Keycloak Service. " + e.getMessage(), e);
        }
    }
}
