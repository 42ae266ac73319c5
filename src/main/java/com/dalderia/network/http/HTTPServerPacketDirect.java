/*
 * Packet that posts multipart form data to a URL built from getHost, getPort and getId. It uses a
 * random UUID as the part boundary and reports it as the content disposition.
 */
package com.dalderia.network.http;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public abstract class HTTPServerPacketDirect extends HTTPServerPacket{
	protected final String _boundary = UUID.randomUUID().toString();

	protected final List<String[]> _params = new ArrayList<>();

    protected abstract String getHost();
    protected abstract String getPort();
    protected abstract int getId();

    public boolean hasContentDisposition(){ return _boundary != null; }
    public String getContentDisposition(){ return _boundary; }
    /**
     * protocolid is written first and no action is added. For example, host "h", port "8080" and
     * id 7 give "h:8080/7", while an empty port gives "h/7".
     */
    public void writeData(){ write("protocolid", "0"); setUrl(getHost() + (getPort().isEmpty() ? "" : (":" + getPort())) + "/" + getId()); writeImpl(); writeMe(); }
    protected String buildParams(final List<String[]> params){
        StringBuilder src = new StringBuilder();
        for(int i=0;i<params.size();i++){
            Object[] param = params.get(i);

            src.append("--" + _boundary + "\r\n");
            src.append("Content-Disposition: form-data; name=\"" + param[0] + "\"\r\n\r\n");
            src.append(param[1] + "\r\n");
        }

        // The closing boundary is left off when chunks follow, so they can be appended after these
        // parts.
        if(!hasChunks()){
            src.append("--" + _boundary + "--\r\n");
        }
        return src.toString();
    }
    @Override
    public String getAction() {
        return "";
    }

    @Override
    public void writeChuncks(DataOutputStream os) throws IOException{ }
}
