/*
 * Registry mode chosen in HighAvailabilityConfig; the tests use ZOOKEEPER_AP and ZOOKEEPER_AA.
 */
package io.prestosql.jdbc.$internal.com.huawei.hetu.highavailability;

public enum HighAvailabilityMode
{
    ZOOKEEPER_AA,
    ZOOKEEPER_AP,
    ZOOKEEPER_ON_YARN
}
