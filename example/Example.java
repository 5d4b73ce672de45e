/*
 * Exercises the ZooKeeper service registry and then the broker client from the command line. It
 * takes five arguments: a ZooKeeper connect string, a broker URI, a user, a password and a name
 * passed to both broker calls. Two descriptors are registered under the environment example and
 * listed, one is selected, and the follower is removed before the session closes at the end of the
 * try block. The broker part runs only after that, so a ZooKeeper failure stops the program before
 * any broker request is made.
 */
import io.prestosql.jdbc.$internal.airlift.discovery.client.ServiceDescriptor;
import io.prestosql.jdbc.$internal.airlift.discovery.client.ServiceState;
import io.prestosql.jdbc.$internal.airlift.units.Duration;
import io.prestosql.jdbc.$internal.com.huawei.hetu.highavailability.HighAvailabilityConfig;
import io.prestosql.jdbc.$internal.com.huawei.hetu.highavailability.HighAvailabilityMode;
import io.prestosql.jdbc.$internal.com.huawei.hetu.highavailability.ServiceRegistry;
import io.prestosql.jdbc.$internal.com.huawei.hetu.highavailability.zookeeper.ZooKeeperHighAvailability;
import io.prestosql.jdbc.$internal.com.huawei.presto.hsbrokerclient.HsBrokerClient;
import io.prestosql.jdbc.$internal.com.huawei.presto.hsbrokerclient.HsBrokerClientConfig;

import java.net.URI;
import java.util.Collections;
import java.util.Properties;
import java.util.UUID;

public class Example
        extends HsBrokerClient // to reach getCoordinatorsInfo
{
    private Example(URI uri, HsBrokerClientConfig config)
            throws Exception
    {
        super(uri, config);
    }

    public static void main(String[] args)
            throws Exception
    {
        try (ZooKeeperHighAvailability highAvailability = new ZooKeeperHighAvailability(
                new HighAvailabilityConfig(HighAvailabilityMode.ZOOKEEPER_AP, "example", args[0], Duration.valueOf("10s")))) {
            ServiceRegistry registry = highAvailability.getServiceRegistry();
            for (String id : new String[] {"leader", "follower"}) {
                // Each descriptor gets a fresh random id and an isLeader property that is true
                // only for the id leader.
                registry.registerService(id, new ServiceDescriptor(UUID.randomUUID(), id, "presto", "general", null, ServiceState.RUNNING,
                        Collections.singletonMap("isLeader", String.valueOf(id.equals("leader")))));
            }
            System.out.println("services: " + registry.getAllServices());
            System.out.println("selected: " + registry.selectService());
            registry.unregisterService("follower");
            System.out.println("after unregister: " + registry.getAllServices());
        }
        Properties properties = new Properties();
        properties.setProperty("user", args[2]);
        properties.setProperty("password", args[3]);
        // Reading args[2] to args[4] fails with ArrayIndexOutOfBoundsException when fewer than
        // five arguments are given.
        Example client = new Example(URI.create(args[1]), new HsBrokerClientConfig(properties));
        System.out.println("created: " + client.createCoordinators(args[4]));
        System.out.println("coordinators: " + client.getCoordinatorsInfo(args[4]));
    }
}
