/*
 * Delivers one service's property and event changes, already split out by DeviceDetailWatcher, to
 * that service's observers. Events go only to the service observers; properties go to them as a
 * whole list and then, one Property at a time, to the observers registered for that property's id.
 * Each delivery is one executor task per observer, and every callback carries the nodeId and
 * serviceId fields as they stand when the callback runs.
 */
package devicemanager.watcher;

import com.hihonor.devicemanager.Event;
import com.hihonor.devicemanager.Property;

import observer.DevicePropertyObserver;
import observer.DeviceServiceObserver;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.function.Consumer;

import appcommon.DmLog;

public class DeviceServiceWatcher {

    /**
     * Set through setNodeId from DeviceDetailWatcher; queued callbacks read it when they execute,
     * not when they are queued, so a later change can reach callbacks already waiting.
     */
    public String nodeId;

    public String serviceId;

    public Set<DeviceServiceObserver> serviceObservers;

    /**
     * A property id with no entry, or with an empty set, means that property's change reaches only
     * the service observers.
     */
    public Map<String, Set<DevicePropertyObserver>> propertyObservers; // key: property id

    public ExecutorService executorService;

    public void setNodeId(String nodeId) {
        this.nodeId = nodeId;
    }

    /**
     * Queues the whole event list for every service observer; a null or empty list is logged and
     * ignored.
     */
    public void dispatchEventChange(List<Event> eventList) {
        DmLog.info("DeviceServiceWatcher", "dispatchEventChangeNotification");
        if (eventList == null || eventList.isEmpty()) {
            DmLog.error(
                    "DeviceServiceWatcher",
                    "dispatchEventChangeNotification: invalid argument");
            return;
        }

        DmLog.info(
                "DeviceServiceWatcher",
                "dispatchPropertyChangeNotification: svcId: "
                        + serviceId
                        + ", DeviceServiceObservers count: "
                        + serviceObservers.size()
                        + ", device EVENT changed count: "
                        + eventList.size()
                        + ",  begin to notify service observers");
        notifyObserversOnThread(serviceObservers, deviceServiceObserver -> notifyServiceEvent(eventList, deviceServiceObserver));
    }

    /**
     * Works in two stages: every service observer is queued with the full list, then each Property
     * is queued for the observers of its id. Example: list [P(a), P(b)] with observers only for id
     * a gives each service observer one call with both properties and each a observer one call
     * with P(a).
     */
    public void dispatchPropertyChange(List<Property> propertyList) {
        if (propertyList == null || propertyList.isEmpty()) {
            DmLog.error(
                    "DeviceServiceWatcher",
                    "dispatchPropertyChangeNotification: invalid argument");
            return;
        }

        DmLog.info(
                "DeviceServiceWatcher",
                "dispatchPropertyChangeNotification: svcId: "
                        + serviceId
                        + ", DeviceServiceObserver count: "
                        + serviceObservers.size()
                        + ", device PROPERTY changed count: "
                        + propertyList.size()
                        + ",  begin to notify service observers");
        notifyObserversOnThread(serviceObservers, deviceServiceObserver -> notifyServiceProperty(propertyList, deviceServiceObserver));

        // Matching uses the id from getPropertyId(). If the list holds the same id twice, that
        // id's observers are notified twice, once for each Property.
        for (Property property : propertyList) {
            String changedPropertyId = property.getPropertyId();
            Set<DevicePropertyObserver> observers = propertyObservers.get(changedPropertyId);
            if (observers == null || observers.isEmpty()) {
                continue;
            }

            DmLog.info(
                    "DeviceServiceWatcher",
                    "dispatchPropertyChangeNotification: changed propertyId: "
                            + changedPropertyId
                            + ", DevicePropertyObservers count: "
                            + observers.size()
                            + ", begin to notify property observers");
            notifyObserversOnThread(observers, devicePropertyObserver -> notifyPropertyChange(property, devicePropertyObserver));
        }
    }

    /**
     * Same checks and one-task-per-observer submission as
     * DeviceDetailWatcher.notifyObserversOnThread, logged under this class's tag.
     */
    public final <T> void notifyObserversOnThread(Set<T> observers, Consumer<T> observerConsumer) {
        if (executorService == null || executorService.isShutdown()) {
            DmLog.error(
                    "DeviceServiceWatcher",
                    "notifyObserversOnThread: executorService is null or shutdown, return.");
            return;
        }
        if (observers == null || observers.isEmpty() || observerConsumer == null) {
            DmLog.error(
                    "DeviceServiceWatcher",
                    "notifyObserversOnThread: invalid arguments, return.");
            return;
        }

        observers.forEach(observer -> executorService.execute(() -> observerConsumer.accept(observer)));
    }

    private void notifyServiceEvent(List<Event> eventList, DeviceServiceObserver deviceServiceObserver) {
        deviceServiceObserver.onEventChanged(nodeId, serviceId, eventList);
    }

    private void notifyServiceProperty(List<Property> propertyList, DeviceServiceObserver deviceServiceObserver){
        deviceServiceObserver.onPropertyChanged(nodeId, serviceId, propertyList);
    }

    private void notifyPropertyChange(Property property, DevicePropertyObserver devicePropertyObserver){
        devicePropertyObserver.onPropertyChanged(nodeId, serviceId, property);
    }
}
