/*
 * Base for requests to the auth host taken from Config. writeMe adds the API id, the API key and
 * an empty eop entry, and action and port are empty strings. Subclasses write their own fields in
 * writeImpl.
 */
package com.dalderia.network.http.serverpackets.auth;

import com.dalderia.Config;

import com.dalderia.network.http.HTTPServerPacketDirect;

public abstract class ABHTTPServerPacketDirectAuth extends HTTPServerPacketDirect {

    @Override
    public void writeMe()
    {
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
        return Config.getAuthHost();
    }

    @Override
    protected String getPort()
    {
        return "";
    }

}
