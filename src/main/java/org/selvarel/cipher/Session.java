/*
 * Captures a packet session from a PacketBuilder. The constructor reads nine values through
 * PacketBuilder's static getters and keeps each in a final field, so a session does not change
 * after it is built.
 */
package org.selvarel.cipher;

/** A packet session, with the values of the builder that created it. */
public class Session {

    private final Channel source;
    private final byte[] header;
    private final byte[] iv;
    private final byte[] key;
    private final byte[] data;
    private final byte[] mac;
    private final Listener listener;
    private final int offset;
    private final int limit;

    /**
     * The byte, Anchor and two int arguments are read by nothing here and not stored.
     */
    Session(PacketBuilder builder, byte high, int middle, Anchor marker, int low) {
        this.source = PacketBuilder.getSource(builder);
        this.header = PacketBuilder.getHeader(builder);
        this.iv = PacketBuilder.getIv(builder);
        this.key = PacketBuilder.getKey(builder);
        this.data = PacketBuilder.getData(builder);
        this.mac = PacketBuilder.getMac(builder);
        this.listener = PacketBuilder.getListener(builder);
        this.offset = PacketBuilder.getOffset(builder);
        this.limit = PacketBuilder.getLimit(builder);
    }
}
