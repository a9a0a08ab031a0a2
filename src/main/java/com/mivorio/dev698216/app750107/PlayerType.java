package com.mivorio.dev698216.app750107;

/**
 * The kind of player the screens ask for; the service echoes its ordinal in STATE_CHANGED.
 */
public enum PlayerType { STREAM }
