/*
 * Reads the chosen player type from the app's default shared preferences under PLAYER_TYPE, and
 * turns the stored name back into a PlayerType.
 */
package com.mivorio.dev794332.app1024037;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The app's player preferences.
 */
public class PodcastPreferences {
    /**
     * Key of the player type's name in the default shared preferences; changing it makes the
     * stored choice unreadable.
     */
    public static final String PLAYER_TYPE = "PlayerType";

    /** The stored player type, read as PlayerType.parse reads it; STREAM when none is stored. */
    public static PlayerType getPlayerType(Context context) {
        return PlayerType.parse(PreferenceManager.getDefaultSharedPreferences(context)
                .getString(PLAYER_TYPE, PlayerType.STREAM.name()), null);
    }
}
