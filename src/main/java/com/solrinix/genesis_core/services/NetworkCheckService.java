package com.solrinix.genesis_core.services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.solrinix.genesis_core.control.GLOBAL_SESSION;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Pings the ERP server every 5 seconds while started and broadcasts "network_status" with
 * "server_reachable" to this app only.
 */
public class NetworkCheckService extends Service {
    private ScheduledExecutorService scheduler;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Every resumed screen starts the service; only the first start schedules the checks.
        if (scheduler == null) {
            scheduler = Executors.newSingleThreadScheduledExecutor();
            scheduler.scheduleWithFixedDelay(this::CheckServer, 0, 5, TimeUnit.SECONDS);
        }
        return START_NOT_STICKY;
    }

    /**
     * One check. No connection, or any failure, counts as unreachable. Nothing is thrown, since an
     * exception would cancel the schedule.
     */
    void CheckServer() {
        boolean reachable = false;
        try {
            reachable = GLOBAL_SESSION.connection != null && GLOBAL_SESSION.connection.Ping();
        } catch (Exception err) {
            err.fillInStackTrace();
        }
        try {
            Intent status = new Intent("network_status");
            status.setPackage(getPackageName());
            status.putExtra("server_reachable", reachable);
            sendBroadcast(status);
        } catch (Exception err) {
            err.fillInStackTrace();
        }
    }

    @Override
    public void onDestroy() {
        if (scheduler != null) {
            scheduler.shutdownNow();
            scheduler = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
