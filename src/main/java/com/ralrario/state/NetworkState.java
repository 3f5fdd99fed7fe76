/*
 * Two connectivity states: offline or online.
 */
package com.ralrario.state;

public enum NetworkState {
    OFFLINE,
    ONLINE
}
