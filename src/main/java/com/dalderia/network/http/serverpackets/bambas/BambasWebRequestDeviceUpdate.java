/*
 * Updates one field group of a device under id 0x0C. The order string is sent as querydev and
 * decides which querydata fields go out and, on a SM_0x12027 reply, which broadcast reports the
 * change, mostly echoing the request values back to listeners. A datamap bitmask is sent with
 * every request. FAILED, ERROR and any other message id each end in a failure broadcast.
 */
package com.dalderia.network.http.serverpackets.bambas;

import com.dalderia.types.BroadcastTypeApplication;
import com.dalderia.types.BroadcastTypeNetwork;
import com.dalderia.types.DataMapDevice;

import gr.dorveria.bambasclient.datatables.BroadcastTable;

import org.json.JSONObject;

public class BambasWebRequestDeviceUpdate extends ABHTTPServerPacketDirectBambas {

    private final String _order;
    private final String _data0;
    private final String _data1;
    private final String _data2;

    /**
     * Several of these orders, such as UP_NICKNAME_BY_ID, UP_USERID_BY_ID and
     * UP_USERID_SET_NULL_BY_ID, have no case of their own and use the default branches in both
     * methods.
     */
    public static final String UP_NICKNAME_BY_ID = "UP_NICKNAME_BY_ID";
    public static final String UP_BARCODE_DEV_BY_ID = "UP_BARCODE_DEV_BY_ID";
    public static final String UP_NICKNAME_AND_BARCODEDEV_BY_ID = "UP_NICKNAME_AND_BARCODEDEV_BY_ID";
    public static final String UP_TIMEACTIVATED = "UP_TIMEACTIVATED";


    public static final String UP_IMAGEID_BY_ID = "UP_IMAGEID_BY_ID";

    public static final String UP_NOTIFICATIONS_MAINTENANCE = "UP_NOTIFICATIONS_MAINTENANCE";
    public static final String UP_NOTIFICATIONS_TEMPERATURE = "UP_NOTIFICATIONS_TEMPERATURE";
    public static final String UP_NOTIFICATIONS = "UP_NOTIFICATIONS";
    public static final String DEL_NOTIFICATIONS = "DEL_NOTIFICATIONS";

    public static final String UP_USERID_AND_NICKNAME_SET_NULL_BY_ID = "UP_USERID_AND_NICKNAME_SET_NULL_BY_ID";

    public static final String UP_USERID_BY_ID = "UP_USERID_BY_ID";
    public static final String UP_USERID_REMOVE_OTHERS = "UP_USERID_REMOVE_OTHERS";
    public static final String UP_USERID_SET_NULL_BY_ID = "UP_USERID_SET_NULL_BY_ID";

    public static final String UP_ALARMS_BY_ID = "UP_ALARMS_BY_ID";

    public static final String UP_RESET_TO_DEFAULTS = "UP_RESET_TO_DEFAULTS";

    /**
     * The shorter overloads leave the missing data values null; a branch that writes them then
     * sends null.
     */
    public static BambasWebRequestDeviceUpdate Create(String order, String data0) {
        return new BambasWebRequestDeviceUpdate(order, data0, null, null);
    }

    public static BambasWebRequestDeviceUpdate Create(String order, String data0, String data1) {
        return new BambasWebRequestDeviceUpdate(order, data0, data1, null);
    }

    public static BambasWebRequestDeviceUpdate Create(String order, String data0, String data1, String data2) {
        return new BambasWebRequestDeviceUpdate(order, data0, data1, data2);
    }

    @Override
    public int getId() {
        return 0x0C;
    }


    private BambasWebRequestDeviceUpdate(String order, String data0, String data1, String data2) {
        _order = order;
        _data0 = data0;
        _data1 = data1;
        _data2 = data2;
    }

    @Override
    public void writeImpl() {
        // The key here is querydev, not the querydevdata used by the data queries.
        write("querydev", _order);
        // datamap starts with the ID bit for every order; UP_TIMEACTIVATED also ORs in
        // MAINTENANCE, so the value sent is the OR of both ids.
        int datamap = 0;
        datamap |= DataMapDevice.ID.getId();

        // Branches differ only in how many values they send: three for UP_ALARMS_BY_ID and
        // UP_NICKNAME_AND_BARCODEDEV_BY_ID, one for UP_TIMEACTIVATED, DEL_NOTIFICATIONS,
        // UP_USERID_REMOVE_OTHERS and UP_RESET_TO_DEFAULTS, and two for the rest, the default
        // included. A null order throws NullPointerException.
        switch (_order) {
            case UP_TIMEACTIVATED:
                write("querydata0", _data0);
                datamap |= DataMapDevice.MAINTENANCE.getId();
                break;
            case UP_ALARMS_BY_ID:
                write("querydata0", _data0);
                write("querydata1", _data1);
                write("querydata2", _data2);
                break;
            case UP_NOTIFICATIONS:
                write("querydata0", _data0);
                write("querydata1", _data1);
                break;
            case UP_IMAGEID_BY_ID:
                write("querydata0", _data0);
                write("querydata1", _data1);
                break;
            case UP_BARCODE_DEV_BY_ID:
                write("querydata0", _data0);
                write("querydata1", _data1);
                break;
            case UP_NOTIFICATIONS_MAINTENANCE:
                write("querydata0", _data0);
                write("querydata1", _data1);
                break;
            case UP_NOTIFICATIONS_TEMPERATURE:
                write("querydata0", _data0);
                write("querydata1", _data1);
                break;
            case UP_NICKNAME_AND_BARCODEDEV_BY_ID:
                write("querydata0", _data0);
                write("querydata1", _data1);
                write("querydata2", _data2);
                break;
            case DEL_NOTIFICATIONS:
                write("querydata0", _data0);
                break;
            case UP_USERID_REMOVE_OTHERS:
                write("querydata0", _data0);
                break;
            case UP_RESET_TO_DEFAULTS:
                write("querydata0", _data0);
                break;
            // Orders without a case, UP_NICKNAME_BY_ID among them, send two values; built with the
            // one-value Create, querydata1 goes out as null.
            default:
                write("querydata0", _data0);
                write("querydata1", _data1);
                break;
        }
        // Written after the query fields, as the decimal string of the bitmask.
        write("datamap", String.valueOf(datamap));
    }

