/*
 * Declares an abstract subclass of InterfaceBinder that adds no members.
 */
package com.hihonor.devicemanager;

import devicemanager.watcher.InterfaceBinder;

public abstract class DeviceManagerBase extends InterfaceBinder {
}
