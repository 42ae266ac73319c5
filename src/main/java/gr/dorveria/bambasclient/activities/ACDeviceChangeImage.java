/*
 * Shows a two-column grid of images the user can pick for one device, taken from the app's raw
 * resources, and closes once the device is reported updated. The device is looked up in
 * ProductManager by the id passed as an intent extra. Each time the screen resumes, its title is
 * shown and the image list is rebuilt. The raw resource names and the device id go to
 * AdapterDeviceImages, which builds the grid cells. Update results arrive as application
 * broadcasts; network exceptions are ignored here.
 */
package gr.dorveria.bambasclient.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dalderia.network.http.HTTPServerPacket;
import com.dalderia.types.BroadcastTypeApplication;
import com.dalderia.types.BroadcastTypeNetwork;

import gr.dorveria.R;
import gr.dorveria.bambasclient.adapters.AdapterDeviceImages;
import gr.dorveria.bambasclient.components.SpacesItemDecoration;
import gr.dorveria.bambasclient.model.instance.AppActivity;
import gr.dorveria.bambasclient.model.instance.products.ProductInstance;
import gr.dorveria.bambasclient.model.instance.products.ProductManager;

import java.lang.reflect.Field;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("unused")
public class ACDeviceChangeImage extends AppActivity {

    private ProductInstance _instance;
    private String _deviceId;

    private RecyclerView _listImages;

    private int[] ControlID = { R.id.bBack };

    /**
     * Reads the device id from the extras and resolves the product once. onResume reads the title
     * from _instance, so the product has to be found by that id.
     */
    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final Bundle b = getIntent().getExtras();
        _deviceId       = b.getString("deviceid", "");

        _instance = ProductManager.getInstance().getProductById(_deviceId);
    }

    @Override protected void onStart() {
        super.onStart();
    }
    @Override protected void onPause() {
        super.onPause();
    }

    /**
     * A fresh adapter is built on every resume, so the grid is refilled each time the screen comes
     * back to the foreground.
     */
    @Override protected void onResume() {
        super.onResume();

        getAvailableProductImages();
        ((TextView)findViewById(R.id.tvDeviceName)).setText(_instance.getTitle());
    }
    @Override protected void onControlsFoundOverride() {
        getImageButton(R.id.bBack).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { onBackPressed(); }});

        // The grid uses a vertical GridLayoutManager with two columns. The decoration is added
        // once here, so later resumes do not stack it again.
        _listImages = findViewById(R.id.listImages);
        _listImages.setLayoutManager(new GridLayoutManager(this, 2, GridLayoutManager.VERTICAL, false));
        _listImages.addItemDecoration(new SpacesItemDecoration(2));
    }

    /**
     * Collects names by reflection over the public fields of R.raw, so each resource is listed by
     * its field name rather than its id, in whatever order getFields returns. Any name containing
     * notif_alarm anywhere is skipped.
     */
    private void getAvailableProductImages() {

        // This code will retrieve all resources stored in R.raw, except the alarm sounds

        post(new Runnable() {
            @Override public void run() {
                List<String> imagesPath     = new ArrayList<>();
                Field[] fields              = R.raw.class.getFields();

                for( Field f : fields) {
                    // A failure while reading one field is printed and skipped, so the remaining
                    // names still reach the adapter.
                    try {
                        if (!f.getName().contains("notif_alarm")) {
                            imagesPath.add(f.getName());
                        }
                    } catch( Exception e ) {
                        e.printStackTrace();
                    }
                }

                AdapterDeviceImages adapter = new AdapterDeviceImages(_deviceId, imagesPath);
                _listImages.setAdapter(adapter);
            }
        });
    }

    /**
     * Guesses the MIME type from the file name alone. "a.png" gives an image type and true, while
     * a name with no known extension, such as "notes", yields null and therefore false.
     */
    public static boolean isImageFile(String path) {
        String mimeType = URLConnection.guessContentTypeFromName(path);
        return mimeType != null && mimeType.startsWith("image");
    }
    @Override protected void onNetworkException(HTTPServerPacket packet) { }

    @Override
    protected Object onBroadcastApplicationOverride(BroadcastTypeApplication type, Object param) {
        switch (type) {
            case NONE: break;
            case DEVICE_NOT_FOUND: {
                post(new Runnable(){
                    @Override public void run() {
                        hideProgressDialog();
                        Toast.makeText(ACDeviceChangeImage.this,getMessage(R.string.lDeviceNotFound), Toast.LENGTH_SHORT).show();
                    }
                });
                break;
            }
            // Both the image-id update and a general device update mean the change went through,
            // so both show the toast and close the screen.
            case UP_DEVICE_IMAGEID:
            case DEVICE_UPDATED: {
                post(new Runnable(){
                    @Override public void run() {
                        hideProgressDialog();
                        Toast.makeText(ACDeviceChangeImage.this,getMessage(R.string.lDeviceUpdated), Toast.LENGTH_SHORT).show();
                        finishMe();
                    }
                });
                break;
            }
            default: return super.onBroadcastApplicationOverride(type, param);
        }

        return super.onBroadcastApplicationOverride(type, param);
    }

    @Override
    protected Object onBroadcastNetworkOverride(BroadcastTypeNetwork type, Object param) {
        switch (type) {
            case NONE: break;
            default: return super.onBroadcastNetworkOverride(type, param);
        }

        return super.onBroadcastNetworkOverride(type, param);
    }

    @Override protected int[] getControlID() { return ControlID; }
    @Override protected int getLayoutID() { return R.layout.activity_device_change_image; }

}
