/*
 * Static helpers that configure an OkHttp client builder or return interceptors for it: header and
 * credential interceptors, equal timeouts, an in-memory cookie jar, proxies, TLS from store files,
 * and a Kerberos authenticator answering Negotiate challenges. Each one changes only the builder
 * it is given, except that Kerberos setup also sets a JVM-wide system property.
 */
package io.prestosql.jdbc.$internal.client;

import com.sun.security.auth.module.Krb5LoginModule;
import io.prestosql.jdbc.$internal.guava.net.HostAndPort;
import io.prestosql.jdbc.$internal.okhttp3.Credentials;
import io.prestosql.jdbc.$internal.okhttp3.Interceptor;
import io.prestosql.jdbc.$internal.okhttp3.JavaNetCookieJar;
import io.prestosql.jdbc.$internal.okhttp3.OkHttpClient;
import org.ietf.jgss.GSSContext;
import org.ietf.jgss.GSSManager;
import org.ietf.jgss.GSSName;
import org.ietf.jgss.Oid;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;
import javax.security.auth.Subject;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.login.LoginException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.CookieManager;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.TimeUnit;

public final class OkHttpUtil
{
    private static final String AUTHORIZATION = "Authorization";

    /**
     * header() replaces any earlier value of that name, and application interceptors run in the
     * order they are added, so whichever of basicAuth and tokenAuth is added last decides
     * Authorization.
     */
    public static Interceptor customisedHead(String name, String value)
    {
        return chain -> chain.proceed(chain.request().newBuilder().header(name, value).build());
    }

    /**
     * Credentials.basic Base64-encodes user:password, so user u with password p sends Basic dTpw.
     */
    public static Interceptor basicAuth(String user, String password)
    {
        return customisedHead(AUTHORIZATION, Credentials.basic(user, password));
    }

    public static Interceptor tokenAuth(String accessToken)
    {
        return customisedHead(AUTHORIZATION, "Bearer " + accessToken);
    }

    public static void setupTimeouts(OkHttpClient.Builder clientBuilder, int timeout, TimeUnit unit)
    {
        clientBuilder.connectTimeout(timeout, unit).readTimeout(timeout, unit).writeTimeout(timeout, unit);
    }

    public static void setupCookieJar(OkHttpClient.Builder clientBuilder)
    {
        clientBuilder.cookieJar(new JavaNetCookieJar(new CookieManager()));
    }

    /**
     * An empty Optional leaves the builder unchanged. setupHttpProxy sets the same builder
     * property, so when both are given the later call wins.
     */
    public static void setupSocksProxy(OkHttpClient.Builder clientBuilder, Optional<HostAndPort> socksProxy)
    {
        socksProxy.ifPresent(proxy -> clientBuilder.proxy(new Proxy(Proxy.Type.SOCKS, new InetSocketAddress(proxy.getHost(), proxy.getPort()))));
    }

