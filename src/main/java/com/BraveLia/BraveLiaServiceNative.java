/*
 * Builds a VPN tun interface from the tunnel settings that BraveLiaService puts into the start
 * intent: a /32 address, a DNS server at the gateway, a default route, a session name and an
 * optional per-app allow or exclude list. It then exempts the upstream socket from the tunnel and
 * detaches the tun descriptor into the static m_socketTun. Through BraveLiaService it broadcasts
 * that descriptor and hands it to the native worker. On destroy it sets m_socketTun to 0,
 * broadcasts it again and closes whatever interface it still holds.
 */
package com.BraveLia;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.VpnService;
import android.os.Build;
import android.os.IBinder;
import android.os.ParcelFileDescriptor;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import java.net.ServerSocket;
import java.net.Socket;

public class BraveLiaServiceNative extends VpnService
{
    public static final String LOG_TAG = "BraveLiaNative";

    /**
     * Intent extra keys shared with BraveLiaService, which fills the address, brand, gateway and
     * upstream socket under them.
     */
    public static final String EXTRA_FINISH = "com.bravelia.kelvpnservicenative.extra_finish";
    public static final String EXTRA_ADDR = "com.bravelia.kelvpnservicenative.extra_addr";
    public static final String EXTRA_BRAND = "com.bravelia.kelvpnservicenative.extra_brand";
    public static final String EXTRA_GW = "com.bravelia.kelvpnservicenative.extra_gw";
    public static final String EXTRA_SOCKET = "com.bravelia.kelvpnservicenative.extra_socket";
    public static final String BROADCAST_ACTION = "com.bravelia.kelvpnservicenative.BROADCAST";

    /**
     * IS_INCLUSIONS decides whether the names in PACKAGE_LIST are the only apps routed into the
     * tunnel or the apps kept out of it; without PACKAGE_LIST no per-app rule is set.
     */
    public static final String IS_INCLUSIONS = "com.bravelia.kelvpnservicenative.is_inclusions";
    public static final String PACKAGE_LIST = "com.bravelia.kelvpnservicenative.package_list";

    private NotificationManager mNM;
    IBinder mBinder;
    boolean mAllowRebind;
    public String m_packageList;
    ServerSocket socketTun = null;
    int m_socketUpstream;
    /**
     * Static so BraveLiaService can broadcast it; set to 0 on destroy and to -1 by BraveLiaService
     * when permission is refused.
     */
    public static int m_socketTun;
    String m_tunAddress;
    String m_tunGW;
    VpnService.Builder builder;
    Socket socketServiceCore;
    private ParcelFileDescriptor mInterface;
    String m_brand;
    Thread thCore = null;

    boolean m_isInclusions;

    /**
     * Once detachFd has run, closing mInterface no longer closes the tun descriptor, because that
     * descriptor now belongs to whoever received m_socketTun.
     */
    public void stopVPN()
    {
        try {
            if (mInterface != null) {
                mInterface.close();
                mInterface = null;
            }
        } catch (Exception e)
        {

        }

        stopSelf();
    }

    @Override
    public void onCreate() {

        Log.i(LOG_TAG, "BRAVELIA SERVIVE NATIVE CREATED");

        super.onCreate();
    }

    /**
     * Runs when the VPN permission is taken away; it only interrupts the core thread and does not
     * close the interface or stop the service.
     */
    @Override
    public void onRevoke() {
        super.onRevoke();

        Log.i(LOG_TAG, "BRAVELIA SERVIVE NATIVE REVOCED");

        if (thCore != null)
        {
            thCore.interrupt();
            thCore = null;
        }
    }

    public BraveLiaServiceNative() {
    }

    @Override
    public void onDestroy() {

        // Reset before the broadcast so that listeners receive 0 as the tunnel's end.
        m_socketTun = 0;

        // broadcast the reset socket value, when the host service exists in this process
        if (BraveLiaService.weakService != null && BraveLiaService.getInstance() != null)
            BraveLiaService.getInstance().sendSocketBroadcast();

        Log.i(LOG_TAG, "BRAVELIA SERVIVE NATIVE DESTROY");

        if (thCore != null)
        {
            thCore.interrupt();
            thCore = null;
        }

        stopVPN();

        super.onDestroy();
    }

