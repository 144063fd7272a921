/*
 * Logs a desktop user in to Keycloak with the authorization code flow: it starts a one-shot local
 * HTTP listener on a free port, opens the system browser at an authorization URL carrying a random
 * state, an optional PKCE challenge and an optional login hint, and blocks until the browser is
 * redirected back. The redirect's code, error and state are handed from the listener thread to the
 * waiting login thread through a latch. The code is then exchanged for tokens, which are verified
 * and kept as one holder in an atomic reference. refreshToken replaces that holder and falls back
 * to a new browser login on HTTP 4xx, and logout clears it. loginDesktop is the only way to get an
 * instance, so every instance has completed one login before the other public methods are called.
 */
package com.evtator.client.support.oauth2;

import com.evtator.client.support.application.ApplicationSession;
import com.evtator.model.corpus.impl.Party;
import com.evtator.support.util.TypeConversion;

import io.undertow.Handlers;
import io.undertow.Undertow;
import io.undertow.io.Sender;
import io.undertow.server.HttpHandler;
import io.undertow.server.HttpServerExchange;
import io.undertow.server.handlers.AllowedMethodsHandler;
import io.undertow.server.handlers.GracefulShutdownHandler;
import io.undertow.server.handlers.PathHandler;
import io.undertow.util.Headers;
import io.undertow.util.HttpString;
import io.undertow.util.Methods;

import java.awt.Desktop;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Deque;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Logger;

import org.keycloak.OAuthErrorException;
import org.keycloak.adapters.KeycloakDeployment;
import org.keycloak.adapters.ServerRequest;
import org.keycloak.adapters.rotation.AdapterTokenVerifier;
import org.keycloak.common.VerificationException;
import org.keycloak.common.util.Base64Url;
import org.keycloak.common.util.KeycloakUriBuilder;
import org.keycloak.common.util.SecretGenerator;
import org.keycloak.representations.AccessTokenResponse;

/** 
 * Keycloak login using the Keycloak Java adapter and the system browser.
 * <p>
 * Performs the login process in a blocking manner.
 */
public final class Login
{
    /**
     * Logs refresh, re-login and logout progress and failures; the first login reports failures
     * only through its exceptions.
     */
    private final static Logger logger = Logger.getLogger(Login.class.getName());

    /**
     * Adapter settings used for the authorization URL, the code exchange, token verification,
     * refresh and logout; the constructor guarantees it is non-null.
     */
    private final KeycloakDeployment deployment;

    /**
     * Keeps the access and refresh token of one token response together, so a reader of
     * tokenDataRef never mixes tokens from two responses. The ID token is verified but not kept.
     */
    private static final class TokenDataHolder
    {
        /** Used for token refresh and log-out. */
        final String refreshToken;

        /** This is the access token to the application. */
        final String tokenString;

        /**
         * The parameter order (access, refresh) differs from the field order; parseAccessToken
         * passes the tokens in this order.
         */
        private TokenDataHolder(final String tokenString, final String refreshToken) {
            this.tokenString = tokenString;
            this.refreshToken = refreshToken;
        }
    }

    /** We do not need ConcurrentHashMap here, because we only keep the last token. */
    private final AtomicReference<TokenDataHolder> tokenDataRef = new AtomicReference<>();

    /**
     * Private, so instances come only from loginDesktop and already hold tokens when handed out.
     */
    private Login(KeycloakDeployment deployment)
    {
        // Fails fast with a NullPointerException here instead of deep inside the login flow.
        this.deployment = Objects.requireNonNull(deployment);
    }

    /** Logs in via the system browser and returns the logged-in instance. */
    public static Login loginDesktop(final KeycloakDeployment deployment) throws IOException,
            VerificationException,
            OAuthErrorException,
            URISyntaxException,
            ServerRequest.HttpFailure,
            InterruptedException
    {
        // The login runs before the instance is returned; if it throws, the caller gets the
        // exception and no instance.
        final Login login = new Login(deployment);
        // false means no login hint is sent for the first login.
        login.login(false);
        return login;
    }

    /** Also used to re-authenticate when the token refresh failed. */
    private void login(final boolean isReLogin) throws IOException, VerificationException, OAuthErrorException, URISyntaxException, ServerRequest.HttpFailure,
            InterruptedException
    {
        // Random value sent in the authorization URL and compared with the state returned on the
        // redirect; a redirect with a different or missing state fails with VerificationException.
        final String state = UUID.randomUUID().toString();

        // The listener must be running before the URL is built, because the redirect URI needs the
        // port it bound, which only exists after start().
        final CallbackListener callback = new CallbackListener();
        callback.start();

        final String redirectUri;
        final Pkce pkce;
        try {
            redirectUri = "http://localhost:" + callback.getLocalPort();
            // PKCE is used only when the deployment enables it; with null, no challenge goes into
            // the URL and no verifier into the code exchange.
            pkce = deployment.isPkce() ? Pkce.generatePkce() : null;

            // On re-login the current session's login name is suggested to the login page; it can
            // still be null when there is no session or party.
            final String preferredUsername = isReLogin ? getCurrentUserName() : null;
            final String authUrl;
            {
                // A missing authorization endpoint surfaces here as ConnectException, an
                // IOException, so the catch below stops the listener.
                authUrl = createAuthUrl(this.deployment, redirectUri, state, pkce, preferredUsername);
            }

            // Desktop.getDesktop throws a RuntimeException when no desktop is available, which the
            // catch below also handles.
            final Desktop desktop = Desktop.getDesktop();
            // Only opens the page; the result arrives later through the listener's handler on a
            // server thread.
            desktop.browse(new URI(authUrl));

            // Blocks until the browser redirect has been received, or fails when none comes in time
            callback.await();
        }
        catch (IOException | InterruptedException | RuntimeException e) {
            // Releases the listener's port on every failure before the redirect; on the normal
            // path the handler stops the server itself.
            callback.stop();
            // Rethrows the original exception with its own type, which the throws clause allows
            // because the catch variable is effectively final.
            throw e; // rethrow
        }

        // The error is checked before the state, so a redirect carrying an authorization error is
        // reported as OAuthErrorException even when its state is also wrong or missing.
        if (callback.error != null) {
            throw new OAuthErrorException(callback.error, callback.errorDescription);
        }
        else if (!state.equals(callback.state)) {
            // callback.state is null when the redirect had no parameters; equals then returns
            // false and the login fails here.
            throw new VerificationException("Invalid state");
        }

        // Exchanges the one-time code, sending the same redirect URI as in the authorization
        // request, and the PKCE verifier when a challenge was sent, so the server can match the
        // two. HttpFailure propagates to the caller.
        final AccessTokenResponse tokenResponse = ServerRequest.invokeAccessCodeToToken(this.deployment,
                callback.code,
                redirectUri,
                null,
                pkce == null ? null : pkce.getCodeVerifier());
        
        // Verification happens before storing, so tokens that fail it never replace the tokens
        // already held.
        final TokenDataHolder tokenDataHolder = parseAccessToken(this.deployment, tokenResponse);
        // A single set publishes both tokens at once to readers on other threads.
        this.tokenDataRef.set(tokenDataHolder);
    }

