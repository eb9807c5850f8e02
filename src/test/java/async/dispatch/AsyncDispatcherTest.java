/*
 * Tests AsyncDispatcher timers and select ops on nonblocking pipe sources. timer checks the
 * elapsed wait and the -2 status of a cancelled op. sync queues a zero timeout as a barrier behind
 * work already queued. The select tests check three things: a second select on the same channel
 * completes the first with -2, and a later cancel of that first op leaves the second working;
 * cancel still completes a select whose channel was closed; and cancelling x and registering it
 * again in one batch keeps y's readiness.
 */
package async.dispatch;

import static org.junit.jupiter.api.Assertions.*;

import async.AsyncOp;
import java.nio.ByteBuffer;
import java.nio.channels.Pipe;
import java.nio.channels.SelectionKey;
import org.junit.jupiter.api.Test;
import support.TestEnv;
import support.TestEnv.Done;

class AsyncDispatcherTest {

    @Test
    void timer() throws Exception {
        AsyncDispatcher dispatcher = (AsyncDispatcher) TestEnv.idMap().get("_dispatcher");
        Done d = new Done();
        AsyncOp timer = dispatcher.timeout(d, 200);
        long t0 = System.nanoTime();
        timer.start();
        d.await();
        // The bound of 190 ms sits 10 ms under the requested 200 ms.
        assertTrue(System.nanoTime() - t0 >= 190_000_000L);
        assertEquals(0, timer.status());
        Done dc = new Done();
        AsyncOp cancelled = dispatcher.timeout(dc, 60000);
        cancelled.start();
        // The 60 s timer is cancelled right after start and completes with -2 long before it would
        // expire.
        cancelled.cancel();
        dc.await();
        assertEquals(-2, cancelled.status());
    }

    static Pipe pipe() throws Exception {
        Pipe p = Pipe.open();
        // A Selector accepts only channels in nonblocking mode, so the source is switched before
        // any select uses it.
        p.source().configureBlocking(false);
        return p;
    }

    /** Waits until the dispatcher has run what was queued before. */
    static void sync(AsyncDispatcher dispatcher) throws Exception {
        Done d = new Done();
        dispatcher.timeout(d, 0).start();
        d.await();
    }

    @Test
    void cancelCompletesOnlyItsOwnWaitingSelect() throws Exception {
        AsyncDispatcher dispatcher = (AsyncDispatcher) TestEnv.idMap().get("_dispatcher");
        Pipe p = pipe();
        Done dOld = new Done();
        Done dNew = new Done();
        AsyncOp old = dispatcher.select(dOld, p.source(), SelectionKey.OP_READ);
        old.start();
        AsyncOp newer = dispatcher.select(dNew, p.source(), SelectionKey.OP_READ);
        newer.start();
        // The newer select on the same source and interest completes the older one with -2 before
        // any data is written.
        dOld.await();
        assertEquals(-2, old.status());
        // Cancelling the finished op must not remove newer's registration; sync makes sure this
        // cancel has been handled before the byte is written.
        old.cancel();
        sync(dispatcher);
        p.sink().write(ByteBuffer.wrap(new byte[]{1}));
        dNew.await();
        assertEquals(0, newer.status());

        // a waiting select on a channel closed meanwhile still completes when cancelled
        Pipe closed = pipe();
        Done d = new Done();
        AsyncOp waiting = dispatcher.select(d, closed.source(), SelectionKey.OP_READ);
        waiting.start();
        // sync makes sure the select is registered before its channel is closed under it.
        sync(dispatcher);
        closed.source().close();
        waiting.cancel();
        d.await();
        assertEquals(-2, waiting.status());
    }

    @Test
    void reRegisteringAfterCancelKeepsOtherReadyChannels() throws Exception {
        AsyncDispatcher dispatcher = (AsyncDispatcher) TestEnv.idMap().get("_dispatcher");
        Pipe x = pipe();
        Pipe y = pipe();
        // y already holds a byte, so it is ready as soon as it is registered.
        y.sink().write(ByteBuffer.wrap(new byte[]{1}));
        Done dy = new Done();
        // x1 and x2 have no completion; only y's outcome is awaited.
        AsyncOp x1 = dispatcher.select(null, x.source(), SelectionKey.OP_READ);
        AsyncOp y1 = dispatcher.select(dy, y.source(), SelectionKey.OP_READ);
        AsyncOp x2 = dispatcher.select(null, x.source(), SelectionKey.OP_READ);
        // one batch: x's key is cancelled, y is ready, then x registers again
        synchronized (dispatcher.pendingQLock) {
            x1.start();
            x1.cancel();
            y1.start();
            x2.start();
        }
        dy.await();
        assertEquals(0, y1.status());
    }
}
