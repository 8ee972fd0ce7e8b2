package com.telnerix.lagureggaeskaoffline;

import android.content.Context;
import android.preference.PreferenceManager;

/** The app's player preferences, kept in the default shared preferences. */
public final class PodcastPreferences {
    private static final String KEY_PLAYER_TYPE = "player_type";

    private PodcastPreferences() {
    }

    /** The stored player type; STREAM when none or an unknown one is stored. */
    public static PlayerType getPlayerType(Context context) {
        String name = PreferenceManager.getDefaultSharedPreferences(context)
                .getString(KEY_PLAYER_TYPE, null);
        if (name != null) {
            for (PlayerType type : PlayerType.values()) {
                if (type.name().equals(name)) {
                    return type;
                }
            }
        }
        return PlayerType.STREAM;
    }
}
