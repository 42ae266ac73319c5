/*
 * Starts an account restore for the given auth id. It hands the result and _sm to ONRESTORERECEIVE
 * listeners, who must read the message id themselves, since readImpl does not act on it.
 */
package com.dalderia.network.http.serverpackets.auth;

import com.dalderia.types.BroadcastTypeApplication;

import gr.dorveria.bambasclient.datatables.BroadcastTable;

public class AuthRequestForgot extends ABHTTPServerPacketDirectAuth {

    private String _authid;

    public static AuthRequestForgot Create(String authid)
    {
        return new AuthRequestForgot(authid);
    }

    private AuthRequestForgot(String authid)
    {
        this._authid = authid;
    }

    @Override
    public void writeImpl()
    {
        // The auth id is the only field sent besides those the base class writes.
        write("authid", _authid);
    }

    @Override
    public void readImpl()
    {
        System.out.println("readImpl");

        // Every message id, listed or not, or none, falls through to the broadcast below.
        if (_sm.getSystemMessageId() != null)
        switch (_sm.getSystemMessageId())
        {
            case SM_0x1219:
                break;
            case SM_0x1260:
                break;
        }

        BroadcastTable.getInstance().broadcast(BroadcastTypeApplication.ONRESTORERECEIVE, new Object[]{_result, _sm});
    }

    @Override
    public int getId()
    {
        return 23;
    }

}
