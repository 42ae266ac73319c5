/*
 * Keeps the signed-in user's products by id in a process-wide singleton that listens on
 * BroadcastTable from construction. A DEVICE_DATA application broadcast fills the map. Network
 * broadcasts each change one product's options, alarm maximum, image or maintenance, and then
 * rebroadcast an application event carrying the same uid. ONLOGOUT empties the map. The read-write
 * lock guards only the map itself, so changes to a ProductInstance happen after getProductById has
 * released its read lock.
 */
package gr.dorveria.bambasclient.model.instance.products;

import com.dalderia.types.BroadcastTypeApplication;
import com.dalderia.types.BroadcastTypeNetwork;
import com.dalderia.types.DeviceOptions;

import gr.dorveria.bambasclient.datatables.BroadcastTable;
import gr.dorveria.bambasclient.interfaces.BroadcastListenerInterface;
import gr.dorveria.bambasclient.interfaces.TableInterface;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Collects all the products and manages them.
 */
public class ProductManager implements BroadcastListenerInterface, TableInterface
{
    /**
     * Insertion-ordered, so products keep the order of the first list that added them.
     */
    private Map<String, ProductInstance> _container = new LinkedHashMap<>();

    /**
     * Many readers may hold the read lock at once; onDeviceList and clear take the write lock to
     * change the map.
     */
    private final ReentrantReadWriteLock _lock = new ReentrantReadWriteLock();

    /**
     * Singleton
     */
    private static class SingletonHolder
    {
        /**
         * Created when getInstance first touches this holder class. The JVM runs class
         * initialization once, so the constructor and its listener registration run only once.
         */
        protected static final ProductManager _instance = new ProductManager();
    }

    /**
     * Constructor
     */
    private ProductManager()
    {
        // register event listener
        BroadcastTable.getInstance().registerListener(this);
    }

    /**
     * Adds the given products to the container.
     * @param products List<ProductInstance> the user's products.
     */
    private void onDeviceList(List<ProductInstance> products)
    {
        _lock.writeLock().lock();
        try
        {
            for (ProductInstance instance : products)
            {
                // A product with an existing id replaces the stored instance without changing its
                // place in the map. Products absent from the list are not removed.
                _container.put(instance.getId(), instance);
            }
        }
        finally
        {
            // Unlocking in finally releases the write lock even if iterating the list or reading
            // an id throws.
            _lock.writeLock().unlock();
        }
    }

    /**
     * Returns the product with the given id.
     * @param productid String
     * @return Product
     */
    public ProductInstance getProductById(String productid)
    {
        _lock.readLock().lock();
        try
        {
            // Null when no product has this id, for example after clear.
            return _container.get(productid);
        }
        finally
        {
            _lock.readLock().unlock();
        }
    }

    /**
     * Product's notifications changed; updates the product's options and broadcasts the change.
     * @param uid String
     * @param value String
     */
    private void onNotificationsChanged(String uid, String value)
    {
        int number = Integer.parseInt(value);
        // Only "1" turns the bit on; any other integer, such as "0" or "2", turns it off.
        // Non-numeric text throws NumberFormatException before the product is touched.
        boolean isActive = number == 1;
        ProductInstance instance = getProductById(uid);
        if (isActive)
            instance.addOptions(DeviceOptions.NOTIFICATIONS.getId());
        else
            instance.removeOptions(DeviceOptions.NOTIFICATIONS.getId());

        // Forwards the original text value, not the parsed number.
        BroadcastTable.getInstance().broadcast(BroadcastTypeApplication.UP_NOTIFICATIONS, new Object[]{uid, value});
    }

    /**
     * Turns on or off the notifications about the temperature.
     * @param uid String
     * @param value String
     */
    private void onNotificationTemperatureChanged(String uid, String value)
    {
        int number = Integer.parseInt(value);
        // Same rule as onNotificationsChanged: only 1 sets the temperature-notification bit.
        boolean isActive = number == 1;
        ProductInstance instance = getProductById(uid);

        if (isActive)
            instance.addOptions(DeviceOptions.NOTIFICATIONS_TEMPERATURE.getId());
        else
            instance.removeOptions(DeviceOptions.NOTIFICATIONS_TEMPERATURE.getId());

        BroadcastTable.getInstance().broadcast(BroadcastTypeApplication.UP_NOTIFICATIONS_TEMPERATURE, new Object[]{uid, value});
    }