    /** Returns the login of the current session's party, if any. */
    private String getCurrentUserName()
    {
        // Without a session there is no user to suggest, so no login hint is sent.
        ApplicationSession session = ApplicationSession.getSession();
        if (session == null) {
            return null;
        }

        // A session without a party also yields null.
        Party party = session.getParty();
        return party != null ? party.getLogin() : null;
    }

    /**
     * Returns the access token of the most recent successful login or refresh.
     */
    public String getTokenString()
    {
        return this.tokenDataRef.get().tokenString;
    }

    /** Builds the authorization URL the browser is sent to. */
    private static String createAuthUrl(final KeycloakDeployment deployment,
            final String redirectUri,
            final String state,
            final Pkce pkce,
            final String preferredUsername) throws ConnectException
    {
        // The deployment's builder is the base for the authorization endpoint.
        final KeycloakUriBuilder uriBuilder = deployment.getAuthUrl();
        if (uriBuilder == null) {
            // Reported as ConnectException so login() treats it like other I/O failures and stops
            // the listener.
            throw new ConnectException("Keycloak service not available");
        }

        // Works on a clone so the added query parameters do not accumulate on the deployment's
        // shared builder across logins.
        KeycloakUriBuilder builder = uriBuilder.clone()
                .queryParam("response_type", "code")
                .queryParam("client_id", deployment.getResourceName())
                .queryParam("redirect_uri", redirectUri)
                .queryParam("scope", "openid");

        // Set only on re-login with a known user name.
        if (preferredUsername != null){
            // Suggest pre-filling in username
            builder.queryParam("login_hint", preferredUsername);
        }

        // login() always passes a state; the check only lets callers omit it.
        if (state != null){
            // To mitigate XSRF attacks, the returned state must match what we send in the browser.
            builder.queryParam("state", state);
        }

        // Sent only when PKCE is enabled.
        if (pkce != null){
            // S256 matches the SHA-256 challenge computed in Pkce.generateS256CodeChallenge.
            builder.queryParam("code_challenge", pkce.getCodeChallenge()).queryParam("code_challenge_method", "S256");
        }

        // Building the URI encodes the query parameter values.
        return builder.build().toString();
    }

    /** Token verifier will verify the access token and Id token. */
    private static TokenDataHolder parseAccessToken(final KeycloakDeployment deployment, final AccessTokenResponse tokenResponse) throws VerificationException
    {
        // The access token is what getTokenString returns later.
        String tokenString = tokenResponse.getToken();
        // The refresh token is stored as received and used by refreshToken and logout.
        String refreshToken = tokenResponse.getRefreshToken();
        // The ID token is read only to be verified along with the access token.
        String idTokenString = tokenResponse.getIdToken();

        // Throws VerificationException when a token is invalid, so no holder is created for it.
        AdapterTokenVerifier.verifyTokens(tokenString, idTokenString, deployment);
        // Only the access and refresh tokens are kept.
        return new TokenDataHolder(tokenString, refreshToken);
    }

    /**
     * Local HTTP server listening for the redirect from the authorization server.
     * The handler is wrapped in a GracefulShutdownHandler, so no further requests are accepted once the callback arrived.
     */
    private final static class CallbackListener implements HttpHandler
    {
        /**
         * Count of one: the first handled request counts it down and await() waits on it, so one
         * redirect ends the wait.
         */
        private final CountDownLatch shutdownSignal = new CountDownLatch(1);

        /**
         * Upper bound for the user to finish the login in the browser before login() gives up.
         */
        private static final long LOGIN_TIMEOUT_MINUTES = 30;

