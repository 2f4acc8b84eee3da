/*
 * Connects a Cordova JavaScript layer to a native media player chosen by playback mode. execute()
 * sends each action to one player instance, which exists only between a successful init and a
 * close. Most actions store their CallbackContext in a shared field, and the player's asynchronous
 * events (initialized, prepared, paused, completed, closed, error) reply on whichever context was
 * stored last. Time updates use a separate context registered through onTimeUpdate. init must run
 * before prepare, play or pause, because those calls dereference the player and the configuration;
 * close clears the state so that init can run again.
 */
package com.teltedor.cordova.plugin.nativemediaplayer;

import android.os.Handler;
import android.util.Log;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 *  Called from Cordova to control the native media player plugin.
 *  This class receives instructions from the JavaScript layer and passes them on to the
 *  TeltedorMediaPlayer. The TeltedorMediaPlayer's events (Completed, Paused, etc) are
 *  dispatched back to Cordova.
 */
public class PluginController extends CordovaPlugin {
    private static final String LOG_TAG = "TeltedorNativeAndroidMediaPlayer";

    /**
     * Built by init() from the JavaScript options and set back to null by resetController();
     * OnClosed uses null here to tell whether a reset has already happened.
     */
    private Configuration config;
    /**
     * Overwritten by init, prepare, play, pause, close and unknown actions, so a player event
     * answers the most recent of these calls. onTimeUpdate, getScreenCapture and mergeImages leave
     * it unchanged.
     */
    private CallbackContext callbackContext;
    /**
     * Kept apart from callbackContext so that screenshot and merge replies do not redirect player
     * events.
     */
    private CallbackContext screenshotCallbackContext;
    /**
     * Null until onTimeUpdate is called; it is the only response in this class sent with a true
     * final flag.
     */
    private CordovaCallbackResponse timeUpdateCallbackResponse;
    /**
     * Only one player at a time: init() rejects a second instance, and resetController() clears it
     * after a close.
     */
    private TeltedorMediaPlayer teltedorMediaPlayer;

    @Override
    public boolean execute(final String action, final JSONArray args, final CallbackContext callbackContext) throws JSONException {
        try {
            switch (action) {
                case "init":
                    this.callbackContext = callbackContext;
                    Log.i(LOG_TAG, "PluginController.execute(): Action: Init");
                    return init(args.optJSONObject(0));
                case "prepare":
                    this.callbackContext = callbackContext;
                    Log.i(LOG_TAG, "PluginController.execute(): Action: Prepare");
                    return prepare(args.optJSONArray(0));
                case "play":
                    this.callbackContext = callbackContext;
                    Log.i(LOG_TAG, "PluginController.execute(): Action: Play");

                    // Reading the mode before init throws here, and the exception goes to the
                    // catch below. No reply is sent for play, because OnPlaying only logs.
                    switch(config.getPlaybackMode()) {
                        case ANDROID8_PLAYLIST:
                            // Playlist playback is started 400 ms later through a Handler, so this
                            // branch returns true before play() runs.
                            new Handler().postDelayed(() -> teltedorMediaPlayer.play(), 400);
                            break;

                        default:
                            teltedorMediaPlayer.play();
                    }
                    return true;
                case "onTimeUpdate":
                    Log.i(LOG_TAG, "PluginController.execute(): Action: onTimeUpdate");
                    // Does not touch callbackContext, so registering for time updates leaves other
                    // events on their current context.
                    timeUpdateCallbackResponse = new CordovaCallbackResponse(callbackContext);
                    return true;
                case "pause":
                    this.callbackContext = callbackContext;
                    Log.i(LOG_TAG, "PluginController.execute(): Action: Pause");
                    teltedorMediaPlayer.pause();
                    return true;
                case "close":
                    this.callbackContext = callbackContext;
                    Log.i(LOG_TAG, "PluginController.execute(): Action: Close");
                    // No player exists either before init or after a close, so no OnClosed event
                    // will come; the reply is sent here directly.
                    if(teltedorMediaPlayer == null) {
                        Log.i(LOG_TAG, "Player is already closed");
                        new CordovaCallbackResponse(callbackContext).send(PluginResult.Status.OK, false);
                        return true;
                    }
                    // The success reply for close comes later from the OnClosed callback.
                    teltedorMediaPlayer.close();
                    return true;
                case "getScreenCapture":
                    this.screenshotCallbackContext = callbackContext;
                    Log.i(LOG_TAG, "PluginController.execute(): Action: getScreenCapture");
                    // The player returns the capture result synchronously, so the reply is sent at
                    // once, wrapped by Utils.
                    String screenCapURL = teltedorMediaPlayer.getScreenCapture();
                    new CordovaCallbackResponse(screenshotCallbackContext).send(PluginResult.Status.OK, Utils.createJSONScreenCaptureObject(screenCapURL), false);
                    return true;
                case "mergeImages":
                    this.screenshotCallbackContext = callbackContext;
                    Log.i(LOG_TAG, "PluginController.execute(): Action: mergeImages");
                    // optJSONObject gives null for a missing or non-object entry, and that null is
                    // passed to the player unchanged.
                    JSONObject firstImageDetails = args.optJSONObject(0);
                    JSONObject secondImageDetails = args.optJSONObject(1);
                    String mergedImageURL = teltedorMediaPlayer.mergeImages(firstImageDetails, secondImageDetails);
                    new CordovaCallbackResponse(screenshotCallbackContext).send(PluginResult.Status.OK, Utils.createJSONScreenCaptureObject(mergedImageURL), false);
                    return true;
            }

            // Reached only when no case matched, because every case above returns.
            this.callbackContext = callbackContext;
            Log.e(LOG_TAG, "PluginController.execute(): Invalid Action: " + action);
            new CordovaCallbackResponse(callbackContext).send(PluginResult.Status.INVALID_ACTION, false);
        }
        catch (Exception e) {
            Log.e(LOG_TAG, "PluginController.execute(): Error: " + e.getMessage());
            // Replies on the method's own parameter rather than the field, so the error reaches
            // the caller that failed.
            new CordovaCallbackResponse(callbackContext).send(PluginResult.Status.ERROR, Utils.createJSONErrorObject(e.getMessage()), false);
        }

        return false;
    }

