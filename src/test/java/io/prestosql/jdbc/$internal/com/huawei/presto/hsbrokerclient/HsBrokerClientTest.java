/*
 * Runs the broker client against local broker processes started from a Java source file, once over
 * plain HTTP and once over TLS. It checks coordinator creation and reads per tenant, and refusals
 * for wrong passwords and foreign tenants. It also checks that stores, proxies and bad settings
 * take effect.
 */
package io.prestosql.jdbc.$internal.com.huawei.presto.hsbrokerclient;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;

import java.io.UncheckedIOException;
import java.net.URI;
import java.nio.file.Files;
import java.util.Properties;
import java.util.Scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

public class HsBrokerClientTest
{
    private static final String JAVA = System.getProperty("java.home") + "/bin/";
    private static String keystore;
    private static String broker;

    @BeforeClass
    public static void startBrokers()
            throws Exception
    {
        keystore = Files.createTempDirectory("hsbroker") + "/broker.p12";
        // Makes a self-signed RSA key with the loopback IP as subject alternative name, so the TLS
        // broker passes host checks. The same file later serves as the client's key store and
        // trust store, and waitFor makes sure it exists before use.
        new ProcessBuilder(JAVA + "keytool", "-genkeypair", "-keystore", keystore, "-storepass", "changeit", "-keyalg", "RSA",
                "-dname", "CN=localhost", "-ext", "SAN=ip:127.0.0.1").start().waitFor();
        // An empty keystore path makes the broker serve plain HTTP.
        broker = "http://" + startBroker("");
    }

    private static String startBroker(String keystore)
            throws Exception
    {
        // Port 0 lets the system choose a port. Each later argument maps the credentials before
        // its last colon to a tenant, so the second account's tenant holds a quote and a
        // backslash.
        Process process = new ProcessBuilder(JAVA + "java", "-Djavax.net.ssl.keyStore=" + keystore, "-Djavax.net.ssl.keyStorePassword=changeit",
                "../stubs/hsbroker/HsBroker.java", "0", "alice:secret:t1", "bob:pw:a\"b\\c").start();
        Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
        // Blocks until the broker prints its first line; listening on port 40123 becomes the
        // loopback host with port 40123.
        String line = new Scanner(process.getInputStream()).nextLine();
        return "127.0.0.1:" + line.substring(line.lastIndexOf(' ') + 1);
    }

    private static HsBrokerClient client(String uri, String... settings)
            throws Exception
    {
        Properties properties = new Properties();
        properties.setProperty("user", "alice");
        properties.setProperty("password", "secret");
        // Settings come in key and value pairs that override the default user and password.
        for (int i = 0; i < settings.length; i += 2) {
            properties.setProperty(settings[i], settings[i + 1]);
        }
        return new HsBrokerClient(uri == null ? null : URI.create(uri), new HsBrokerClientConfig(properties));
    }

    private static String error(ThrowingRunnable call)
    {
        return assertThrows(HsBrokerClientException.class, call).getMessage();
    }

    @Test
    public void testCreateGetAndRefusals()
            throws Exception
    {
        HsBrokerClient client = client(broker);
        assertTrue(client.createCoordinators(null));
        // A null or empty name falls back to the user's own tenant, and a second create of the
        // same tenant still succeeds.
        assertTrue(client.createCoordinators(""));
        assertEquals("RUNNING", client.getCoordinatorsInfo(null).getState());
        HsBrokerClient bob = client(broker, "user", "bob", "password", "pw");
        assertEquals("NOT_CREATED", bob.getCoordinatorsInfo("").getState());
        // The quote and the backslash must survive both the JSON body of create and the query of
        // the read.
        assertTrue(bob.createCoordinators("a\"b\\c"));
        assertEquals(1, bob.getCoordinatorsInfo("a\"b\\c").getCoordinators().size());

        // A wrong password draws a 401 and another user's tenant a 403, and each one surfaces as
        // this exception.
        assertEquals("Create cluster failed for Kerberos unauthorized error", error(() -> client(broker, "password", "wrong").createCoordinators("t1")));
        assertTrue(error(() -> client.getCoordinatorsInfo("t2")).contains("does not belong"));
    }

    @Test
    public void testClientSetups()
            throws Exception
    {
        String tlsBroker = "https://" + startBroker(keystore);
        assertTrue(client(tlsBroker, "truststorePath", keystore, "truststorePassword", "changeit", "keystorePath", keystore, "keystorePassword", "changeit")
                .createCoordinators("t1"));
        // only the proxy reaches this host
        assertTrue(client("http://hsbroker.invalid", "httpProxy", broker.substring(7)).createCoordinators("t1"));
        // no SOCKS proxy listens there
        assertThrows(UncheckedIOException.class, () -> client(broker, "socksProxy", "127.0.0.1:1").createCoordinators("t1"));
        assertThrows(IllegalArgumentException.class, () -> client(broker, "kerberosRemoteServiceName", "HTTP"));
        assertTrue(error(() -> client("ftp://h").createCoordinators("t1")).startsWith("Invalid hsbroker url"));
        error(() -> client(null));
    }

}
