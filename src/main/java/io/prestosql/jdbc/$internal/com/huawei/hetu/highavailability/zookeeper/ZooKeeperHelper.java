/*
 * Wraps one ZooKeeper session that connects on construction. It builds paths under /environment
 * and creates, lists, reads and deletes nodes with open ACLs and no watches. Every method uses
 * that one session, so close must come last.
 */
package io.prestosql.jdbc.$internal.com.huawei.hetu.highavailability.zookeeper;

import io.prestosql.jdbc.$internal.com.huawei.hetu.highavailability.HighAvailabilityConfig;
import io.prestosql.jdbc.$internal.org.apache.zookeeper.CreateMode;
import io.prestosql.jdbc.$internal.org.apache.zookeeper.KeeperException;
import io.prestosql.jdbc.$internal.org.apache.zookeeper.Watcher;
import io.prestosql.jdbc.$internal.org.apache.zookeeper.ZKUtil;
import io.prestosql.jdbc.$internal.org.apache.zookeeper.ZooDefs;
import io.prestosql.jdbc.$internal.org.apache.zookeeper.ZooKeeper;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static java.nio.charset.StandardCharsets.UTF_8;

public class ZooKeeperHelper
{
    private final HighAvailabilityConfig highAvailabilityConfig;
    private final ZooKeeper zooKeeper;

    public ZooKeeperHelper(HighAvailabilityConfig highAvailabilityConfig)
            throws IOException, InterruptedException
    {
        this.highAvailabilityConfig = highAvailabilityConfig;
        CountDownLatch connected = new CountDownLatch(1);
        // The session timeout is 30000 ms. The watcher releases the latch only on SyncConnected
        // and ignores other events.
        zooKeeper = new ZooKeeper(highAvailabilityConfig.getZooKeeperConnectString(), 30000, event -> {
            if (event.getState() == Watcher.Event.KeeperState.SyncConnected) {
                connected.countDown();
            }
        });
        // not connected by then, the calls fail
        connected.await(30, TimeUnit.SECONDS);
    }

    public String getEnvironmentZNodePath(String... names)
    {
        // Environment test with names services and a gives /test/services/a; with no names the
        // result ends in a slash.
        return "/" + highAvailabilityConfig.getEnvironment() + "/" + String.join("/", names);
    }

    public boolean exists(String path)
            throws Exception
    {
        return zooKeeper.exists(path, false) != null;
    }

    public void createNode(String path, String data, CreateMode createMode)
            throws Exception
    {
        // Creates each ancestor in turn as an empty persistent node, skipping the root slash, so
        // /test/a/b first makes /test and then /test/a. Ancestors stay persistent even when the
        // leaf is ephemeral, because ZooKeeper forbids children under ephemeral nodes.
        for (int slash = path.indexOf('/', 1); slash > 0; slash = path.indexOf('/', slash + 1)) {
            try {
                zooKeeper.create(path.substring(0, slash), new byte[0], ZooDefs.Ids.OPEN_ACL_UNSAFE, CreateMode.PERSISTENT);
            }
            catch (KeeperException.NodeExistsException e) {
                // the parent is there already
            }
        }
        // An existing leaf is not tolerated: its NodeExistsException reaches the caller.
        zooKeeper.create(path, data.getBytes(UTF_8), ZooDefs.Ids.OPEN_ACL_UNSAFE, createMode);
    }

    public void deleteNode(String path, boolean recursive)
            throws Exception
    {
        if (recursive) {
            ZKUtil.deleteRecursive(zooKeeper, path);
        }
        else {
            // Version -1 matches any version. ZooKeeper refuses to delete a node that still has
            // children.
            zooKeeper.delete(path, -1);
        }
    }

    public List<String> listNodes(String path)
            throws Exception
    {
        try {
            return zooKeeper.getChildren(path, false);
        }
        catch (KeeperException.NoNodeException e) {
            // A missing parent reads as no children rather than as an error. The returned entries
            // are child names, not full paths.
            return Collections.emptyList();
        }
    }

    public String getData(String path)
            throws Exception
    {
        return new String(zooKeeper.getData(path, false, null), UTF_8);
    }

    public void close()
            throws InterruptedException
    {
        zooKeeper.close();
    }
}
