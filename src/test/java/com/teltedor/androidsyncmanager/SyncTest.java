/*
 * Robolectric tests of the sync plugin that run a master page and a slave page, calling the
 * AndroidSyncManager service on each through Page.exec. Later results are collected with letPass,
 * which records each result and its arrival time per page. tearDown stops whichever side a test
 * started. The tests cover the UDP group broadcast on 8888, the WebSocket port 8887, group
 * filtering, timed event delivery, losing and rejoining a master, stopping a slave, and refused
 * calls.
 */
package com.teltedor.androidsyncmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.teltedor.sony.Page;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Runs inside the test JVM's own network namespace (src/test/bin/java).
 */
@RunWith(RobolectricTestRunner.class)
public class SyncTest {
    /**
     * One group, id 5, with a single member. Tests join pages with it, change its groupId, or
     * replace it with a config missing keys to test refusals.
     */
    private static final String CONFIG = "{\"enabled\": true, \"groupId\": 5, \"waitTimeout\": 1000, \"defaultMaster\": \"m\", "
            + "\"configurationParameters\": {\"a\": \"b\"}, \"groupMembers\": [{\"name\": \"s\"}]}";
    private final Page master = new Page();
    private final Page slave = new Page();
    private final List<String> masterResults = new ArrayList<>();
    private final List<String> slaveResults = new ArrayList<>();
    private final List<Long> masterTimes = new ArrayList<>();
    private final List<Long> slaveTimes = new ArrayList<>();

    @After
    public void tearDown() throws Exception {
        // The slave first: a slave that loses its master listens for the next one
        if (Slave.getInstance().udpClientStarted || Slave.getInstance().wsClientStarted) {
            Slave.getInstance().stop();
        }
        if (Master.getInstance().wsServerStarted) {
            Master.getInstance().stop();
        }
    }

    /**
     * Runs pending work for both pages for ms milliseconds and files each result, with its arrival
     * time, in that page's lists. Assertions read index 0 as the first result after the lists were
     * cleared.
     */
    private void letPass(long ms) throws Exception {
        Page.letPass(ms, List.of(master, slave), (page, result) -> {
            if (page == master) {
                masterResults.add(result);
                masterTimes.add(System.currentTimeMillis());
            } else {
                slaveResults.add(result);
                slaveTimes.add(System.currentTimeMillis());
            }
        });
    }

    /**
     * The master broadcasts at once and every 5 s; a slave that comes first, or that tries before the
     * master's WebSocket server listens, joins on a later broadcast.
     */
    private void awaitJoin() throws Exception {
        for (int i = 0; i < 16; i++) {
            letPass(500);
            if (Slave.isConnectedToMaster) {
                // The connection must still hold half a second later, so a join that drops at once
                // is not counted.
                letPass(500);
                if (Slave.isConnectedToMaster) {
                    masterResults.clear();
                    slaveResults.clear();
                    masterTimes.clear();
                    slaveTimes.clear();
                    return;
                }
            }
        }
        fail("the slave joined no master");
    }

    private void joinSlaveToMaster() throws Exception {
        master.exec("AndroidSyncManager", "initialise", "[" + CONFIG + ", true]");
        // Initialise answers with the config as JSONObject writes it, so the expected text follows
        // that serialisation rather than the spacing of CONFIG.
        assertEquals("[AndroidSyncManager1 OK keep=true " + new JSONObject(CONFIG) + "]",
                slave.exec("AndroidSyncManager", "initialise", "[" + CONFIG + ", false]").toString());
        // As in initialise, false selects the slave side here and true the master.
        assertEquals("[AndroidSyncManager2 OK keep=true OK]", slave.exec("AndroidSyncManager", "listenForEvents", "[false]").toString());
        awaitJoin();
    }

    @Test
    public void masterServesWebSocketAndBroadcastsItsGroup() throws Exception {
        // Bound before initialise so the first broadcast is not missed, and the 2 s timeout fails
        // the test if none comes.
        try (DatagramSocket listener = new DatagramSocket(8888)) {
            listener.setSoTimeout(2000);
            assertEquals("[AndroidSyncManager1 OK keep=true " + new JSONObject(CONFIG) + "]",
                    master.exec("AndroidSyncManager", "initialise", "[" + CONFIG + ", true]").toString());
            DatagramPacket packet = new DatagramPacket(new byte[16], 16);
            listener.receive(packet);
            assertEquals("5", new String(packet.getData(), 0, packet.getLength()));
        }
        letPass(200);
        // Connecting to 8887 after 200 ms shows the master's WebSocket server is listening, and a
        // refused connection throws and fails the test.
        new Socket("127.0.0.1", 8887).close();
    }

