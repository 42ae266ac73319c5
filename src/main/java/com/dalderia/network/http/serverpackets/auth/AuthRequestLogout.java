/*
 * Ends the session whose key is given, sending it as sessionkey. Once a reply is read, it
 * broadcasts ONLOGOUT with no payload, without checking the result.
 */
package com.dalderia.network.http.serverpackets.auth;

import com.dalderia.types.BroadcastTypeNetwork;

import gr.dorveria.bambasclient.datatables.BroadcastTable;

public class AuthRequestLogout extends ABHTTPServerPacketDirectAuth {

    private String _session;

    public static AuthRequestLogout Create(String session)
    {
        return new AuthRequestLogout(session);
    }

    private AuthRequestLogout(String session)
    {
        _session = session;
    }

    @Override
    public void writeImpl()
    {
        // The key comes from the caller, not from the login instance.
        write("sessionkey", _session);
    }

    @Override
    public void readImpl()
    {
        System.out.println("readImpl");
        BroadcastTable.getInstance().broadcast(BroadcastTypeNetwork.ONLOGOUT, null);
    }

    @Override
    public int getId()
    {
        return 3;
    }

}