        /**
         * Page sent to the browser when the redirect carried no error parameter.
         */
        private static final String LOGIN_SUCCESS_PAGE =
                """
                <!doctype html><html lang="en"><head> <meta http-equiv="Cache-Control" content="no-cache, no-store, must-revalidate"/> <meta http-equiv="Pragma" content="no-cache"/> <meta http-equiv="Expires" content="0"/> <meta name="google" value="notranslate"> <meta charset="utf-8"> <title>evtator - Login Completed</title> <meta name="viewport" content="width=device-width, initial-scale=1"> <link rel="icon" href="data:image/svg+xml, %3Csvg width='16' height='16' viewBox='0 0 16 16' fill='none' xmlns='http://www.w3.org/2000/svg'%3E%3Cpath d='M5.66666 5.33334C4.95942 5.33334 4.28114 5.61429 3.78105 6.11439C3.28095 6.61449 3 7.29276 3 8C3 8.70725 3.28095 9.38552 3.78105 9.88562C4.28114 10.3857 4.95942 10.6667 5.66666 10.6667H8.33332V5.33334H5.66666Z' fill='%23F05C61'/%3E%3Cpath d='M11 10.6667H8.33334V13.3333C8.33334 13.8607 8.48974 14.3763 8.78276 14.8148C9.07577 15.2534 9.49225 15.5952 9.97952 15.797C10.4668 15.9988 11.003 16.0516 11.5202 15.9488C12.0375 15.8459 12.5127 15.5919 12.8856 15.2189C13.2586 14.846 13.5125 14.3709 13.6154 13.8536C13.7183 13.3363 13.6655 12.8001 13.4637 12.3128C13.2618 11.8256 12.9201 11.4091 12.4815 11.1161C12.043 10.8231 11.5274 10.6667 11 10.6667Z' fill='%23F5B066'/%3E%3Cpath d='M8.33334 2.66666V5.33332H11C11.5274 5.33332 12.043 5.17693 12.4815 4.88391C12.9201 4.59089 13.2618 4.17442 13.4637 3.68715C13.6655 3.19988 13.7183 2.6637 13.6154 2.14642C13.5125 1.62914 13.2586 1.15399 12.8856 0.781048C12.5127 0.408109 12.0375 0.154134 11.5202 0.0512404C11.003 -0.0516533 10.4668 0.00115535 9.97952 0.202989C9.49225 0.404822 9.07577 0.746614 8.78276 1.18514C8.48974 1.62367 8.33334 2.13925 8.33334 2.66666V2.66666Z' fill='%236380F7'/%3E%3C/svg%3E" type="image/svg+xml"/> <style>body{font-family: "Arial", sans-serif; line-height: 1.2rem;}h1{font-size: 1.6rem; font-weight: bold;}h4{font-size: 0.8rem; font-weight: lighter;}#top-left-logo-container{position: fixed; top: 1rem; left: 1rem; z-index: 2;}#two-halves-container{position: fixed; top: 0; left: 0; width: 100%; height: 100%; padding: 0; margin: 0; display: grid; grid-template-columns: 50% 50%; grid-template-rows: auto min-content auto;}#left-half{grid-column: 1; grid-row: 2; height: 100%; text-align: center; display: grid; grid-template-columns: auto fit-content(20rem) auto;}#message-container{grid-column: 2;}#right-half{position: relative; grid-column: 2; grid-row: span 3; background: rgba(40, 40, 90, 1)}#right-half svg{position: absolute; bottom: 0; left: -8rem}#bottom-right-ornament{display: none; position: fixed; bottom: 0; right: 0;}#bottom-right-ornament svg{position: absolute; bottom: -1.5rem; right: -1.5rem; z-index: 2;}@media screen and (max-width: 800px){#left-half{grid-column: span 2;}#right-half{display: none;}#bottom-right-ornament{display: block;}}</style></head><body><div id="two-halves-container"> <div id="left-half"> <div id="message-container"> <h1>Login completed.</h1> <h4>The browser will remain logged in until you close it, logout, or the session expires.</h4> </div></div><div id="right-half"> <svg width="714" height="810" viewBox="0 0 714 810" fill="none" xmlns="http://www.w3.org/2000/svg"> <path d="M357.002 356.664H533.501C630.979 356.664 710 277.717 710 180.332C710 82.9464 630.979 4 533.501 4C436.023 4 357.002 82.9464 357.002 180.332V356.664ZM357.002 356.664H180.499C83.0214 356.664 4 435.61 4 532.996C4 630.381 83.0213 709.327 180.499 709.327L357.002 709.319M357.002 356.664V709.319M357.002 709.319V885.651C357.002 983.036 436.023 1061.98 533.501 1061.98C630.979 1061.98 710 983.036 710 885.651C710 788.265 630.979 709.319 533.501 709.319H357.002Z" stroke="#647FF7" stroke-width="8"/> </svg> </div></div><div id="bottom-right-ornament"> <svg width="227" height="336" viewBox="0 0 227 336" fill="none" xmlns="http://www.w3.org/2000/svg"> <path d="M113.101 112.995H168.15C198.553 112.995 223.2 88.3719 223.2 57.9976C223.2 27.6232 198.553 3 168.15 3C137.747 3 113.101 27.6232 113.101 57.9976V112.995ZM113.101 112.995H58.0498C27.6466 112.995 3 137.618 3 167.993C3 198.367 27.6466 222.99 58.0497 222.99L113.101 222.988M113.101 112.995V222.988M113.101 222.988V277.985C113.101 308.36 137.747 332.983 168.15 332.983C198.553 332.983 223.2 308.36 223.2 277.985C223.2 247.611 198.553 222.988 168.15 222.988H113.101Z" stroke="#6380F7" stroke-width="6"/> </svg></div><div id="top-left-logo-container"> <svg width="237" height="87" viewBox="0 0 237 87" fill="none" xmlns="http://www.w3.org/2000/svg"> <path d="M57.9995 14.5C57.9995 22.5082 51.5076 29 43.4995 29L28.9995 29V14.5C28.9995 6.49191 35.4914 4.95911e-05 43.4995 4.95911e-05V4.95911e-05C51.5076 4.95911e-05 57.9995 6.49191 57.9995 14.5V14.5Z" fill="#647FF7"/> <path d="M57.9995 72.5C57.9995 80.5081 51.5076 87 43.4995 87C35.4914 87 28.9995 80.5081 28.9995 72.5L28.9995 58H43.4995C51.5076 58 57.9995 64.4919 57.9995 72.5Z" fill="#F6AF65"/> <path d="M0 43.5C0 35.4919 6.49187 29 14.5 29H29V58H14.5C6.49186 58 0 51.5081 0 43.5Z" fill="#EF5D60"/> <path d="M213.229 36.5018H212.483C207.71 36.5018 205.174 38.7891 205.174 44.2582V54.4511H200.301V31.4796H205.174V36.5018H205.273C206.367 33.0707 209.003 30.7834 212.88 30.7834H213.229V36.5018Z" fill="black"/> <path fill-rule="evenodd" clip-rule="evenodd" d="M236.45 42.9644V43.7601H218.649C218.848 47.8374 221.682 50.5225 225.61 50.5225C229.389 50.5225 231.527 48.0363 232.671 46.4948L236.102 49.7269C234.411 52.0634 231.378 55.1961 225.71 55.1961C218.4 55.1961 213.726 50.2739 213.726 43.0142C213.726 36.0533 218.102 30.7328 225.46 30.7328C232.472 30.7328 236.45 35.556 236.45 42.9644ZM218.897 40.2294H231.179C230.98 37.0476 228.643 35.2077 225.162 35.2077C221.881 35.2077 219.494 36.8984 218.897 40.2294Z" fill="black"/> <path d="M58.9354 42.9644C58.9354 35.6555 64.1565 30.7328 71.5649 30.7328C74.5483 30.7328 77.0843 31.5284 79.4214 33.0698L77.134 37.1969C75.5429 36.2025 73.5538 35.4567 71.4157 35.4567C66.9907 35.4567 64.1068 38.639 64.1068 42.9644C64.1068 47.2905 66.9907 50.4728 71.4157 50.4728C73.5538 50.4728 75.5429 49.7269 77.134 48.7324L79.4214 52.859C77.0843 54.4005 74.5483 55.1961 71.5649 55.1961C64.1565 55.1961 58.9354 50.2739 58.9354 42.9644Z" fill="black"/> <path fill-rule="evenodd" clip-rule="evenodd" d="M102.891 42.9644V43.7601H85.0904C85.2892 47.8374 88.1234 50.5225 92.0518 50.5225C95.8303 50.5225 97.9683 48.0363 99.1121 46.4948L102.543 49.7269C100.852 52.0634 97.8193 55.1961 92.1512 55.1961C84.8418 55.1961 80.1681 50.2739 80.1681 43.0142C80.1681 36.0533 84.5434 30.7328 91.9026 30.7328C98.9132 30.7328 102.891 35.556 102.891 42.9644ZM85.339 40.2294H97.6204C97.4214 37.0476 95.0843 35.2077 91.6042 35.2077C88.3226 35.2077 85.9358 36.8984 85.339 40.2294Z" fill="black"/> <path d="M126.759 40.329V54.4502H121.886V41.1744C121.886 37.2467 119.897 35.6058 116.616 35.6058C113.036 35.6058 110.499 37.7434 110.499 43.4617V54.4502H105.627V31.4787H110.499V34.9593H110.599C112.091 32.324 114.577 30.7328 118.107 30.7328C123.03 30.7328 126.759 33.3682 126.759 40.329Z" fill="black"/> <path d="M128.997 52.7601L131.185 48.4341C133.323 49.6772 135.759 50.622 138.493 50.622C140.83 50.622 142.074 49.9259 142.074 48.4839C142.074 47.5391 141.576 46.8429 139.637 45.8982L135.46 43.8595C131.98 42.2186 130.638 39.8821 130.638 37.2467C130.638 33.0202 133.77 30.7328 138.792 30.7328C141.427 30.7328 144.311 31.429 146.748 32.5229L144.759 36.7495C143.018 36.0035 140.88 35.2577 138.643 35.2577C136.505 35.2577 135.808 35.9539 135.808 36.9981C135.808 38.092 136.455 38.7882 138.444 39.7329L142.72 41.7711C145.703 43.1633 147.294 45.1523 147.294 48.2352C147.294 52.9087 143.714 55.1961 138.344 55.1961C135.062 55.1961 131.632 54.3011 128.997 52.7601Z" fill="black"/> <path d="M154.901 34.9598H155.001C156.492 32.3244 158.979 30.7333 162.509 30.7333C167.381 30.7333 171.16 33.3686 171.16 40.3296V54.4507H166.287V41.1748C166.287 37.2472 164.299 35.6062 161.017 35.6062C157.437 35.6062 154.901 37.7439 154.901 43.4621V54.4507H150.029V19.6452H154.901V34.9598Z" fill="black"/> <path fill-rule="evenodd" clip-rule="evenodd" d="M173.648 42.9644C173.648 35.3075 178.769 30.7328 184.836 30.7328C188.614 30.7328 191.15 32.3737 192.592 34.8599H192.692V31.4787H197.565V54.4502H192.692V51.0696H192.592C191.15 53.5557 188.614 55.1961 184.836 55.1961C178.769 55.1961 173.648 50.622 173.648 42.9644ZM192.94 42.9641C192.94 38.5884 190.156 35.506 185.88 35.506C181.604 35.506 178.819 38.5884 178.819 42.9641C178.819 47.3399 181.604 50.4228 185.88 50.4228C190.156 50.4228 192.94 47.3399 192.94 42.9641Z" fill="black"/> </svg></div></body></html>""";

