package com.ralrario.mobile.android.id;

import java.security.SecureRandom;
import java.util.UUID;

/**
 * Makes version-1 (time-based) UUIDs. The timestamp counts 100 ns intervals since 1582-10-15; ids
 * made within one millisecond differ in those sub-millisecond units, so a time UUID of a given
 * millisecond still gives that millisecond back. Clock sequence and node are random per process,
 * the node with its multicast bit set as RFC 4122 asks for a node that is not a MAC address. A
 * timestamp earlier than the last one changes the clock sequence, as RFC 4122 does for a clock that
 * goes back, so no id is made twice.
 */
public class UUIDGen {

    private static final long START_EPOCH = 0x01B21DD213814000L;
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final long NODE = (RANDOM.nextLong() & 0xFFFFFFFFFFFFL) | 0x010000000000L;
    private static long clockSeq = RANDOM.nextInt(0x4000);
    private static long lastTimestamp = 0;

    public static UUID getTimeUUID() {
        return getTimeUUID(System.currentTimeMillis());
    }

    public static synchronized UUID getTimeUUID(long whenInMillis) {
        long timestamp = whenInMillis * 10000 + START_EPOCH;
        // Within the same millisecond, count on in its 10000 sub-intervals.
        if (timestamp <= lastTimestamp && lastTimestamp - timestamp < 9999) {
            timestamp = lastTimestamp + 1;
        } else if (timestamp < lastTimestamp) {
            clockSeq = (clockSeq + 1) & 0x3FFF;
        }
        lastTimestamp = timestamp;
        long msb = (timestamp << 32)
                | ((timestamp >>> 16) & 0xFFFF0000L)
                | 0x1000L
                | ((timestamp >>> 48) & 0x0FFFL);
        return new UUID(msb, 0x8000000000000000L | (clockSeq << 48) | NODE);
    }
}
