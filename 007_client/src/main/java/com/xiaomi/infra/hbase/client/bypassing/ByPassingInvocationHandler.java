/*
 * Wraps every call on an HBase client in a proxy handler that may first copy the call to a side
 * channel and then runs it on the real client. invoke calls sendByPassingRequest, which samples
 * calls by a JVM-wide percentage kept in a system property. Sampled calls go as ByPassingSender
 * callables to a one-thread executor, whose worker encodes and ships them through the sender. Its
 * queue is bounded, so overflow is counted and dropped rather than slowing the caller, and errors
 * from the real call come back as HException.
 */
package com.xiaomi.infra.hbase.client.bypassing;

import com.xiaomi.common.perfcounter.PerfCounter;
import com.xiaomi.infra.hbase.client.HBaseClientInterface;
import com.xiaomi.infra.hbase.client.HException;
import com.xiaomi.infra.hbase.client.proxy.InvocationHandlerBase;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Random;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.util.Threads;

public class ByPassingInvocationHandler extends InvocationHandlerBase {
    public static final String HBASE_CLIENT_BYPASSING_PERCENT_KEY = "hbase.client.bypassing.percent";
    public static final String SEND_BYPASSING_REQUEST_PERFCOUNTER_NAME = "hbase-client-sendByPassingRequest";
    public static final String BYPASSING_REQUEST_REJECTED_PERFCOUNTER_NAME = "hbase-client-ByPassingRequestRejected";
    private static final Log LOG = LogFactory.getLog(ByPassingInvocationHandler.class);

    private final HBaseClientInterface clientImpl;
    private final Configuration conf;
    private final Random rand;
    private final ByPassingSender sender;

    private long rejectSendRequestCount = 0;

    public ByPassingInvocationHandler(HBaseClientInterface impl) {
        clientImpl = impl;
        conf = impl.getConfiguration();

        // The queue, its limit and the executor are fields of the base class; at most this many
        // copies (default 10000) wait before submissions are rejected.
        maxQueuedRequestCount = conf.getInt("hbase.client.max.queued.request.count", 10000);
        requestQueue = new ArrayBlockingQueue<Runnable>(maxQueuedRequestCount);
        // One core and one maximum thread, so copies are sent one at a time in submission order,
        // and daemon threads keep the worker from holding the JVM open.
        executor = new ThreadPoolExecutor(1, 1, 10, TimeUnit.SECONDS, requestQueue,
                Threads.newDaemonThreadFactory("hbase-client-bypassing-request-worker"),
                new ByPassingRequestRejectedHandler());

        sender = new ByPassingSender(conf);
        rand = new Random(System.currentTimeMillis());
        // Because the percent is a system property, it applies to every handler in the JVM, and
        // each new handler overwrites it (default 0 sends nothing).
        setByPassingPercent(conf.getInt(HBASE_CLIENT_BYPASSING_PERCENT_KEY, 0));
        LOG.info("create bypassing invocation handler, maxQueueLength=" + maxQueuedRequestCount
                + ", bypassingPercent=" + getByPassingPercent());
    }

    public static int getByPassingPercent() {
        return Integer.parseInt(System.getProperty(HBASE_CLIENT_BYPASSING_PERCENT_KEY, "0"));
    }

    public static void setByPassingPercent(int percent) {
        System.setProperty(HBASE_CLIENT_BYPASSING_PERCENT_KEY, String.valueOf(percent));
    }

    public static void clearByPassingPercent() {
        System.setProperty(HBASE_CLIENT_BYPASSING_PERCENT_KEY, "0");
    }

    class ByPassingRequestRejectedHandler implements RejectedExecutionHandler {
        @Override
        public void rejectedExecution(Runnable r, ThreadPoolExecutor executor) {
            PerfCounter.count(BYPASSING_REQUEST_REJECTED_PERFCOUNTER_NAME, 1);
            // Throwing makes executor.submit fail in sendByPassingRequest, where the rejection is
            // counted instead of queued.
            throw new RejectedExecutionException("ByPassingRequest is rejected");
        }
    }

    protected void sendByPassingRequest(final Method method, Object[] args) {
        if (method.getName().equals("getHTablePoolStatistics")) {
            // don't send this request, it no sense
            return;
        }

        // nextInt(100) yields 0..99, so a percent of 30 passes draws 0..29, about 30 calls in 100;
        // 100 or more passes all.
        if (rand.nextInt(100) < getByPassingPercent()) {
            long startTs = System.currentTimeMillis();
            ByPassingSender.ByPassingCallable request = sender.new ByPassingCallable(method, args);

            try {
                executor.submit(request);
            } catch (RejectedExecutionException e) {
                // Logs only every 10000th rejection (10000, 20000, ...) so a full queue does not
                // flood the log.
                if (++rejectSendRequestCount % 10000 == 0) {
                    LOG.info(e.getMessage() + ", current queue length=" + requestQueue.size());
                }
            } catch (Throwable e) {
                LOG.warn("ByPassingRequest submit fail", e);
            }
            // Records the hand-off time, including rejected or failed submissions.
            PerfCounter.count(SEND_BYPASSING_REQUEST_PERFCOUNTER_NAME, 1, System.currentTimeMillis() - startTs);
        }
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        try {
            // send registered request if needed
            sendByPassingRequest(method, args);
            // The copy is queued before the real call, so it is sent even if this call fails.
            return method.invoke(clientImpl, args);
        } catch (InvocationTargetException e) {
            // An HException from the client is rethrown unchanged; other causes are wrapped, so
            // callers see only HException.
            if (e.getCause() instanceof HException) {
                throw e.getCause();
            } else {
                throw new HException(e);
            }
        } catch (Throwable e) {
            throw new HException(e);
        }
    }
}