    public static void setupHttpProxy(OkHttpClient.Builder clientBuilder, Optional<HostAndPort> httpProxy)
    {
        httpProxy.ifPresent(proxy -> clientBuilder.proxy(new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxy.getHost(), proxy.getPort()))));
    }

    public static void setupSsl(OkHttpClient.Builder clientBuilder, Optional<String> keystorePath, Optional<String> keystorePassword,
            Optional<String> truststorePath, Optional<String> truststorePassword)
    {
        // With neither file there is nothing to change, and the default TLS setup stays.
        if (!keystorePath.isPresent() && !truststorePath.isPresent()) {
            return;
        }
        try {
            KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            // When only a trust store is given, the key store is null and the key managers hold no
            // key. The keystore password both opens the store and recovers its keys.
            keyManagerFactory.init(loadKeyStore(keystorePath, keystorePassword), keystorePassword.map(String::toCharArray).orElse(null));
            TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // A null trust store makes the factory fall back to the JVM's default trusted
            // certificates.
            trustManagerFactory.init(loadKeyStore(truststorePath, truststorePassword));
            SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(keyManagerFactory.getKeyManagers(), trustManagerFactory.getTrustManagers(), null);
            // OkHttp takes the trust manager alongside the factory, and the first one is taken as
            // X.509.
            clientBuilder.sslSocketFactory(sslContext.getSocketFactory(), (X509TrustManager) trustManagerFactory.getTrustManagers()[0]);
        }
        catch (GeneralSecurityException | IOException e) {
            throw new RuntimeException("Error setting up SSL", e);
        }
    }

    private static KeyStore loadKeyStore(Optional<String> path, Optional<String> password)
            throws GeneralSecurityException, IOException
    {
        if (!path.isPresent()) {
            return null;
        }
        KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
        try (FileInputStream in = new FileInputStream(path.get())) {
            keyStore.load(in, password.map(String::toCharArray).orElse(null));
        }
        return keyStore;
    }

    public static void setupKerberos(OkHttpClient.Builder clientBuilder, String servicePrincipalPattern, String remoteServiceName, boolean useCanonicalHostname,
            Optional<String> principal, Optional<File> kerberosConfig, Optional<File> keytab, Optional<File> credentialCache,
            Optional<String> user, Optional<String> password)
    {
        // Points the whole JVM at this krb5.conf, not just this client; refreshKrb5Config makes
        // each login reread it.
        kerberosConfig.ifPresent(file -> System.setProperty("java.security.krb5.conf", file.getPath()));
        Map<String, String> options = new HashMap<>();
        options.put("refreshKrb5Config", "true");
        // Without a password the login module must not prompt; with one, the callback below
        // supplies it.
        options.put("doNotPrompt", String.valueOf(!password.isPresent()));
        // An explicit principal wins over the user name; with neither, no principal option is set.
        principal.map(Optional::of).orElse(user).ifPresent(name -> options.put("principal", name));
        options.put(keytab.isPresent() ? "useKeyTab" : "useTicketCache", "true");
        keytab.ifPresent(file -> options.put("keyTab", file.getPath()));
        credentialCache.ifPresent(file -> options.put("ticketCache", file.getPath()));
        clientBuilder.authenticator((route, response) -> {
            // OkHttp calls this after a 401, and returning null gives up. That happens when the
            // request already carried Authorization, so a rejected token is not retried forever.
            // It also happens when no WWW-Authenticate value is exactly Negotiate.
            if (response.request().header(AUTHORIZATION) != null || !response.headers("WWW-Authenticate").contains("Negotiate")) {
                return null;
            }
            String host = response.request().url().host();
            host = useCanonicalHostname ? InetAddress.getByName(host).getCanonicalHostName() : host;
            // With the default pattern, service HTTP and host Node1 give HTTP@node1. Canonical
            // lookup adds one DNS query per challenge.
            String servicePrincipal = servicePrincipalPattern.replace("${SERVICE}", remoteServiceName).replace("${HOST}", host.toLowerCase());
            try {
                // A fresh login runs for every challenge; commit puts the ticket into the subject
                // so that Subject.doAs can hand it to GSS.
                Subject subject = new Subject();
                Krb5LoginModule loginModule = new Krb5LoginModule();
                loginModule.initialize(subject, callbacks -> ((PasswordCallback) callbacks[0]).setPassword(password.get().toCharArray()), new HashMap<>(), options);
                loginModule.login();
                loginModule.commit();
                byte[] token = Subject.doAs(subject, (PrivilegedExceptionAction<byte[]>) () -> {
                    GSSManager manager = GSSManager.getInstance();
                    GSSName serviceName = manager.createName(servicePrincipal, GSSName.NT_HOSTBASED_SERVICE);
                    // initSecContext with empty input yields the first token of the exchange,
                    // which is sent Base64-encoded after Negotiate.
                    return manager.createContext(serviceName, new Oid("1.3.6.1.5.5.2"), null, GSSContext.DEFAULT_LIFETIME).initSecContext(new byte[0], 0, 0);
                });
                return response.request().newBuilder()
                        .header(AUTHORIZATION, "Negotiate " + Base64.getEncoder().encodeToString(token))
                        .build();
            }
            catch (LoginException | PrivilegedActionException e) {
                // Login and GSS failures surface as IOException, the one checked type an
                // authenticator may throw, so the call fails with it.
                throw new IOException("Kerberos authentication failed for " + servicePrincipal, e);
            }
        });
    }
}
