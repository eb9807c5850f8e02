/*
 * A service layered over another service that runs a handshake on each accepted sub-channel
 * concurrently and hands the finished channels to a single listener. The ListenOp keeps one
 * sub-accept outstanding and passes every accepted sub-channel to subChannelAccepted; the subclass
 * runs its handshake and gives the finished channel back through pendingAccepted, which serves the
 * next accept op.
 */
package async.channel;

import java.io.IOException;
import java.util.LinkedList;
import java.util.Vector;
import java.util.concurrent.Executor;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Asynchronous service running concurrent handshakes over a sub-service.
 */
public abstract class AsyncConcurrentSubChannelService extends AsyncSubChannelService {

    private static final Logger log =
            Logger.getLogger(AsyncConcurrentSubChannelService.class.getName());

    /**
     * Listens on the sub-service and queues the channels whose handshake finished until an accept
     * op takes them.
     */
    public class ListenOp extends AsyncListenOp implements Runnable {

        /**
         * Waits for a finished channel; completes 0 with the channel and its properties, -2 when
         * cancelled, or the listener's status when listening ends.
         */
        private class AcceptOp extends AsyncAcceptOp {

            AcceptOp(Runnable completion) {
                super(completion);
            }

            @Override
            public void start() {
                AsyncChannel channel;
                Vector<String[]> props;
                synchronized (ListenOp.this) {
                    if (pendingChannels.isEmpty()) {
                        waiting.add(this);
                        return;
                    }
                    channel = pendingChannels.removeFirst();
                    props = pendingProperties.removeFirst();
                }
                accepted(channel, props);
            }

            void accepted(AsyncChannel channel, Vector<String[]> props) {
                accepted = channel;
                properties = props;
                complete(0);
            }

            @Override
            public void cancel() {
                boolean removed;
                synchronized (ListenOp.this) {
                    removed = waiting.remove(this);
                }
                if (removed) {
                    complete(-2);
                }
            }

            @Override
            public Executor executor() {
                return ListenOp.this.executor();
            }
        }

        private final String binding;
        private AsyncListenOp subListener;
        private boolean registered = false;

        // Accept ops waiting for a channel, and finished channels waiting for an accept op.
        private final LinkedList<AcceptOp> waiting = new LinkedList<AcceptOp>();
        private final LinkedList<AsyncChannel> pendingChannels = new LinkedList<AsyncChannel>();
        private final LinkedList<Vector<String[]>> pendingProperties =
                new LinkedList<Vector<String[]>>();

        public ListenOp(Runnable completion, String binding) {
            super(completion);
            this.binding = (binding == null ? subBinding : binding);
        }

        public String binding() {
            return binding;
        }

        /**
         * Gives the channel and its properties to a waiting accept op, or queues them for the
         * next one.
         */
        public void pendingAccepted(AsyncChannel channel, Vector<String[]> properties) {
            AcceptOp op;
            synchronized (this) {
                op = waiting.poll();
                if (op == null) {
                    pendingChannels.add(channel);
                    pendingProperties.add(properties);
                    return;
                }
            }
            op.accepted(channel, properties);
        }

        @Override
        public AsyncAcceptOp accept(Runnable completion) {
            return new AcceptOp(completion);
        }

        @Override
        public void start() {
            synchronized (this) {
                registered = startListener(this);
            }
            if (!registered) {
                log.log(Level.WARNING, "Listener refused for binding {0}", binding);
                complete(-1);
                return;
            }
            // This op is the completion of the sub-listener, so run() follows its end.
            subListener = subService.listen(this, binding);
            subListener.start();
            acceptNext();
        }

        /**
         * Starts the next sub-accept; the sub-channel it accepts goes to subChannelAccepted.
         */
        private void acceptNext() {
            final AsyncAcceptOp subOp = subListener.accept(null);
            subOp.completion(new Runnable() {
                public void run() { onSubAccepted(subOp); }
            });
            subOp.start();
        }

        private void onSubAccepted(AsyncAcceptOp subOp) {
            // A failed sub-accept means listening has ended, so no new one is started.
            if (subOp.status() < 0) {
                log.log(Level.FINE, "Sub-accept on {0} ended : {1}", new Object[]{binding, subOp.status()});
                return;
            }
            acceptNext();

            AsyncChannel channel = subOp.result();
            if (!subChannelAccepted(channel)) {
                try {
                    channel.close();
                } catch (IOException ioe) {
                    log.log(Level.WARNING, "Failed to close channel {0} : {1}", new Object[]{channel, ioe});
                }
            }
        }

        /**
         * Releases the registration once, whether by cancel or by the end of listening.
         */
        private synchronized void release() {
            if (registered) {
                registered = false;
                cancelListener(this);
            }
        }

        @Override
        public void cancel() {
            release();
            if (subListener != null) {
                subListener.cancel();
            }
        }

        @Override
        public Executor executor() {
            return AsyncConcurrentSubChannelService.this.executor();
        }

        /**
         * Runs when the sub-listener ends: this op completes with its status, and so do the
         * accept ops still waiting.
         */
        @Override
        public void run() {
            release();
            LinkedList<AcceptOp> ops;
            synchronized (this) {
                ops = new LinkedList<AcceptOp>(waiting);
                waiting.clear();
            }
            for (AcceptOp op : ops) {
                op.complete(subListener.status());
            }
            complete(subListener.status());
        }
    }

    public AsyncConcurrentSubChannelService(Runnable completion) {
        super(completion);
    }

    /**
     * Registers the listener that takes the finished channels; false refuses it.
     */
    protected abstract boolean startListener(ListenOp listener);

    /**
     * Unregisters the listener; false when none was registered.
     */
    protected abstract boolean cancelListener(ListenOp listener);

    /**
     * Starts the handshake on an accepted sub-channel; false makes the listener close it.
     */
    protected abstract boolean subChannelAccepted(AsyncChannel channel);

    /**
     * Does nothing.
     */
    @Override
    public void cancel() {
    }

    @Override
    public Executor executor() {
        return subService.executor();
    }
}
