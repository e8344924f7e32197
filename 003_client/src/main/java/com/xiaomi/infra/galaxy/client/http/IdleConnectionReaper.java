/*
 * Keeps one daemon thread, started by the first registration, that wakes every PERIOD_SECONDS and
 * closes expired connections and connections idle at least that long in each registered manager.
 * The manager set is concurrent, so registering or removing while the thread iterates needs no
 * lock; only the lazy start is synchronized.
 */
package com.xiaomi.infra.galaxy.client.http;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import org.apache.http.conn.ClientConnectionManager;

/** A daemon thread that, every minute, closes the expired and idle connections of the managers registered. */
@SuppressWarnings("deprecation")
public final class IdleConnectionReaper extends Thread {
    private static final long PERIOD_SECONDS = 60;
    private static final Set<ClientConnectionManager> managers = ConcurrentHashMap.newKeySet();
    private static IdleConnectionReaper instance;

    private IdleConnectionReaper() {
        super("IdleConnectionReaper");
        setDaemon(true);
    }

    public static synchronized boolean registerConnectionManager(ClientConnectionManager manager) {
        if (instance == null) {
            instance = new IdleConnectionReaper();
            instance.start();
        }
        // Answers false when the manager was already registered; the set holds each manager once.
        return managers.add(manager);
    }

    /** Answers whether the manager was registered. */
    public static boolean removeConnectionManager(ClientConnectionManager manager) {
        return managers.remove(manager);
    }

    @Override
    public void run() {
        while (true) {
            try {
                Thread.sleep(TimeUnit.SECONDS.toMillis(PERIOD_SECONDS));
            } catch (InterruptedException e) {
                // An interrupt during the sleep ends the thread.
                return;
            }
            for (ClientConnectionManager manager : managers) {
                manager.closeExpiredConnections();
                // The idle limit equals the period, so a connection unused for a full minute is
                // closed.
                manager.closeIdleConnections(PERIOD_SECONDS, TimeUnit.SECONDS);
            }
        }
    }
}
