package com.dalderia.network.http.serverpackets.ardu;

import com.dalderia.Config;

import com.dalderia.network.http.HTTPServerPacket;

public abstract class ABHTTPServerPacketDirectARDU extends HTTPServerPacket {

    @Override
    public void writeMe() {
        setUrl("http://" + getHost() + ":" + getPort() + "/" + getAction() );
    }

    public String getHost() { return Config.getBoardHost(); }

    public int getPort() { return Config.getBoardPort(); }

    @Override
    protected boolean needsOnline()
    {
        return false;
    }

    @Override
    public int getTimeoutTime() { return 5000;}

}
