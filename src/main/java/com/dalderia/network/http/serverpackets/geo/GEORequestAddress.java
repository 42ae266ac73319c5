/*
 * Sends an address string to the geo service and publishes the matching addresses to listeners.
 * Create stores the query, and writeImpl sends it with limit 5 and locale el. readImpl turns each
 * returned entry after the first into an AddressInstance and broadcasts the list as ADDRESS_DATA.
 */
package com.dalderia.network.http.serverpackets.geo;

import com.dalderia.types.BroadcastTypeNetwork;

import gr.dorveria.bambasclient.datatables.BroadcastTable;
import gr.dorveria.bambasclient.model.instance.AddressInstance;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class GEORequestAddress extends ABHTTPServerPacketDirectGeo {

    private String _address;

    public static GEORequestAddress Create(String address)
    {
        return new GEORequestAddress(address);
    }

    private GEORequestAddress(String address)
    {
        _address = address;
    }

    @Override
    public void writeImpl() {
        write("limit","5");
        write("locale","el");
        write("address", _address);
    }

    @Override
    public void readImpl() {
        System.out.println("readImpl GeoRequestAddress");
        // A FAILED result still broadcasts ADDRESS_DATA with an empty list, so listeners get an
        // answer in that case too.
        switch (_result)
        {
            case FAILED:
                BroadcastTable.getInstance().broadcast(BroadcastTypeNetwork.ADDRESS_DATA, Collections.emptyList());
                break;
            default:
                try {
                    List<AddressInstance> res = new ArrayList<>();
                    // Example: with four entries, indices 1 to 3 are parsed into three addresses;
                    // with one entry or none, the broadcast list is empty.
                    for (int i=0; i<_sm.getObjectCount();++i)
                    {
                        // object 0 is skipped, addresses start at index 1
                        if(i==0) continue;
                        JSONObject addressJson = new JSONObject((String) _sm.getObject(i));
                        AddressInstance addressInstance = AddressInstance.Create(addressJson);
                        res.add(addressInstance);
                    }
                    BroadcastTable.getInstance().broadcast(BroadcastTypeNetwork.ADDRESS_DATA, res);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
        }

    }

    @Override
    public int getId() {
        return 0;
    }
}
