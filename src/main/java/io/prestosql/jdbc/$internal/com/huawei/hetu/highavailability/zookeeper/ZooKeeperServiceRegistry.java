/*
 * Keeps a cached, shuffled list of service descriptors read from the environment's "service" znode
 * in ZooKeeper, and picks one of them for a client to use. The constructor starts a single daemon
 * thread that fills the cache at once and then refreshes it at the configured interval. Register
 * and unregister write or delete an ephemeral znode holding the descriptor as JSON, then refresh
 * the cache immediately. Readers take the current immutable list from an AtomicReference without
 * locking, while every cache rebuild runs under the instance monitor. selectService applies the
 * configured mode: any running service in active-active mode, or the running service flagged as
 * leader otherwise.
 */
package io.prestosql.jdbc.$internal.com.huawei.hetu.highavailability.zookeeper;

import io.prestosql.jdbc.$internal.airlift.concurrent.Threads;
import io.prestosql.jdbc.$internal.airlift.discovery.client.ServiceDescriptor;
import io.prestosql.jdbc.$internal.airlift.discovery.client.ServiceState;
import io.prestosql.jdbc.$internal.airlift.log.Logger;
import io.prestosql.jdbc.$internal.airlift.units.Duration;
import io.prestosql.jdbc.$internal.com.huawei.hetu.highavailability.HighAvailabilityConfig;
import io.prestosql.jdbc.$internal.com.huawei.hetu.highavailability.HighAvailabilityMode;
import io.prestosql.jdbc.$internal.com.huawei.hetu.highavailability.ServiceRegistry;
import io.prestosql.jdbc.$internal.guava.collect.ImmutableList;
import io.prestosql.jdbc.$internal.jackson.databind.ObjectMapper;
import io.prestosql.jdbc.$internal.javax.annotation.PreDestroy;
import io.prestosql.jdbc.$internal.org.apache.zookeeper.CreateMode;
import io.prestosql.jdbc.$internal.org.weakref.jmx.Managed;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

