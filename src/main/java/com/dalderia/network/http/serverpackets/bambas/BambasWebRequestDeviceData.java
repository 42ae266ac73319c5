/*
 * Queries stored device data records under id 0x10. The order string is sent as querydevdata
 * together with the device key, and it also picks how many querydata fields writeImpl adds and how
 * readImpl reads the reply. On success with SM_0x12035 the reply payload is parsed as a JSON array
 * whose element 0 is the device id and whose later elements are records, broadcast either as the
 * latest single record or as a history list.
 */
package com.dalderia.network.http.serverpackets.bambas;

import com.dalderia.types.BroadcastTypeApplication;

import gr.dorveria.bambasclient.datatables.BroadcastTable;
import gr.dorveria.bambasclient.model.instance.DeviceData;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BambasWebRequestDeviceData extends ABHTTPServerPacketDirectBambas {

    private final String _order;
    private final String _key;
    private final String _data0;
    private final String _data1;
    private final String _data2;
    private final String _data3;


    /**
     * These values go to the server unchanged as querydevdata and must match the case labels
     * below; an order outside them sends no querydata fields and gets no data broadcast.
     */
    public static final String SEL_ALL_BY_KEY_AND_DATA_FROM_TO_ORDER_BY_DATA_DESC = "SEL_ALL_BY_KEY_AND_DATA_FROM_TO_ORDER_BY_DATA_DESC";
    public static final String SEL_ALL_BY_KEY_AND_DATA_FROM_TO_ORDER_BY_DATA_DESC_LIMIT = "SEL_ALL_BY_KEY_AND_DATA_FROM_TO_ORDER_BY_DATA_DESC_LIMIT";

    public static final String SEL_ALL_BY_KEY_ORDER_BY_DATA_DESC_LIMIT = "SEL_ALL_BY_KEY_ORDER_BY_DATA_DESC_LIMIT";
    public static final String SEL_ALL_OVERRIDE_1 = "SEL_ALL_OVERRIDE_1";

    /**
     * Defaults the two query values to "0" and "1".
     */
    public static BambasWebRequestDeviceData Create(String order, String key) {
        return new BambasWebRequestDeviceData(order, key, "0", "1", null, null);
    }

    public static BambasWebRequestDeviceData Create(String order, String key, String data0, String data1) {
        return new BambasWebRequestDeviceData(order, key, data0, data1, null, null);
    }

    /**
     * Needs at least four data values or the indexing throws ArrayIndexOutOfBoundsException;
     * extras are ignored. A call with exactly two extra strings binds to the four-argument
     * overload above instead, since Java tries fixed arity before varargs.
     */
    public static BambasWebRequestDeviceData Create(String order, String key, String... data) {
        return new BambasWebRequestDeviceData(order, key, data[0], data[1], data[2], data[3]);
    }

    @Override
    public int getId() {
        return 0x10;
    }


    private BambasWebRequestDeviceData(String order, String key, String data0, String data1, String data2, String data3) {
        _order = order;
        _key = key;
        _data0 = data0;
        _data1 = data1;
        _data2 = data2;
        _data3 = data3;
    }

    @Override
    public void writeImpl() {
        write("querydevdata", _order);
        write("devid", _key);

        // A null order throws NullPointerException here, as any switch on a String does.
        switch (_order) {
            case SEL_ALL_BY_KEY_ORDER_BY_DATA_DESC_LIMIT:
                write("querydata0", _data0);
                write("querydata1", _data1);
                break;
            case SEL_ALL_BY_KEY_AND_DATA_FROM_TO_ORDER_BY_DATA_DESC:
                write("querydata0", _data0);
                write("querydata1", _data1);
                break;
            // Built with a two-value Create, this branch writes null for querydata2 and
            // querydata3.
            case SEL_ALL_OVERRIDE_1:
            case SEL_ALL_BY_KEY_AND_DATA_FROM_TO_ORDER_BY_DATA_DESC_LIMIT:
                write("querydata0", _data0);
                write("querydata1", _data1);
                write("querydata2", _data2);
                write("querydata3", _data3);
                break;
        }

    }

    @Override
    public void readImpl() {
        System.out.println("readImpl: " + this.getClass().getSimpleName());
        // FAILED and ERROR both report ON_SYSTEM_ERROR with the raw system message.
        switch (_result) {
            case FAILED:
                BroadcastTable.getInstance().broadcast(BroadcastTypeApplication.ON_SYSTEM_ERROR, _sm);
                break;
            case ERROR:
                BroadcastTable.getInstance().broadcast(BroadcastTypeApplication.ON_SYSTEM_ERROR, _sm);
                break;
            default:
                switch (_sm.getSystemMessageId()) {
                    case SM_0x12028: //device not found
                        BroadcastTable.getInstance().broadcast(BroadcastTypeApplication.DEVICE_NOT_FOUND, null);
                        break;
                    default:
                        try {
                            JSONArray jsonArray;
                            String data = readO(1);
                            jsonArray = new JSONArray(data);
                            // Only SM_0x12035 yields a broadcast; any other id is parsed and then
                            // dropped.
                            switch (_sm.getSystemMessageId()) {
                                case SM_0x12035:
                                    switch (_order) {
                                        case SEL_ALL_BY_KEY_ORDER_BY_DATA_DESC_LIMIT:
                                            // Example: a payload ["dev7", {...}, ...] gives one
                                            // DeviceData built from element 1 with device id
                                            // "dev7"; later elements are ignored.
                                            DeviceData deviceData = DeviceData.Create((JSONObject) jsonArray.get(1));
                                            deviceData.setDeviceId(jsonArray.getString(0));
                                            BroadcastTable.getInstance().broadcast(BroadcastTypeApplication.DEVICEDATA_DATA, new Object[]{deviceData});
                                            break;
                                        case SEL_ALL_BY_KEY_AND_DATA_FROM_TO_ORDER_BY_DATA_DESC:
                                        case SEL_ALL_BY_KEY_AND_DATA_FROM_TO_ORDER_BY_DATA_DESC_LIMIT:
                                        case SEL_ALL_OVERRIDE_1:
                                            List<DeviceData> devs = new ArrayList<>();
                                            // Starting at 1 skips the device id in element 0, so a
                                            // payload holding only the id broadcasts an empty
                                            // list; these records get no device id set.
                                            for (int i = 1; i < jsonArray.length(); i++) {
                                                devs.add(DeviceData.Create((JSONObject) jsonArray.get(i)));
                                            }
                                            BroadcastTable.getInstance().broadcast(BroadcastTypeApplication.DEVICEDATA_DATA_HISTORY, devs);
                                            break;
                                    }
                                    break;
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        break;
                }
                break;
        }
    }
}
