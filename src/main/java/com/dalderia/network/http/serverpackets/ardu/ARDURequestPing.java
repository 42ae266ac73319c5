/*
 * Checks that the board answers on action "0". The request body is empty, and the reply is only
 * logged, with no broadcast.
 */
package com.dalderia.network.http.serverpackets.ardu;

public class ARDURequestPing extends ABHTTPServerPacketDirectARDU {

    public static ARDURequestPing Create()
    {
        return new ARDURequestPing();
    }

    private ARDURequestPing()
    {
    }

    @Override
    public void writeImpl()
    {

    }

    @Override
    public void readImpl()
    {
        System.out.println("ARDURequestPing readImpl: ");
    }

    @Override
    public String getAction()
    {
        return "0";
    }
}
