/*
 * Builds a device query for the HTTP server and turns the reply into product updates and
 * broadcasts. A request is made through a Create factory with an order constant and one data
 * string. writeImpl maps the order to a server query name, its arguments and a field mask, and
 * readImpl parses the reply according to the same order. The guest-settings, device-data,
 * notification-history and by-barcode orders have their own reply branches that return early.
 * Every other order goes to a loop that creates or updates a ProductInstance for each entry of a
 * JSON array, and failures and errors get their own broadcasts.
 */
package com.dalderia.network.http.serverpackets.bambas;

import com.dalderia.types.BroadcastTypeApplication;
import com.dalderia.types.BroadcastTypeNetwork;
import com.dalderia.types.DataMapDevice;

import gr.dorveria.bambasclient.datatables.BroadcastTable;
import gr.dorveria.bambasclient.model.instance.NotificationData;
import gr.dorveria.bambasclient.model.instance.products.ProductInstance;
import gr.dorveria.bambasclient.model.instance.products.ProductManager;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;


public class BambasWebRequestDevices extends ABHTTPServerPacketDirectBambas {

    // PUBLIC STATICS


    public final static String SEL_ALL_BY_BARCODE = "SEL_ALL_BY_BARCODE";
    /**
     * SEL_DEVICE_DATA_BY_BARCODE and SEL_NOTIFICATION_HISTORY_BARCODE are client-side orders:
     * writeImpl sends both as SEL_ALL_BY_BARCODE, and only readImpl tells them apart.
     */
    public final static String SEL_DEVICE_DATA_BY_BARCODE = "SEL_DEVICE_DATA_BY_BARCODE";
    public final static String SEL_ALL_BY_BARCODEDEV = "SEL_ALL_BY_BARCODEDEV";
    public final static String SEL_NOTIFICATION_HISTORY_BARCODE = "SEL_NOTIFICATION_HISTORY_BARCODE";

    /**
     * SEL_ALL_BY_USERID is the only order whose products are collected into the list that readImpl
     * broadcasts as DEVICE_DATA. SEL_DEVICE_GUEST_SETTINGS goes to the server as a
     * SEL_ALL_BY_FIELDID_LIMIT query.
     */
    public final static String SEL_ALL_BY_USERID = "SEL_ALL_BY_USERID";
    public final static String SEL_DEVICE_GUEST_SETTINGS = "SEL_DEVICE_GUEST_SETTINGS";

    /**
     * Passes -1 as the datamap, which writeImpl replaces with the default device field mask.
     */
    public static BambasWebRequestDevices Create(final String order, final String data0) {
        return new BambasWebRequestDevices(order, data0, -1);
    }


    /**
     * datamap is a bitmask of DataMapDevice ids; it is sent as is and also handed to updateObject
     * when known products are refreshed from the reply.
     */
    public static BambasWebRequestDevices Create(final String order, final String data0, int datamap) {
        return new BambasWebRequestDevices(order, data0, datamap);
    }


    /**
     * Chooses both the query written and the branch readImpl takes for the reply; a value that is
     * not one of the special orders is sent unchanged as the server query name.
     */
    private final String _order;


    private int _datamap = 1;


    /**
     * The value the query filters on; for guest settings it is matched against the field id,
     * otherwise it is sent as querydata0.
     */
    private final String _data0;


    // CONSTRUCTORS 


    private BambasWebRequestDevices(final String order, final String data0, int datamap) {
        super();

        _order = order;
        _data0 = data0;
        _datamap = datamap;
    }


    // PUBLIC METHODS

