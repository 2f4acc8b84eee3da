/*
 * Runs the slave side as a singleton: start launches UDP discovery on a daemon thread, and a
 * broadcast packet naming this device's group id makes it connect a WebSocket client to the sender
 * on port 8887, closing discovery. Events arriving on that connection are passed to the registered
 * Callbacks. If the connection closes without stop having been called, it reports the close and
 * restarts discovery, so the slave rejoins whichever master broadcasts next. The static
 * isConnectedToMaster flag is shared with UDPClient, whose receive loop ends once it is true.
 */
package com.teltedor.androidsyncmanager;

import android.util.Log;

import java.net.DatagramPacket;
import java.net.URI;
import java.net.URISyntaxException;

import org.json.JSONException;
import org.json.JSONObject;

public class Slave {
    private static final String LOG_TAG = "Slave";
    private static WSClient wsClient;
    Boolean wsClientStarted = false;
    private Config config;
    private UDPClient udpClient;
    private Thread udpClientThread;
    Boolean udpClientStarted = false;
    /**
     * Set by stop, so a close seen during stop is not treated as a lost master and does not
     * restart discovery.
     */
    Boolean shutdownInProgress = false;
    public static boolean isConnectedToMaster = false;
    public Callbacks callbacks;

    public interface Callbacks {
        default void onMessageReceived(JSONObject eventObject) throws URISyntaxException {
        };
        default void onCloseReceived() throws URISyntaxException, JSONException {
        };
    }

    // Singleton design pattern
    private static class DiscoveryThreadHolder {
        private static final Slave INSTANCE = new Slave();
    }

    public static Slave getInstance() {
        return DiscoveryThreadHolder.INSTANCE;
    }

    public void start(Config config) {
        shutdownInProgress = false;
        Log.d(LOG_TAG, "Slave: ShutdownInProgress = " + shutdownInProgress + " in Slave.start()");
        this.config = config;
        startUDPClient();
    }

    /**
     * Closes whichever side is active: the UDP listener while still searching, the WebSocket
     * client once connected. Needs start to have run, since udpClient is null before that.
     */
    public void stop() {
        shutdownInProgress = true;
        Log.d(LOG_TAG, "Slave: Setting shutdownInProgress " + shutdownInProgress + " in Slave.stop()");
        if (!wsClientStarted) {
            udpClient.close();
            udpClientStarted = false;
            udpClient = null;
        } else {
            wsClient.close();
            wsClientStarted = false;
            wsClient = null;
        }
        isConnectedToMaster = false;
    }

    public void startUDPClient() {
        udpClientStarted = true;
        udpClient = UDPClient.getInstance();
        udpClient.setCallbackHandler(new UDPClient.Callbacks() {
            @Override
            public void OnPacketReceived(DatagramPacket packet) throws URISyntaxException {
                //Target group is the element contained in packet data
                String targetGroup = new String(packet.getData()).trim();

                //If the targetGroup does not equal what is defined as our group in the config IF or we are already connected to a master, exit.
                if (!targetGroup.equals(String.valueOf(config.getGroupId())) || isConnectedToMaster) {
                    return;
                }

                //Else, grab the master server address
                String masterAddress = packet.getAddress().getHostAddress();

                //Finally start the Websocket Client to connect to the server
                connectToWSServer(masterAddress);
            }
        });

        udpClientThread = new Thread(udpClient);
        udpClientThread.setDaemon(true);
        udpClientThread.start();
        Log.d(LOG_TAG, "Slave: startUDPClient has run...");
    }

    /**
     * Runs on the UDP listener thread, inside its packet callback.
     */
    public void connectToWSServer(String masterAddress) throws URISyntaxException {
        wsClientStarted = true;
        wsClient = null;
        // Setting the flag before closing the socket makes the listener loop in UDPClient stop
        // once this callback returns, instead of receiving on a closed socket.
        isConnectedToMaster = true;
        udpClient.close();
        udpClientStarted = false;
        udpClient = null;

        Log.d(LOG_TAG, "Slave: Websocket Client: Start Client");
        // Port 8887 is the port Master's WebSocket server listens on.
        wsClient = new WSClient(new URI("ws://" + masterAddress + ":8887"));
        wsClient.setConnectionLostTimeout(5);
        wsClient.setCallbackHandler(new WSClient.Callbacks() {
            @Override
            public void onMessageReceived(JSONObject eventObject) throws URISyntaxException {
                Log.d(LOG_TAG, "Slave: On Message Received ");
                if (callbacks != null) {
                    callbacks.onMessageReceived(eventObject);
                }
            }

            @Override
            public void onCloseReceived() throws URISyntaxException, JSONException {
                Log.d(LOG_TAG, "Slave: On Close Received");
                Log.d(LOG_TAG, "Slave: ShutdownInProgress = " + shutdownInProgress + " in Slave onCloseReceived CB");
                // During stop nothing is restarted. Otherwise the client is dropped and the flag
                // is cleared before startUDPClient, because a new listener thread exits at once
                // while isConnectedToMaster is still true.
                if (!shutdownInProgress) {
                    wsClientStarted = false;
                    wsClient = null;
                    if (callbacks != null) {
                        callbacks.onCloseReceived();
                    }
                    Log.d(LOG_TAG, "Slave: onCloseReceived fired");
                    Log.d(LOG_TAG, "Slave: udpClientStarted = " + udpClientStarted + " in Slave onCloseReceived CB");
                    Log.d(LOG_TAG, "Slave: udpClient = " + udpClientStarted + " in Slave onCloseReceived CB");
                    isConnectedToMaster = false;
                    Log.d(LOG_TAG, "Slave: Firing startUDPClient in onClose workflow...");
                    startUDPClient();
                }
            }
        });
        wsClient.setReuseAddr(true);
        wsClient.connect();
    }

    public boolean isConnectedToMaster() {
        return isConnectedToMaster;
    }

    public void setCallbackHandler(Callbacks callbacks) {
        this.callbacks = callbacks;
    }

}
