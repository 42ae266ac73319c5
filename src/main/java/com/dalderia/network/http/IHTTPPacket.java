/*
 * Contract for an HTTP packet: its URL, parameters as JSON or as a string, parsing the JSON reply,
 * method, content type and optional chunked or multipart bodies. HTTPServerPacket supplies
 * defaults for the optional parts.
 */
package com.dalderia.network.http;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public interface IHTTPPacket{
	String getUrl();
	void setUrl(String url);

	JSONObject getJSONParams();
	String getParams();

	void read(JSONObject data) throws JSONException;
    String readO(int index);
    String read(String key);
    String getAction();
	HTTPMethod getMethod();


	void writeData();
	void writeImpl();

    boolean hasChunks();
    boolean isUTF_8();
	byte[] getChunks();
    void writeChuncks(ByteArrayOutputStream os) throws IOException;
    void writeChuncks(DataOutputStream os) throws IOException;

	boolean hasContentDisposition();
    String getContentDisposition();

    String getContentType();
    String getBoundary();
}