    @Override
    public void writeImpl() {
        switch (_order) {
            case SEL_DEVICE_GUEST_SETTINGS:
                // Guest settings are fetched as a field lookup: field "id" equal to _data0, with
                // the fixed values 0 and 1 as the remaining two arguments.
                write("querydev", "SEL_ALL_BY_FIELDID_LIMIT");
                write("querydata0", "id");
                write("querydata1", _data0);
                write("querydata2", "0");
                write("querydata3", "1");
                break;
            case SEL_DEVICE_DATA_BY_BARCODE:
            case SEL_NOTIFICATION_HISTORY_BARCODE:
                write("querydev", SEL_ALL_BY_BARCODE);
                write("querydata0", _data0);
                break;
            default:
                // Any other order, including SEL_ALL_BY_BARCODE, SEL_ALL_BY_BARCODEDEV and
                // SEL_ALL_BY_USERID, is sent under its own name.
                write("querydev", _order);
                write("querydata0", _data0);
                break;
        }

        // -1 selects the default set of device fields
        write("datamap", String.valueOf(_datamap == -1 ? (0 | DataMapDevice.ID.getId() | DataMapDevice.BARCODE.getId() | DataMapDevice.BARCODEDEV.getId() | DataMapDevice.SSID.getId() | DataMapDevice.BSSID.getId() | DataMapDevice.SECRET.getId() | DataMapDevice.NICKNAME.getId() | DataMapDevice.CELSIUS.getId()

                | DataMapDevice.ONLINE.getId() | DataMapDevice.OPTIONS.getId() | DataMapDevice.OBJECTTYPE.getId() | DataMapDevice.NOTIFICATIONS.getId() | DataMapDevice.IMAGEID.getId()

                | DataMapDevice.WIFIDATA.getId()
        ) : _datamap));
    }


