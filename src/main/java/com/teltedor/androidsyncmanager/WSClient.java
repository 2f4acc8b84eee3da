/*
 * Receives playback events from a WebSocket server and hands each one to the registered callbacks
 * at the wall-clock time the event names. onMessage() reads the execution time from the JSON,
 * turns it into a delay and schedules the callback on a single-thread scheduler owned by this
 * client. onClose() cancels what is still pending and then reports the close. When no handler is
 * set, events and closes are only logged.
 */
package com.teltedor.androidsyncmanager;

import android.util.Log;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.URI;
import java.net.URISyntaxException;
import java.nio.ByteBuffer;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONException;
import org.json.JSONObject;

public class WSClient extends WebSocketClient {
    private static final String LOG_TAG = "WSClient";
    private ScheduledExecutorService scheduler;
    public Callbacks callbacks;

    public WSClient(URI serverUri) {
        super(serverUri);
        // One thread, so due events run one at a time in order of their due time.
        scheduler = Executors.newScheduledThreadPool(1);
    }

    @Override
    public void onOpen(ServerHandshake handshakedata) {
        Log.d(LOG_TAG, "WSClient: New connection established");
    }

    @Override
    public void onClose(int code, String reason, boolean remote) {
        Log.d(LOG_TAG, "WSClient: Closed with exit code " + code + " additional info: " + reason);
        // Events still waiting belong to this connection; a reconnect makes a new client.
        scheduler.shutdownNow();
        if(callbacks != null) {
            try {
                this.callbacks.onCloseReceived();
            } catch (URISyntaxException | JSONException e) {
                Log.d(LOG_TAG, "WSClient: Error " + e.getMessage());
            }
        }
    }

    @Override
    public void onMessage(String message) {
        Log.d(LOG_TAG, "WSClient: Message received from server!");
        try {
            ObjectMapper objectMapper = new ObjectMapper();
            // Jackson maps only these three fields; by default an unknown property fails parsing,
            // which lands in the catch below and drops the message.
            MessageEvent messageEvent = objectMapper.readValue(message, MessageEvent.class);
            long executionTime = messageEvent.executionTime;

            Log.d(LOG_TAG, "WSClient: Execution time for the next playback event is: " + executionTime);

            long currentTimestamp = System.currentTimeMillis();
            // Both values are epoch milliseconds: executionTime 1,700,000,000,500 read at
            // 1,700,000,000,000 gives a 500 ms wait, and a time already past gives a negative
            // wait, which the scheduler treats as zero.
            long waitDuration = executionTime - currentTimestamp;
            Log.d(LOG_TAG, "WSClient: That's " + waitDuration +  " milliseconds from right now");

            // The callbacks field is read when the task runs, so the handler set at that moment
            // receives the event.
            scheduler.schedule(() -> {
                if(callbacks != null) {
                    try {
                        // The handler gets the original text as an org.json object rather than the
                        // MessageEvent, and reads the fields by name itself.
                        callbacks.onMessageReceived(new JSONObject(message));
                    } catch (JSONException | URISyntaxException e) {
                        Log.d(LOG_TAG, "WSClient: Error " + e.getMessage());
                    }
                }
            }, waitDuration, TimeUnit.MILLISECONDS);

        } catch (JsonProcessingException e) {
            Log.d(LOG_TAG, "WSClient: Error deserializing message: " + e.getMessage());
        }
    }

    @Override
    public void onMessage(ByteBuffer message) {
        Log.d(LOG_TAG, "WSClient: Received ByteBuffer");
    }

    @Override
    public void onError(Exception ex) {
        Log.d(LOG_TAG, "WSClient: An error has occurred:" + ex );
    }

    /**
     * Stand-alone helper that connects to a local server on port 8887; connect() starts the
     * connection in the background.
     */
    public static void main(String[] args) throws URISyntaxException {
        WebSocketClient client = new WSClient(new URI("ws://localhost:8887"));
        client.connect();	// Establishes the connection to the server
    }

    public void setCallbackHandler(Callbacks callbacks) {
        this.callbacks = callbacks;
    }

    /**
     * POJO for deserializing the PlaybackEventObject
     */
    public static class MessageEvent {
        public long executionTime;
        public int groupId;
        public String assetIndex;
    }

    public interface Callbacks {
        /**
         * Both methods default to doing nothing, so a handler overrides only the events it needs.
         */
        default void onMessageReceived(JSONObject message) throws URISyntaxException {}
        default void onCloseReceived() throws URISyntaxException, JSONException {}
    }
}