    /////////////////////////////////////////////////
    // Private Methods
    private Boolean init(JSONObject config) {
        Log.d(LOG_TAG, "PluginController.initMediaPlayer(): ");

        // A second init without a close in between is rejected, and the existing player and config
        // stay untouched.
        if(this.teltedorMediaPlayer != null) {
            String errorMessage = "Error instantiating media player. Media player already exists and we can only have one instance.";
            Log.e(LOG_TAG, errorMessage);

            new CordovaCallbackResponse(callbackContext).send(PluginResult.Status.ERROR, Utils.createJSONErrorObject(errorMessage), false);
            return false;
        }

        // The parameter shadows the field, so the field is assigned through this.
        this.config = new Configuration(config);

        instantiateMediaPlayer();
        // A playback mode without a case in instantiateMediaPlayer() leaves the player null. The
        // config stays set, so a later init can try again.
        if(teltedorMediaPlayer == null) {
            String playbackMode = this.config.getPlaybackMode().toString();
            String errorMessage = "Error instantiating media player for playback mode: " + playbackMode;
            Log.e(LOG_TAG, errorMessage);

            new CordovaCallbackResponse(callbackContext).send(PluginResult.Status.ERROR, Utils.createJSONErrorObject(errorMessage), false);
            return false;
        }

        // Callbacks are set before the init is posted, so OnInitialized can reach the init call's
        // context.
        registerMediaPlayerCallbacks();
        // Player initialization runs later on the UI thread, and true is returned at once; the
        // success reply comes from OnInitialized.
        cordova.getActivity().runOnUiThread(() -> this.teltedorMediaPlayer.init(this.config, cordova.getActivity()));
        return true;
    }

    private Boolean prepare(JSONArray mediaItems) {
        // The items are built on the calling thread, prepare runs on the UI thread, and the reply
        // comes from OnPrepared.
        MediaItems items = new MediaItems(mediaItems, cordova, webView);
        cordova.getActivity().runOnUiThread(() -> this.teltedorMediaPlayer.prepare(items));
        return true;
    }

