/*
 * Runs the master side of sync through one shared instance: it starts a WebSocket server on port
 * 8887 and a UDP server thread, broadcasts playback event messages to WebSocket clients, and shuts
 * both down. start must come before stop, sendWSEvent or stopWSServer, because it creates the
 * config, server objects and main-thread handler those methods use. The started flags gate
 * broadcasting, and stop tears down the UDP side first, waiting for its thread, then the WebSocket
 * side.
 */
package com.teltedor.androidsyncmanager;

import android.os.Handler;
import android.os.Looper;

import java.net.InetSocketAddress;
import java.net.URISyntaxException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import org.json.JSONException;

public class Master {
    private static final String LOG_TAG = "Master";
    private WSServer wsServer;
    /**
     * Set before the server is handed to its thread and cleared on stop; while false, sendWSEvent
     * returns null without touching the server.
     */
    Boolean wsServerStarted = false;
    private Handler handler;
    public Master.Callbacks callbacks;
    private Config config;
    private UDPServer udpServer;
    private Thread udpServerThread;
    Boolean udpServerStarted = false;


    /**
     * The default body does nothing, so an implementer overrides it only when it needs it.
     */
    public interface Callbacks {
        default void onCloseReceived() throws URISyntaxException, JSONException {
        };
    }

    /**
     * Holder idiom: INSTANCE is created on the first getInstance call, once, and class
     * initialisation guarantees every caller sees that same instance.
     */
    private static class DiscoveryThreadHolder {
        private static final Master INSTANCE = new Master();
    }

    public static Master getInstance() {
        return DiscoveryThreadHolder.INSTANCE;
    }

    /*
    Initialise Master process, start WebSocket server, start UDP server
     */
    public void start(Config config)
    {
        this.config = config;
        startWSServer();
        startUDPServer(config);
    }

    public void stop()
    {
        stopUDPServer();
        stopWSServer();
    }

    public void startWSServer() {
        wsServerStarted = true;
        // A single daemon worker, so the server's run happens off the caller's thread and does not
        // keep the process alive.
        ExecutorService executorService = Executors.newSingleThreadExecutor(new ThreadFactory() {
            public Thread newThread(Runnable r) {
                Thread thread = new Thread(r);
                thread.setDaemon(true);
                return thread;
            }
        });
        handler = new Handler(Looper.getMainLooper());
        // Made here, so that sendWSEvent and stopWSServer find it before the executor runs it
        wsServer = new WSServer(new InetSocketAddress(8887));
        wsServer.setConnectionLostTimeout(0);
        wsServer.setReuseAddr(true);
        final WSServer server = wsServer;
        executorService.execute(new Runnable() {
            @Override
            public void run() {
                server.run();
                // Reached only after server.run returns; the posted task's run body is empty.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                    }

                    public void stop() {
                        try {
                            wsServer.stop();
                        } catch (InterruptedException e) {
                            throw new RuntimeException(e);
                        }
                    }
                });
            }
        });
        // Lets the one submitted task finish but accepts no more, so the executor's thread ends
        // once that task does.
        executorService.shutdown();
    }

    /*
    Broadcast event timestamp message to WS clients IF server started
     */
    public String sendWSEvent(PlaybackEventObject eventObject) {
        if (wsServerStarted){
            String message = wsServer.createMessage(eventObject);
            wsServer.broadcast(message);
            return message;
        }
        return null;
    }

    public void stopWSServer(){
        // Drops anything still queued on the main-thread handler; handler is only assigned in
        // startWSServer, so this method must not run before it.
        handler.removeCallbacksAndMessages(null);
        try {
            wsServer.stop(500, "Closing the websocket server");
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
        // The flag is cleared before the reference is nulled, so sendWSEvent returns null rather
        // than dereferencing a missing server.
        wsServerStarted = false;
        wsServer = null;
    }

    public void startUDPServer(Config config) {
        udpServerStarted = true;
        udpServer = UDPServer.getInstance();
        // Takes the config saved by start, so start must have set it first.
        udpServer.setConfig(this.config);
        udpServerThread = new Thread(udpServer);
        // A daemon thread, so a UDP server that is still running does not hold the process open.
        udpServerThread.setDaemon(true);
        udpServerThread.start();
    }

    public void stopUDPServer() {
        // run() only schedules the broadcasts and ends; closing before it has would leave them going
        try {
            udpServerThread.join();
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
        // udpServer is only set by startUDPServer, so stopping before starting throws a
        // NullPointerException at the join above.
        udpServer.close();
        udpServerStarted = false;
        udpServer = null;
    }

    public void setCallbackHandler(Callbacks callbacks) {
        this.callbacks = callbacks;
    }
}
