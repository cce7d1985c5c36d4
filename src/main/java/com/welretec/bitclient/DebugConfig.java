/*
 * Holds one shared constant flag, debugEnabled, fixed at false.
 */
package com.welretec.bitclient;

public final class DebugConfig {

    public static final Boolean debugEnabled = false;

}