    /*
        Register a listener for all callback events raised by the TeltedorMediaPlayer
    */
    private void registerMediaPlayerCallbacks() {
        Log.d(LOG_TAG, "PluginController.registerMediaPlayerCallbacks(): ");

        // Every handler except OnTimeUpdate replies on the shared callbackContext as it stands
        // when the event fires, not as it was when the action began.
        this.teltedorMediaPlayer.setCallbackHandler(new TeltedorMediaPlayerBase.Callbacks() {
            @Override
            public void OnInitialized() {
                String logMessage = "OnInitialized Callback: Teltedor media player initialized";
                Log.d(LOG_TAG, logMessage);
                new CordovaCallbackResponse(callbackContext).send(PluginResult.Status.OK, false); // Send Cordova success callback with initialized status
            }

            @Override
            public void OnPrepared() {
                String logMessage = "OnPrepared Callback: Teltedor media player prepared";
                Log.d(LOG_TAG, logMessage);
                new CordovaCallbackResponse(callbackContext).send(PluginResult.Status.OK, false); // Send Cordova success callback with prepared status
            }

            @Override
            public void OnPlaying() {
                // Only logs, so play requests never get a success reply.
                String logMessage = "OnPlaying Callback: Teltedor media player playing item";
                Log.d(LOG_TAG, logMessage);
            }

            @Override
            public void OnTimeUpdate(int milliseconds) {
                Log.d(LOG_TAG, "OnTimeUpdate: " + milliseconds);
                // Time updates are dropped until JavaScript has called onTimeUpdate.
                if(timeUpdateCallbackResponse != null) {
                    timeUpdateCallbackResponse.send(PluginResult.Status.OK, Utils.createJSONTimeUpdateObject(milliseconds), true); // Send time update on separate callback
                }
            }

            @Override
            public void OnCompleted(String assetId) {
                String logMessage = "OnCompleted Callback: Asset Id: " + assetId + " has finished playing";
                Log.d(LOG_TAG, logMessage);
                new CordovaCallbackResponse(callbackContext).send(PluginResult.Status.OK, Utils.createJSONCompleteResultObject(assetId), false); // Send Cordova resolve() callback with completed status
            }

            @Override
            public void OnPaused() {
                String logMessage = "OnPaused Callback: media playback paused";
                Log.d(LOG_TAG, logMessage);
                new CordovaCallbackResponse(callbackContext).send(PluginResult.Status.OK, false); // Send Cordova success callback with pause status
            }

            @Override
            public void OnClosed() {
                // Keep the close request's context, resetController() clears the field
                CallbackContext closeCallbackContext = callbackContext;
                // When config is already null, the controller has been reset before, so it is not
                // reset again, but the saved context still gets a reply.
                if(config != null) {
                    String errorMessage = "OnClosed Callback: Media player closed. Media player must be reinitialized by calling init()";
                    Log.d(LOG_TAG, errorMessage);
                    resetController();
                }
                new CordovaCallbackResponse(closeCallbackContext).send(PluginResult.Status.OK, false); // Send Cordova success callback with closed status
            }

            @Override
            public void OnError(String message) {
                Log.e(LOG_TAG, "OnError Callback: Error Message: " + message);
                new CordovaCallbackResponse(callbackContext).send(PluginResult.Status.ERROR, Utils.createJSONErrorObject(message), false); // Send Cordova error callback
            }
        });
    }

    /*
        Instantiates the TeltedorMediaPlayer based on the playback mode in the configuration
    */
    private void instantiateMediaPlayer() {
        Log.d(LOG_TAG, "PluginController.instantiateMediaPlayer(): " + config.getPlaybackMode().toString());

        // Maps each supported playback mode to its player class; any other mode yields null, which
        // init() reports as an error.
        switch (config.getPlaybackMode()) {
            case ANDROID4_SINGLE_ASSET:
                teltedorMediaPlayer = new TeltedorAndroid4MediaPlayer(cordova, webView);
                break;

            case ROTATED_VIDEO_SINGLE_ASSET:
                teltedorMediaPlayer = new TeltedorAndroidRotatedMediaPlayer(cordova, webView);
                break;

            case ANDROID8_PLAYLIST:
                teltedorMediaPlayer = new TeltedorAndroid8MediaPlayer(cordova, webView);
                break;

            default:
                teltedorMediaPlayer = null;
        }
    }

    private void resetController() {
        // The time-update response and screenshot context are not cleared, so a time-update
        // registration outlasts close and a later init.
        this.teltedorMediaPlayer = null;
        this.config = null;
        this.callbackContext = null;
    }
}
