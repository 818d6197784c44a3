/*
 * Checks that the remote device type put on the report entry comes from the system's
 * device-manager service. installSystemService fills a DeviceManagerBinder with four devices and
 * registers it with the shadow package manager and application, so that a bind to its action
 * resolves to it. The service is then created and the main looper idled so the bind is delivered.
 * typeReported sends option 2 with a device id through the service's binder and reads the type
 * from ProcessReportUtil's entry. The first test sets the capability property in a sandbox of its
 * own and expects a lookup per device; the second leaves the property unset and expects no bind
 * and the phone type.
 */
package com.hihonor.torrinia.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import app.remotectrl.PlayerSink;

import com.hihonor.devicemanager.Device;
import com.hihonor.devicemanager.DeviceFeature;
import com.hihonor.devicemanager.DeviceProductType;
import com.hihonor.iconnect.DeviceManagerBinder;
import com.hihonor.torrinia.report.ApDfxConstants.DeviceType;

import elvivik.devices.ElviVikManager;
import zenravik.report.ProcessReportUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowSystemProperties;

/**
 * The source device's type in the report, looked up through the system's device-manager service.
 */
@RunWith(RobolectricTestRunner.class)
public class SourceDevTypeTest {
    /**
     * Must match both the intent filter and the bind intent registered in installSystemService.
     */
    private static final String ACTION = "com.hihonor.devicemanager.action.DEVICE_MANAGER_SERVICE";

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Holds the devices it answers with and the watchers registered with it.
     */
    private final DeviceManagerBinder system = new DeviceManagerBinder();

    /**
     * ElviVikManager reads the property once, when its class is loaded. Robolectric loads the
     * program's classes once per sandbox, and sandboxes differ by config: this config gives the
     * test a sandbox of its own, so the class loads after the property is set here.
     */
    @Test
    @Config(instrumentedPackages = "elvivik.devices")
    public void typeIsLookedUpWhileTheServiceRuns() throws Exception {
        // Set before ElviVikManager is loaded in this sandbox, so the manager sees it.
        ShadowSystemProperties.override("msc.super_device.capability_level", "1");
        installSystemService();
        ServiceController<PlayerSinkService> controller = Robolectric.buildService(PlayerSinkService.class).create();
        // Delivers the bind that creating the service asked for.
        shadowOf(Looper.getMainLooper()).idle();
        SinkClient.await(() -> ElviVikManager.getInstance().initialized, "device manager initialized");
        // One watcher shows the service registered with the system once.
        assertEquals(1, system.watchers.size());

        PlayerSink sink = (PlayerSink) controller.get().onBind(new Intent());
        assertEquals(DeviceType.PHONE.getCode(), typeReported(sink, "phone-0001"));
        assertEquals(DeviceType.PAD.getCode(), typeReported(sink, "pad-0002"));
        assertEquals(DeviceType.PC.getCode(), typeReported(sink, "pc-0003"));
        assertEquals(DeviceType.FOLD_PHONE.getCode(), typeReported(sink, "fold-0004"));
        // An id the system does not hold is reported as PHONE.
        assertEquals(DeviceType.PHONE.getCode(), typeReported(sink, "unknown-0005"));

        controller.destroy();
        // Destroying the service removes its watcher and unbinds: none stay bound and one appears
        // as unbound.
        assertTrue(system.watchers.isEmpty());
        ShadowApplication shadowApp = shadowOf(app);
        assertTrue(shadowApp.getBoundServiceConnections().isEmpty());
        assertEquals(1, shadowApp.getUnboundServiceConnections().size());
    }

    @Test
    public void withoutThePropertyNothingBinds() throws Exception {
        // Same system service, but without the property the service makes no bind.
        installSystemService();
        ServiceController<PlayerSinkService> controller = Robolectric.buildService(PlayerSinkService.class).create();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(app).getBoundServiceConnections().isEmpty());

        PlayerSink sink = (PlayerSink) controller.get().onBind(new Intent());
        // A PC device is still reported as PHONE, because no lookup ran.
        assertEquals(DeviceType.PHONE.getCode(), typeReported(sink, "pc-0003"));
        assertTrue(system.watchers.isEmpty());
        controller.destroy();
    }

    private int typeReported(PlayerSink sink, String deviceId) throws Exception {
        // For "pc-0003" the option sent is
        // {"ConnectMagicState":1,"ConnectMagicDeviceid":"pc-0003"}; the type is read right after,
        // from the entry this call set.
        assertTrue(sink.setOption(2, "{\"ConnectMagicState\":1,\"ConnectMagicDeviceid\":\"" + deviceId + "\"}"));
        return ProcessReportUtil.getEntry().getRemoteDevType();
    }

    /**
     * Installs the device-manager service as the system holds it, with four devices.
     */
    private void installSystemService() {
        system.devices.add(device("phone-0001", DeviceProductType.Phone, DeviceFeature.NONE));
        system.devices.add(device("pad-0002", DeviceProductType.Pad, DeviceFeature.NONE));
        system.devices.add(device("pc-0003", DeviceProductType.PC, DeviceFeature.NONE));
        // A Phone with FOLD_SCREEN is expected as FOLD_PHONE, so the feature decides over the
        // product type.
        system.devices.add(device("fold-0004", DeviceProductType.Phone, DeviceFeature.FOLD_SCREEN));
        ComponentName component = new ComponentName("com.hihonor.iconnect", "com.hihonor.iconnect.DeviceManagerService");
        shadowOf(app.getPackageManager()).addServiceIfNotPresent(component);
        shadowOf(app.getPackageManager()).addIntentFilterForService(component, new IntentFilter(ACTION));
        Intent bind = new Intent(ACTION).setPackage(component.getPackageName()).setComponent(component);
        // Maps this exact intent to the binder, so a bind with it reaches the fake system service.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, component, system);
    }

    private static Device device(String id, DeviceProductType type, DeviceFeature feature) {
        Device device = new Device();
        device.deviceId = id;
        device.productType = type;
        device.feature = feature;
        return device;
    }
}
