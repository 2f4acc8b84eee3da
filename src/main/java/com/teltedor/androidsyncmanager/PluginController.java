/*
 * Cordova plugin entry point that turns JavaScript actions into calls on the master or slave sync
 * singletons and replies through Cordova callbacks. execute dispatches by action name and always
 * stores the call's callback context in a shared field, which the helper methods and the slave
 * callbacks then reply on. initialise must run first: it builds the Config, starts the master or
 * the slave, and for a slave registers callbacks that forward received events. On the master,
 * sendEvent broadcasts an event and schedules a second reply for its execution time, while
 * terminate stops whichever side is named.
 */
package com.teltedor.androidsyncmanager;

import android.util.Log;

import com.teltedor.cordova.plugin.nativemediaplayer.CordovaCallbackResponse;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PluginController extends CordovaPlugin {

    private static final String LOG_TAG = "PluginController";
    /**
     * One scheduler thread, so delayed event replies run one at a time in order of their due
     * times.
     */
    private final ScheduledExecutorService scheduler =     Executors.newScheduledThreadPool(1);

    private Slave slave;
    private Master master;
    /**
     * Overwritten by every execute call; the slave callbacks read it when they fire, so they reply
     * on the most recent call's context, not on the initialise call's context.
     */
    private CallbackContext callbackContext;
    private Config config;

    @Override
    public boolean execute(final String action,final JSONArray args,final CallbackContext callbackContext) throws JSONException {
        boolean result = false;
        try {
            switch (action) {
                case "initialise":
                    Log.d(LOG_TAG, "PluginController: Initialise called");
                    this.callbackContext = callbackContext;
                    result = initialise(args.optJSONObject(0), args.getBoolean(1));
                    break;

                case "sendEvent":
                    Log.d(LOG_TAG, "PluginController: sendEvent called");
                    this.callbackContext = callbackContext;
                    // A JSON object in the first slot yields asset 0; otherwise optInt gives the
                    // number, or 0 if the slot is missing or not numeric.
                    int asset = args.optJSONObject(0) == null ? args.optInt(0) : 0;
                    result = sendEvent(asset, args.optInt(1), args.getBoolean(2));
                    break;

                case "listenForEvents":
                    Log.d(LOG_TAG, "PluginController: listenForEvents called");
                    this.callbackContext = callbackContext;
                    result = listenForEvents(args.getBoolean(0));
                    break;

                case "terminate":
                    Log.d(LOG_TAG, "PluginController: terminate called");
                    this.callbackContext = callbackContext;
                    result = terminate(args.getBoolean(0));
                    break;

                default:
                    Log.d(LOG_TAG, "PluginController: default action called");
                    this.callbackContext = callbackContext;
                    // Unknown actions still return true, since they have already answered with
                    // INVALID_ACTION.
                    new CordovaCallbackResponse(this.callbackContext).send(PluginResult.Status.INVALID_ACTION, false);
                    result = true;
                    break;
            }
        } catch (Exception e) {
            // Any exception inside an action, such as getBoolean finding no boolean argument, is
            // answered with an error carrying a message object and makes execute return false.
            Log.e(LOG_TAG, "PluginController: PluginController.execute(): Error - Exception Caught: " + e.getMessage());
            new CordovaCallbackResponse(this.callbackContext).send(PluginResult.Status.ERROR, createJSONErrorObject(e.getMessage()), false);
            result = false;
        }
        return result;
    }

    private Boolean initialise(JSONObject configObject, Boolean isMaster) {

        try {
            //Map configuration data as Config object
            this.config = new Config(configObject);

            //Check is master
            if (isMaster) {
                Log.d(LOG_TAG, "PluginController: Is master!");
                // Both roles use process-wide singletons, so calling initialise again starts the
                // same instance a second time.
                master = Master.getInstance();
                master.start(config);

            } else {
                Log.d(LOG_TAG, "PluginController: Is slave!");
                slave = Slave.getInstance();
                slave.start(config);

                if (slave != null) {
                    registerCallbacks();
                }
            }

            // On success the received configuration object is echoed back to the caller.
            new CordovaCallbackResponse(this.callbackContext).send(PluginResult.Status.OK, configObject, true);
            return true;
        } catch (Exception e) {
            Log.e(LOG_TAG, "PluginController: PluginController.initialise(): Error - Exception Caught: " + e.getMessage());
            new CordovaCallbackResponse(this.callbackContext).send(PluginResult.Status.ERROR, createJSONErrorObject(e.getMessage()),false);
            return false;
        }
    }

    /**
     * isMaster is not read; the call only acknowledges.
     */
    private Boolean listenForEvents(Boolean isMaster) {
        Log.d(LOG_TAG, "PluginController: Listening for Events");
        new CordovaCallbackResponse(this.callbackContext).send(PluginResult.Status.OK, true);
        return true;
    }

    /**
     * Needs initialise to have run in the master role: config and master are set there, and
     * without them the master path throws and execute sends the error reply.
     */
    private Boolean sendEvent(int assetId, int timeDelay, Boolean isMaster) throws JSONException {
        Log.d(LOG_TAG, "PluginController: Send Event");
        Log.d(LOG_TAG, "PluginController: Config is: " + this.config);
        //TODO: Add code to handle isMaster event, if false?

        if (isMaster) {
            //Create new PlaybackEventObject that will store time and asset information
            PlaybackEventObject event = new PlaybackEventObject(this.config.getGroupId(), assetId, timeDelay);

            // Null when the WebSocket server is not started; the scheduled task then fails on the
            // null and sends an error.
            String message = this.master.sendWSEvent(event);

            //Get the execution time from the event object
            long eventExecutionTime = event.executionTime.getTimeInMillis();
            Log.d(LOG_TAG, "PluginController: Websocket Master: Execution time for the next playback event is: " + eventExecutionTime);

            //Compare the event execution time to the current time
            long delay = eventExecutionTime - System.currentTimeMillis();
            Log.d(LOG_TAG, "PluginController: Websocket Client: That's " + delay + " milliseconds from right now");

            //Schedule an event to fire a callback after the delay period, to this call's callback
            CallbackContext eventCallbackContext = this.callbackContext;
            this.scheduler.schedule(() -> {
                try {
                    JSONObject object = new JSONObject(message);
                    new CordovaCallbackResponse(eventCallbackContext).send(PluginResult.Status.OK, object, true);
                    Log.d(LOG_TAG, "PluginController: Master about to fire CordovaCallbackResponse containing the event object. Current system time is: " + System.currentTimeMillis());
                } catch (JSONException | NullPointerException e) {
                    // A null message: the server was stopped before the event was sent
                    Log.d(LOG_TAG, "PluginController: Websocket Client: Error " + e.getMessage());
                    new CordovaCallbackResponse(eventCallbackContext).send(PluginResult.Status.ERROR, false);
                }
            }, delay, TimeUnit.MILLISECONDS);
        }

        // Sent right away for both roles, ahead of any scheduled reply; on the slave path this
        // acknowledgement is all that happens.
        new CordovaCallbackResponse(this.callbackContext).send(PluginResult.Status.OK, true);
        return true;
    }

    private Boolean terminate(Boolean isMaster) {
        try {
            Log.d(LOG_TAG, "PluginController: terminate function");
            if (isMaster) {
                Log.d(LOG_TAG, "PluginController: isMaster");
                // master and slave are only set by initialise in the matching role, so a flag that
                // does not match it throws and is answered in the catch below.
                this.master.stop();
            } else {
                Log.d(LOG_TAG, "PluginController: isSlave");
                this.slave.stop();
            }
            new CordovaCallbackResponse(this.callbackContext).send(PluginResult.Status.OK, false);
            return true;
        } catch (Exception e) {
            new CordovaCallbackResponse(this.callbackContext).send(PluginResult.Status.ERROR, createJSONErrorObject(e.getMessage()),true);
            return false;
        }
    }

    /**
     * If put fails, the failure is logged and an empty object is returned; a null errMsg also
     * leaves no message key, because org.json's put with a null value removes the key.
     */
    public static JSONObject createJSONErrorObject(String errMsg) {
        JSONObject jErr = new JSONObject();
        try {
            jErr.put("message", errMsg);
        } catch (Exception ex) {
            Log.e(LOG_TAG, "PluginController: createJSONErrorObject: " + ex.getMessage());
        }
        return jErr;
    }

    /**
     * Relays each slave event to JavaScript with an OK status, and a close from the master as an
     * ERROR reply.
     */
    private void registerCallbacks() {
        Log.i(LOG_TAG, "PluginController: Registering Slave callbacks ...");
        slave.setCallbackHandler(new Slave.Callbacks() {
            @Override
            public void onMessageReceived(JSONObject eventObject) {
                Log.d(LOG_TAG, "PluginController: Callback: onMessage received ...");

                new CordovaCallbackResponse(callbackContext).send(PluginResult.Status.OK, eventObject, true);
                Log.d(LOG_TAG, "PluginController: Slave about to fire CordovaCallbackResponse containing the event object. Current system time is: " + System.currentTimeMillis());
            }

            @Override
            public void onCloseReceived() throws JSONException {
                Log.d(LOG_TAG, "PluginController: Callback: onClose received ...");
                new CordovaCallbackResponse(callbackContext).send(PluginResult.Status.ERROR, true);
            }
        });
    }
}