public class ZooKeeperServiceRegistry
        implements ServiceRegistry
{
    private final Logger log = Logger.get(ZooKeeperHighAvailability.class);

    private final HighAvailabilityConfig highAvailabilityConfig;

    private final ZooKeeperHelper zooKeeperHelper;

    private static final String SERVICE_ZNODE_NAME = "service";

    private Duration updateInterval;

    /**
     * The list is always replaced whole on a refresh, never mutated in place, so readers see a
     * consistent snapshot; it stays empty until the first successful refresh.
     */
    private final AtomicReference<List<ServiceDescriptor>> serviceDescriptors = new AtomicReference<>(ImmutableList.of());

    private final ScheduledExecutorService executorService = Executors.newSingleThreadScheduledExecutor(Threads.daemonThreadsNamed("zookeeper-registry-%s"));

    private ScheduledFuture<?> scheduledFuture;

    public ZooKeeperServiceRegistry(HighAvailabilityConfig highAvailabilityConfig, ZooKeeperHelper zooKeeperHelper)
    {
        this.highAvailabilityConfig = highAvailabilityConfig;
        this.updateInterval = highAvailabilityConfig.getZooKeeperUpdateInterval();
        this.zooKeeperHelper = zooKeeperHelper;
        // The cache is filled, or the failure logged, before the constructor returns; with a null
        // helper start returns at once and the list stays empty.
        start();
    }

    @Override
    public synchronized void registerService(String id, ServiceDescriptor serviceDescriptor)
            throws Exception
    {
        ObjectMapper objectMapper = new ObjectMapper();
        String znodePath = zooKeeperHelper.getEnvironmentZNodePath(SERVICE_ZNODE_NAME, id);
        // An existing node for the same id is removed first, so the new descriptor replaces it
        // instead of colliding with it.
        if (zooKeeperHelper.exists(znodePath)) {
            zooKeeperHelper.deleteNode(znodePath, true);
        }

        // An ephemeral node is tied to the ZooKeeper session and disappears when that session
        // ends.
        zooKeeperHelper.createNode(znodePath, objectMapper.writeValueAsString(serviceDescriptor), CreateMode.EPHEMERAL);

        // Refreshing here lets this instance see its own change now rather than at the next
        // scheduled run.
        updateServiceCache();

        log.info("Register service descriptor information to zookeeper success.");
    }

    @Override
    public synchronized void unregisterService(String id)
            throws Exception
    {
        String znodePath = zooKeeperHelper.getEnvironmentZNodePath(SERVICE_ZNODE_NAME, id);
        zooKeeperHelper.deleteNode(znodePath, true);

        updateServiceCache();

        log.info("Unregister service descriptor information from zookeeper success.");
    }

    @Override
    public List<ServiceDescriptor> getAllServices()
            throws Exception
    {
        return serviceDescriptors.get();
    }

    private boolean isLeaderService(ServiceDescriptor serviceDescriptor)
    {
        // A missing "isLeader" key, or any value other than exactly "true" (for example "TRUE"),
        // counts as not leader.
        return null != serviceDescriptor.getProperties().get("isLeader") && serviceDescriptor.getProperties().get("isLeader").equals("true");
    }

    @Override
    public ServiceDescriptor selectService()
            throws Exception
    {
        List<ServiceDescriptor> serviceDescriptors = this.serviceDescriptors.get();
        if (serviceDescriptors == null || serviceDescriptors.isEmpty()) {
            throw new SQLException("There is no service in zookeeper: " + highAvailabilityConfig.getEnvironment());
        }

        HighAvailabilityMode highAvailabilityMode = highAvailabilityConfig.getHighAvailabilityMode();

        switch (highAvailabilityMode) {
            case ZOOKEEPER_AA:
                // start at a random position and wrap around to spread load across running services
                Random random = new Random();
                // Example: with 4 descriptors and a start index of 2, indexes 2, 3, 0, 1 are
                // checked in that order, and the first RUNNING one is returned.
                int startIndex = random.nextInt(serviceDescriptors.size());
                int nodeNum = serviceDescriptors.size();
                for (int i = startIndex; i < nodeNum; i++) {
                    ServiceDescriptor serviceDescriptor = serviceDescriptors.get(i);
                    if (serviceDescriptor.getState() == ServiceState.RUNNING) {
                        return serviceDescriptor;
                    }
                }
                for (int i = 0; i < startIndex; i++) {
                    ServiceDescriptor serviceDescriptor = serviceDescriptors.get(i);
                    if (serviceDescriptor.getState() == ServiceState.RUNNING) {
                        return serviceDescriptor;
                    }
                }
                // No RUNNING descriptor was found, so control reaches the exception after the
                // switch.
                break;
            case ZOOKEEPER_AP:
            case ZOOKEEPER_ON_YARN:
                // The list was shuffled at refresh, so if several running services are flagged as
                // leader, the one returned can differ between refreshes.
                for (ServiceDescriptor serviceDescriptor : serviceDescriptors) {
                    if (serviceDescriptor.getState() == ServiceState.RUNNING && isLeaderService(serviceDescriptor)) {
                        return serviceDescriptor;
                    }
                }
                break;
            default:
                throw new Exception("High availability mode " + highAvailabilityMode + " is not supported.");
        }

        throw new Exception("There is no invalid service by mode " + highAvailabilityMode);
    }

    public synchronized void start()
    {
        // A second call while a task is scheduled does nothing; after stop clears the future,
        // start can schedule again on the same executor.
        if (zooKeeperHelper == null || scheduledFuture != null) {
            return;
        }

        // The catch keeps the fixed-rate task alive, because an escaped exception would stop all
        // later runs.
        Runnable update = () -> {
            try {
                updateServiceCache();
            }
            catch (Throwable e) {
                log.error(e, "Unexpected exception from service inventory update");
            }
        };
        // The cache is filled now, not one interval later.
        update.run();
        // The first scheduled run comes one interval after the immediate run; the single thread
        // keeps runs from overlapping.
        scheduledFuture = executorService.scheduleAtFixedRate(update, updateInterval.toMillis(), updateInterval.toMillis(), TimeUnit.MILLISECONDS);
    }

    @PreDestroy
    public synchronized void stop()
    {
        if (scheduledFuture != null) {
            // cancel(true) interrupts a refresh in progress; the executor itself is not shut down.
            scheduledFuture.cancel(true);
            scheduledFuture = null;
        }
    }

    @Managed
    private synchronized void updateServiceCache()
            throws Exception
    {
        List<ServiceDescriptor> descriptors = new ArrayList<>();
        List<String> serviceNodes = zooKeeperHelper.listNodes(zooKeeperHelper.getEnvironmentZNodePath(SERVICE_ZNODE_NAME));
        // An empty or missing child list clears the cache, so services whose nodes have gone are
        // dropped.
        if (serviceNodes == null || serviceNodes.isEmpty()) {
            serviceDescriptors.set(ImmutableList.of());
            return;
        }
        for (String serverNode : serviceNodes) {
            // A read or JSON parse failure on any child throws before the final set, leaving the
            // previous snapshot in place.
            String nodeData = zooKeeperHelper.getData(zooKeeperHelper.getEnvironmentZNodePath(SERVICE_ZNODE_NAME, serverNode));
            ObjectMapper objectMapper = new ObjectMapper();
            descriptors.add(objectMapper.readValue(nodeData, ServiceDescriptor.class));
        }
        // Shuffling varies the order the leader scan meets services in.
        Collections.shuffle(descriptors);
        serviceDescriptors.set(ImmutableList.copyOf(descriptors));
    }
}
