/*
 * Base for authenticated requests to the application host read from Config, with an empty action
 * and port; needAuth always returns true. Its writeMe adds the session token when the login has
 * one, then fixed apiid and apikey values and an empty eop field.
 */
package com.dalderia.network.http.serverpackets.bambas;

import com.dalderia.Config;

import com.dalderia.network.http.HTTPServerPacketDirect;

import gr.dorveria.bambasclient.datatables.AuthManager;

public abstract class ABHTTPServerPacketDirectBambas extends HTTPServerPacketDirect {

    @Override
    protected boolean needAuth() {
        return true;
    }

    @Override
    public void writeMe() {
        // With no token, sessionkey is left out and the other fields are still written.
        if (AuthManager.getInstance().getLoginInstance().getToken()!=null){
            write("sessionkey", AuthManager.getInstance().getLoginInstance().getToken());
        }else
            System.out.println("not logged in: "+AuthManager.getInstance().getLoginInstance().getToken());
        write("apiid", "API_ID_PLACEHOLDER");
        write("apikey", "API_KEY_PLACEHOLDER");
        write("eop", "");
    }

    @Override
    public String getAction() {
        return "";
    }

    @Override
    protected String getHost() {
        return Config.getAppHost();
    }

    @Override
    protected String getPort() {
        return "";
    }
}
