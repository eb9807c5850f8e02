/*
 * Provides helpers shared by the async tests. idMap creates a new cached pool of daemon threads
 * and a new dispatcher on each call, so every map has its own independent dispatcher. xml parses a
 * string into its root element. Done is the completion callback the tests hand to ops; it counts a
 * latch down once, and waiting on it fails the test after 10 seconds.
 */
package support;

import static org.junit.jupiter.api.Assertions.assertTrue;

import async.dispatch.AsyncDispatcher;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;

/** Shared test plumbing: a running dispatcher, XML elements, and completion waits. */
public final class TestEnv {

    private TestEnv() {
    }

    /** An id map holding a started AsyncDispatcher as _dispatcher. */
    public static Map<String, Object> idMap() throws Exception {
        ExecutorService pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r);
            // Daemon threads keep the dispatcher loop running on the pool from holding the JVM
            // open after the tests finish.
            t.setDaemon(true);
            return t;
        });
        AsyncDispatcher dispatcher = new AsyncDispatcher(pool);
        // init runs before the dispatcher is handed to the pool to run.
        dispatcher.init();
        pool.execute(dispatcher);
        Map<String, Object> idMap = new HashMap<String, Object>();
        idMap.put("_dispatcher", dispatcher);
        return idMap;
    }

    public static Element xml(String text) throws Exception {
        // A fresh builder is used for each call, and only the document's root element is returned.
        return DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)))
                .getDocumentElement();
    }

    /** A completion to wait for. */
    public static final class Done implements Runnable {
        /**
         * The latch counts only 1, so further calls to run have no effect, and await returns at
         * once after the first.
         */
        private final CountDownLatch latch = new CountDownLatch(1);

        public void run() {
            latch.countDown();
        }

        public void await() throws InterruptedException {
            // A 10-second wait; if it runs out, assertTrue fails with "op did not complete".
            assertTrue(latch.await(10, TimeUnit.SECONDS), "op did not complete");
        }
    }
}
