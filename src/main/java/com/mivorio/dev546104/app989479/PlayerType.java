/*
 * The single playback mode the screens use.
 */
package com.mivorio.dev546104.app989479;

/**
 * How the screens play their tracks; they only ever stream.
 */
public enum PlayerType {
    STREAM
}
