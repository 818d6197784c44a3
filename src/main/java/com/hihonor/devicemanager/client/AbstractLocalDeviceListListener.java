package com.hihonor.devicemanager.client;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import devicecallback.LocalDeviceListListener;

/**
 * Service whose binder forwards local device list changes to {@link #onDeviceListChanged}.
 */
public abstract class AbstractLocalDeviceListListener extends Service {
    /**
     * Local device list change callback.
     *
     * @param appId  app id
     * @param status status
     */
    public abstract void onDeviceListChanged(String appId, String status);

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a fresh stub. Its single callback forwards straight to the subclass
        // implementation, passing both arguments unchanged.
        return new LocalDeviceListListener.LocalDeviceListListenerStub(){
            @Override
            public void onDeviceListChanged(String appId, String status) {
                AbstractLocalDeviceListListener.this.onDeviceListChanged(appId, status);
            }
        }.asBinder();
    }
}