    /**
     * Turns on or off the notifications about the maintenance.
     * @param uid String
     * @param value String
     */
    private void onNotificationMaintenacneChanged(String uid, String value)
    {
        int number = Integer.parseInt(value);
        boolean isActive = number == 1;
        ProductInstance instance = getProductById(uid);

        if (isActive)
            instance.addOptions(DeviceOptions.NOTIFICATIONS_MAINTENANCE.getId());
        else
            instance.removeOptions(DeviceOptions.NOTIFICATIONS_MAINTENANCE.getId());

        BroadcastTable.getInstance().broadcast(BroadcastTypeApplication.UP_NOTIFICATIONS_MAINTENANCE, new Object[]{uid, value});
    }

    /**
     * Updates the maximum alarm value for the given product.
     * @param uid String
     * @param value String
     */
    private void onAlarmUpdated(String uid, String value)
    {
        // Only the maximum is updated. The parse runs before setAlarmMax, so text that is not a
        // number leaves the stored value unchanged.
        getProductById(uid).setAlarmMax(Integer.parseInt(value));
        BroadcastTable.getInstance().broadcast(BroadcastTypeApplication.UP_DEVICE_ALARM_MAX, new Object[]{uid, value});
    }

    /**
     * Updates the image for the product.
     * @param uid String
     * @param imageId String
     */
    private void onImageChanged(String uid, String imageId)
    {
        getProductById(uid).setImageId(imageId);
        BroadcastTable.getInstance().broadcast(BroadcastTypeApplication.UP_DEVICE_IMAGEID, new Object[]{uid, imageId});
    }

    /**
     * TImeactivated callback.
     * @param uid String
     * @param maintenance int
     */
    private void onTimeActivated(String uid, int maintenance)
    {
        ProductInstance instance = getProductById(uid);
        // Clears the maintenance-notification bit before storing the new maintenance value.
        instance.removeOptions(DeviceOptions.NOTIFICATIONS_MAINTENANCE.getId());
        instance.set_nextMaintenance(maintenance);
        // The broadcast parameter is the bare uid, not the {uid, value} array used by the other
        // handlers.
        BroadcastTable.getInstance().broadcast(BroadcastTypeApplication.UP_TIMEACTIVATED, uid);
    }

    @Override
    public Object onBroadcastApplication(BroadcastTypeApplication eventId, Object param)
    {
        // Returns false only for NONE; every other event, handled or not, returns true.
        switch (eventId)
        {
            case NONE:
                return false;
            case DEVICE_DATA:
                // Unchecked cast: the sender must pass a List of ProductInstance.
                onDeviceList((List<ProductInstance>) param);
                return true;
        }
        return true;
    }

    @Override
    public Object onBroadcastNetwork(BroadcastTypeNetwork eventId, Object param)
    {
        // Stays null when param is not an Object[]. Every handled case except ONLOGOUT indexes it
        // as {uid, value}, and UP_TIMEACTIVATED expects an Integer as the second element.
        Object[] array = null;
        if (param instanceof Object[])
            array = (Object[]) param;

        switch (eventId)
        {
            case UP_DEVICE_NOTIFICATIONS_TEMPERATURE:
                onNotificationTemperatureChanged((String) array[0], (String) array[1]);
                return true;
            case UP_DEVICE_NOTIFICATION_MAINTENANCE:
                onNotificationMaintenacneChanged((String) array[0], (String) array[1]);
                return true;
            case UP_DEVICE_NOTIFICATIONS:
                onNotificationsChanged((String) array[0], (String) array[1]);
                return true;
            case UP_DEVICE_ALARMS:
                onAlarmUpdated((String) array[0], (String) array[1]);
                return true;
            case UP_DEVICE_IMAGEID:
                onImageChanged((String) array[0], (String) array[1]);
                return true;
            case UP_TIMEACTIVATED:
                onTimeActivated((String) array[0], (Integer) array[1]);
                return true;
            case ONLOGOUT:
                clear();
                return true;
        }
        // Events not handled here return false, unlike onBroadcastApplication.
        return false;
    }

    @Override
    public void clear()
    {
        _lock.writeLock().lock();
        try
        {
            // The write lock keeps getProductById from reading the map while it is being cleared.
            _container.clear();
        }
        finally
        {
            _lock.writeLock().unlock();
        }
    }

    /**
     * Stops listening for broadcast events.
     */
    public void shutdown()
    {
        // unsubscribe events
        BroadcastTable.getInstance().unregisterListener(this);
    }

    public static ProductManager getInstance()
    {
        return SingletonHolder._instance;
    }
}
