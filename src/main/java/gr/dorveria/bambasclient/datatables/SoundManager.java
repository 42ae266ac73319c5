package gr.dorveria.bambasclient.datatables;

import android.content.Context;
import android.media.MediaPlayer;

import java.lang.ref.WeakReference;

public class SoundManager {

	private MediaPlayer _mp;
	/**
	 * Weak reference, so the manager does not keep the context alive. play() does nothing once the
	 * context is unset or collected.
	 */
	private WeakReference<Context> _applicationContext;
	
	private static class SingletonHolder {
		protected static final SoundManager _instance = new SoundManager();
	}
	
	public static SoundManager getInstance() {
		return SingletonHolder._instance;
	}
	
	public void setContext(final Context ctx) {
		_applicationContext = new WeakReference<Context>(ctx);
	}
	
	/**
	 * A sound still playing is stopped first. On completion, a repeating sound restarts. Otherwise
	 * the player is released and cleared, so stop() then does nothing.
	 */
	public void play(final int resId, final boolean repeat) {
		if (_applicationContext == null || _applicationContext.get() == null) {
			return;
		}

	    stop();
	    _mp = MediaPlayer.create(_applicationContext.get(), resId);
	    
	    _mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

			@Override
			public void onCompletion(MediaPlayer mp) {
					if (repeat) {
						mp.start();
					} else {
						mp.release();
						_mp = null;
					}
			}
	    	
	    });
	    _mp.start();
	}
	
	/**
	 * Does nothing when no player is held.
	 */
	public void stop() {
		if (_mp == null) {
			return;
		}
		
		_mp.stop();
		_mp.release();
		_mp = null;
	}
}
