package com.dev.app.majd.alkasim;

/** How the audio service plays a track; its ordinal is the PLAYER_TYPE extra. */
public enum PlayerType {
    STREAM
}
