/*
 * Holds one playback event: an asset index and an execution time computed as the moment of
 * construction plus a millisecond delay. The sync group id lives in a static field shared by every
 * instance, so each construction overwrites it for all others. calculateAndSetExecutionTime can
 * re-anchor the time to now using the same stored delay.
 */
package com.teltedor.androidsyncmanager;

import android.util.Log;

import java.util.Calendar;

public class PlaybackEventObject {
    private static final String LOG_TAG = "PlaybackEventObject";
    public Calendar executionTime;
    /**
     * Static, so getGroupId on any instance returns the value from the latest constructor or
     * updateSyncGroupDetails call.
     */
    public static String syncGroupId;
    /**
     * Final, so each recalculation adds the same delay to a fresh current time.
     */
    private final int msTimeDelay;
    public String assetIndex;


    public PlaybackEventObject(int syncGroupId, int assetIndex, int msTimeDelay) {
        Log.d(LOG_TAG, "PlaybackEventObject: Event initialised");
        PlaybackEventObject.syncGroupId = String.valueOf(syncGroupId);
        this.assetIndex = String.valueOf(assetIndex);
        Log.d(LOG_TAG, "PlaybackEventObject: Event sync group ID is: " + syncGroupId);
        this.msTimeDelay = msTimeDelay;
        Log.d(LOG_TAG, "PlaybackEventObject: Event MS time stamp delay is: " + msTimeDelay);
        this.executionTime = setExecutionTime();

    }

    public static void updateSyncGroupDetails(String groupId) {
        syncGroupId = groupId;
    }

    /**
     * Current time plus msTimeDelay: at 1,000,000 ms with a 2,500 ms delay the result is
     * 1,002,500; a negative delay gives a time in the past.
     */
    private Calendar setExecutionTime() {
        Log.d(LOG_TAG, "PlaybackEventObject: Setting event execution time ...");
        Calendar current = Calendar.getInstance();

        long systemTime = current.getTimeInMillis();
        Log.d(LOG_TAG, "PlaybackEventObject: Current event time in MS: " + systemTime);

        long delayMS = systemTime + this.msTimeDelay;
        Log.d(LOG_TAG, "PlaybackEventObject: Amended event time in MS: " + delayMS);

        current.setTimeInMillis(delayMS);
        return current;
    }

    // Recalculate the executionTime based on current time and delay
    public void calculateAndSetExecutionTime() {
        this.executionTime = setExecutionTime();
    }

    public String getGroupId() {
        return syncGroupId;
    }

    public Calendar getExecutionTime() {
        return executionTime;
    }

    // Set the executionTime field
    public void setExecutionTime(Calendar executionTime) {
        this.executionTime = executionTime;
    }

    // Override toString() method to provide a string representation of the object
    @Override
    public String toString() {
        // Leaves out assetIndex and the delay.
        return "PlaybackEventObject{" +
                "executionTime=" + executionTime +
                ", groupID=" + syncGroupId +
                '}';
    }
}
