package com.dradevan.p2p.common.packets;

import java.io.Serializable;

/**
 * Empty packet.
 */
public record NullPacket() implements Serializable {}