    public int onStartCommand (Intent intent, int flags, int startId) {

        Log.i(LOG_TAG, "Native VPN service started");

        // A fresh Builder on each start keeps routes and app rules from earlier start commands out
        // of the new session.
        builder = new Builder();
        socketServiceCore = new Socket();




        if (intent == null) {
            Log.e(LOG_TAG, "Null intent is not expected here");
            // A null intent arrives when the system restarts the service; there are no tunnel
            // settings then, so nothing is built and the service is not restarted again.
            return START_NOT_STICKY;
        }

        if (intent.getExtras() == null)
        {
            Log.e(LOG_TAG, "NULL extras are not expected here");
            return START_NOT_STICKY;
        }

        // getInt returns 0 when the extra is missing.
        m_socketUpstream = intent.getExtras().getInt(EXTRA_SOCKET);


        m_tunAddress = intent.getExtras().getString(EXTRA_ADDR);
        m_tunGW = intent.getExtras().getString(EXTRA_GW);
        m_brand = intent.getExtras().getString(EXTRA_BRAND);

        Log.d(LOG_TAG, "Bind to address " + m_tunAddress + " gateway " + m_tunGW);
        builder.setMtu(1500);

        // Prefix 32 gives the tun exactly one host address, for example only 10.0.0.2.
        builder.addAddress(m_tunAddress, 32);
        builder.addDnsServer(m_tunGW);

        // Prefix 0 routes all IPv4 traffic into the tunnel.
        builder.addRoute("0.0.0.0", 0);


        builder.setSession(m_brand);

        m_packageList = intent.getExtras().getString(PACKAGE_LIST);
        m_isInclusions = intent.getExtras().getBoolean(IS_INCLUSIONS);
        Log.e(LOG_TAG, "PLIST" + m_packageList);

        if (m_packageList != null)
        {
            // Splits on a literal pipe, so "a.b|c.d" yields "a.b" and "c.d"; each start uses one
            // mode only, as Builder does not accept allowed and disallowed apps together.
            String[] packages = m_packageList.split("\\|");

            for (String s : packages) {
                try {
                    if (m_isInclusions) {
                        Log.e(LOG_TAG, "Set allowed " + s);
                        builder.addAllowedApplication(s);
                    } else {
                        Log.e(LOG_TAG, "Set disallowed " + s);
                        builder.addDisallowedApplication(s);
                    }
                } catch (PackageManager.NameNotFoundException e) {
                    Log.e(LOG_TAG, "Not found package");
                }
            }
        }


        // establish returns null when the app is not prepared as the VPN app or has lost that
        // role.
        mInterface = builder.establish();
        if (mInterface == null)
        {
            Log.w(LOG_TAG, "VPN starting failed");
            return START_NOT_STICKY;
        }

        // Without protect, the upstream socket's own packets would follow the default route back
        // into the tunnel.
        if (!protect(m_socketUpstream))
        {
            Log.e(LOG_TAG, "Protect error");
            // Closes the tun so device traffic is not captured into a tunnel that nothing serves.
            try {
                mInterface.close();
            } catch (Exception e)
            {

            }
            return START_NOT_STICKY;
        }


        Log.i(LOG_TAG, "VPN Session established");

        // The raw descriptor stays open after this, and closing it becomes the receiver's job.
        m_socketTun = mInterface.detachFd();

        String channelId = "kelchannel";
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            Notification notification =
                    new NotificationCompat.Builder(this, channelId)
                            .setContentTitle("")
                            .setContentText("")
                            .build();
        }

        // Requires BraveLiaService to have been created in this process, since its instance is
        // used without a check.
        BraveLiaService.getInstance().sendSocketBroadcast();
        BraveLiaService.getInstance().startWorker(m_socketTun);
        // The system may restart a sticky service with a null intent, which is handled at the top.
        return START_STICKY;
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

    }
}
