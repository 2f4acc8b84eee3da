/*
 * Listens for UDP datagrams on port 8888 on all local addresses and hands each one to a registered
 * callback while the slave is not yet connected to the master. One shared instance runs on its own
 * thread; run binds the socket, and close needs that socket to exist.
 */
package com.teltedor.androidsyncmanager;

import android.util.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.URISyntaxException;

public class UDPClient implements Runnable {
    private static final String LOG_TAG = "UDPClient";
    private DatagramSocket socket;
    public interface Callbacks {
        default void OnPacketReceived(DatagramPacket packet) throws URISyntaxException {
        };

    };
    public Callbacks callbacks;

    private static class DiscoveryThreadHolder {
        private static final UDPClient INSTANCE = new UDPClient();
    }

    public static UDPClient getInstance() {
        return DiscoveryThreadHolder.INSTANCE;
    }

    public void close(){
        socket.close();
    }

    public void run() {
        try {
            setupSocket();
            // The flag is only checked between packets, so receive can stay blocked after
            // connecting until another packet arrives or close makes it throw, which the catch
            // below logs before run ends.
            while (!Slave.isConnectedToMaster) {
                listenForPackets();
            }
        } catch (IOException | URISyntaxException e) {
            Log.e(LOG_TAG, "UDPClientError: " + e.getMessage());
        }
    }

    //this is a method which sets up the socket connection to listen for a UDP packet
    private void setupSocket() throws IOException {
        socket = new DatagramSocket(8888, InetAddress.getByName("0.0.0.0"));
        socket.setReuseAddress(true);
        socket.setBroadcast(true);
    }

    private void listenForPackets() throws IOException, URISyntaxException {
        // Datagrams longer than 15000 bytes are cut to fit this buffer.
        byte[] buffer = new byte[15000];
        DatagramPacket packet = new DatagramPacket(buffer, buffer.length);

        socket.receive(packet);
        Log.d(LOG_TAG, "UDPClientDiscovery packet received from: " + packet.getAddress().getHostAddress());
        Log.d(LOG_TAG, "UDPClientPacket received; data: " + new String(packet.getData()));

        // Packets that arrive before a handler is set are only logged.
        if (callbacks != null) {
            callbacks.OnPacketReceived(packet);
        }
    }

    public void setCallbackHandler(Callbacks callbacks) {
        this.callbacks = callbacks;
    }


}
