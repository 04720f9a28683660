/*
 * Checks that the flag passed to NamedThreadFactory.create decides daemon status: threads from
 * create(true) are daemons and threads from create(false) are not.
 */
package app.http;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class NamedThreadFactoryTest {

    @Test
    void makesDaemonThreadsOnlyWhenAsked() {
        assertTrue(NamedThreadFactory.create(true).newThread(() -> {}).isDaemon());
        assertFalse(NamedThreadFactory.create(false).newThread(() -> {}).isDaemon());
    }
}
