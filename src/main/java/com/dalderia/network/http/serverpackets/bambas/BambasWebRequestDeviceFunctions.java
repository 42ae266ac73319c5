/*
 * Sends a device function query under id 0x12 and turns a SM_0x20001 reply into a DEVICEDATA_DATA
 * broadcast of device id, function name and activation time. FAILED results report
 * ON_SYSTEM_ERROR; other message ids produce nothing.
 */
package com.dalderia.network.http.serverpackets.bambas;

import com.dalderia.types.BroadcastTypeApplication;

import gr.dorveria.bambasclient.datatables.BroadcastTable;

public class BambasWebRequestDeviceFunctions extends ABHTTPServerPacketDirectBambas {

    private final String _order;

    public static final String SEL_ALL_BY_KEY_ORDER_BY_DATA_LIMIT = "SEL_ALL_BY_KEY_ORDER_BY_DATA_LIMIT";

    public static BambasWebRequestDeviceFunctions Create(String order) {
        return new BambasWebRequestDeviceFunctions(order);
    }

    @Override
    public int getId() {
        return 0x12;
    }


    private BambasWebRequestDeviceFunctions(String order) {
        _order = order;
    }

    @Override
    public void writeImpl() {
        write("querydevdata", _order);
        // Only the order varies per instance; devid and the query values "0" and "10" are the same
        // for every request.
        write("devid", "deviceid");
        write("querydata0", "0");
        write("querydata1", "10");
    }

    @Override
    public void readImpl() {
        System.out.println("readImpl: " + this.getClass().getSimpleName());
        switch (_result) {
            case FAILED:
                BroadcastTable.getInstance().broadcast(BroadcastTypeApplication.ON_SYSTEM_ERROR, _sm);
                break;
            default:
                switch (_sm.getSystemMessageId()) {

                    case SM_0x20001:
                        // Objects 1 to 3 come with this id only; object 3 holds a decimal integer.
                        String devId = (String) _sm.getObject(1);
                        String functionName = (String) _sm.getObject(2);
                        // A value such as "30" becomes 30; text that is not an integer throws
                        // NumberFormatException out of readImpl, since nothing here catches it.
                        int timeActivate = Integer.parseInt((String) _sm.getObject(3));
                        BroadcastTable.getInstance().broadcast(BroadcastTypeApplication.DEVICEDATA_DATA, new Object[]{devId, functionName, timeActivate});
                        break;
                }
                break;
        }
    }
}
