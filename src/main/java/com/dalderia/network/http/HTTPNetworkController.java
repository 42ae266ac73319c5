/*
 * Base for HTTP transports. getInstance builds the Apache-backed or native subclass chosen by
 * _type. sendPacket and schedulePacket serialise a packet, then hand it to the subclass's send.
 * handleResponse parses the reply and passes the JSON object to the packet's read. A pinger polls
 * ConnectivityManager every second and turns the network state into ONCONNECT, ONCONNECTING or
 * ONDISCONNECT broadcasts. The flags make connect and connecting broadcasts fire once per change.
 */
package com.dalderia.network.http;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.dalderia.ThreadPoolManager;
import com.dalderia.network.http.impl.ApacheHTTPFactoryImpl;
import com.dalderia.network.http.impl.NativeHTTPFactoryImpl;
import com.dalderia.types.BroadcastTypeNetwork;

import gr.dorveria.bambasclient.datatables.BroadcastTable;
import gr.dorveria.bambasclient.interfaces.IFConnection;

import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class HTTPNetworkController implements IFHTTPFactory, IFConnection{

    /**
     * Builds a new object on every call and overwrites the static field. Two callers therefore get
     * separate instances that share no pinger or connection flags.
     */
    public static final HTTPNetworkController getInstance(){
        // Create a new controller of the configured type
        switch(_type){
            case APACHE:                        _instance = new ApacheHTTPFactoryImpl();                break;
            case NATIVE:                        _instance = new NativeHTTPFactoryImpl();                break;
        }
        return _instance;
    }

    /**
     * Read only by getInstance, so a change takes effect at the next getInstance call.
     */
    public static NetworkControllerType _type = NetworkControllerType.APACHE;
    private Future<?> _pinger;
    public static AtomicBoolean _canPerformRequests = new AtomicBoolean(true);
    private static HTTPNetworkController _instance = null;
    private AtomicBoolean _connected = new AtomicBoolean(false);
    private AtomicBoolean _connecting = new AtomicBoolean(false);

    public void sendPacket(final HTTPServerPacket pkt){
        // writeData appends to the packet's parameter list, so sending the same packet twice
        // writes its parameters twice.
        pkt.writeData();
        this.send(pkt);
    }
    public void schedulePacket(final HTTPServerPacket pkt, int delay){
        pkt.writeData();
        // The packet is serialised now on the caller's thread and sent later on the general pool;
        // the delay passes through validateDelay.
        ThreadPoolManager.getInstance().scheduleGeneral(()->send(pkt), delay);
    }
    protected abstract void send(final HTTPServerPacket pkt);
    protected void showUploadNotification(final HTTPServerPacket pkt, int progress){}
    protected void cancelUploadNotification(final HTTPServerPacket pkt){}


    /**
     * Handle the response
     * @param pkt the packet
     * @param str the response
     * @throws JSONException in case of error
     */
    protected void handleResponse(final HTTPServerPacket pkt, String str) throws JSONException{
        System.out.println(pkt.getClass().getSimpleName() +": " + str);

        // Broadcast before the empty check, so ON_RESPONSE listeners see every reply, empty ones
        // included.
        BroadcastTable.getInstance().broadcast(BroadcastTypeNetwork.ON_RESPONSE, str);

        // On empty response
        if(str.startsWith("[]")||str.isEmpty()){
            BroadcastTable.getInstance().broadcast(BroadcastTypeNetwork.ON_EMPTY_RESPONSE, new Object[]{pkt, str});
            return;
        }


        // A JSON array is tried first, and only its element 0 is read. For example,
        // "[{...},{...}]" reads just the first object. Otherwise the whole body is parsed as an
        // object, and text that is not JSON throws JSONException to the caller.
        JSONArray jarray = this.getJSONArray(str);

        JSONObject jobject;
        if(jarray != null)
        {
            jobject = jarray.getJSONObject(0);
        }
        else
        {
            jobject = new JSONObject(str);
        }

        if(jobject != null){
            pkt.read(jobject);
        }
    }


    /**
     * Repeat calls do nothing once a pinger exists. If the pool rejected the task, _pinger stays
     * null and a later call tries again.
     */
    public void startPinger(final ConnectivityManager cm){
        if(_pinger != null){
            return;
        }

        _pinger = ThreadPoolManager.getInstance().scheduleGeneralAtFixedRate(new Runnable(){
            public void run(){
                NetworkInfo inf = cm.getActiveNetworkInfo();

                // getActiveNetworkInfo can return null when no network is active, which counts as
                // disconnected.
                boolean connected = inf != null && inf.isConnected();
                boolean connecting = inf != null && inf.isConnectedOrConnecting();

                // Connected is tested first because isConnectedOrConnecting is also true for a
                // connected network.
                if(connected){
                    onConnected();
                } else if(connecting){
                    onConnecting();
                } else{
                    onDisconnected();
                }
            }
        }, 0, 1000);
    }

    @Override
    public void onConnecting() {
        // getAndSet broadcasts only on the false-to-true change. Repeated ticks in the same state
        // stay silent until onDisconnected clears the flag.
        if(_connecting.getAndSet(true)){
            return;
        }
        BroadcastTable.getInstance().broadcast(BroadcastTypeNetwork.ONCONNECTING, null);
    }

    @Override
    public void onConnected() {
        // This does not clear _connecting, so a later connecting state is not broadcast again
        // until a disconnect resets both flags.
        if(_connected.getAndSet(true)){
            return;
        }
        BroadcastTable.getInstance().broadcast(BroadcastTypeNetwork.ONCONNECT, null);
    }

    @Override
    public void onDisconnected() {
        // There is no guard here, so while offline the pinger broadcasts ONDISCONNECT on every
        // one-second tick.
        _connected.set(false);
        _connecting.set(false);

        // Broadcast
        BroadcastTable.getInstance().broadcast(BroadcastTypeNetwork.ONDISCONNECT, null);
    }

    /**
     * Returns null for anything that does not parse as a JSON array, objects included, and
     * swallows every exception.
     */
    private JSONArray getJSONArray(String response)
    {
        try
        {
            return new JSONArray(response);
        }
        catch (Exception e)
        {
            // not a JSON array
        }
        return null;
    }
}
