/*
 * Prepares process-wide state once, when the application starts. It stores the application
 * context, a font and the version details in the shared CacheTable. It makes a fixed set of
 * singletons get created, initializes Firebase and starts the broadcast dispatcher looper. It
 * gives the sound manager its context, registers the notification channel on newer Android
 * versions, and finally starts the HTTP pinger with the system connectivity manager.
 */
package gr.dorveria.bambasclient;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.media.AudioAttributes;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.firebase.FirebaseApp;
import com.dalderia.Config;
import com.dalderia.network.http.HTTPNetworkController;
import com.dalderia.types.Data;
import com.dalderia.types.SystemmessageId;

import gr.dorveria.R;
import gr.dorveria.bambasclient.datatables.AuthManager;
import gr.dorveria.bambasclient.datatables.BroadcastTable;
import gr.dorveria.bambasclient.datatables.CacheTable;
import gr.dorveria.bambasclient.datatables.EventTable;
import gr.dorveria.bambasclient.datatables.SoundManager;
import gr.dorveria.bambasclient.datatables.StorageManager;
import gr.dorveria.bambasclient.model.instance.products.ProductManager;

public class AppApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();

        // The returned array is discarded, so the only effect is that the enum class is loaded and
        // initialized here, at startup.
        SystemmessageId.values()   ;
        // The context goes into the cache before any of the managers below are first requested.
        CacheTable.getInstance().addData(Data.CONTEXT, getApplicationContext());

        Typeface typefaceRoboto;
        // createFromAsset throws a RuntimeException if the font asset is missing, which would stop
        // startup here.
        typefaceRoboto = Typeface.createFromAsset(getAssets(), "fonts/roboto_regular.ttf");

        // The Roboto typeface is stored under the TYPEFACE_COMFORTAA key, and readers of that key
        // get this font.
        CacheTable.getInstance().addData(Data.TYPEFACE_COMFORTAA,typefaceRoboto);

        // Each return value is discarded; these calls only force each singleton to be created, in
        // this order, before Firebase and the looper start.
        BroadcastTable.getInstance() ;
        CacheTable.getInstance();
        EventTable.getInstance() ;
        StorageManager.getInstance() ;
        AuthManager.getInstance() ;
        Config.getInstance() ;
        ProductManager.getInstance();

         FirebaseApp.initializeApp(this) ;

        // Init Broadcast-Dispatcher-Looper
        BroadcastTable.getInstance().startLooper();

        // Set Context for soundManager
        SoundManager.getInstance().setContext(getApplicationContext());

         //Create Our Notification channel
        createNotificationChannel();

        // If the package lookup fails, the trace is printed, the two version entries are never
        // added to the cache, and startup carries on.
        try {
            PackageInfo pInfo = this.getPackageManager().getPackageInfo(getPackageName(), 0);
            CacheTable.getInstance().addData(Data.VERSIONCODE, pInfo.versionCode) ;
            CacheTable.getInstance().addData(Data.VERSIONNAME, pInfo.versionName) ;


        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // Start Pinger
        ConnectivityManager conManager =(ConnectivityManager)this.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        // The pinger is started last, after every cache entry and manager above is in place.
        HTTPNetworkController.getInstance().startPinger(conManager)  ;
    }


    /**
     * Create the NotificationChannel (API 26+ only), which the app's
     * notifications will be posted to.
     */
    private void createNotificationChannel() {
        // Notification channels exist only from API 26, so on older devices this method does
        // nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = getString(R.string.notification_channel_name);
            String description = getString(R.string.notification_channel_description);
            int importance = NotificationManager.IMPORTANCE_HIGH;
            AudioAttributes audioAttributes = new AudioAttributes.Builder()
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .build();

            // Builds an android.resource URI from the package name, "/raw/" and the numeric id of
            // R.raw.notify.
            Uri soundUri = Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + getApplicationContext().getPackageName() + "/raw/" + R.raw.notify);
            // Android treats creating a channel that already exists as an update of name and
            // description only, so sound, vibration and importance stay as first registered under
            // this id.
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, name, importance);
            channel.setDescription(description);
            channel.enableVibration(true) ;
            channel.setSound(soundUri, audioAttributes);
            // Register the channel with the system
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
    }

    private static final String CHANNEL_ID = "default";

    /**
     * Returns true only when Play Services reports SUCCESS, and prints ERROR or UPDATED to
     * standard output.
     */
    private boolean checkGooglePlayServices() {
        int status = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this);
        if(status != ConnectionResult.SUCCESS) {
            System.out.println("ERROR") ;
                return false;
        } else {
            System.out.println("UPDATED") ;
            return true;
        }
    }
}
