/*
 * Empty base that subclasses extend to get the stub's transaction decoding.
 */
package devicecallback;

public abstract class DeviceUpdateCallbackBase extends DeviceUpdateCallback.DeviceUpdateCallbackStub {
}
