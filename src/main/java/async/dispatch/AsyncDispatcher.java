package async.dispatch;

import async.AsyncOp;

import java.nio.channels.CancelledKeyException;
import java.nio.channels.SelectableChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.PriorityQueue;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Provides the mechanism to register the multiplexing of one or more I/O
 * channels and timer timeouts whose completions are passed on to the
 * executor. AsyncDispatcher implements Runnable and 
 * should be passed into an Executor simply as:
 * <blockquote><pre>
 *  AsyncDispatcher dispatcher = new AsyncDispatcher(threadPool);
 *  threadPool.execute(dispatcher);
 * </pre></blockquote>
 */
public class AsyncDispatcher implements Runnable {
    private static final Logger log = 
        Logger.getLogger(AsyncDispatcher.class.getName());

    // -------------------------------------------------------------------------------

    protected Executor executor;

    // used for invokeLater pending runnables that need to be executed, these
    // are executed as the first thing in run() before blocking in select()
    protected final Object pendingQLock = new Object();
    protected LinkedList<Runnable> pendingQ = new LinkedList<Runnable>();

    // timer queue that is sorted with the closest timeout at the head.
    protected PriorityQueue<TimerOp> timerQ 
        = new PriorityQueue<TimerOp>(32, 
            new Comparator<TimerOp>() { 
                public int compare(TimerOp t1, TimerOp t2) { 
                    return Long.compare(t1.expiry, t2.expiry);
                } 
            }
        );

    protected Selector selector;

    // -------------------------------------------------------------------------------

    /**
     * Implements the SelectOp for use with SocketChannel and other 
     * SelectableChannel based classes.
     */
    private class SelectOp extends AsyncOp {
        // need storage for each type of possible operation for a SelectionKey.
        private static final int INDEX_COUNT = 4;

        private final SelectableChannel selectableChannel;
        private final int interestOp;
        private SelectionKey selectionKey;

        // runnables that are queued by invokeLater()
        private final Runnable runStartNow;
        private final Runnable runCancelNow;

        // -------------------------------------------------------------------------------

        SelectOp(Runnable completion, SelectableChannel selectableChannel, int interestOp) {
            super(completion);
            this.selectableChannel = selectableChannel;
            this.interestOp = interestOp;

            // create a runnable that invokeLater() can queue to call startNow().
            runStartNow = new Runnable() {
                public String toString() {
                    return "run:startNow:"+interestOp+", sk "+selectionKey ;
                }
                public void run() {
                    startNow();
                }
            };

            // create a runnable that invokeLater() can queue to call cancelNow().
            runCancelNow = new Runnable() {
                public String toString() {
                    return "run:cancelNow:" + interestOp + ", sk " + selectionKey;
                }
                public void run() {
                    cancelNow();
                }
            };
        }

        /**
         * Registers the interest of this operation for the channel with the
         * selector. If an active operation is already registered for the same
         * interest, that one is completed as cancelled (-2) and replaced.
         * If the registration fails, this operation is completed as
         * failed (-3).
         */
        public final void startNow() {
            SelectionKey sk = null;
            try {
                sk = channel().keyFor(selector);
                int index = indexFor(interestOp());

                if (sk == null) {
                    // first time through, need to do the register()
                    SelectOp ops[] = new SelectOp[INDEX_COUNT];
                    ops[index] = this;

                    sk = channel().register(selector, interestOp, ops);

                } else {
                    /*
                     * If the registration does exist but is invalid (perhaps
                     * cancelled) then we can't use it for setting this SelectOp.
                     * We force a selector.selectNow() here so that cancelled
                     * keys get deregistered, and then a new SelectionKey can
                     * be registered.
                     */
                    if (!sk.isValid()) {
                        selector.selectNow(); // need this to clear out cancelled keys
                        selector.selectedKeys().clear(); // the next select() reports them again
                        sk = channel().keyFor(selector); 
                        if (sk == null) {
                            // now there is no registration so startNow() again
                            startNow();
                        } else {
                            complete(-3); // failed
                        }
                        return;
                    }

                    // get the array to be updated
                    SelectOp ops[] = (SelectOp[]) sk.attachment();
                    assert ops != null : "Failed to find SelectOps attachment"; 

                    // cancel a previously active operation for the same interest
                    if ((sk.interestOps() & interestOp) != 0 && ops[index] != null) {
                        ops[index].complete(-2); // cancelled
                    }

                    // put the new registered SelectOp in place
                    ops[index] = this;

                    // add this operation to the already registered channel
                    sk.interestOps(sk.interestOps() | interestOp());
                }

            } catch (Exception e) { 
                log.log(Level.FINER, "register() exception: {0}", e.toString());
                complete(-3); // failed
                return;
            }

            if (sk == null) {
                log.fine("assert: failed to get selection key");
            }
            selectionKey(sk);
        }

