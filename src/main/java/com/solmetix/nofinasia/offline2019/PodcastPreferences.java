/*
 * Reads the player type from the default shared preferences, where it is stored by enum name,
 * falling back to STREAM when it is unset.
 */
package com.solmetix.nofinasia.offline2019;

import android.content.Context;
import android.preference.PreferenceManager;

/** The user's podcast settings. */
public final class PodcastPreferences {

    private static final String PLAYER_TYPE = "PlayerType";

    private PodcastPreferences() {
    }

    public static PlayerType getPlayerType(Context context) {
        String name = PreferenceManager.getDefaultSharedPreferences(context).getString(PLAYER_TYPE, PlayerType.STREAM.name());
        // valueOf throws IllegalArgumentException for a stored name that matches no constant.
        return PlayerType.valueOf(name);
    }
}