        /**
         * Page sent to the browser when the redirect carried an error parameter.
         */
        private static final String LOGIN_IS_NOT_SUCCESS_PAGE =
                """
                <!doctype html><html lang="en"><head> <meta http-equiv="Cache-Control" content="no-cache, no-store, must-revalidate"/> <meta http-equiv="Pragma" content="no-cache"/> <meta http-equiv="Expires" content="0"/> <meta name="google" value="notranslate"> <meta charset="utf-8"> <title>evtator - Login Failed</title> <meta name="viewport" content="width=device-width, initial-scale=1"> <link rel="icon" href="data:image/svg+xml, %3Csvg width='16' height='16' viewBox='0 0 16 16' fill='none' xmlns='http://www.w3.org/2000/svg'%3E%3Cpath d='M5.66666 5.33334C4.95942 5.33334 4.28114 5.61429 3.78105 6.11439C3.28095 6.61449 3 7.29276 3 8C3 8.70725 3.28095 9.38552 3.78105 9.88562C4.28114 10.3857 4.95942 10.6667 5.66666 10.6667H8.33332V5.33334H5.66666Z' fill='%23F05C61'/%3E%3Cpath d='M11 10.6667H8.33334V13.3333C8.33334 13.8607 8.48974 14.3763 8.78276 14.8148C9.07577 15.2534 9.49225 15.5952 9.97952 15.797C10.4668 15.9988 11.003 16.0516 11.5202 15.9488C12.0375 15.8459 12.5127 15.5919 12.8856 15.2189C13.2586 14.846 13.5125 14.3709 13.6154 13.8536C13.7183 13.3363 13.6655 12.8001 13.4637 12.3128C13.2618 11.8256 12.9201 11.4091 12.4815 11.1161C12.043 10.8231 11.5274 10.6667 11 10.6667Z' fill='%23F5B066'/%3E%3Cpath d='M8.33334 2.66666V5.33332H11C11.5274 5.33332 12.043 5.17693 12.4815 4.88391C12.9201 4.59089 13.2618 4.17442 13.4637 3.68715C13.6655 3.19988 13.7183 2.6637 13.6154 2.14642C13.5125 1.62914 13.2586 1.15399 12.8856 0.781048C12.5127 0.408109 12.0375 0.154134 11.5202 0.0512404C11.003 -0.0516533 10.4668 0.00115535 9.97952 0.202989C9.49225 0.404822 9.07577 0.746614 8.78276 1.18514C8.48974 1.62367 8.33334 2.13925 8.33334 2.66666V2.66666Z' fill='%236380F7'/%3E%3C/svg%3E" type="image/svg+xml"/> <style>body{font-family: "Arial", sans-serif; line-height: 1.2rem;}h1{font-size: 1.6rem; font-weight: bold;}h4{font-size: 0.8rem; font-weight: lighter;}#top-left-logo-container{position: fixed; top: 1rem; left: 1rem; z-index: 2;}#two-halves-container{position: fixed; top: 0; left: 0; width: 100%; height: 100%; padding: 0; margin: 0; display: grid; grid-template-columns: 50% 50%; grid-template-rows: auto min-content auto;}#left-half{grid-column: 1; grid-row: 2; height: 100%; text-align: center; display: grid; grid-template-columns: auto fit-content(20rem) auto;}#message-container{grid-column: 2;}#right-half{position: relative; grid-column: 2; grid-row: span 3; background: rgba(40, 40, 90, 1)}#right-half svg{position: absolute; bottom: 0; left: -8rem}#bottom-right-ornament{display: none; position: fixed; bottom: 0; right: 0;}#bottom-right-ornament svg{position: absolute; bottom: -1.5rem; right: -1.5rem; z-index: 2;}@media screen and (max-width: 800px){#left-half{grid-column: span 2;}#right-half{display: none;}#bottom-right-ornament{display: block;}}</style></head><body><div id="two-halves-container"> <div id="left-half"> <div id="message-container"> <h1>Login Failed.</h1> </div></div><div id="right-half"> <svg width="714" height="810" viewBox="0 0 714 810" fill="none" xmlns="http://www.w3.org/2000/svg"> <path d="M357.002 356.664H533.501C630.979 356.664 710 277.717 710 180.332C710 82.9464 630.979 4 533.501 4C436.023 4 357.002 82.9464 357.002 180.332V356.664ZM357.002 356.664H180.499C83.0214 356.664 4 435.61 4 532.996C4 630.381 83.0213 709.327 180.499 709.327L357.002 709.319M357.002 356.664V709.319M357.002 709.319V885.651C357.002 983.036 436.023 1061.98 533.501 1061.98C630.979 1061.98 710 983.036 710 885.651C710 788.265 630.979 709.319 533.501 709.319H357.002Z" stroke="#647FF7" stroke-width="8"/> </svg> </div></div><div id="bottom-right-ornament"> <svg width="227" height="336" viewBox="0 0 227 336" fill="none" xmlns="http://www.w3.org/2000/svg"> <path d="M113.101 112.995H168.15C198.553 112.995 223.2 88.3719 223.2 57.9976C223.2 27.6232 198.553 3 168.15 3C137.747 3 113.101 27.6232 113.101 57.9976V112.995ZM113.101 112.995H58.0498C27.6466 112.995 3 137.618 3 167.993C3 198.367 27.6466 222.99 58.0497 222.99L113.101 222.988M113.101 112.995V222.988M113.101 222.988V277.985C113.101 308.36 137.747 332.983 168.15 332.983C198.553 332.983 223.2 308.36 223.2 277.985C223.2 247.611 198.553 222.988 168.15 222.988H113.101Z" stroke="#6380F7" stroke-width="6"/> </svg></div><div id="top-left-logo-container"> <svg width="237" height="87" viewBox="0 0 237 87" fill="none" xmlns="http://www.w3.org/2000/svg"> <path d="M57.9995 14.5C57.9995 22.5082 51.5076 29 43.4995 29L28.9995 29V14.5C28.9995 6.49191 35.4914 4.95911e-05 43.4995 4.95911e-05V4.95911e-05C51.5076 4.95911e-05 57.9995 6.49191 57.9995 14.5V14.5Z" fill="#647FF7"/> <path d="M57.9995 72.5C57.9995 80.5081 51.5076 87 43.4995 87C35.4914 87 28.9995 80.5081 28.9995 72.5L28.9995 58H43.4995C51.5076 58 57.9995 64.4919 57.9995 72.5Z" fill="#F6AF65"/> <path d="M0 43.5C0 35.4919 6.49187 29 14.5 29H29V58H14.5C6.49186 58 0 51.5081 0 43.5Z" fill="#EF5D60"/> <path d="M213.229 36.5018H212.483C207.71 36.5018 205.174 38.7891 205.174 44.2582V54.4511H200.301V31.4796H205.174V36.5018H205.273C206.367 33.0707 209.003 30.7834 212.88 30.7834H213.229V36.5018Z" fill="black"/> <path fill-rule="evenodd" clip-rule="evenodd" d="M236.45 42.9644V43.7601H218.649C218.848 47.8374 221.682 50.5225 225.61 50.5225C229.389 50.5225 231.527 48.0363 232.671 46.4948L236.102 49.7269C234.411 52.0634 231.378 55.1961 225.71 55.1961C218.4 55.1961 213.726 50.2739 213.726 43.0142C213.726 36.0533 218.102 30.7328 225.46 30.7328C232.472 30.7328 236.45 35.556 236.45 42.9644ZM218.897 40.2294H231.179C230.98 37.0476 228.643 35.2077 225.162 35.2077C221.881 35.2077 219.494 36.8984 218.897 40.2294Z" fill="black"/> <path d="M58.9354 42.9644C58.9354 35.6555 64.1565 30.7328 71.5649 30.7328C74.5483 30.7328 77.0843 31.5284 79.4214 33.0698L77.134 37.1969C75.5429 36.2025 73.5538 35.4567 71.4157 35.4567C66.9907 35.4567 64.1068 38.639 64.1068 42.9644C64.1068 47.2905 66.9907 50.4728 71.4157 50.4728C73.5538 50.4728 75.5429 49.7269 77.134 48.7324L79.4214 52.859C77.0843 54.4005 74.5483 55.1961 71.5649 55.1961C64.1565 55.1961 58.9354 50.2739 58.9354 42.9644Z" fill="black"/> <path fill-rule="evenodd" clip-rule="evenodd" d="M102.891 42.9644V43.7601H85.0904C85.2892 47.8374 88.1234 50.5225 92.0518 50.5225C95.8303 50.5225 97.9683 48.0363 99.1121 46.4948L102.543 49.7269C100.852 52.0634 97.8193 55.1961 92.1512 55.1961C84.8418 55.1961 80.1681 50.2739 80.1681 43.0142C80.1681 36.0533 84.5434 30.7328 91.9026 30.7328C98.9132 30.7328 102.891 35.556 102.891 42.9644ZM85.339 40.2294H97.6204C97.4214 37.0476 95.0843 35.2077 91.6042 35.2077C88.3226 35.2077 85.9358 36.8984 85.339 40.2294Z" fill="black"/> <path d="M126.759 40.329V54.4502H121.886V41.1744C121.886 37.2467 119.897 35.6058 116.616 35.6058C113.036 35.6058 110.499 37.7434 110.499 43.4617V54.4502H105.627V31.4787H110.499V34.9593H110.599C112.091 32.324 114.577 30.7328 118.107 30.7328C123.03 30.7328 126.759 33.3682 126.759 40.329Z" fill="black"/> <path d="M128.997 52.7601L131.185 48.4341C133.323 49.6772 135.759 50.622 138.493 50.622C140.83 50.622 142.074 49.9259 142.074 48.4839C142.074 47.5391 141.576 46.8429 139.637 45.8982L135.46 43.8595C131.98 42.2186 130.638 39.8821 130.638 37.2467C130.638 33.0202 133.77 30.7328 138.792 30.7328C141.427 30.7328 144.311 31.429 146.748 32.5229L144.759 36.7495C143.018 36.0035 140.88 35.2577 138.643 35.2577C136.505 35.2577 135.808 35.9539 135.808 36.9981C135.808 38.092 136.455 38.7882 138.444 39.7329L142.72 41.7711C145.703 43.1633 147.294 45.1523 147.294 48.2352C147.294 52.9087 143.714 55.1961 138.344 55.1961C135.062 55.1961 131.632 54.3011 128.997 52.7601Z" fill="black"/> <path d="M154.901 34.9598H155.001C156.492 32.3244 158.979 30.7333 162.509 30.7333C167.381 30.7333 171.16 33.3686 171.16 40.3296V54.4507H166.287V41.1748C166.287 37.2472 164.299 35.6062 161.017 35.6062C157.437 35.6062 154.901 37.7439 154.901 43.4621V54.4507H150.029V19.6452H154.901V34.9598Z" fill="black"/> <path fill-rule="evenodd" clip-rule="evenodd" d="M173.648 42.9644C173.648 35.3075 178.769 30.7328 184.836 30.7328C188.614 30.7328 191.15 32.3737 192.592 34.8599H192.692V31.4787H197.565V54.4502H192.692V51.0696H192.592C191.15 53.5557 188.614 55.1961 184.836 55.1961C178.769 55.1961 173.648 50.622 173.648 42.9644ZM192.94 42.9641C192.94 38.5884 190.156 35.506 185.88 35.506C181.604 35.506 178.819 38.5884 178.819 42.9641C178.819 47.3399 181.604 50.4228 185.88 50.4228C190.156 50.4228 192.94 47.3399 192.94 42.9641Z" fill="black"/> </svg></div></body></html>""";