        public final void cancelNow() {
            // get the selection key
            SelectionKey sk = selectionKey();
            selectionKey(null);
            if (sk==null) { 
                return;
            }

            try {
                // a completed op replaced by a newer one leaves the slot and interest alone
                if (((SelectOp[]) sk.attachment())[indexFor(interestOp())] != this) {
                    return;
                }

                // reset interest mask and if the interest was set then complete()
                boolean isActive = (sk.interestOps() & interestOp()) != 0;
                if (isActive) {
                    complete(-2); // cancelled
                }
                sk.interestOps(sk.interestOps() & ~interestOp());

                // lose the SelectOp from the array of all SelectOps for this SK
                SelectOp ops[] = (SelectOp[]) sk.attachment();
                assert ops != null : "dispatch array not set for SelectionKey";

                int index = indexFor(interestOp());
                ops[index] = null;

                if (ops[0] == null 
                        && ops[1] == null 
                        && ops[2] == null 
                        && ops[3] == null) {

                    assert sk.interestOps() == 0 
                            : "No registered SelectOps but interestOps not 0";
                    sk.cancel();
                }

            } catch (CancelledKeyException e) {
                complete(-2); // cancelled: the channel was closed
            }
        }

        // -------------------------------------------------------------------------------

        public SelectableChannel channel() {
            return this.selectableChannel;
        }

        public int interestOp() {
            return this.interestOp;
        }

        public SelectionKey selectionKey() {
            return this.selectionKey;
        }

        /**
         * The SelectionKey is only to be set or invalidated by the AsyncDispatcher
         * thread. Never by an asynchronous event triggered.
         */
        public void selectionKey(SelectionKey selectionKey) {
            this.selectionKey = selectionKey;
        }

        // -------------------------------------------------------------------------------
        // ASYNC OPERATION METHODS
        // -------------------------------------------------------------------------------

        /**
         * Starts the SelectOp on an I/O channel. To start a SelectOp, simply call
         * start(), which will queue a runnable in the AsyncDispatcher pending Q and
         * return immediately.
         */
        public final void start() {
            invokeLater(runStartNow);
        }

        public final void cancel() {
            invokeLater(runCancelNow);
        }

        public final Executor executor() {
            return AsyncDispatcher.this.executor;
        }
    }

    // -------------------------------------------------------------------------------
    // TIMER CODE
    // -------------------------------------------------------------------------------

    public class TimerOp extends AsyncOp {
        private final long timeout;
        private long expiry;

        // runnables that are queued by invokeLater()
        private final Runnable runStartNow;
        private final Runnable runCancelNow;

        // -------------------------------------------------------------------------------

        public TimerOp(Runnable completion, long timeout) {
            super(completion);
            this.timeout = timeout;
            this.expiry = 0L;

            // create a Runnable that invokeLater() can queue to call startNow().
            runStartNow = new Runnable() {
                public void run() {
                    startNow();
                }
            };

            // create a Runnable that invokeLater() can queue to call cancelNow().
            runCancelNow = new Runnable() {
                public void run() {
                    cancelNow();
                }
            };
        }

        private long expiry() {
            return this.expiry;
        }

        private void startNow() {
            // expiry is when the timer goes off
            this.expiry = new Date().getTime() + this.timeout;

            // note that the time is sorted by expiry order
            timerQ.add(this);
        }

        private void cancelNow() {
            this.expiry = 0L;
            if (timerQ.remove(this)) {
                complete(-2); // cancelled
            }
        }

        // -------------------------------------------------------------------------------
        // ASYNC OPERATION METHODS
        // -------------------------------------------------------------------------------

        public Executor executor() {
            return AsyncDispatcher.this.executor;
        }

        public void start() {
            invokeLater(runStartNow);
        }

        public void cancel() {
            invokeLater(runCancelNow);
        }
    }


    // -------------------------------------------------------------------------------

    /**
     * Creates an AsyncDispatcher using the specified executor.
     *
     * @param executor that this AsyncDispatcher will pass completion
     *      callbacks onto when the operation has completed, or was
     *      canceled prematurely.
     */
    public AsyncDispatcher(Executor executor) {
        this.executor = executor;
    }

    /**
     * Initialized this AsyncDispatcher object.
     */
    public void init() throws java.io.IOException {
        log.finest("");
        selector = Selector.open();
    }

    /**
     * Returns the executor that this I/O dispatcher passes
     * completions onto.
     * @return the executor that will run each of the
     *   registered completion tasks.
     */
    public final Executor executor() {
        return this.executor;
    }

    // -------------------------------------------------------------------------------

    // returns the index in the SelectOps array that the SelectOp should be placed
    private static int indexFor(int op) {

        if (op == SelectionKey.OP_READ)
            return 0;
        else if (op == SelectionKey.OP_WRITE)
            return 1;
        else if (op == SelectionKey.OP_CONNECT)
            return 2;
        else
            return 3;
    }

    /**
     * Adds the specified Runnable onto the pending queue to be run later
     * in the AsyncDispatchers single thread.
     */
    private void invokeLater(Runnable r) {
        synchronized (pendingQLock) {
            pendingQ.add(r);
        }
        this.selector.wakeup();
    }

