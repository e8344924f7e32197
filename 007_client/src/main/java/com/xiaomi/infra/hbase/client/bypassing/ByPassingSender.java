/*
 * Ships encoded client calls as log entries to a scribe server over Thrift, using a framed
 * transport and binary protocol. The connection is opened lazily on the first send and reopened
 * after a failure. ByPassingCallable ties a request to this sender, so the handler's executor
 * thread can encode and send it. With no host configured every request is dropped without sending.
 */
package com.xiaomi.infra.hbase.client.bypassing;

import com.google.common.collect.Lists;
import com.xiaomi.infra.hbase.client.bypassing.thrift.generated.LogEntry;
import com.xiaomi.infra.hbase.client.bypassing.thrift.generated.scribe;

import java.lang.reflect.Method;
import java.util.concurrent.Callable;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.thrift.TException;
import org.apache.thrift.protocol.TBinaryProtocol;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.transport.TFramedTransport;
import org.apache.thrift.transport.TSocket;
import org.apache.thrift.transport.TTransport;

public class ByPassingSender {
    private static final Log LOG = LogFactory.getLog(ByPassingSender.class);

    public static final String HBAES_CLIENT_BYPASSING_CATEGORY_KEY = "hbase.client.bypassing.category";
    public static final String HBASE_CLIENT_BYPASSING_SERVER_HOST = "hbase.client.bypassing.server.host";
    public static final String HBASE_CLEINT_BYPASSING_SERVER_PORT = "hbase.client.bypassing.server.port";
    public static final String BYPASSING_SENDER_SLEEP_BEFORE_RETRY = "bypassing.sender.sleep.before.retry";

    private final int sleepBeforeRetry;

    private TFramedTransport frameTransport;
    private TProtocol protocol;

    private String byPassingServerHost;
    private int byPassingServerPort;
    private scribe.Client client;
    private final String bypassingCategory;
    private final Configuration conf;

    public ByPassingSender(Configuration conf) {
        this.conf = conf;
        this.bypassingCategory = conf.get(HBAES_CLIENT_BYPASSING_CATEGORY_KEY, "default");
        this.byPassingServerHost = conf.get(HBASE_CLIENT_BYPASSING_SERVER_HOST);
        // Defaults are port 1643, category "default" and 10000 ms between retries.
        this.byPassingServerPort = conf.getInt(HBASE_CLEINT_BYPASSING_SERVER_PORT, 1643);
        this.sleepBeforeRetry = conf.getInt(BYPASSING_SENDER_SLEEP_BEFORE_RETRY, 10000);

        if (byPassingServerHost != null) {
            LOG.info("ByPassingRequestSender will connect host=" + byPassingServerHost + ", port=" + byPassingServerPort);
        } else {
            LOG.error(HBASE_CLIENT_BYPASSING_SERVER_HOST + " is null, ByPassingRequestSender won't send request");
        }
    }


    /**
     * Inner rather than static, so each callable sends through the connection of the sender that
     * created it.
     */
    public class ByPassingCallable extends ByPassingRequest implements Callable<Object> {
        public ByPassingCallable(Method method, Object[] args) {
            super(method, args);
        }

        @Override
        public Object call() throws Exception {
            sendRequest(encodeToString());
            // The handler never reads the Future, so there is no result to return.
            return null;
        }
    }

    public void sendRequest(String requestStr) {
        if (byPassingServerHost == null) {
            return;
        }

        // Retries without limit until the send succeeds; the request is abandoned only when the
        // sleep is interrupted.
        while (true) {
            try {
                // After a failure close() has run, so isOpen is false and this pass builds a fresh
                // connection instead of reusing the broken socket.
                if (frameTransport == null || !frameTransport.isOpen()) {
                    open();
                }

                client.Log(Lists.newArrayList(new LogEntry(bypassingCategory, requestStr)));
                break;
            } catch (TException e) {
                LOG.warn("send bypassing request fail, will sleep " + sleepBeforeRetry + " before retry(infinite)", e);
                close();

                try {
                    Thread.sleep(sleepBeforeRetry);
                } catch (InterruptedException e1) {
                    LOG.warn("sender interruptted when sleep", e1);
                    // Leaving the loop here abandons this request and returns.
                    break;
                }
            }
        }
    }

    private void open() throws TException {
        // Each open replaces the socket, transport, protocol and client; if frameTransport.open
        // fails, its TException enters the retry loop in sendRequest.
        TTransport transport = new TSocket(byPassingServerHost, byPassingServerPort);
        frameTransport = new TFramedTransport(transport);
        protocol = new TBinaryProtocol(frameTransport);
        client = new scribe.Client(protocol);
        frameTransport.open();

        LOG.info("open the transport of sender, host=" + byPassingServerHost + ", port=" + byPassingServerPort);
    }

    public void close() {
        // Guards against close being called before any open.
        if (frameTransport != null) {
            frameTransport.close();
        }
    }
}
