/*
 * Fetches state transitions for one device under id 0x22 and answers with a TRANSITION_DATA
 * broadcast of a list. With SM_0x12035 the payload is a JSON array of records, each turned into
 * TransitionData; any other message id yields an empty list.
 */
package com.dalderia.network.http.serverpackets.bambas;

import com.dalderia.types.BroadcastTypeApplication;

import gr.dorveria.bambasclient.datatables.BroadcastTable;
import gr.dorveria.bambasclient.model.instance.TransitionData;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class BambasWebRequestDeviceTransitions extends ABHTTPServerPacketDirectBambas {

    private final String _order;
    private final String _data0;
    /**
     * Typed Object, not String, and written as time unchanged only for SEL_ALL_BY_ID_AND_TIME.
     */
    private final Object _data1;


    public static final String SEL_ALL_BY_ID = "SEL_ALL_BY_ID";
    public static final String SEL_ALL_BY_ID_AND_TIME = "SEL_ALL_BY_ID_AND_TIME";


    public static BambasWebRequestDeviceTransitions Create(String order, String data0) {
        return new BambasWebRequestDeviceTransitions(order, data0, null);
    }

    public static BambasWebRequestDeviceTransitions Create(String order, String data0, Object data1) {
        return new BambasWebRequestDeviceTransitions(order, data0, data1);
    }

    @Override
    public int getId() {
        return 0x22;
    }


    private BambasWebRequestDeviceTransitions(String order, String data0, Object data1) {
        _order = order;
        _data0 = data0;
        _data1 = data1;

    }

    @Override
    public void writeImpl() {
        write("querydevdata", _order);
        // An order matching neither case writes only querydevdata.
        switch (_order) {
            case SEL_ALL_BY_ID_AND_TIME:
                write("devid", _data0);
                write("time", _data1);
                break;
            case SEL_ALL_BY_ID:
                write("devid", _data0);
                break;
        }
    }

    @Override
    public void readImpl() {
        // _result is never checked, so a FAILED or ERROR reply is read by message id like any
        // other.
        System.out.println("readImpl: " + this.getClass().getSimpleName());
        try {
            JSONArray jsonArray;
            List<TransitionData> datasTransitions = new ArrayList<>();
            switch (_sm.getSystemMessageId()) {
                case SM_0x12035:
                    String data = readO(1);
                    jsonArray = new JSONArray(data);
                    // Starts at 0: unlike the device data history, element 0 is a record here.
                    // Example: a two-object array gives a two-item list.
                    for (int i = 0; i < jsonArray.length(); i++) {
                        datasTransitions.add(TransitionData.Create((JSONObject) jsonArray.get(i)));
                    }
                    break;
            }
            BroadcastTable.getInstance().broadcast(BroadcastTypeApplication.TRANSITION_DATA, datasTransitions);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