    @Test
    public void broadcasterClosesBeforeItHasRun() {
        // Closing a UDPServer that was never started must not throw.
        new UDPServer().close();
    }

    @Test
    public void serverTellsItsHandlerOfAClose() throws Exception {
        CountDownLatch started = new CountDownLatch(1);
        CountDownLatch closed = new CountDownLatch(1);
        // Port 8889 stays clear of 8887 and 8888, and onStart is overridden to learn when the
        // server listens.
        WSServer server = new WSServer(new InetSocketAddress(8889)) {
            @Override
            public void onStart() {
                started.countDown();
            }
        };
        server.setCallbackHandler(new WSServer.Callbacks() {
            @Override
            public void onCloseReceived() {
                closed.countDown();
            }
        });
        server.start();
        assertTrue(started.await(2, TimeUnit.SECONDS));
        WSClient client = new WSClient(new URI("ws://127.0.0.1:8889"));
        assertTrue(client.connectBlocking());
        client.closeBlocking();
        assertTrue(closed.await(2, TimeUnit.SECONDS));
        server.stop();
    }

    @Test
    public void slaveIgnoresAnotherGroup() throws Exception {
        slave.exec("AndroidSyncManager", "initialise", "[" + CONFIG + ", false]");
        // The master announces group 6, so the slave configured for group 5 must stay unjoined.
        master.exec("AndroidSyncManager", "initialise", "[" + CONFIG.replace("\"groupId\": 5", "\"groupId\": 6") + ", true]");
        letPass(1000);
        assertFalse(Slave.isConnectedToMaster);
    }

    @Test
    public void eventReachesMasterAndSlaveAtItsExecutionTime() throws Exception {
        joinSlaveToMaster();
        assertEquals("[AndroidSyncManager2 OK keep=true OK]", master.exec("AndroidSyncManager", "sendEvent", "[3, 1000, true]").toString());
        letPass(1500);
        assertEquals(1, masterResults.size());
        // The event JSON is the master's result with its prefix cut off, and the slave must
        // receive exactly the same text.
        String event = masterResults.get(0).substring("AndroidSyncManager2 OK keep=true ".length());
        assertEquals("[AndroidSyncManager2 OK keep=true " + event + "]", slaveResults.toString());
        JSONObject object = new JSONObject(event);
        assertEquals("3", object.getString("assetIndex"));
        assertEquals("5", object.getString("groupId"));
        // Not before its execution time, and on both pages together; a poll may come late, for both.
        assertTrue(slaveTimes.get(0) > object.getLong("executionTime") - 50);
        assertTrue(Math.abs(slaveTimes.get(0) - masterTimes.get(0)) < 300);
    }

    @Test
    public void slaveReportsALostMasterAndJoinsTheNextOne() throws Exception {
        joinSlaveToMaster();
        // Terminating the master ends its callback with keep=false, and the slave then gets a kept
        // ERROR result for the lost master.
        assertEquals("[AndroidSyncManager2 OK keep=false OK]", master.exec("AndroidSyncManager", "terminate", "[true]").toString());
        letPass(500);
        assertEquals("[AndroidSyncManager2 ERROR keep=true Error]", slaveResults.toString());
        assertFalse(Slave.isConnectedToMaster);
        master.exec("AndroidSyncManager", "initialise", "[" + CONFIG + ", true]");
        awaitJoin();
    }

    @Test
    public void slaveStops() throws Exception {
        joinSlaveToMaster();
        // terminate with false stops the slave side, which is disconnected as soon as the call
        // returns.
        assertEquals("[AndroidSyncManager3 OK keep=false OK]", slave.exec("AndroidSyncManager", "terminate", "[false]").toString());
        assertFalse(Slave.isConnectedToMaster);
    }

    @Test
    public void incompleteConfigAndUnknownActionAreRefused() throws Exception {
        // A config without waitTimeout is refused with the JSONException text from reading that
        // key.
        assertEquals("[AndroidSyncManager1 ERROR keep=false {\"message\":\"No value for waitTimeout\"}]",
                master.exec("AndroidSyncManager", "initialise", "[{\"enabled\": true, \"groupId\": 5}, true]").toString());
        assertEquals("[AndroidSyncManager2 INVALID_ACTION keep=false Invalid action]", master.exec("AndroidSyncManager", "nope", "[]").toString());
    }
}
