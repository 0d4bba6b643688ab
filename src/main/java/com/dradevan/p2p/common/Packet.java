package com.dradevan.p2p.common;

import java.io.Serializable;

/**
 * Packet class to communicate between server and client
 *
 * @param channel Channel of the packet defines how to process the payload
 * @param payload Data
 */
public record Packet(String channel, Object payload) implements Serializable {

}