        /**
         * Written on the server's worker thread and read by the login thread after await(); the
         * latch's countDown and await order these writes before the reads.
         */
        private String code;
        private String error;
        private String errorDescription;
        private String state;
        /**
         * Set by start() and needed by stop() and getLocalPort(), so those must only be called
         * after start().
         */
        private Undertow server;
        /**
         * Kept so handleRequest can make the server refuse requests that come after the redirect.
         */
        private GracefulShutdownHandler gracefulShutdownHandler;

        /**
         * Starts the server and returns at once; requests are handled on the server's own threads.
         */
        public void start()
        {
            // Only the exact root path reaches handleRequest; other paths never touch the callback
            // fields.
            final PathHandler pathHandler = Handlers.path().addExactPath("/", this);

            // Only GET, the method a browser redirect uses, is passed on; other methods are
            // rejected before they reach this handler.
            final AllowedMethodsHandler allowedMethodsHandler = new AllowedMethodsHandler(pathHandler, new HttpString[]{Methods.GET});
            gracefulShutdownHandler = Handlers.gracefulShutdown(allowedMethodsHandler);

            // Port 0 lets the system choose a free port; binding to localhost keeps the listener
            // local, and one IO and one worker thread suffice for a single expected request.
            server = Undertow.builder()
                    .setIoThreads(1)
                    .setWorkerThreads(1)
                    .addHttpListener(0, "localhost")
                    .setHandler(gracefulShutdownHandler)
                    .build();

            server.start();
        }

