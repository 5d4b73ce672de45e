/*
 * Runs both registry modes against one in-process ZooKeeper server: one registry writes and
 * selects, and a second one reads. It checks that an id is replaced on re-registration, that only
 * running services are selected and that the second registry sees changes late. It also checks
 * what stop, close and start do to the second registry's view.
 */
package io.prestosql.jdbc.$internal.com.huawei.hetu.highavailability.zookeeper;

import io.prestosql.jdbc.$internal.airlift.discovery.client.ServiceDescriptor;
import io.prestosql.jdbc.$internal.airlift.discovery.client.ServiceState;
import io.prestosql.jdbc.$internal.airlift.units.Duration;
import io.prestosql.jdbc.$internal.com.huawei.hetu.highavailability.HighAvailabilityConfig;
import io.prestosql.jdbc.$internal.com.huawei.hetu.highavailability.HighAvailabilityMode;
import io.prestosql.jdbc.$internal.com.huawei.hetu.highavailability.ServiceRegistry;
import io.prestosql.jdbc.$internal.org.apache.zookeeper.server.ServerCnxnFactory;
import io.prestosql.jdbc.$internal.org.apache.zookeeper.server.ZooKeeperServer;
import org.junit.Test;

import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.sql.SQLException;
import java.util.Collections;
import java.util.UUID;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

public class ZooKeeperServiceRegistryTest
{
    /**
     * Started once, on first use, and shared by every registry the tests open.
     */
    private static ServerCnxnFactory server;

    private static ZooKeeperHighAvailability connect(HighAvailabilityMode mode)
            throws Exception
    {
        if (server == null) {
            // Port 0 lets the system pick a free port, which getLocalPort reads back; the server
            // allows at most 10 client connections and uses a tick time of 2000 ms.
            server = ServerCnxnFactory.createFactory(new InetSocketAddress("127.0.0.1", 0), 10);
            server.startup(new ZooKeeperServer(Files.createTempDirectory("snapshots").toFile(), Files.createTempDirectory("logs").toFile(), 2000));
        }
        return new ZooKeeperHighAvailability(new HighAvailabilityConfig(mode, "test", "127.0.0.1:" + server.getLocalPort(), Duration.valueOf("100ms")));
    }

    private static ServiceDescriptor descriptor(ServiceState state, String isLeader)
    {
        return new ServiceDescriptor(UUID.randomUUID(), "node", "presto", "general", null, state, Collections.singletonMap("isLeader", isLeader));
    }

    @Test
    public void testRegisterListSelectAndUnregister()
            throws Exception
    {
        ZooKeeperHighAvailability first = connect(HighAvailabilityMode.ZOOKEEPER_AP);
        ServiceRegistry registry = first.getServiceRegistry();
        // With nothing registered, selectService throws SQLException naming the environment, test.
        assertEquals("There is no service in zookeeper: test", assertThrows(SQLException.class, registry::selectService).getMessage());
        registry.registerService("leader", descriptor(ServiceState.STOPPED, "true"));
        registry.registerService("follower", descriptor(ServiceState.RUNNING, "false"));
        // With the only leader stopped and just a running follower, selection is expected to fail.
        assertThrows(Exception.class, registry::selectService);
        ServiceDescriptor leader = descriptor(ServiceState.RUNNING, "true");
        // Registering the id leader again replaces the old entry, so the list below still has two
        // entries.
        registry.registerService("leader", leader);
        assertEquals(leader, registry.selectService());
        assertEquals(2, registry.getAllServices().size());
        ZooKeeperServiceRegistry second = (ZooKeeperServiceRegistry) connect(HighAvailabilityMode.ZOOKEEPER_AA).getServiceRegistry();
        assertEquals(2, second.getAllServices().size());

        registry.registerService("stopped", descriptor(ServiceState.STOPPED, "false"));
        // Five refresh periods of 100 ms give the second registry time to see the new node.
        Thread.sleep(500);
        assertEquals(3, second.getAllServices().size());
        // Twenty picks make it unlikely that a returned stopped service would go unnoticed.
        for (int i = 0; i < 20; i++) {
            assertEquals(ServiceState.RUNNING, second.selectService().getState());
        }

        second.stop();
        registry.unregisterService("follower");
        assertEquals(2, registry.getAllServices().size());
        Thread.sleep(500);
        // Once stopped, the second registry keeps its last view of three entries even after the
        // first drops one.
        assertEquals(3, second.getAllServices().size());
        first.close();
        // Closing the first session removes its nodes, so the restarted second registry must show
        // none.
        second.start();
        // ephemeral nodes
        assertEquals(0, second.getAllServices().size());
    }
}
