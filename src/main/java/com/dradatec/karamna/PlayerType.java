package com.dradatec.karamna;

/**
 * How a podcast episode is played: streamed, or downloaded to the cache first. Stored by name
 * under the DEFAULT_PLAY_MODE preference.
 */
public enum PlayerType {
    STREAM,
    DOWNLOAD
}
