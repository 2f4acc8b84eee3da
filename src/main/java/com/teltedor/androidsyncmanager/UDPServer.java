/*
 * Broadcasts the configured group id over UDP on every local network that has a broadcast address,
 * repeating every five seconds. getInstance() hands out one shared instance, and setConfig() must
 * be called before run(). run() opens one broadcast-enabled socket, turns the group id into the
 * payload and walks the network interfaces. Each usable interface address gets its own repeating
 * task on one shared single-thread timer, and all tasks send through that one socket.
 */
package com.teltedor.androidsyncmanager;

import android.util.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class UDPServer implements Runnable {
    private static final String LOG_TAG = "UDPServer";
    /**
     * Destination port for every discovery packet, on each broadcast address found.
     */
    private static final int BROADCAST_PORT = 8888;
    /**
     * Period in milliseconds between repeats of each address's packet; the first send happens
     * without delay.
     */
    private static final long BROADCAST_INTERVAL = 5000;
    private ScheduledExecutorService broadcastTimer;
    private DatagramSocket socket;
    private Config config;

    /**
     * Holder idiom: the JVM creates INSTANCE only when getInstance() first touches this class, and
     * class initialization makes that happen once even with concurrent callers.
     */
    private static class DiscoveryThreadHolder {
        private static final UDPServer INSTANCE = new UDPServer();
    }

    public static UDPServer getInstance() {
        return DiscoveryThreadHolder.INSTANCE;
    }

    public void setConfig(Config config) {
        this.config = config;
    }

    /**
     * Order matters. The socket is closed first, so a task that fires before the shutdown gets an
     * IOException from send, which the task absorbs. Both are null until run() makes them, and the
     * timer stays null where run() finds no broadcast address.
     */
    public void close() {
        if (socket != null) {
            socket.close();
        }
        if (broadcastTimer != null) {
            broadcastTimer.shutdown();
        }
    }

    @Override
    public void run() {
        try {
            initializeSocket();
            // The payload is the group id as decimal text in the platform default charset, so id
            // 42 becomes the bytes of "42"; it is built once and shared by every task.
            byte[] sendData = String.valueOf(config.getGroupId()).getBytes();

            // Any IOException from setup or this walk ends run() with only a log entry, and tasks
            // already scheduled keep running.
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            while (interfaces.hasMoreElements()) {
                NetworkInterface networkInterface = interfaces.nextElement();
                if (isValidInterface(networkInterface)) {
                    sendBroadcastOnInterface(networkInterface, sendData);
                }
            }
            Log.d(LOG_TAG, "UDPServer: Done looping over all network interfaces. Now waiting for a reply!");

        } catch (IOException ex) {
            Log.e(LOG_TAG, "UDPServer: UDP Server Error: " + ex.getMessage());
        }
    }

    private void initializeSocket() throws IOException {
        socket = new DatagramSocket();
        socket.setBroadcast(true);
    }

    private boolean isValidInterface(NetworkInterface networkInterface) throws SocketException {
        return !networkInterface.isLoopback() && networkInterface.isUp();
    }

    private void sendBroadcastOnInterface(NetworkInterface networkInterface, byte[] sendData) throws IOException {
        for (InterfaceAddress interfaceAddress : networkInterface.getInterfaceAddresses()) {
            // getBroadcast() is null for addresses without one, such as IPv6 addresses, so those
            // get no task.
            InetAddress broadcast = interfaceAddress.getBroadcast();
            if (broadcast != null) {
                scheduleBroadcastTask(sendData, broadcast);
                // Logged when the task is scheduled; the actual send happens on the timer thread.
                Log.d(LOG_TAG, "UDPServer: Request packet sent to: " + broadcast.getHostAddress() + "; Interface: " + networkInterface.getDisplayName());
            }
        }
    }

    private void scheduleBroadcastTask(byte[] sendData, InetAddress broadcast) {
        // One timer is shared by all broadcast addresses so that close() stops every task
        if (broadcastTimer == null || broadcastTimer.isShutdown()) {
            // With one thread, the tasks for several addresses run one after another, never at the
            // same time.
            broadcastTimer = Executors.newScheduledThreadPool(1);
        }
        Runnable broadcastTask = new Runnable() {
            @Override
            public void run() {
                // The IOException is absorbed inside the task because a periodic task that throws
                // is never run again; catching it keeps later sends going.
                try {
                    DatagramPacket sendPacket = new DatagramPacket(sendData, sendData.length, broadcast, BROADCAST_PORT);
                    socket.send(sendPacket);
                    Log.d(LOG_TAG, "UDPServer: UDP packet sent");
                    Log.d(LOG_TAG, "UDPServer: UDP Packet details - Address: " + sendPacket.getAddress() + ", Port: " + sendPacket.getPort());
                } catch (IOException exception) {
                }
            }
        };

        // Initial delay 0 sends at once, then every BROADCAST_INTERVAL ms at a fixed rate until
        // the timer is shut down.
        broadcastTimer.scheduleAtFixedRate(broadcastTask, 0, BROADCAST_INTERVAL, TimeUnit.MILLISECONDS);
    }
}