    /**
     * Processes all pending actions which will expand and contract the 
     * timerQ, add and remove SelectableChannels, and perform any local
     * code without blocking.
     */
    private void invokeAllPending() {
        LinkedList<Runnable> runNowQ;

        // grab the pendingQ and clear it for future use
        synchronized (pendingQLock) {
            runNowQ = this.pendingQ;
            this.pendingQ = new LinkedList<Runnable>();
        }

        // iterate and run all pending Runnables
        Iterator<Runnable> i = runNowQ.iterator();
        while (i.hasNext()) {
            Runnable toRun = i.next();
            toRun.run();
        }
    }

    // -------------------------------------------------------------------------------
    // Call this interface to create stuff
    // -------------------------------------------------------------------------------

    /**
     * Creates a SelectOp for the specified I/O event.
     *
     * @param completion is the Runnable that will be invoked when the
     *      operation completes.
     * @param channel to be monitored for the specified interest op.
     * @param interestOp to look for on the specified channel.
     * @return SelOp that will monitor the callback when the interest
     *      occurs, or the default completion if canceled.
     */
    public AsyncOp select(
            Runnable completion,
            SelectableChannel channel, 
            int interestOp
            ) {

        log.log(Level.FINER, "New SelectOp of {0} on {1}", 
            new Object[]{interestOp, channel});

        return new SelectOp(completion, channel, interestOp);
    }

    /**
     * Times out after the specified number of milliseconds or 
     * if canceled beforehand.
     *
     * @param completion is the Runnable that will be invoked when
     *      this timer has been canceled, or expired.
     * @param timeout in milliseconds.
     * @return TimerOp object which can be cancelled by calling op.cancel().
     */
    public AsyncOp timeout(Runnable completion, long timeout) {
        return new TimerOp(completion, timeout);
    }

    // -------------------------------------------------------------------------------
    // Runnable implementation
    // -------------------------------------------------------------------------------

    /**
     * Waits for I/O on selector that is registered for. Wakes up if no 
     * I/O and checks timers to timeout. Relies on self initiating 
     * with an executor.
     */
    public void run() {

        invokeAllPending();
        /**
         * If a timer has been set with a timeout amount we need to be sure
         * to use this in the selector.select(), but if no timers are
         * set then wait infinitely on the select() call.
         */
        long selectTimeout = 0L; // zero means wait forever
        TimerOp timerOp = timerQ.peek();
        if (timerOp != null) {
            long now = new Date().getTime();
            selectTimeout = timerOp.expiry() - now;
            if (selectTimeout <= 0) {
                selectTimeout = 1L;
            }
        }

        // wait for something to happen
        int readyCount = 0;
        try {
            readyCount = selector.select(selectTimeout);
        } catch (java.io.IOException ioe) {
            log.log(Level.SEVERE, "select() exception:\n {0}", ioe.toString());
        }
        log.log(Level.FINEST, "run, ready: {0}", readyCount);

        // if there are any available keys, check them for matching interest ops
        if (readyCount > 0) {

            // selectedKeys will only hold things that interest us
            Set<SelectionKey> selected = selector.selectedKeys();
            Iterator<SelectionKey> si = selected.iterator();

            while (si.hasNext()) {
                try {
                    SelectionKey sk = si.next();
                    SelectOp[] ops = (SelectOp[]) sk.attachment();
                    int readyOps = sk.readyOps();

                    // remove the key from the selected set
                    si.remove();

                    // clear out the ready interest ops
                    sk.interestOps(sk.interestOps() & ~readyOps);

                    // OP_ACCEPT ready event
                    if ((readyOps & SelectionKey.OP_ACCEPT) != 0) {
                        ops[indexFor(SelectionKey.OP_ACCEPT)].complete(0);
                    }
                    // OP_CONNECT ready event
                    if ((readyOps & SelectionKey.OP_CONNECT) != 0) {
                        ops[indexFor(SelectionKey.OP_CONNECT)].complete(0);
                    }
                    // OP_READ ready event
                    if ((readyOps & SelectionKey.OP_READ) != 0) {
                        ops[indexFor(SelectionKey.OP_READ)].complete(0);
                    }
                    // OP_WRITE ready event
                    if ((readyOps & SelectionKey.OP_WRITE) != 0) {
                        ops[indexFor(SelectionKey.OP_WRITE)].complete(0);
                    }

                } catch (CancelledKeyException cke) {
                    log.log(Level.FINE, 
                        "selection key has already been cancelled. {0}", 
                            cke.toString());
                }
            }
        }

        // go through the Queue and complete all expired timers
        long now = new Date().getTime();
        timerOp = timerQ.peek();
        while (timerOp != null) {
            if (timerOp.expiry() <= now) {
                // this timer's expired, so complete it
                timerOp.complete(0);

                // remove it
                timerQ.remove(timerOp);
            } else {
                // done because no newer timer to expire
                break;
            }
            timerOp = timerQ.peek();
        }

        // re-run ourselves in the thread pool
        executor.execute(this);
    }

}
