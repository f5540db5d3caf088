/*
 * Tests the token generator and Base64 encoder, then the prefix and regex repositories, and
 * finally the serial executor's ordering when a task throws.
 */
package vpn.flashapp.vpn.android.common.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** Small helpers: tokens, Base64, prefix and regex repositories, the serial executor. */
@RunWith(RobolectricTestRunner.class)
public class HelpersTest {

    @Test
    public void tokensAndBase64() {
        RandomTokenGenerator generator = new RandomTokenGenerator();
        String token = generator.nextTokenWithBits(20);
        // 20 bits fit in 3 bytes, which Base64 writes as 4 characters, and the pattern allows no
        // "=" padding.
        assertTrue(token, token.matches("[A-Za-z0-9+/]{4}"));
        assertNotEquals(generator.nextTokenWithBits(128), generator.nextTokenWithBits(128));

        EncodingUtils encoding = new EncodingUtils.AndroidEncodingUtils();
        assertEquals("AQID", encoding.encodeBase64(new byte[] {1, 2, 3}));
        // 300 bytes encode to 400 characters, well past the usual MIME line length, yet no line
        // break may appear.
        assertFalse(encoding.encodeBase64(new byte[300]).contains("\n"));
    }

    @Test
    public void repositoriesMatch() {
        PrefixRepo prefixes = new PrefixRepo().addLiteralPrefix("10.0.").addLiteralPrefix("172.20.");
        assertTrue(prefixes.matches("172.20.1.1"));
        assertFalse(prefixes.matches("172.2.0.1"));
        // An empty repository matches nothing.
        assertFalse(new PrefixRepo().matches("10.0.0.1"));

        RegexRepo regexes = new RegexRepo().addLiteral("a.b").addLiteralPrefix("x.*").addRegex("[0-9]+");
        assertTrue(regexes.matches("a.b"));
        // A literal dot is only a dot, so "axb" fails.
        assertFalse(regexes.matches("axb"));
        assertTrue(regexes.matches("x.*yz"));
        // The literal prefix treats ".*" as plain characters, so "xayz" does not match.
        assertFalse(regexes.matches("xayz"));
        assertTrue(regexes.matches("123"));
        // Literals must match the whole string, so a longer string fails.
        assertFalse(regexes.matches("a.bc"));
    }

    @Test
    public void serialExecutorRunsInOrderPastAFailingTask() throws Exception {
        ThreadedSerialExecutor executor = new ThreadedSerialExecutor();
        List<Integer> order = Collections.synchronizedList(new ArrayList<Integer>());
        CountDownLatch done = new CountDownLatch(1);
        for (int i = 0; i < 5; i++) {
            final int n = i;
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    order.add(n);
                    if (n == 2) {
                        // Task 2 throws, and the executor must still run tasks 3 and 4 afterwards.
                        throw new IllegalStateException("task fails");
                    }
                }
            });
        }
        // Because tasks run one at a time in order, the latch opening means all five earlier tasks
        // have finished.
        executor.execute(done::countDown);
        assertTrue(done.await(5, TimeUnit.SECONDS));
        assertEquals(List.of(0, 1, 2, 3, 4), order);
    }
}
