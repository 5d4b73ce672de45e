/*
 * Reads client settings straight from the Properties object it was given, looking each key up
 * again on every call, so later changes to that object show through. Unset keys come back as empty
 * Optionals, except the principal pattern, which has a default.
 */
package io.prestosql.jdbc.$internal.com.huawei.presto.hsbrokerclient;

import io.prestosql.jdbc.$internal.guava.net.HostAndPort;

import java.util.Optional;
import java.util.Properties;

// properties named as the getters: "user", "socksProxy" (host:port)...
public class HsBrokerClientConfig
{
    private final Properties properties;

    public HsBrokerClientConfig(Properties properties)
    {
        this.properties = properties;
    }

    private Optional<String> get(String name)
    {
        // A key set to any string, even an empty one, counts as present.
        return Optional.ofNullable(properties.getProperty(name));
    }

    public Optional<String> getUser()
    {
        return get("user");
    }

    public Optional<String> getPassword()
    {
        return get("password");
    }

    public Optional<String> getAccessToken()
    {
        return get("accessToken");
    }

    public Optional<String> getKeystorePath()
    {
        return get("keystorePath");
    }

    public Optional<String> getKeystorePassword()
    {
        return get("keystorePassword");
    }

    public Optional<String> getTruststorePath()
    {
        return get("truststorePath");
    }

    public Optional<String> getTruststorePassword()
    {
        return get("truststorePassword");
    }

    public Optional<String> getKerberosRemoteServiceName()
    {
        return get("kerberosRemoteServiceName");
    }

    public Optional<String> getKerberosPrincipal()
    {
        return get("kerberosPrincipal");
    }

    public Optional<String> getKerberosConfigPath()
    {
        return get("kerberosConfigPath");
    }

    public Optional<String> getKerberosKeytabPath()
    {
        return get("kerberosKeytabPath");
    }

    public Optional<String> getKerberosCredentialCachePath()
    {
        return get("kerberosCredentialCachePath");
    }

    public Optional<String> getKrb5ServicePrincipalPattern()
    {
        // Always present: when unset it gives ${SERVICE}@${HOST}, whose placeholders setupKerberos
        // replaces with the service name and the lower-cased host.
        return Optional.of(properties.getProperty("krb5ServicePrincipalPattern", "${SERVICE}@${HOST}"));
    }

    public Optional<HostAndPort> getSocksProxy()
    {
        // Parsed on each call: proxyhost:1080 becomes host proxyhost and port 1080, and a
        // malformed value throws IllegalArgumentException from HostAndPort.
        return get("socksProxy").map(HostAndPort::fromString);
    }

    public Optional<HostAndPort> getHttpProxy()
    {
        return get("httpProxy").map(HostAndPort::fromString);
    }

    public boolean isKerberosUseCanonicalHostname()
    {
        // Unset gives false; only true, in any letter case, gives true.
        return Boolean.parseBoolean(properties.getProperty("kerberosUseCanonicalHostname"));
    }
}
