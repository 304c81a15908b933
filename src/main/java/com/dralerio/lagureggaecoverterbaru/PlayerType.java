package com.dralerio.lagureggaecoverterbaru;

/**
 * How the audio service plays a track. The platform player streams every kind of source.
 */
public enum PlayerType {
    /**
     * The only constant, so every source goes through the same streaming player.
     */
    STREAM
}
