/*
 * Requests the user's invoice details from the user-info service and loads them into the login
 * instance. No parameters are written beyond the shared ones from writeMe. readImpl parses the
 * reply array, adds each InvoiceInstance, picks the current invoice and broadcasts the list as
 * ADDRESS_DATA.
 */
package com.dalderia.network.http.serverpackets.peri;

import com.dalderia.types.BroadcastTypeNetwork;

import gr.dorveria.bambasclient.datatables.AuthManager;
import gr.dorveria.bambasclient.datatables.BroadcastTable;
import gr.dorveria.bambasclient.model.instance.peri.InvoiceInstance;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class PeriWebRequestPersonalInvoiceData extends ABHTTPServerPacketDirectPeri {

    public static PeriWebRequestPersonalInvoiceData Create() {
        return new PeriWebRequestPersonalInvoiceData();
    }

    private PeriWebRequestPersonalInvoiceData() {
    }

    @Override
    public void writeImpl() {
    }

    @Override
    public void readImpl() {
        switch (_result) {
            case FAILED:
                BroadcastTable.getInstance().broadcast(BroadcastTypeNetwork.ADDRESS_DATA, Collections.emptyList());
                break;
            default:
                try {
                    List<InvoiceInstance> res = new ArrayList<>();
                    // Entry 0 is a JSON array string. Because the broadcast happens once per
                    // parsed invoice, an empty array adds nothing and makes no broadcast.
                    String rawdata = (String) _sm.getObject(0);
                    final JSONArray array = new JSONArray(rawdata);
                    for(int j=0; j<array.length(); ++j) {
                        InvoiceInstance temp = InvoiceInstance.Create(array.getJSONObject(j));
                        res.add(temp);
                        AuthManager.getInstance().getLoginInstance().addInvoice(temp);
                        // An invoice with options 1 becomes current; if several have it, the last
                        // one wins.
                        if (temp.getOptions() == 1) {
                            AuthManager.getInstance().getLoginInstance().setInvoice(temp);
                        }
                        BroadcastTable.getInstance().broadcast(BroadcastTypeNetwork.ADDRESS_DATA, res);
                    }
                    // If no invoice was marked and none was current before, the first parsed one
                    // is chosen.
                    if(!res.isEmpty() && AuthManager.getInstance().getLoginInstance().getInvoice()==null)
                    {
                        AuthManager.getInstance().getLoginInstance().setInvoice(res.get(0));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
        }
    }

    @Override
    public int getId() {
        return 4;
    }


}
