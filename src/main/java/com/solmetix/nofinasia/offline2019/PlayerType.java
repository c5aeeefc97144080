package com.solmetix.nofinasia.offline2019;

/** How the user plays podcast audio. */
public enum PlayerType {
    STREAM
}