        public void stop()
        {
            // Called from login() on failure or scheduled by handleRequest after the response.
            server.stop();
        }

        public int getLocalPort()
        {
            // Reads the actual port from the only listener, because start() asked for port 0;
            // valid only after start().
            return ((InetSocketAddress) server.getListenerInfo().get(0).getAddress()).getPort();
        }

        /**
         * Blocks the login thread until a request has been handled or the timeout passes.
         */
        public void await() throws InterruptedException, InterruptedIOException
        {
            // A browser page that is closed or ignored sends no redirect, so the wait has an end
            // and the login then fails (login() stops the listener).
            if (!shutdownSignal.await(LOGIN_TIMEOUT_MINUTES, TimeUnit.MINUTES)) {
                // InterruptedIOException is an IOException, so login() catches it and stops the
                // listener.
                throw new InterruptedIOException("No login redirect within " + LOGIN_TIMEOUT_MINUTES + " minutes");
            }
        }

        /**
         * Called once per accepted request on the worker thread; the graceful shutdown below keeps
         * it to one.
         */
        @Override
        public void handleRequest(final HttpServerExchange exchange) throws Exception
        {
            // Shuts down the graceful handler first so any later request is refused while this one
            // is still being answered.
            gracefulShutdownHandler.shutdown();

            // Without parameters the fields stay null; the success page is sent and login() then
            // rejects the missing state.
            if (!exchange.getQueryParameters().isEmpty()) {
                // Copies the redirect's parameters into the fields that login() reads after the
                // latch is released.
                readQueryParameters(exchange);
            }

            // Chooses the page from the error parameter alone.
            final StringBuilder buf = new StringBuilder();
            // No error parameter selects the success page.
            if (error == null) {
                buf.append(LOGIN_SUCCESS_PAGE);
            }
            else {
                // Any error parameter selects the failure page.
                buf.append(LOGIN_IS_NOT_SUCCESS_PAGE);
            }

            // Both pages are sent with status 200; success or failure is shown by the page
            // content.
            exchange.setStatusCode(200);
            // Marks the body as HTML so the browser renders the page.
            exchange.getResponseHeaders().put(Headers.CONTENT_TYPE, "text/html");


            // Sends the whole page in one call.
            Sender sender = exchange.getResponseSender();
            sender.send(buf.toString());
            // Finishes the response before the latch is released and the server is stopped, so the
            // browser receives the page.
            exchange.endExchange();

            // Release the waiting login procedure
            shutdownSignal.countDown();

            // Schedule to stop the server
            ForkJoinPool.commonPool().execute(this::stop);
        }

