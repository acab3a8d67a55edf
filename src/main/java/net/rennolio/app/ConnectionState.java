/*
 * Three connection phases, from idle through connecting to connected.
 */
package net.rennolio.app;

public enum ConnectionState
{
    IDLE, CONNECTING, CONNECTED
}
