/*
 * Runs the WebSocket server side of the sync link: it logs connections, messages and errors from
 * clients and reports each closed connection to one optional handler. createMessage() turns a
 * playback event into the JSON text that clients parse; it only builds the string and does not
 * send it. Incoming text and binary messages are logged and not acted on.
 */
package com.teltedor.androidsyncmanager;

import android.util.Log;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.InetSocketAddress;
import java.net.URISyntaxException;
import java.nio.ByteBuffer;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.json.JSONException;

public class WSServer extends WebSocketServer {
    private static final String LOG_TAG = "WSServer";
    public Callbacks callbacks;

    public WSServer(InetSocketAddress address) {
        super(address);
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
        Log.d(LOG_TAG, "WSServer: New connection opened");
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
        // The null branches log the same event without a remote address.
        if(conn != null) {
            Log.d(LOG_TAG, "WSServer: Connection closed " + conn.getRemoteSocketAddress() + " with exit code " + code + " additional info: " + reason);
        } else {
            Log.d(LOG_TAG, "WSServer: Connection closed with exit code " + code + " additional info: " + reason);
        }
        if (callbacks != null) {
            try {
                // Called once per closed connection, so a server with several clients reports
                // several closes.
                callbacks.onCloseReceived();
            } catch (URISyntaxException | JSONException e) {
                Log.d(LOG_TAG, "WSServer: Error " + e.getMessage());
            }
        }
    }

    @Override
    public void onMessage(WebSocket conn, String message) {
        if(conn != null) {
            Log.d(LOG_TAG, "WSServer: Received message back from " + conn.getRemoteSocketAddress() + ": " + message);
        } else {
            Log.d(LOG_TAG, "WSServer: Received message back: " + message);
        }
    }

    @Override
    public void onMessage(WebSocket conn, ByteBuffer message) {
        if(conn != null) {
            Log.d(LOG_TAG, "WSServer: Received ByteBuffer back from " + conn.getRemoteSocketAddress());
        } else {
            // For a ByteBuffer this prints the buffer object, not its contents.
            Log.d(LOG_TAG, "WSServer: Received message back: " + message);
        }
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
        if(conn != null) {
            Log.d(LOG_TAG, "WSServer: An error has occurred on connection " + conn.getRemoteSocketAddress() + ":" + ex.getMessage());
        } else {
            Log.d(LOG_TAG, "WSServer: An error has occurred: " + ex.getMessage());
        }
    }

    @Override
    public void onStart() {
        Log.d(LOG_TAG, "WSServer: Started successfully!");
    }

    /**
     * Being an instance method, this builds a second server on localhost:8887 and runs it on the
     * calling thread.
     */
    public void main(String[] args) {
        WebSocketServer server = new WSServer(new InetSocketAddress("localhost", 8887));
        server.run();
    }

    public String createMessage(PlaybackEventObject syncEvent) {
        String jsonString = "";
        Log.d(LOG_TAG, "WSServer: Sending Message ... ");
        try {
            ObjectMapper objectMapper = new ObjectMapper();
            // Jackson writes the object's public fields and getters as JSON; a failure is logged
            // and rethrown unchecked instead of returning the initial empty string.
            jsonString = objectMapper.writeValueAsString(syncEvent);
        } catch (JsonProcessingException e) {
            Log.d(LOG_TAG, "WSServer: An error has occurred: " + e.getMessage());
            throw new RuntimeException(e);
        }
        return jsonString;
    }

    public void setCallbackHandler(Callbacks callbacks) {
        this.callbacks = callbacks;
    }

    public interface Callbacks {
        /**
         * Defaults to doing nothing, so a handler may ignore closes.
         */
        default void onCloseReceived() throws URISyntaxException, JSONException {}
    }
}
