/*
 * Registers a token for a device with the auth server, sending the IMEI under the phpsessionid
 * key. It broadcasts the result and _sm as ONREGISTERTOKENRESULT whatever the outcome.
 */
package com.dalderia.network.http.serverpackets.auth;

import com.dalderia.types.BroadcastTypeNetwork;

import gr.dorveria.bambasclient.datatables.AuthManager;
import gr.dorveria.bambasclient.datatables.BroadcastTable;

public class AuthRequestActivation extends ABHTTPServerPacketDirectAuth {

    private final String _imei;
    private final String _token;

    public static AuthRequestActivation Create(String imei, String token)
    {
        return new AuthRequestActivation(imei, token);
    }

    private AuthRequestActivation( String imei, String token)
    {
        _imei = imei;
        _token = token;
    }

    @Override
    public void writeImpl()
    {
        write("phpsessionid", _imei);
        write("token", _token);
        // The session key is added only while logged in; otherwise the request goes without it.
        if(AuthManager.getInstance().getLoginInstance().isLoggedIn())
        {
            write("sessionkey", AuthManager.getInstance().getLoginInstance().getToken());
        }
    }

    @Override
    public void readImpl()
    {
        System.out.println("readImpl");
        BroadcastTable.getInstance().broadcast(BroadcastTypeNetwork.ONREGISTERTOKENRESULT, new Object[]{_result, _sm});
    }

    @Override
    public int getId()
    {
        // Packet id 2; the auth requests here use 0, 1, 2, 3, 21, 22 and 23.
        return 2;
    }

}