        /**
         * Overwrites all four fields, so a parameter absent from the redirect leaves its field
         * null.
         */
        private void readQueryParameters(final HttpServerExchange exchange)
        {
            // The one-time authorization code that login() exchanges for tokens.
            this.code = getQueryParameterIfPresent(exchange, "code");
            // A present error makes login() throw OAuthErrorException instead of exchanging a
            // code.
            this.error = getQueryParameterIfPresent(exchange, "error");
            // Passed as the description of the OAuthErrorException.
            this.errorDescription = getQueryParameterIfPresent(exchange, "error_description");
            // Compared by login() with the state it generated.
            this.state = getQueryParameterIfPresent(exchange, "state");
        }

        /**
         * Returns the named parameter's value, or null when the redirect lacks it.
         */
        private String getQueryParameterIfPresent(final HttpServerExchange exchange, final String name)
        {
            final Map<String, Deque<String>> queryParameters = exchange.getQueryParameters();
            // When a parameter repeats, the first value wins; for ?state=a&state=b this returns a.
            return queryParameters.containsKey(name) ? queryParameters.get(name).getFirst() : null;
        }
    }

    /**
     * Holds the secret verifier, sent only in the code exchange, and its challenge, sent in the
     * browser URL.
     */
    private static final class Pkce
    {
        private final String codeChallenge;
        private final String codeVerifier;

