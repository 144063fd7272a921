package com.evtator.support.util;

import java.security.SecureRandom;
import java.util.UUID;

/**
 * Time based (version 1) UUIDs: the time in 100 ns steps since 1582-10-15, a clock sequence and a
 * random node id (multicast bit set, as for ids not taken from a network card).
 */
public class UUIDGenerator {

    /**
     * Added to milliseconds since 1970 (scaled to 100 ns) to count from the start the class
     * comment names.
     */
    private static final long GREGORIAN_OFFSET = 0x01B21DD213814000L;
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final long NODE = (RANDOM.nextLong() & 0xFFFFFFFFFFFFL) | 0x010000000000L;
    /**
     * Fixed for the life of the JVM. nextInt(0x4000) keeps it to the 14 bits the field has.
     */
    private static final int CLOCK_SEQ = RANDOM.nextInt(0x4000);
    private static long lastTime;

    private UUIDGenerator() {
    }

    public static UUID createType1UUID() {
        long time;
        synchronized (UUIDGenerator.class) {
            // Milliseconds times 10000 give 100 ns steps. A time not above the last one is bumped
            // by one, so UUIDs from this JVM get distinct, increasing times.
            time = System.currentTimeMillis() * 10000 + GREGORIAN_OFFSET;
            if (time <= lastTime) {
                time = lastTime + 1;
            }
            lastTime = time;
        }
        long msb = (time << 32)                     // time_low
                | ((time >>> 16) & 0xFFFF0000L)     // time_mid
                | 0x1000L                           // version 1
                | ((time >>> 48) & 0x0FFFL);        // time_hi
        // 0x8000 sets the variant bits (binary 10) above the 14-bit clock sequence.
        long lsb = (0x8000L | CLOCK_SEQ) << 48 | NODE;
        return new UUID(msb, lsb);
    }
}
