/*
 * Base request packet. writeData collects ordered key/value parameters: action first, then the
 * subclass's writeImpl and writeMe. A transport sends them as a URL-encoded form or as JSON. read
 * parses the JSON reply into a count, a result, a system message and objidN strings. It routes
 * failures and known message ids to broadcasts and calls the subclass's readImpl only when none of
 * them ends processing. Defaults are POST, form content type, a 30000 timeout value, and no chunks
 * or multipart.
 */
package com.dalderia.network.http;

import android.net.Uri;

import com.dalderia.types.BroadcastTypeNetwork;
import com.dalderia.types.OperationResult;

import gr.dorveria.bambasclient.datatables.AuthManager;
import gr.dorveria.bambasclient.datatables.BroadcastTable;
import gr.dorveria.bambasclient.model.general.Systemmessage;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class HTTPServerPacket implements IHTTPPacket{
	private HTTPMethod _method = HTTPMethod.POST;

	/**
	 * A list, so insertion order is kept and repeated keys are allowed.
	 */
	protected final List<String[]> _params = new ArrayList<>();
	/**
	 * read fills this with keys objid0 through objid(count-1). It is never cleared, so a reused
	 * packet keeps entries from earlier replies.
	 */
	protected final Map<String, String> _objects = new HashMap<>();

    protected int _count;
    protected OperationResult _result;
    protected Systemmessage _sm;

    /**
     * Null until setUrl is called. HTTPServerPacketDirect sets it inside writeData.
     */
    private String _url = null;
	private String _contentType = "application/x-www-form-urlencoded";

	public HTTPServerPacket(){
    }
	public void setUrl(final String url){
		_url = url;
	}
	public String getUrl(){
		return _url;
	}
	public String getContentType(){
		return _contentType;
	}
	public HTTPMethod getMethod(){
		return _method;
	}
	public boolean hasChunks(){ return false; }
    public byte[] getChunks(){return null;}
    public boolean isUTF_8(){return true;}
    @Override
    public void writeChuncks(ByteArrayOutputStream os) throws IOException {}
    @Override
    public void writeChuncks(DataOutputStream os) throws IOException {}
    public boolean hasContentDisposition(){ return false; }
    public String getContentDisposition(){ return null; }
    public String getBoundary(){ return null; }

    public int getTimeoutTime(){return 30000;}

    protected boolean needsOnline(){
        return true;
    }

	/**
	 * @return true if needs auth.
	 */
	protected boolean needAuth(){ return false; }

    /**
     * Read my packet data.
     * @param data the packet data
     * @throws JSONException the exception
     */
	public void read(JSONObject data) throws JSONException{
		// "count" must be an int and "responseid" a numeric string, or a JSONException is thrown.
		// responseid is used as an ordinal into OperationResult, so "0" picks the first constant.
		// An out-of-range value throws ArrayIndexOutOfBoundsException, and a non-number throws
		// NumberFormatException.
		_count = data.getInt("count");
		_result = OperationResult.values()[Integer.parseInt(data.getString("responseid"))];
        _sm = Systemmessage.CreateFromHttp(data);
		// For example, count 2 copies objid0 and objid1. A missing key throws JSONException before
		// any broadcast.
		for(int i=0; i < _count; i++){
			_objects.put("objid" + i, data.getString("objid" + i));
		}
		// For ERROR the message id must not be null, since switching on a null enum throws
		// NullPointerException; FAILED with no id goes on like an unlisted id.
		switch(_result){
			case FAILED:
				if(_sm.getSystemMessageId() != null)
				switch(_sm.getSystemMessageId()){
                    // After this broadcast the break leaves only the inner switch. Processing
                    // continues to the message-id checks and readImpl.
                    case SM_0x1406:{
                        BroadcastTable.getInstance().broadcast(BroadcastTypeNetwork.ENUM_TYPE_NOT_SUPPORTED, this);
                        break;
                    }
                    // The logout request runs and readImpl is skipped.
                    case SM_0x1251:
                        AuthManager.getInstance().onLogoutRequest();
                        return;
                    case SM_0x1253:{
                        BroadcastTable.getInstance().broadcast(BroadcastTypeNetwork.SESSION_INVALID_HASH, this);
                        return;
                    }
                    // Ends quietly, with no broadcast and no readImpl.
                    case SM_0x1102:
                        return;
                    case SM_0x1114:
                    {
                        BroadcastTable.getInstance().broadcast(BroadcastTypeNetwork.INTERNAL_SERVER_ERROR, this);
                        return;
                    }
                }
                break;
            // Every branch returns, so readImpl never runs for an ERROR result.
            case ERROR:
                switch(_sm.getSystemMessageId()){
                    case SM_0x1243:{
                        BroadcastTable.getInstance().broadcast(BroadcastTypeNetwork.API_NOT_AVAILABLE, this);
                        return;
                    }
                    default:{
                        BroadcastTable.getInstance().broadcast(BroadcastTypeNetwork.PACKET_ERROR, this);
                        return; //error
                    }
                }
			// SUCCEED, like any result not listed here, goes on to the message-id checks below.
			case SUCCEED:
				break;// Ok go on
		}

        // FAILED with SM_0x1114 already returned above, so this SM_0x1114 case fires for other
        // results. For example, SUCCEED with SM_0x1104 broadcasts RUNTIME_EXCEPTION and skips
        // readImpl.
        if(_sm != null && _sm.getSystemMessageId() != null){
            switch(_sm.getSystemMessageId()){
                case SM_0x1114:{ // 500 server error
                    BroadcastTable.getInstance().broadcast(BroadcastTypeNetwork.EXCEPTION_SERVER_500, this);
                    return;
                }
                case SM_0x1104:{ // runtime exception
                    BroadcastTable.getInstance().broadcast(BroadcastTypeNetwork.RUNTIME_EXCEPTION, this);
                    return;
                }
                case SM_0x1108:{
                    BroadcastTable.getInstance().broadcast(BroadcastTypeNetwork.UNKNOWN_PACKET, this);
                    return;
                }
            }
        }
		// Reached only when no earlier branch returned. Subclasses read the stored strings through
		// readO or read(String).
		readImpl();
	}
	protected abstract void readImpl();

    /**
     * Read my packet data.
     * @param index the index
     * @return The data
     */
    public String readO(int index){
        // readO(0) returns the "objid0" entry, or null when the reply had no such index.
        return _objects.get("objid" + index);
    }
    public String read(String key){
        return _objects.get(key);
    }

    /**
     * Write my packet data.
     */
	public void writeData(){
		// action is always the first parameter, so getParams output starts with "action=".
		write("action", getAction());
		writeImpl();
        writeMe();
	}
    public abstract void writeMe();
	public abstract void writeImpl();
	public abstract String getAction();

    /**
     * A repeated key keeps its last value, because put replaces earlier entries. Returns null if
     * put throws.
     */
    public JSONObject getJSONParams(){
        try{
            JSONObject jobject = new JSONObject();
            for(String[] p : _params){
                jobject.put(p[0], p[1]);
            }
            return jobject;
        }catch(JSONException e){
            e.printStackTrace();
        }
        return null;
    }
    public String getParams(){
        return buildParams(_params);
    }
    /**
     * Joins pairs with each value URL-encoded as UTF-8: [action,x] and [a0,a&b] give action=x&a0=a%26b.
     */
    protected String buildParams(final List<String[]> params){
        // Keys are appended unencoded, and an empty list yields an empty string.
        StringBuilder src = new StringBuilder();
        for(int i=0;i<params.size();i++){
            String[] param = params.get(i);
            if(i > 0){
                src.append('&');
            }
            src.append(param[0]);
            src.append('=');
            src.append(Uri.encode(param[1]));

        }
        return src.toString();
    }




	/**
	 * Write a parameter.
	 *
	 * @param key   the parameter id (ex. a0)
	 * @param value the parameter value
	 */
	protected void write(String key, Object value){
		// String.valueOf turns a null value into the text "null". For example, write("a0", null)
		// sends a0=null.
		_params.add(new String[]{key,String.valueOf(value)});
	}
}
