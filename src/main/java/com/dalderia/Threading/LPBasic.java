package com.dalderia.Threading;

import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.dalderia.types.BroadcastTypeApplication;
import com.dalderia.types.BroadcastTypeNetwork;

import gr.dorveria.bambasclient.datatables.BroadcastTable;
import gr.dorveria.bambasclient.interfaces.BroadcastListenerInterface;

/**
 * Basic implementation for a Looper thread.
 * Extend to create a Looper thread implementation.
 *
 * - Method onBroadcastApplication(), callback messages
 *      NONE                 ->
 *      FNLOOPERQUIT         -> (boolean, true forces a fast quit)
 *
 * - Method run(), broadcast messages
 *      ONLOOPERSTARTED      -> (handler)
 *      ONLOOPERQUIT         ->
*/
public class LPBasic extends Thread implements BroadcastListenerInterface{

    /**
     * Null until run() has created it, so getHandler() returns null before that. Listeners receive
     * it through ONLOOPERSTARTED.
     */
    private Handler vHandler;

    /**
     *  Start, prepare the handler and start the queue;
     */
    @Override
    public void run(){
        // Listen for broadcasts
        BroadcastTable.getInstance().registerListener(this);

        // Prepare the Looper
        Looper.prepare();

        // Create the Handler
        vHandler = new Handler(Looper.myLooper());

        // Broadcast that everything are prepared
        BroadcastTable.getInstance().broadcast(BroadcastTypeApplication.ONLOOPERSTARTED, vHandler);

        // Begin working
        Looper.loop();

        // Must be called after that the Looper Quit, because
        // the thread will remain alive if we would broadcast before loop()
        BroadcastTable.getInstance().unregisterListener(this);
        BroadcastTable.getInstance().broadcast(BroadcastTypeApplication.ONLOOPERQUIT, null);
    }

    /**
     *
     * @return current handler
     */
    public Handler getHandler(){
        return vHandler;
    }

    @Override
    public Object onBroadcastApplication(BroadcastTypeApplication tag, Object arg1){
        switch (tag) {
            case NONE:                      return true;
            // Looper.myLooper() is the calling thread's looper, so this stops this loop only when
            // the broadcast is delivered on this thread. arg1 must be non-null: true quits at once
            // and drops queued messages; anything else uses quitSafely on API 18+, which still
            // handles messages already due.
            case FNLOOPERQUIT:              if(Looper.myLooper()!=null) {if(!arg1.equals(true)&&Build.VERSION.SDK_INT>=18){/*safe*/ Looper.myLooper().quitSafely(); }else {/*fast*/Looper.myLooper().quit();} }   break;
            default:                        return false;
        }
        return true;
    }
    @Override
    public Object onBroadcastNetwork(BroadcastTypeNetwork tag, Object arg1){
        switch (tag) {
            case NONE:
                return true;
            default:
                return false;
        }
    }
}
