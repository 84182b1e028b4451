/*
 * Runs one whole start sequence under Robolectric, with each input taken from a system property.
 * It installs the named packages, optionally grants VPN consent, sends the routing broadcast and
 * asks BraveLiaService to start the tunnel. When that start queues a BraveLiaServiceNative intent,
 * the example runs that service, reports it as running, stops it and destroys it. Otherwise it
 * only broadcasts the current socket. Finally it prints every tunSocket value that was broadcast,
 * in the order sent.
 */
package com.BraveLia;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowVpnService;

/**
 * README's start command: does what Android and the Qt app's C++ side do with the two services,
 * from the -D inputs installed, consent, inclusions, packages, addr, gw, brand and socket.
 */
@RunWith(RobolectricTestRunner.class)
public class BraveLiaExample
{
    @Test
    public void run() {
        Application app = RuntimeEnvironment.getApplication();
        BraveLiaService service = Robolectric.buildService(BraveLiaService.class).create().get();

        // The property holds names separated by bars, and split takes a regex, so the bar is
        // escaped.
        for (String name : System.getProperty("installed", "org.example.browser").split("\\|")) {
            PackageInfo info = new PackageInfo();
            info.packageName = name;
            shadowOf(app.getPackageManager()).installPackage(info);
        }
        // Consent is withheld only when the property is exactly "false". A null prepare result
        // means VpnService.prepare asks for no consent dialog.
        if (!"false".equals(System.getProperty("consent"))) {
            ShadowVpnService.setPrepareResult(null);
        }

        boolean inclusions = Boolean.parseBoolean(System.getProperty("inclusions", "true"));
        // The list must sit under the key that matches the mode. A list under the other key is not
        // read, as routingBroadcastSetsModeAndTheListItsFlagNames shows.
        service.sendBroadcast(new Intent("com.BraveLia.BraveLiaServiceNative.accessToRouting")
                .putExtra("is_inclusions", inclusions)
                .putExtra(inclusions ? "package_name_list_inclusion" : "package_name_list_exceptions",
                        System.getProperty("packages", "org.example.browser|org.example.missing")));
        // The receiver runs on the main looper, so idling it applies the routing before
        // checkPermissions is printed.
        ShadowLooper.idleMainLooper();
        System.out.println("checkPermissions: " + service.checkPermissions());

        service.startBraveLiaServiceNative(System.getProperty("addr", "10.8.0.2"), System.getProperty("gw", "10.8.0.1"),
                System.getProperty("brand", "BraveLia"), Integer.parseInt(System.getProperty("socket", "7")));
        // This is null when no native start was requested, as happens without consent in
        // startTunnelWithoutConsentStartsNothing.
        Intent intent = shadowOf(app).getNextStartedService();
        if (intent == null) {
            service.sendSocketBroadcast();
        } else {
            ServiceController<BraveLiaServiceNative> tun = Robolectric.buildService(BraveLiaServiceNative.class, intent);
            tun.create().startCommand(0, 1);
            // By default the shadow ActivityManager lists no running services, so one is
            // registered for isServiceRunning to find.
            ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
            running.service = new ComponentName(app, BraveLiaServiceNative.class);
            shadowOf(app.getSystemService(ActivityManager.class)).setServices(List.of(running));
            System.out.println("isServiceRunning: " + service.isServiceRunning());

            service.stopBraveLiaServiceNative();
            // Destroying the native service resets the socket to 0 and broadcasts it, so a run
            // usually prints the established descriptor and then 0.
            tun.destroy();
        }

        for (Intent sent : shadowOf(app).getBroadcastIntents()) {
            if ("com.BraveLia.BraveLiaServiceNative.tunSocket".equals(sent.getAction())) {
                System.out.println("tunSocket: " + sent.getIntExtra("value", 0));
            }
        }
    }
}
