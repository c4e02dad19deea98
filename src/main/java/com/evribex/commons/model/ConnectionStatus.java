/*
 * Four connection states: two settled states and two in transition.
 */
package com.evribex.commons.model;

public enum ConnectionStatus {
    Connected, Connecting, Disconnected, Disconnecting
}