        /**
         * The arguments come as verifier then challenge, as generatePkce passes them.
         */
        public Pkce(String codeVerifier, final String codeChallenge)
        {
            this.codeChallenge = codeChallenge;
            this.codeVerifier = codeVerifier;
        }

        public String getCodeChallenge()
        {
            return codeChallenge;
        }

        public String getCodeVerifier()
        {
            return codeVerifier;
        }

        /**
         * Creates a new random verifier for each login, so a verifier is never reused across
         * attempts.
         */
        public static Pkce generatePkce()
        {
            try {
                // 128 random characters, the upper length limit PKCE allows for a verifier.
                String codeVerifier = SecretGenerator.getInstance().randomString(128);
                // The challenge is computed from the verifier, so the server can check the
                // verifier at the code exchange.
                String codeChallenge = generateS256CodeChallenge(codeVerifier);

                return new Pkce(codeVerifier, codeChallenge);
            }
            catch (Exception e) {
                // Wraps any failure, such as a missing SHA-256 algorithm, in a RuntimeException
                // that login() catches to stop the listener.
                throw new RuntimeException("Could not generate PKCE", e);
            }
        }

        /**
         * Computes the S256 challenge as the base64url form of the SHA-256 digest of the verifier.
         */
        private static String generateS256CodeChallenge(String codeVerifier) throws Exception
        {
            // SHA-256 is the hash named by the S256 method sent in the URL.
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            // The verifier's characters are hashed as single bytes; for ASCII characters these
            // equal their ASCII encoding.
            md.update(codeVerifier.getBytes(StandardCharsets.ISO_8859_1));
            // A SHA-256 digest is always 32 bytes.
            byte[] digest = md.digest();
            // Base64url encoding keeps the challenge usable in a URL query parameter.
            return Base64Url.encode(digest);
        }
    }

    /** Refreshes the tokens.
     * <p>Failure due to <b>HTTP 4xx</b> error can only meaningfully be handled by another login.</p>
     * <p>Any other error is captured by Throwable, but we don't handle it, other than logging it. */
    public void refreshToken()
    {
        // Reads the current tokens once, so the refresh works on a single consistent pair.
        TokenDataHolder tokenDataHolder = this.tokenDataRef.get();
        // After logout the reference is null and nothing is refreshed.
        if (tokenDataHolder != null) {

            // Logged at fine level because refreshes can be frequent.
            logger.fine("Refreshing Keycloak token");

            try {
                // Uses the stored refresh token to get a new token response.
                AccessTokenResponse tokenResponse = ServerRequest.invokeRefresh(this.deployment, tokenDataHolder.refreshToken);
                // The refreshed tokens are verified like those of a login.
                tokenDataHolder = parseAccessToken(this.deployment, tokenResponse);

                // The old tokens are replaced only after the new ones passed verification; any
                // failure above leaves them in place.
                this.tokenDataRef.set(tokenDataHolder);

                // Logged only after the new tokens are stored.
                logger.info("Keycloak token successfully refreshed");
            }
            catch (ServerRequest.HttpFailure e) {
                // Logs both the error text and the HTTP status.
                logger.warning("Failed to refresh the Keycloak token: " + e.getError() + ", status " + e.getStatus());

                // The status is turned into an int before the range check below.
                int status = TypeConversion.toInteger(e.getStatus(), 0);

                // Only a client error starts a new login; e.g. 400 or 401 re-login, while 500 or
                // 503 are only logged.
                if (status >= 400 && status < 500) {
                    // Blocks the caller while the browser login runs, up to the listener's
                    // timeout.
                    tryReLogin();
                }
            }
            catch (Throwable e) {
                // Other failures, including verification errors of refreshed tokens, are only
                // logged and start no re-login.
                logger.warning("Failed to refresh the Keycloak token: " + e.getMessage());
            }
        }
    }

    /** We initiate re-login process to retrieve tokens again. */
    private void tryReLogin()
    {
        // Swallows every failure, so refreshToken never throws; on failure the previous tokens
        // stay in place.
        try {
            // Logged before the browser opens.
            logger.warning("Try to re-login to Keycloak due to error or token expiration");
            // true sends the current user name as login hint.
            login(true);
            // Reached only when new tokens were stored.
            logger.info("Re-login to Keycloak was successful");
        }
        catch (ServerRequest.HttpFailure e) {
            // Logs the error text and the HTTP status of a failed code exchange.
            logger.warning("Failed to re-login to Keycloak: " + e.getError() + ", status " + e.getStatus());
        }
        catch (Throwable e) {
            // Covers every other failure, such as a state mismatch, an authorization error or the
            // timeout.
            logger.warning("Failed to re-login to Keycloak: " + e.getMessage());
        }
    }

    /**
     * Ends the server-side session and clears the local tokens.
     */
    public void logout()
    {
        // Clears the tokens before the request, so later refreshToken calls do nothing whatever
        // the request's outcome.
        final TokenDataHolder tokenDataHolder = tokenDataRef.getAndSet(null);
        // Logged before the request so the attempt is recorded even if it hangs or fails.
        logger.info("Sending Keycloak logout request");

        try {
            // The server ends the session identified by the refresh token.
            ServerRequest.invokeLogout(this.deployment, tokenDataHolder.refreshToken);
            // Logged only when the request completed without an exception.
            logger.info("Successfully logged out from Keycloak");
        }
        catch (Throwable e) {
            // Failures are only logged; the local tokens stay cleared.
            logger.warning("Failed to logout from Keycloak: " + e.getMessage());
        }
    }
}
