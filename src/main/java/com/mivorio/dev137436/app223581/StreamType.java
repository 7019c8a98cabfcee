package com.mivorio.dev137436.app223581;

/** How audio is delivered to the player. */
public enum StreamType {
    STREAM
}
