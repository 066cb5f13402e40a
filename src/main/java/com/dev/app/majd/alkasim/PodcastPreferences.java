package com.dev.app.majd.alkasim;

import android.content.Context;

public class PodcastPreferences {
    /** STREAM is the only player type, so there is no stored choice to read. */
    public static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}
