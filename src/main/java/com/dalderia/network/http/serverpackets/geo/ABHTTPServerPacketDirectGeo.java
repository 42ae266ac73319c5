/*
 * Base for requests to the geo service. The host comes from Config.getGeoHost(), and writeMe adds
 * the session and API fields that every subclass shares. Subclasses supply their own parameters
 * and reply handling through writeImpl and readImpl.
 */
package com.dalderia.network.http.serverpackets.geo;

import com.dalderia.Config;

import com.dalderia.network.http.HTTPServerPacketDirect;

import gr.dorveria.bambasclient.datatables.AuthManager;

public abstract class ABHTTPServerPacketDirectGeo extends HTTPServerPacketDirect {


    @Override
    public String getAction() {
        return "";
    }

    @Override
    public String getHost() {
        return Config.getGeoHost();
    }

    @Override
    public String getPort() {
        return "";
    }


    @Override
    public void writeMe() {
        // The session key is sent only while AuthManager reports a logged-in user; otherwise the
        // request carries just the API fields.
        if (AuthManager.getInstance().getLoginInstance().isLoggedIn()) {
            write("sessionkey", AuthManager.getInstance().getLoginInstance().getToken());
        }
        write("apiid", "GEO_API_ID_PLACEHOLDER");
        write("apikey","GEO_API_KEY_PLACEHOLDER");
        write("eop", "");
    }
}