    @Override
    public void readImpl() {

        // Every result other than FAILED or ERROR, success included, takes this default branch.
        switch (_result) {
            default:

                try {

                    // Maps the order to a reply format: 0 guest settings, 1 one device's data, 2
                    // notification history, 3 one device by barcode. -1 means the reply is an
                    // array handled after this block.
                    int querycode = -1;
                    switch (_order) {
                        case SEL_DEVICE_GUEST_SETTINGS:
                            querycode = 0;
                            break;
                        case SEL_DEVICE_DATA_BY_BARCODE:
                            querycode = 1;
                            break;
                        case SEL_NOTIFICATION_HISTORY_BARCODE:
                            querycode = 2;
                            break;
                        case SEL_ALL_BY_BARCODE:
                            querycode = 3;
                            break;
                        default:
                            break;
                    }

                    switch (querycode) {
                        case 0:
                            try {


                                // The second object of the system message is a JSON array string,
                                // and only its first element is broadcast, so an empty array
                                // throws and is only printed.
                                final String resultMessage = (String) _sm.getObject(1);


                                JSONArray cmdjArray = new JSONArray(resultMessage);
                                BroadcastTable.getInstance().broadcast(BroadcastTypeNetwork.SEL_DEVICE_GUEST_SETTINGS_RESULT, cmdjArray.get(0));
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            // Returns even when parsing failed, so the array loop below never
                            // handles guest-settings replies.
                            return;



                        case 1:
                            // readO(1) holds a single device object, and its "id" selects the
                            // product already held by ProductManager.
                            JSONObject devJObj = new JSONObject(readO(1));
                            String barcode = (String) devJObj.get("id");

                            ProductInstance productInstance2 = ProductManager.getInstance().getProductById(barcode);
                            // Missing keys get defaults: celsius "0.00", SSID and Wi-Fi data
                            // empty, both alarm limits 0. A numeric celsius of 21.5 is stored as
                            // the string "21.5".
                            productInstance2.setCelsius(devJObj.has("celsius") ? String.valueOf(devJObj.get("celsius")) : "0.00");
                            productInstance2.setWiFiSSID(devJObj.has("wifissid") ? devJObj.getString("wifissid") : "");
                            productInstance2.setWiFiData(devJObj.has("wifidata") ? devJObj.getString("wifidata") : "");

                            productInstance2.setAlarmMin(devJObj.has("alarmmin") ? devJObj.getInt("alarmmin") : 0);
                            productInstance2.setAlarmMax(devJObj.has("alarmmax") ? devJObj.getInt("alarmmax") : 0);


                            // Same BARCODE_DATA event as order 3, carrying the product just
                            // updated.
                            BroadcastTable.getInstance().broadcast(BroadcastTypeApplication.BARCODE_DATA, productInstance2);

                            return;

                        case 2:

                            devJObj = new JSONObject(readO(1));

                            // Without a notificationhistory key the product is left unchanged; no
                            // broadcast is sent for this order in any case.
                            if (devJObj.has("notificationhistory")) {
                                try {
                                    List<NotificationData> historyList = new ArrayList<>();

                                    // the first history entry is skipped
                                    int start = 1;
                                    String barcode2 = (String) devJObj.get("id");
                                    JSONArray historyArray = devJObj.getJSONArray("notificationhistory");
                                    // Example: a history of 4 entries gives a list of 3 (indexes 1
                                    // to 3), and a one-entry history gives an empty list.
                                    for (int i = start; i < historyArray.length(); i++) {
                                        JSONObject historyObj = (JSONObject) historyArray.get(i);
                                        historyList.add(NotificationData.Create(historyObj));
                                    }

                                    ProductInstance productInstance = ProductManager.getInstance().getProductById(barcode2);
                                    productInstance.setNotificationsHistory(historyList);
                                } catch (Exception e) {
                                    // A non-object entry makes the cast throw before
                                    // setNotificationsHistory, so the stored history stays as it
                                    // was.
                                    e.printStackTrace();
                                }
                            }

                            return;
                        case 3:

                            devJObj = new JSONObject(readO(1));


                            barcode = (String) devJObj.get("id");

                            ProductInstance productInstance = ProductManager.getInstance().getProductById(barcode);


                            // Unlike order 1, an unknown id creates a product from the reply; a
                            // known product is broadcast without being updated from it.
                            if (productInstance == null) {
                                // new product instance
                                productInstance = ProductInstance.Create(devJObj);

                            }


                            BroadcastTable.getInstance().broadcast(BroadcastTypeApplication.BARCODE_DATA, productInstance);


                            return;


                    }



                } catch (Exception e) {
                    e.printStackTrace();


                }


                // Reached for orders outside the four above. It is also reached when those
                // branches throw outside their own catch, because the outer catch only prints the
                // exception.
                try {
                    final String resultMessage = (String) _sm.getObject(1);


                    // The reply here is an array of device objects, each with an "id".
                    JSONArray jarray = new JSONArray(resultMessage);


                    List<ProductInstance> productInstanceList = new ArrayList<ProductInstance>();
                    for (int i = 0; i < jarray.length(); i++) {
                        JSONObject deviceObec = (JSONObject) jarray.get(i);

                        final String barcode = (String) deviceObec.get("id");
                        ProductInstance productInstance = ProductManager.getInstance().getProductById(barcode);
                        // Known products get the object and _datamap through updateObject; unknown
                        // ones are created from the whole object.
                        if (productInstance == null) {
                            // new product instance
                            productInstance = ProductInstance.Create(deviceObec);

                        } else {
                            productInstance.updateObject(deviceObec, _datamap);
                        }

                        // Only SEL_ALL_BY_USERID collects products, while other orders just create
                        // or update them.
                        switch (_order) {

                            case SEL_ALL_BY_USERID:
                                productInstanceList.add(productInstance);
                                break;
                        }

                    }

                    // The list is broadcast only for message SM_0x12027; with that id, an order
                    // other than SEL_ALL_BY_USERID broadcasts an empty list.
                    switch (_sm.getSystemMessageId()) {
                        case SM_0x12027: {
                            BroadcastTable.getInstance().broadcast(BroadcastTypeApplication.DEVICE_DATA, productInstanceList);
                        }
                        break;
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }


                break;
            case FAILED:
                // SM_0x12039 becomes an access-denied event, and every other failure id is
                // reported as device not found.
                switch (_sm.getSystemMessageId()) {
                    case SM_0x12039: {
                        BroadcastTable.getInstance().broadcast(BroadcastTypeApplication.DEVICEDATA_ACCESS_DENIED, null);
                    }
                    break;
                    default: {
                        BroadcastTable.getInstance().broadcast(BroadcastTypeApplication.DEVICE_NOT_FOUND, null);
                    }
                }
                break;
            case ERROR:
                // Errors pass the whole system message on to listeners.
                BroadcastTable.getInstance().broadcast(BroadcastTypeApplication.ON_SYSTEM_ERROR, _sm);
                break;
        }
    }

    @Override
    public int getId() {
        return 11;
    }
}
