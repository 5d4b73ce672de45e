/*
 * Owns a ZooKeeper connection and the registry built on it, and exposes them only through the
 * ServiceRegistry interface. Try-with-resources releases both.
 */
package io.prestosql.jdbc.$internal.com.huawei.hetu.highavailability.zookeeper;

import io.prestosql.jdbc.$internal.com.huawei.hetu.highavailability.HighAvailabilityConfig;
import io.prestosql.jdbc.$internal.com.huawei.hetu.highavailability.ServiceRegistry;

import java.io.IOException;

public class ZooKeeperHighAvailability
        implements AutoCloseable
{
    private final ZooKeeperHelper zooKeeperHelper;
    private final ZooKeeperServiceRegistry serviceRegistry;

    public ZooKeeperHighAvailability(HighAvailabilityConfig highAvailabilityConfig)
            throws IOException, InterruptedException
    {
        zooKeeperHelper = new ZooKeeperHelper(highAvailabilityConfig);
        serviceRegistry = new ZooKeeperServiceRegistry(highAvailabilityConfig, zooKeeperHelper);
    }

    public ServiceRegistry getServiceRegistry()
    {
        return serviceRegistry;
    }

    @Override
    public void close()
            throws InterruptedException
    {
        // The registry is stopped while its connection is still open. Closing the helper then ends
        // the session, which in the tests removes the registered nodes.
        serviceRegistry.stop();
        zooKeeperHelper.close();
    }
}
