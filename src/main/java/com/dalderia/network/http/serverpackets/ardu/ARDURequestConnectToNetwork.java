/*
 * Sends an SSID and password to the board via action "2". It broadcasts the board's numeric
 * status, mapped through ARDUWifiStatus, together with the request result.
 */
package com.dalderia.network.http.serverpackets.ardu;

import com.dalderia.types.ARDUWifiStatus;
import com.dalderia.types.BroadcastTypeNetwork;

import gr.dorveria.bambasclient.datatables.BroadcastTable;

public class ARDURequestConnectToNetwork extends ABHTTPServerPacketDirectARDU {

    private final String _ssid;
    private final String _password;

    public static ARDURequestConnectToNetwork Create(String ssid, String password)
    {
        return new ARDURequestConnectToNetwork(ssid, password);
    }

    private ARDURequestConnectToNetwork(String ssid, String password)
    {
        _ssid = ssid;
        _password = password;
    }

    @Override
    public void writeImpl()
    {
        write("ssid", _ssid);
        write("password", _password);
    }

    @Override
    public void readImpl()
    {
        String statusId =(String) _sm.getObject(0);
        // The status arrives as decimal text at index 0; non-numeric text throws
        // NumberFormatException here, before any broadcast.
        ARDUWifiStatus status = ARDUWifiStatus.findById(Integer.parseInt(statusId));

        // Listeners receive a two-element array: the status first, then _result.
        BroadcastTable.getInstance().broadcast(BroadcastTypeNetwork.ARDUINO_CONNECT_TO_NETWORK, new Object[]{status, _result});
    }

    @Override
    public String getAction()
    {
        return "2";
    }
}
