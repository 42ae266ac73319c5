/*
 * Queries the board's wifi state via action "3" and broadcasts ARDUINO_WIFI_STATUS with the
 * decoded status and the SSID.
 */
package com.dalderia.network.http.serverpackets.ardu;

import com.dalderia.types.ARDUWifiStatus;
import com.dalderia.types.BroadcastTypeNetwork;

import gr.dorveria.bambasclient.datatables.BroadcastTable;

public class ARDURequestWifiStatus extends ABHTTPServerPacketDirectARDU {

    public static ARDURequestWifiStatus Create()
    {
        return new ARDURequestWifiStatus();
    }

    private ARDURequestWifiStatus()
    {

    }

    @Override
    public void writeImpl()
    {
        write("wifistatus", "true");
    }

    @Override
    public void readImpl()
    {
        System.out.println("ARDURequestWifiStatus readImpl: ");
        // The reply holds the status id as decimal text at index 0 and the SSID at index 1;
        // listeners get them in that order, and non-numeric text throws before any broadcast.
        ARDUWifiStatus status = ARDUWifiStatus.findById(Integer.parseInt((String)_sm.getObject(0)));
        String ssid = (String)_sm.getObject(1);

        BroadcastTable.getInstance().broadcast(BroadcastTypeNetwork.ARDUINO_WIFI_STATUS, new Object[]{status, ssid});
    }

    @Override
    public String getAction()
    {
        return "3";
    }

}