    @Override
    public void readImpl() {
        // FAILED and ERROR each get their own failure broadcast, without the system message.
        switch (_result) {
            case FAILED:
                BroadcastTable.getInstance().broadcast(BroadcastTypeApplication.FAIL_DEVICE_UPDATE, null);
                break;
            case ERROR:
                BroadcastTable.getInstance().broadcast(BroadcastTypeApplication.ERROR_DEVICE_UPDATE, null);
                break;
            default:
                // Success needs SM_0x12027; a non-failed reply with any other id is still reported
                // as ERROR_DEVICE_UPDATE.
                switch (_sm.getSystemMessageId()) {

                    case SM_0x12027:
                        switch (_order) {
                            case UP_TIMEACTIVATED:
                                try {
                                    // The reply payload is read as a JSON object; a missing
                                    // maintenance key gives -1. Example: data0 "120" and
                                    // {"maintenance":5} broadcast {"120", 5}; without the key,
                                    // {"120", -1}. A parse failure prints the trace and broadcasts
                                    // nothing.
                                    JSONObject jsonObject = new JSONObject(readO(1));
                                    int maintenance = jsonObject.has("maintenance") ? jsonObject.getInt("maintenance") : -1;
                                    BroadcastTable.getInstance().broadcast(BroadcastTypeNetwork.UP_TIMEACTIVATED, new Object[]{_data0, maintenance});
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                break;
                            case UP_NOTIFICATIONS_MAINTENANCE:
                                // The notification, image and alarm payloads put the later request
                                // value first: {data1, data0} here, {data2, data1} for alarms,
                                // which drop data0.
                                BroadcastTable.getInstance().broadcast(BroadcastTypeNetwork.UP_DEVICE_NOTIFICATION_MAINTENANCE, new Object[]{_data1, _data0});
                                break;
                            case UP_NOTIFICATIONS_TEMPERATURE:
                                BroadcastTable.getInstance().broadcast(BroadcastTypeNetwork.UP_DEVICE_NOTIFICATIONS_TEMPERATURE, new Object[]{_data1, _data0});
                                break;
                            case UP_NOTIFICATIONS:
                                BroadcastTable.getInstance().broadcast(BroadcastTypeNetwork.UP_DEVICE_NOTIFICATIONS,new Object[]{_data1, _data0});
                                break;
                            case DEL_NOTIFICATIONS:
                                // DEL_NOTIFICATIONS succeeds with no broadcast at all.
                                break;
                            case UP_RESET_TO_DEFAULTS:
                                // A reset is reported as DEVICE_REMOVED rather than
                                // DEVICE_UPDATED.
                                BroadcastTable.getInstance().broadcast(BroadcastTypeApplication.DEVICE_REMOVED, null);
                                break;
                            case UP_IMAGEID_BY_ID:
                                BroadcastTable.getInstance().broadcast(BroadcastTypeNetwork.UP_DEVICE_IMAGEID, new Object[]{_data1, _data0});
                                break;
                            case UP_ALARMS_BY_ID:
                                BroadcastTable.getInstance().broadcast(BroadcastTypeNetwork.UP_DEVICE_ALARMS, new Object[]{_data2, _data1});
                                break;
                            default:
                                // Orders without a case of their own here, UP_BARCODE_DEV_BY_ID,
                                // UP_USERID_REMOVE_OTHERS and UP_NICKNAME_AND_BARCODEDEV_BY_ID
                                // among them, get DEVICE_UPDATED with no payload.
                                BroadcastTable.getInstance().broadcast(BroadcastTypeApplication.DEVICE_UPDATED, null);
                                break;
                        }
                        break;
                    default:
                        BroadcastTable.getInstance().broadcast(BroadcastTypeApplication.ERROR_DEVICE_UPDATE, null);
                        break;
                }
                break;
        }
    }
}
