package com.BraveLia;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.VpnService;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import java.lang.ref.WeakReference;

import org.qtproject.qt5.android.bindings.QtService;

/**
 * Qt-hosted service that holds the per-app routing choice, owns the foreground notification and
 * starts BraveLiaServiceNative with the tunnel settings and the upstream socket.
 */
public class BraveLiaService extends QtService {
    private static final String LOG_TAG = "BraveLiaService";
    /**
     * Set in onCreate; getInstance dereferences it without a null check, so nothing may call
     * getInstance before this service has been created.
     */
    public static WeakReference<BraveLiaService> weakService;

    private BroadcastReceiver packageListReceiver = null;
    public static NotificationChannel channel;
    String m_addr;
    String m_gw;
    String m_brand;
    boolean isInclusion;
    int m_socketUpstream;
    String m_packageList;

    public BraveLiaService()
    {
        super();
    }

    public native void startWorker(int socket);

    @Override
    public void onCreate() {
        super.onCreate();

        // The receiver is created and registered only once; onDestroy unregisters it, so the two
        // must stay paired.
        if (packageListReceiver == null) {
            packageListReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if (intent.getAction().equals("com.BraveLia.BraveLiaServiceNative.accessToRouting")) {
                        // An absent "is_inclusions" extra reads as false, which selects the
                        // exclusion list.
                        isInclusion = intent.getExtras().getBoolean("is_inclusions");
                        Log.i(LOG_TAG, "isInclusion: " + isInclusion);
                        // The list is cleared first so a broadcast that lacks the matching key
                        // leaves null rather than a stale list from an earlier broadcast.
                        m_packageList = "";
                        if (isInclusion) {
                            m_packageList = intent.getExtras().getString("package_name_list_inclusion");
                            Log.i(LOG_TAG, "package_name_list_inclusion - Package list : " + m_packageList);
                        } else {
                            m_packageList = intent.getExtras().getString("package_name_list_exceptions");
                            Log.i(LOG_TAG, "package_name_list_exceptions - Package list : " + m_packageList);
                        } // if isInclusion

                        // A null list is kept as null; startBraveLiaServiceNative then adds no
                        // PACKAGE_LIST extra, so no per-app rule is applied.
                        if (m_packageList == null) {
                            Log.i(LOG_TAG, "packageListReceiver - m_packageList is null");
                        } // if null
                    } // if accessToRouting
                } // onReceive
            };
            IntentFilter routingFilter = new IntentFilter("com.BraveLia.BraveLiaServiceNative.accessToRouting");
            // From API 33 a receiver registered at runtime must say whether it is exported;
            // RECEIVER_NOT_EXPORTED limits this action to broadcasts from inside the app.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                registerReceiver(packageListReceiver, routingFilter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                registerReceiver(packageListReceiver, routingFilter);
            }
        } // if packageListReceiver


        Log.i(LOG_TAG, "Object created");

        // From API 26 a notification must name a channel, so the channel is created before the
        // notification that uses it.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            String CHANNEL_ID = "kelchannel";
            channel = new NotificationChannel(CHANNEL_ID,
                    "Kelvin Notifier",
                    NotificationManager.IMPORTANCE_DEFAULT);
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);

            Intent notificationIntent = new Intent(getApplicationContext(), MainActivity.class);
            // FLAG_IMMUTABLE is required for PendingIntents on recent Android versions; the intent
            // carries no data that needs changing later.
            PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0,  notificationIntent, PendingIntent.FLAG_IMMUTABLE);

            Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
                    .setContentTitle("")
                    .setContentText("BraveLia is running")
                    .setAutoCancel(true)
                    .setOngoing(true)
                    .setSmallIcon(R.drawable.icon_bar)
                    .setContentIntent(pendingIntent).build();
            // Id 8 is shared by both branches, so either notification occupies the same foreground
            // slot.
            startForeground(8, notification);
        } else {
            Notification notifservice = new Notification.Builder(this).build();
            startForeground(8, notifservice);
        }

        // Stored last, so getInstance only returns an instance whose receiver and foreground state
        // are already set up.
        weakService = new WeakReference<BraveLiaService>(this);

    } // onCreate

    @Override
    public void onDestroy() {
        Log.i(LOG_TAG, "Object destroyed");

        // Matches the registration in onCreate; packageListReceiver is non-null here because
        // onCreate always creates it.
        unregisterReceiver(packageListReceiver);

        super.onDestroy();
    } // onDestroy



    // static method for retrieving service instance
    public static BraveLiaService getInstance() {
        return weakService.get();
    }

    // broadcasts the current tun socket value
    public void sendSocketBroadcast() {
        Intent intent_socket = new Intent("com.BraveLia.BraveLiaServiceNative.tunSocket");
        // Reads the static field of BraveLiaServiceNative: -1 after a refused permission, 0 after
        // the native service is destroyed, otherwise the detached tun descriptor.
        intent_socket.putExtra("value", BraveLiaServiceNative.m_socketTun);
        sendBroadcast(intent_socket);
    } // sendSocketBroadcast

    // check if we have permission to run VPN service
    public boolean checkPermissions() {
        // prepare returns an Intent only when the user still has to grant VPN consent; this method
        // only reports that and does not start the consent activity.
        Intent intent = VpnService.prepare(this);
        // permissions are granted if intent is null
        if (intent == null)
        {
            Log.i(LOG_TAG, "Access granted");
            return true;
        }

        Log.e(LOG_TAG, "Access denied");
        return false;
    } // checkPermissions

    // start native VPN service with specified addresses
    public void startBraveLiaServiceNative(String tunAddr, String tunGW, String brand, int socketUpstream) {
        Log.i(LOG_TAG, "Start VPN native service");

        m_addr = tunAddr;
        m_gw = tunGW;
        m_brand = brand;

        m_socketUpstream = socketUpstream;

        // check again if we have permission to start native VPN service
        Intent intent = VpnService.prepare(getApplicationContext());
        if (intent != null)
        {
            Log.e(LOG_TAG, "Access denied, cannot run VPN native service");
            // On refusal the native worker is still started, with -1, so it always learns the
            // result.
            BraveLiaServiceNative.m_socketTun = -1;
            startWorker(-1);
            return;
        }
        Log.i(LOG_TAG, "Permissions granted, starting VPN native service");



        intent = new Intent(getApplicationContext(), BraveLiaServiceNative.class);
        intent.putExtra(BraveLiaServiceNative.EXTRA_SOCKET, m_socketUpstream);
        intent.putExtra(BraveLiaServiceNative.EXTRA_ADDR, m_addr);
        intent.putExtra(BraveLiaServiceNative.EXTRA_BRAND, m_brand);
        intent.putExtra(BraveLiaServiceNative.EXTRA_GW, m_gw);

        Log.i(LOG_TAG, "addr: " + m_addr  + "socket: " + m_socketUpstream + "brand: " + m_brand + "gw: " + m_gw);
        // Both the mode flag and the list come from the last routing broadcast; without one,
        // isInclusion is false and no list is sent.
        intent.putExtra(BraveLiaServiceNative.IS_INCLUSIONS, isInclusion);

        if (m_packageList != null)
            intent.putExtra(BraveLiaServiceNative.PACKAGE_LIST, m_packageList);

        getApplicationContext().startService(intent);

    } // startBraveLiaServiceNative

    // stop native VPN service
    public void stopBraveLiaServiceNative() {
        Log.i(LOG_TAG, "Stop VPN native service");
        getApplicationContext().stopService(new Intent(getApplicationContext(), BraveLiaServiceNative.class));
    } // stopBraveLiaServiceNative

    // check if native VPN service is currently running
    public boolean isServiceRunning() {
        Log.i(LOG_TAG, "isServiceRunning");
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        // getRunningServices only reports this app's own services on current Android versions,
        // which is enough to find BraveLiaServiceNative.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (BraveLiaServiceNative.class.getName().equals(service.service.getClassName())) {
                Log.i(LOG_TAG, "Service " + BraveLiaServiceNative.class.getName() + " is running");
                return true;
            }
        }
        return false;
    } // isServiceRunning

}
