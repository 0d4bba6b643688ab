package com.dradevan.p2p.common.packets.clientbound;

import java.io.Serializable;

/**
 * Empty packet. By sending this packet the server notices to disconnect
 */
public record ClientboundDisconnectPacket() implements Serializable {}
