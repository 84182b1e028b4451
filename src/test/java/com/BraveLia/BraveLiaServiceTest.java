/*
 * Robolectric tests for BraveLiaService and BraveLiaServiceNative, each starting from a newly
 * created BraveLiaService. They drive the services as the app does. A routing broadcast sets the
 * mode and package list, and startBraveLiaServiceNative packs those values and the tunnel settings
 * into an intent for the native service. The native service's onStartCommand then builds the tun
 * through VpnService.Builder, which ShadowTunBuilder records, and broadcasts the resulting
 * descriptor. Both services share the static m_socketTun and weakService, which several tests set
 * directly.
 */
package com.BraveLia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;

import java.lang.ref.WeakReference;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowVpnService;

import shadows.ShadowTunBuilder;

@RunWith(RobolectricTestRunner.class)
public class BraveLiaServiceTest
{
    private Application app;
    /**
     * Kept so that a test can drive later lifecycle steps, as destroyedServiceIgnoresRouting does
     * with destroy().
     */
    private ServiceController<BraveLiaService> controller;
    private BraveLiaService service;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        controller = Robolectric.buildService(BraveLiaService.class).create();
        service = controller.get();
    }

    /**
     * The broadcast is delivered on the main looper, so idling it makes sure the receiver has run
     * before the caller asserts.
     */
    private void routing(boolean inclusions, String key, String list) {
        service.sendBroadcast(new Intent("com.BraveLia.BraveLiaServiceNative.accessToRouting")
                .putExtra("is_inclusions", inclusions).putExtra(key, list));
        ShadowLooper.idleMainLooper();
    }

    /**
     * The default is Integer.MIN_VALUE, so a missing extra fails the comparison instead of passing
     * for 0.
     */
    private int lastSocketBroadcast() {
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        Intent last = sent.get(sent.size() - 1);
        assertEquals("com.BraveLia.BraveLiaServiceNative.tunSocket", last.getAction());
        return last.getIntExtra("value", Integer.MIN_VALUE);
    }

    /**
     * Returns the next intent passed to startService, or null when the service started nothing.
     */
    private Intent startTunnel() {
        service.startBraveLiaServiceNative("10.8.0.2", "10.8.0.1", "BraveLia", 7);
        return shadowOf(app).getNextStartedService();
    }

    /**
     * Checks that onCreate stored the instance, created the channel, went foreground with id 8,
     * and gave the notification a content intent that opens MainActivity.
     */
    @Test
    public void createShowsForegroundNotificationThatOpensMainActivity() {
        assertSame(service, BraveLiaService.getInstance());
        assertNotNull(app.getSystemService(NotificationManager.class).getNotificationChannel("kelchannel"));
        assertEquals(8, shadowOf(service).getLastForegroundNotificationId());
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("BraveLia is running", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertEquals(R.drawable.icon_bar, notification.getSmallIcon().getResId());
        Intent intent = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        // setup() takes MainActivity through create and resume, so this checks that the intent can
        // really launch it.
        assertNotNull(Robolectric.buildActivity(MainActivity.class, intent).setup().get());
    }

    @Test
    public void routingBroadcastSetsModeAndTheListItsFlagNames() {
        routing(true, "package_name_list_inclusion", "a.b|c.d");
        assertTrue(service.isInclusion);
        assertEquals("a.b|c.d", service.m_packageList);
        routing(false, "package_name_list_exceptions", "e.f");
        assertFalse(service.isInclusion);
        assertEquals("e.f", service.m_packageList);
        // The third call uses the key of the other mode, so the list is not read and m_packageList
        // becomes null.
        routing(true, "package_name_list_exceptions", "e.f");
        assertNull(service.m_packageList);
    }

    @Test
    public void checkPermissionsFollowsVpnConsent() {
        // With no prepare result set, VpnService.prepare returns an intent, so checkPermissions
        // reports false.
        assertFalse(service.checkPermissions());
        ShadowVpnService.setPrepareResult(null);
        assertTrue(service.checkPermissions());
    }

    @Test
    public void sendSocketBroadcastCarriesTunSocket() {
        // The static field is set directly because sendSocketBroadcast reads it from there.
        BraveLiaServiceNative.m_socketTun = 42;
        service.sendSocketBroadcast();
        assertEquals(42, lastSocketBroadcast());
    }

    @Test
    public void destroyedServiceIgnoresRouting() {
        // After onDestroy the routing broadcast changes nothing, so the fields keep their defaults
        // of false and null.
        controller.destroy();
        routing(true, "package_name_list_inclusion", "a.b");
        assertFalse(service.isInclusion);
        assertNull(service.m_packageList);
    }

    @Test
    public void startTunnelWithoutConsentStartsNothing() {
        assertNull(startTunnel());
        assertEquals(-1, BraveLiaServiceNative.m_socketTun);
    }

    @Test
    public void startTunnelHandsSettingsAndRoutingToNativeService() {
        ShadowVpnService.setPrepareResult(null);
        routing(true, "package_name_list_inclusion", "a.b");
        Intent intent = startTunnel();
        assertEquals(BraveLiaServiceNative.class.getName(), intent.getComponent().getClassName());
        assertEquals("10.8.0.2", intent.getStringExtra(BraveLiaServiceNative.EXTRA_ADDR));
        assertEquals("10.8.0.1", intent.getStringExtra(BraveLiaServiceNative.EXTRA_GW));
        assertEquals("BraveLia", intent.getStringExtra(BraveLiaServiceNative.EXTRA_BRAND));
        assertEquals(7, intent.getIntExtra(BraveLiaServiceNative.EXTRA_SOCKET, 0));
        assertTrue(intent.getBooleanExtra(BraveLiaServiceNative.IS_INCLUSIONS, false));
        assertEquals("a.b", intent.getStringExtra(BraveLiaServiceNative.PACKAGE_LIST));
        // An exception list sent in inclusion mode leaves the package list null, so the next
        // intent carries no PACKAGE_LIST extra.
        routing(true, "package_name_list_exceptions", "a.b");
        assertFalse(startTunnel().hasExtra(BraveLiaServiceNative.PACKAGE_LIST));
    }

    @Test
    public void startCommandBuildsTunAndHandsOnDescriptor() {
        ShadowVpnService.setPrepareResult(null);
        PackageInfo installed = new PackageInfo();
        installed.packageName = "a.b";
        shadowOf(app.getPackageManager()).installPackage(installed);
        // onStartCommand is called directly on this created instance, with the intent that
        // startTunnel returns.
        BraveLiaServiceNative tun = Robolectric.buildService(BraveLiaServiceNative.class).create().get();

        // "not.installed" is not in the package manager, so ShadowTunBuilder throws for it and
        // only "a.b" is recorded. The start still returns START_STICKY.
        routing(true, "package_name_list_inclusion", "a.b|not.installed");
        assertEquals(Service.START_STICKY, tun.onStartCommand(startTunnel(), 0, 1));
        ShadowTunBuilder builder = Shadow.extract(tun.builder);
        assertEquals(List.of("10.8.0.2/32"), builder.addresses);
        assertEquals(List.of("10.8.0.1"), builder.dnsServers);
        assertEquals(List.of("0.0.0.0/0"), builder.routes);
        assertEquals(List.of("a.b"), builder.allowedApplications);
        // The shadow establishes the tun as a temp file opened read-write, so the detached
        // descriptor is a positive number.
        assertTrue(BraveLiaServiceNative.m_socketTun > 0);
        assertEquals(BraveLiaServiceNative.m_socketTun, lastSocketBroadcast());

        routing(false, "package_name_list_exceptions", "a.b|not.installed");
        assertEquals(Service.START_STICKY, tun.onStartCommand(startTunnel(), 0, 1));
        // The builder is read again after the second start. The empty allowed list shows that this
        // start used a new builder.
        builder = Shadow.extract(tun.builder);
        assertEquals(List.of(), builder.allowedApplications);
        assertEquals(List.of("a.b"), builder.disallowedApplications);
    }

    @Test
    public void startCommandErrorPaths() {
        BraveLiaServiceNative tun = Robolectric.buildService(BraveLiaServiceNative.class).create().get();
        // A missing intent, an intent without extras, and socket -1 with and without consent each
        // give START_NOT_STICKY.
        assertEquals(Service.START_NOT_STICKY, tun.onStartCommand(null, 0, 1));
        assertEquals(Service.START_NOT_STICKY, tun.onStartCommand(new Intent(), 0, 1));
        Intent intent = new Intent().putExtra(BraveLiaServiceNative.EXTRA_ADDR, "10.8.0.2")
                .putExtra(BraveLiaServiceNative.EXTRA_GW, "10.8.0.1").putExtra(BraveLiaServiceNative.EXTRA_SOCKET, -1);
        assertEquals(Service.START_NOT_STICKY, tun.onStartCommand(intent, 0, 1));
        ShadowVpnService.setPrepareResult(null);
        assertEquals(Service.START_NOT_STICKY, tun.onStartCommand(intent, 0, 1));
    }

    @Test
    public void stopTunnelStopsNativeServiceWhichResetsSocket() {
        service.stopBraveLiaServiceNative();
        assertEquals(BraveLiaServiceNative.class.getName(),
                shadowOf(app).getNextStoppedService().getComponent().getClassName());
        // The native service's onDestroy sets the shared socket back to 0 and broadcasts that 0
        // through BraveLiaService.
        BraveLiaServiceNative.m_socketTun = 5;
        Robolectric.buildService(BraveLiaServiceNative.class).create().destroy();
        assertEquals(0, BraveLiaServiceNative.m_socketTun);
        assertEquals(0, lastSocketBroadcast());

        // A null reference and a cleared reference are both tried, and destroy must complete
        // without throwing in either case.
        BraveLiaService.weakService = null;
        Robolectric.buildService(BraveLiaServiceNative.class).create().destroy();
        BraveLiaService.weakService = new WeakReference<>(null);
        Robolectric.buildService(BraveLiaServiceNative.class).create().destroy();
    }

    @Test
    public void isServiceRunningLooksForNativeService() {
        // isServiceRunning looks for BraveLiaServiceNative's component among the services that
        // ActivityManager reports.
        assertFalse(service.isServiceRunning());
        ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
        info.service = new ComponentName(app, BraveLiaServiceNative.class);
        shadowOf(app.getSystemService(ActivityManager.class)).setServices(List.of(info));
        assertTrue(service.isServiceRunning());
    }

    @Test
    public void revokeStopsNativeService() {
        BraveLiaServiceNative tun = Robolectric.buildService(BraveLiaServiceNative.class).create().get();
        // A revoked VPN makes the native service call stopSelf, which the shadow records.
        tun.onRevoke();
        assertTrue(shadowOf(tun).isStoppedBySelf());
    }
}
