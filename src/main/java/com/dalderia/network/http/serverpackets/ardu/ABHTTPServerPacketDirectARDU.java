package com.dalderia.network.http.serverpackets.ardu;

import com.dalderia.network.http.HTTPServerPacket;

public abstract class ABHTTPServerPacketDirectARDU extends HTTPServerPacket {

    @Override
    public void writeMe() {
        setUrl("http://" + getHost() + ":" + getPort() + "/" + getAction() );
    }

    public String getHost() { return "192.168.4.1"; }

    public int getPort() { return 80; }

    @Override
    protected boolean needsOnline()
    {
        return false;
    }

    @Override
    public int getTimeoutTime() { return 5000;}

}
