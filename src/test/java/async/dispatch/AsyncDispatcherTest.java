package async.dispatch;

import static org.junit.jupiter.api.Assertions.*;

import async.AsyncOp;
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
        assertTrue(System.nanoTime() - t0 >= 190_000_000L);
        assertEquals(0, timer.status());
        Done dc = new Done();
        AsyncOp cancelled = dispatcher.timeout(dc, 60000);
        cancelled.start();
        cancelled.cancel();
        dc.await();
        assertEquals(-2, cancelled.status());
    }
}
