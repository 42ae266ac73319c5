/*
 * Hosts a WebView that loads a fixed site with JavaScript enabled and exposes a WebAppInterface
 * object to page scripts under the name "android". onControlsFound creates the view and the
 * bridge. onStart then posts the load, relying on _mWebView having been set by then. The bridge's
 * showToast logs and displays text sent by the page, and its other two hooks are empty.
 */
package gr.dorveria.bambasclient.activities.fragments;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.dalderia.types.BroadcastTypeApplication;
import com.dalderia.types.BroadcastTypeNetwork;

import gr.dorveria.R;

public class ACWebsite extends ABFragment {
    private int[] ControlID = {
    };
    private WebView _mWebView = null;
    private WebAppInterface _interface;


    public static ACWebsite Create() {
        return new ACWebsite();
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
    @Override
    public void onStart() {
        super.onStart();
        // The load is deferred through post. Because it runs on every start, coming back to this
        // screen reloads the page from the start.
        post(new Runnable() {
            @SuppressLint("SetJavaScriptEnabled")
            @Override
            public void run() {
                _mWebView.setVisibility(View.VISIBLE);
                _mWebView.getSettings().setJavaScriptEnabled(true);
                _mWebView.loadUrl("https://www.frozenshop.example/");
            }
        });
    }
    @Override
    public void onResume() {
        super.onResume();
    }
    @Override
    protected void onControlsFound() {
        _interface = new WebAppInterface(getActivity());
        _mWebView = (WebView) findViewById(R.id.webView);
        // Page scripts reach the bridge as the global object "android", for example
        // android.showToast("hi"). Only methods marked @JavascriptInterface are callable from the
        // page.
        _mWebView.addJavascriptInterface(_interface,"android");
        _mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
            }
        });
    }

    @Override
    public Object onBroadcastApplication(BroadcastTypeApplication eType, Object pData) {
        // Only NONE is handled; other application broadcasts return false without reaching the
        // base class.
        switch (eType) {
            case NONE:
                return true;
            default:
                return false;
        }
    }
    @Override
    public Object onBroadcastNetwork(BroadcastTypeNetwork eType, Object pData) {
        switch (eType) {
            case NONE:
                return true;
            default:
                return super.onBroadcastNetwork(eType, pData);
        }
    }
    @Override
    protected int getLayoutID() {
        return R.layout.activity_website;
    }
    /**
     * A non-static inner class, so each bridge also holds a reference to its fragment. Its context
     * is the activity current when onControlsFound ran.
     */
    public class WebAppInterface {
        Context mContext;
        WebView view;
        /** Instantiate the interface and set the context */
        WebAppInterface(Context c) {
            mContext = c;
        }

        /** Show a toast from the web page */
        @JavascriptInterface
        public void showToast(String toast) {
            System.out.println("response: " + toast);
            Toast.makeText(mContext, toast, Toast.LENGTH_SHORT).show();
        }

        @JavascriptInterface
        public void onFrameLoaded() {
        }

        @JavascriptInterface
        public void onPageReady() {
        }
    }
}
