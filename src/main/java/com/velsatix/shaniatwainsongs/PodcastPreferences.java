package com.velsatix.shaniatwainsongs;

import android.content.Context;

final class PodcastPreferences {
    private PodcastPreferences() {
    }

    /**
     * The player type the user chose, saved as PLAYER_TYPE; STREAM when none is saved.
     */
    static PlayerType getPlayerType(Context context) {
        String name = context.getSharedPreferences("com.velsatix.shaniatwainsongs.PodcastPreferences",
                Context.MODE_PRIVATE).getString("PLAYER_TYPE", PlayerType.STREAM.name());
        return PlayerType.valueOf(name);
    }
}
