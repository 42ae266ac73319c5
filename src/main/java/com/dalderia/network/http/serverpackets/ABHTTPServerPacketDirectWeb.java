/*
 * Builds the request fields and target settings for authenticated web API packets. writeImpl adds
 * the session key from the login instance when a token is held, then the API id, the API key and
 * an empty eop entry. Host, port and action are fixed here.
 */
package com.dalderia.network.http.serverpackets;

import com.dalderia.network.http.HTTPServerPacketDirect;

import gr.dorveria.bambasclient.datatables.AuthManager;

public abstract class ABHTTPServerPacketDirectWeb extends HTTPServerPacketDirect {

    @Override
    public void writeImpl()
    {
        // A null token skips only the session key, and the line printed then ends in null; the API
        // fields are still sent.
        if(AuthManager.getInstance().getLoginInstance().getToken() != null)
        {
            write("sessionkey", AuthManager.getInstance().getLoginInstance().getToken());
        }
        else
            System.out.println("not logged in: " + AuthManager.getInstance().getLoginInstance().getToken());
        write("apiid", "API_ID_PLACEHOLDER");
        write("apikey", "API_KEY_PLACEHOLDER");
        write("eop", "");

    }

    @Override
    public String getAction()
    {
        return "";
    }

    @Override
    protected String getHost() {
        return "https://api.example/app";
    }

    @Override
    protected String getPort()
    {
        return "";
    }

    @Override
    protected boolean needAuth()
    {
        return true;
    }

}
