/*
 * Registers, removes, lists and picks service descriptors keyed by id. Every method may throw any
 * Exception, so callers must handle or declare that broad type.
 */
package io.prestosql.jdbc.$internal.com.huawei.hetu.highavailability;

import io.prestosql.jdbc.$internal.airlift.discovery.client.ServiceDescriptor;

import java.util.List;

public interface ServiceRegistry
{
    void registerService(String id, ServiceDescriptor serviceDescriptor)
            throws Exception;

    void unregisterService(String id)
            throws Exception;

    List<ServiceDescriptor> getAllServices()
            throws Exception;

    ServiceDescriptor selectService()
            throws Exception;
}
