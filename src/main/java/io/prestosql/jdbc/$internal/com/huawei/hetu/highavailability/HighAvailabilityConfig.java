/*
 * Immutable holder of the registry settings that accepts values without checks, so nulls pass
 * through. ZooKeeperHelper connects with the connect string and roots every path at /environment.
 */
package io.prestosql.jdbc.$internal.com.huawei.hetu.highavailability;

import io.prestosql.jdbc.$internal.airlift.units.Duration;

public class HighAvailabilityConfig
{
    private final HighAvailabilityMode highAvailabilityMode;
    private final String environment;
    private final String zooKeeperConnectString;
    /**
     * Refresh period given to the registry; the tests set 100 milliseconds and wait 500 before
     * expecting another registry to see changes.
     */
    private final Duration zooKeeperUpdateInterval;

    public HighAvailabilityConfig(HighAvailabilityMode highAvailabilityMode, String environment, String zooKeeperConnectString, Duration zooKeeperUpdateInterval)
    {
        this.highAvailabilityMode = highAvailabilityMode;
        this.environment = environment;
        this.zooKeeperConnectString = zooKeeperConnectString;
        this.zooKeeperUpdateInterval = zooKeeperUpdateInterval;
    }

    public HighAvailabilityMode getHighAvailabilityMode()
    {
        return highAvailabilityMode;
    }

    public String getEnvironment()
    {
        return environment;
    }

    public String getZooKeeperConnectString()
    {
        return zooKeeperConnectString;
    }

    public Duration getZooKeeperUpdateInterval()
    {
        return zooKeeperUpdateInterval;
    }
}
