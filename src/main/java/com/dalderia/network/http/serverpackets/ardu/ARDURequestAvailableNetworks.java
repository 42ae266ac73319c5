/*
 * Asks the board, via action "1", for the wifi networks it can see. It turns the JSON reply into
 * WifiInstance objects and broadcasts them as ARDUINO_WIFI_DATA.
 */
package com.dalderia.network.http.serverpackets.ardu;

import com.dalderia.types.BroadcastTypeNetwork;

import gr.dorveria.bambasclient.datatables.BroadcastTable;
import gr.dorveria.bambasclient.model.instance.WifiInstance;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ARDURequestAvailableNetworks extends ABHTTPServerPacketDirectARDU {

    public static ARDURequestAvailableNetworks Create()
    {
        return new ARDURequestAvailableNetworks();
    }

    private ARDURequestAvailableNetworks()
    {
    }

    @Override
    public void writeImpl()
    {
        write("key", "value");
    }

    @Override
    public void readImpl()
    {
        System.out.println("ARDURequestAvailableNetworks readImpl: ");

        try {
            // Index 0 of _sm holds the reply as JSON array text. Each element must be an object,
            // because a failed cast throws ClassCastException, which the catch below does not
            // handle.
            String json = (String)_sm.getObject(0);
            JSONArray array = new JSONArray(json);
            List<WifiInstance> wifiInstances = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                WifiInstance wifiInstance = WifiInstance.Create((JSONObject) array.get(i));
                wifiInstances.add(wifiInstance);
            }
            // An empty array still broadcasts an empty list. A JSONException from parsing is only
            // printed, and then nothing is broadcast.
            BroadcastTable.getInstance().broadcast(BroadcastTypeNetwork.ARDUINO_WIFI_DATA, wifiInstances);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public String getAction()
    {
        return "1";
    }

}
