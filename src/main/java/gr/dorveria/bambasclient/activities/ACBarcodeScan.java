/*
 * Scans barcodes with the Google Vision barcode detector, from the live camera preview or from a
 * picked gallery image. The first barcode found is looked up on the server, and the matching
 * device is assigned to the user; the user is then asked whether to configure it, which opens
 * ACWifiList. Detections pass through validateBarcode and then requestProduct, and the server's
 * answers come back as application broadcasts. The broadcast handler sends the assignment request
 * and shows the success or error dialogs. The atomic _requestingProduct flag lets only one lookup
 * run at a time: it is set on the first detection and cleared by each failure path or dialog
 * dismissal. Camera facing and the camera/image mode are kept in CacheTable, so they are restored
 * when the activity is created again.
 */
package gr.dorveria.bambasclient.activities;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.hardware.Camera.Size;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.google.android.gms.vision.CameraSource;
import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.Frame;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.barcode.BarcodeDetector;
import com.dalderia.network.http.HTTPNetworkController;
import com.dalderia.network.http.HTTPServerPacket;
import com.dalderia.network.http.serverpackets.bambas.BambasWebRequestDeviceUpdate;
import com.dalderia.network.http.serverpackets.bambas.BambasWebRequestDevices;
import com.dalderia.types.BroadcastTypeApplication;
import com.dalderia.types.BroadcastTypeNetwork;
import com.dalderia.types.Data;
import com.dalderia.types.PopupType;
import com.dalderia.types.RequestCodes;
import com.dalderia.types.ResponseCodes;

import gr.dorveria.R;
import gr.dorveria.bambasclient.datatables.AuthManager;
import gr.dorveria.bambasclient.datatables.CacheTable;
import gr.dorveria.bambasclient.model.general.Systemmessage;
import gr.dorveria.bambasclient.model.instance.AppActivity;
import gr.dorveria.bambasclient.model.instance.products.ProductInstance;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class ACBarcodeScan extends AppActivity
{
    private ImageView _imageView;
    private RelativeLayout _rlImageView;
    private RelativeLayout _rlSurfaceView;
    private SurfaceView _surfaceView;
    /**
     * Resource ids returned to the base activity through getControlID.
     */
    private int[] ControlID = {R.id.ivWifiStatus, R.id.bUpdate, R.id.bGalleyOpen, R.id.bCameraOpen,
            R.id.bSwitchCamera, R.id.bRotateRight, R.id.surfaceView,
            R.id.imageView, R.id.bCameraClose, R.id.rlImageView, R.id.rlSurfaceView, R.id.bBarcodeCreate, R.id.bProductUpdate};

    /**
     * Mirrors Data.IS_USING_CAMERA in CacheTable. startCamera sets it, and stopCamera never clears
     * it, so onResume restarts the preview after a pause.
     */
    private boolean _isCameraStarted = false;
    private BarcodeDetector _detector;
    private CameraSource _cameraSource;
    /**
     * Lookup gate. validateBarcode sets it with getAndSet, so detections that arrive while a
     * lookup, dialog or popup is pending are dropped. Failure paths, dialog OK buttons, network
     * exceptions and interrupted permission requests clear it.
     */
    private AtomicBoolean _requestingProduct;
    /**
     * Device returned by the BARCODE_DATA broadcast. onDeviceResponse reads it for the assignment
     * request, and onActivityResult reads it for the ACWifiList extras.
     */
    private ProductInstance _product;
    /**
     * Keeps the scanned value between validateBarcode and requestProduct, so it survives the
     * permission request round trip. It is reset to empty once sent.
     */
    private String _barcode = "";
    /**
     * Preview size chosen by calculateCameraSize and requested from every CameraSource this
     * activity builds.
     */
    private Size _cameraSize;
    private Button _bCancelBarcodeInfo;

    public ACBarcodeScan()
    {
        // Created in the constructor, so the flag exists before any detector callback can reach
        // validateBarcode.
        _requestingProduct = new AtomicBoolean(false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Restores whether the previous instance was showing the camera rather than a picked
        // image.
        this._isCameraStarted = CacheTable.getInstance().getBoolean(Data.IS_USING_CAMERA);
        this._detector = new BarcodeDetector.Builder(this)
                .setBarcodeFormats(Barcode.ALL_FORMATS)
                .build();
        // Uses _surfaceView, which onControlsFoundOverride assigns with findViewById.
        this._surfaceView.getHolder().addCallback(new CameraPreview(this));
        this._surfaceView.setOnTouchListener(new LintListener());

        this._detector.setProcessor(new Detector.Processor<Barcode>()
        {
            @Override
            public void release()
            {
            }

            @Override
            public void receiveDetections(Detector.Detections<Barcode> detections)
            {
                SparseArray<Barcode> barcodes = detections.getDetectedItems();
                // Only the first detected item is used. Repeats from later frames are dropped by
                // the gate in validateBarcode.
                if(barcodes.size() > 0)
                {
                    Barcode barcode = barcodes.valueAt(0);
                    validateBarcode(barcode.displayValue);
                }
            }
        });
        // Must come after the detector is built, because CameraSource.Builder takes the detector
        // to feed it frames.
        initCamera();
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        // Starts the preview on every start, whatever the cached camera/image mode.
        startCamera();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // A picked image cached under SELECTED_IMAGE takes precedence over the camera. startCamera
        // removes it from the cache.
        final Bitmap bitmap = (Bitmap)CacheTable.getInstance().getData(Data.SELECTED_IMAGE);
        if(bitmap != null)
        {
            post(new Runnable()
            {
                @Override
                public void run()
                {
                    setImageView(bitmap);
                    setViewVisibility(_rlImageView, View.VISIBLE);
                }
            });
        }
        else if(_isCameraStarted)
        {
            startCamera();
        }
    }

    @Override
    protected void onPause()
    {
        System.out.println("onPause");
        // Stops the preview before the base class pauses. _isCameraStarted stays true, so onResume
        // starts the preview again.
        stopCamera();
        super.onPause();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        System.out.println("onDestroy");
        stopCamera();
        // Frees the camera source and the detector after the final stop; the activity cannot scan
        // afterwards.
        this._cameraSource.release();
        this._detector.release();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        System.out.println("resultCode: " + resultCode + " requestCode: " + requestCode);
        if(requestCode == RequestCodes.CONFIRM_DEVICE_CONFIGURE.getId())
        {
            if(resultCode == ResponseCodes.OK.getId())
            {
                Intent intent = new Intent(this, ACWifiList.class);
                // These extras come from _product, which onDeviceResponse stored before the
                // confirmation popup was shown.
                intent.putExtra("ssid", this._product.getSsid());
                intent.putExtra("mac", this._product.getBssid());
                intent.putExtra("password", this._product.getSecret());
                intent.putExtra("barcode", this._product.getBarcode());
                intent.putExtra("deviceid", this._product.getId());
                startActivity(intent);
                // The screen closes on both answers, so _requestingProduct is never cleared on
                // this path.
                finishMe();
            }
            else
            {
                finishMe();
            }
        }
        else if(requestCode == RequestCodes.OK.getId())
        {
            // An OK message (another user's device, a system error) was dismissed: scanning
            // takes barcodes again.
            this._requestingProduct.set(false);
        }
        else if(requestCode == RequestCodes.PICTURE_SELECTED.getId())
        {
            if(data != null)
            {
                Uri selectedImage = data.getData();
                // Resolves the picked content Uri to a file path through the MediaStore DATA
                // column, then decodes that file.
                String[] filePathColumn = { MediaStore.Images.Media.DATA };
                Cursor cursor = getContentResolver().query(selectedImage, filePathColumn, null, null, null);
                cursor.moveToFirst();
                int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                String picturePath = cursor.getString(columnIndex);
                cursor.close();
                Bitmap selectedBmap = BitmapFactory.decodeFile(picturePath);
                // The image is cached so that onResume shows it again instead of restarting the
                // camera.
                CacheTable.getInstance().addData(Data.SELECTED_IMAGE, selectedBmap);
                setImageView(selectedBmap);
                // Runs the detector once on the still image, which feeds the same validateBarcode
                // path as live frames.
                readImageData(selectedBmap);
            }
        }
        else if(requestCode == RequestCodes.PROCEED.getId())
        {
            if(resultCode == ResponseCodes.GPSWARN.getId())
            {
                Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                startActivity(intent);
            }
            else if(resultCode == ResponseCodes.CONFIRM_LOGOUT_REQUEST.getId())
            {
                // Leaves the screen through the base back handling before the logout request goes
                // to AuthManager.
                super.onBackPressed();
                AuthManager.getInstance().onLogoutRequest();
            }
        }

    }

    @Override
    protected void onControlsFoundOverride()
    {
        ImageButton bOpenGalery = getImageButton(R.id.bGalleyOpen);
        bOpenGalery.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
            }
        });

        ImageButton bOpenCamera = getImageButton(R.id.bCameraOpen);
        bOpenCamera.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Also hides the image area and clears any cached picked image; see startCamera.
                startCamera();
            }
        });

        Button bCloseCamera = getButton(R.id.bCameraClose);
        bCloseCamera.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Hides the preview and shows the image area, which is empty because stopCamera
                // also clears it.
                stopCamera();
            }
        });

        ImageButton bSwitchCamera = getImageButton(R.id.bSwitchCamera);
        bSwitchCamera.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                switchCamera();
            }
        });

        ImageButton bRotateRight = getImageButton(R.id.bRotateRight);
        bRotateRight.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Each tap adds a quarter turn to the image view.
                onRorate(90.0f);
            }
        });

        Button bUpdate = getButton(R.id.bUpdate);
        bUpdate.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Queue order makes the restart work: stopCamera posts the stop, and startCamera
                // posts its view changes, which then post the start. The stop therefore runs
                // before the new start.
                stopCamera();
                startCamera();
                setButtonClickable(getButton(R.id.bUpdate), false);
            }
        });

        // Views are looked up here and cached in fields, which onCreate, startCamera and
        // stopCamera use.
        this._surfaceView = (SurfaceView) findViewById(R.id.surfaceView);

        this._imageView = (ImageView) findViewById(R.id.imageView);
        this._rlImageView = (RelativeLayout)findViewById(R.id.rlImageView);
        this._rlSurfaceView = (RelativeLayout)findViewById(R.id.rlSurfaceView);
    }

    private void onRorate(float angle) {
        // The angle accumulates without wrapping: 0, 90, 180, 270, 360 and so on.
        float rotation = this._imageView.getRotation() + angle;
        this._imageView.setRotation(rotation);
    }

    private void validateBarcode(String barcode)
    {
        // getAndSet returns the previous value. A true result means a lookup is already pending,
        // so this barcode is ignored.
        if(this._requestingProduct.getAndSet(true))
        {
            return;
        }
        this._barcode = barcode;
        // All four location and WiFi permissions are required. If any is missing, the request goes
        // out under PERMISSIONREQUEST and onRequestPermissionsResult resumes with the stored
        // barcode.
        if(!havePermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_WIFI_STATE,
                Manifest.permission.CHANGE_WIFI_STATE, Manifest.permission.ACCESS_COARSE_LOCATION))
        {
            checkPermissions(ResponseCodes.PERMISSIONREQUEST.getId(),
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_WIFI_STATE,
                    Manifest.permission.CHANGE_WIFI_STATE, Manifest.permission.ACCESS_COARSE_LOCATION);
        }
        else
        {
            requestProduct();
        }
    }

    /**
     * Picks the supported preview size whose width/height ratio is within 0.1 of h/w and whose
     * height is closest to h. Example on a 1080x1920 portrait screen: the target is 1920/1080,
     * about 1.778. 640x480 (1.333) is skipped; 1920x1080 (height diff 840) beats 1280x720 (diff
     * 1200).
     */
    private Size getOptimalPreviewSize(List<Size> sizes, int w, int h)
    {
        final double ASPECT_TOLERANCE = 0.1;
        // With w of zero, double division gives infinity rather than an exception. No size then
        // passes the ratio test, and the fallback loop decides.
        double targetRatio = (double)h / w;

        if(sizes == null)
        {
            return null;
        }

        Size optimalSize = null;
        double minDiff = Double.MAX_VALUE;

        int targetHeight = h;

// Try to find a size matching the target ratio
        for(Size size : sizes)
        {
            double ratio = (double)size.width / size.height;
            if(Math.abs(ratio - targetRatio) > ASPECT_TOLERANCE)
                continue;
            // The strict less-than keeps the first of several sizes that are equally close.
            if(Math.abs(size.height - targetHeight) < minDiff)
            {
                optimalSize = size;
                minDiff = Math.abs(size.height - targetHeight);
            }
        }

//Cannot find the one matching the aspect ratio, ignore the requirement
        if(optimalSize == null)
        {
            // Fallback when no size is within the ratio tolerance: the closest height wins,
            // whatever the shape.
            minDiff = Double.MAX_VALUE;
            for(Size size : sizes)
            {
                if(Math.abs(size.height - targetHeight) < minDiff)
                {
                    optimalSize = size;
                    minDiff = Math.abs(size.height - targetHeight);
                }
            }
        }
        return optimalSize;
    }

    private int getNavBarHeight()
    {
        Resources resources = getResources();
        // Reads the platform dimension by name and returns 0 when the resource does not exist.
        int resourceId = resources.getIdentifier("navigation_bar_height", "dimen", "android");
        if(resourceId > 0)
        {
            return resources.getDimensionPixelSize(resourceId);
        }
        return 0;
    }

    public int getStatusBarHeight()
    {
        int result = 0;
        // Same lookup as getNavBarHeight, for the status bar; the result is 0 when the resource
        // does not exist.
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if(resourceId > 0)
        {
            result = getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    private void calculateCameraSize()
    {
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);

        int width = metrics.widthPixels;
        int height = metrics.heightPixels;
        // Opens the default camera only to read its supported preview sizes. It is released below
        // so that CameraSource can open a camera later.
        Camera camera = Camera.open();
        Camera.Parameters parameters = camera.getParameters();
        List<Size> previewSizeList = parameters.getSupportedPreviewSizes();
        // With no size list, _cameraSize keeps its previous value, which is still null on the
        // first call.
        if(previewSizeList != null)
        {
            this._cameraSize = getOptimalPreviewSize(previewSizeList, width, height);
        }
        camera.stopPreview();
        camera.release();
    }

    private void initCamera()
    {
        this.calculateCameraSize();
        // Facing 0 is CameraSource.CAMERA_FACING_BACK and 1 is CAMERA_FACING_FRONT. With nothing
        // cached, the back camera is used.
        Integer facing = CacheTable.getInstance().getInt(Data.CAMERA_FACING);
        if(facing == null)
        {
            facing = 0;
        }

        // Only builds the source. Frames flow to the detector after startCamera calls start on the
        // surface holder.
        this._cameraSource = new CameraSource.Builder(this, this._detector)
                .setRequestedPreviewSize(this._cameraSize.width, this._cameraSize.height)
                .setAutoFocusEnabled(true)
                .setRequestedFps(30.0f)
                .setFacing(facing).build();
    }

    private void switchCamera()
    {
        // The running source is stopped before a replacement is built, because both would use the
        // camera.
        this._cameraSource.stop();
        this.calculateCameraSize();
        // Toggles 0 and 1, and caches the choice so that initCamera in a new instance uses the
        // same camera.
        int facing = this._cameraSource.getCameraFacing() == 0 ? 1 : 0;
        CacheTable.getInstance().addData(Data.CAMERA_FACING, facing);
        this._cameraSource = new CameraSource.Builder(this, this._detector)
                .setRequestedPreviewSize(this._cameraSize.width, this._cameraSize.height)
                .setAutoFocusEnabled(true)
                .setRequestedFps(30.0f)
                .setFacing(facing).build();

        startCamera();
    }

    private void startCamera()
    {
        // The outer post changes the state, cache and views. The inner post queues the start
        // behind those changes, so it runs after them.
        post(new Runnable()
        {
            @Override
            public void run()
            {
                _isCameraStarted = true;
                CacheTable.getInstance().addData(Data.IS_USING_CAMERA, true);
                // Leaving image mode discards the picked image, so onResume will not bring it
                // back.
                CacheTable.getInstance().remove(Data.SELECTED_IMAGE);
                setViewVisibility(_rlSurfaceView, View.VISIBLE);
                setViewVisibility(_rlImageView, View.GONE);
                setImageView(null);
                post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        try
                        {
                            _cameraSource.start(_surfaceView.getHolder());
                        }
                        catch(Exception e)
                        {
                        }
                    }
                });
            }
        });
    }

    private void stopCamera()
    {
        // The view changes happen at once on the calling thread; only the camera stop is posted.
        setViewVisibility(this._rlSurfaceView, View.GONE);
        setViewVisibility(this._rlImageView, View.VISIBLE);
        setImageView(null);
        post(new Runnable()
        {
            @Override
            public void run()
            {
                // Guards against a source that initCamera has not built yet.
                if(_cameraSource != null)
                {
                    _cameraSource.stop();
                }
            }
        });
    }

    /**
     * Restarts the preview but keeps the gate closed until the user taps OK on the dialog, which
     * cannot be cancelled.
     */
    private void onDeviceUpdateFailed()
    {
        startCamera();
        post(new Runnable()
        {
            @Override
            public void run()
            {
                AlertDialog.Builder builder = new AlertDialog.Builder(ACBarcodeScan.this);
                builder.setMessage(R.string.lDeviceAddingToUserError)
                        .setPositiveButton("OK", new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i)
                            {
                                _requestingProduct.set(false);
                            }
                        });
                AlertDialog alert = builder.create();
                alert.setCancelable(false);
                alert.show();
                hideProgressDialog();
                vibrate(400);
            }
        });
    }

    /**
     * Stores the found device and asks the server to assign it to the user by its id. A
     * DEVICE_UPDATED broadcast then continues to onDeviceUpdated.
     */
    private void onDeviceResponse(ProductInstance product)
    {
        startCamera();
        this._product = product;
        post(new Runnable()
        {
            @Override
            public void run()
            {
                HTTPNetworkController.getInstance().sendPacket(BambasWebRequestDeviceUpdate.Create("UP_USERID_BY_ID", _product.getId()));
                Toast.makeText(ACBarcodeScan.this, R.string.lDeviceAddingToUser, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Camera restart and gate release both wait for the OK tap, so nothing is scanned while the
     * not-found dialog is open.
     */
    private void onDeviceResponseFail()
    {
        post(new Runnable()
        {
            @Override
            public void run()
            {
                vibrate(500);
                AlertDialog.Builder builder = new AlertDialog.Builder(ACBarcodeScan.this);
                builder.setMessage(R.string.lDeviceNotFound)
                        .setPositiveButton("OK", new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i)
                            {
                                startCamera();
                                _requestingProduct.set(false);
                            }
                        });
                AlertDialog alert = builder.create();
                alert.setCancelable(false);
                alert.show();
            }
        });
    }

    /**
     * Posts the change so callers on any thread can use it; a null bitmap clears the view.
     */
    private void setImageView(final Bitmap bitmap) {
        post(new Runnable() {
            @Override
            public void run() {
                ACBarcodeScan.this._imageView.setImageBitmap(bitmap);
            }
        });
    }

    /**
     * Runs the detector's synchronous detect on one bitmap. Any exception is printed, and no
     * lookup happens.
     */
    private void readImageData(final Bitmap bitmap)
    {
        post(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    Frame frame = new Frame.Builder().setBitmap(bitmap).build();
                    SparseArray<Barcode> barcodeList = _detector.detect(frame);
                    if(barcodeList.size() > 0)
                    {
                        Barcode barcode = barcodeList.valueAt(0);
                        validateBarcode(barcode.displayValue);
                    }
                }
                catch(Exception e)
                {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Registered on _surfaceView's holder in onCreate. Its callbacks are empty, so the preview
     * starts and stops with the activity lifecycle and the buttons, not with surface events.
     */
    public class CameraPreview
            extends SurfaceView
            implements SurfaceHolder.Callback
    {


        private Size mPreviewSize;


        public CameraPreview(Context context)
        {
            super(context);
        }


        @Override
        public void surfaceCreated(SurfaceHolder surfaceHolder)
        {

        }

        @Override
        public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {

        }

        @Override
        public void surfaceDestroyed(SurfaceHolder surfaceHolder) {

        }
    }

    /**
     * Returns true for every action, so the surface view consumes all touches on it.
     */
    public class LintListener implements View.OnTouchListener
    {
        @Override
        public boolean onTouch(View v, MotionEvent event)
        {
            int action = event.getAction();
            switch(action)
            {
                case MotionEvent.ACTION_MOVE:
                {
                    break;
                }
                case MotionEvent.ACTION_UP:
                {
                    break;
                }
                case MotionEvent.ACTION_DOWN:
                {
                    break;
                }
            }
            return true;
        }
    }

    /**
     * Shows a yes/no popup under CONFIRM_DEVICE_CONFIGURE. The answer arrives in onActivityResult,
     * where OK opens the WiFi list.
     */
    private void onDeviceUpdated()
    {
        onPopupSend(PopupType.YESNO,
                getMessage(R.string.lDeviceConfigure),
                RequestCodes.CONFIRM_DEVICE_CONFIGURE,
                ResponseCodes.OK);

    }


    private void requestProduct()
    {
        // An empty barcode means nothing is pending; the gate is left as it is.
        if(this._barcode.isEmpty())
        {
            return;
        }
        post(new Runnable()
        {
            @Override public void run()
            {
                Toast.makeText(ACBarcodeScan.this, getMessage(R.string.lDeviceSearch), Toast.LENGTH_SHORT).show();
            }
        });
        // Stops the preview before sending, so no frames arrive while the server answers. Replies
        // come through onBroadcastApplicationOverride.
        stopCamera();
        HTTPServerPacket packet = BambasWebRequestDevices.Create("SEL_ALL_BY_BARCODE", this._barcode);
        HTTPNetworkController.getInstance().sendPacket(packet);
        // Cleared after sending, so a second call cannot send the same lookup again.
        this._barcode = "";
    }

    private void onSystemError(Systemmessage message)
    {
        // Shows the server's system message id in parentheses, then reopens scanning.
        showOkMessage("Σφάλμα συστήματος με κωδικό (" + message.getSystemMessageId() + ")");
        startCamera();
        this._requestingProduct.set(false);
    }

    @Override
    protected void onNetworkException(HTTPServerPacket request)
    {
        startCamera();
        // A failed lookup or assignment reopens the gate. For other requests the preview is only
        // restarted.
        if(request instanceof BambasWebRequestDevices)
        {
            this._requestingProduct.set(false);
        }
        else if(request instanceof BambasWebRequestDeviceUpdate)
        {
            this._requestingProduct.set(false);
        }
    }

    @Override
    protected Object onBroadcastApplicationOverride(BroadcastTypeApplication broadcast,
                                                    Object object)
    {
        // Cases that break still fall through to the base handler below. Each path returns the
        // base class's result.
        switch(broadcast)
        {
            case NONE:
            {
                break;
            }
            case FAIL_DEVICE_UPDATE:
            case ERROR_DEVICE_UPDATE:
            {
                onDeviceUpdateFailed();
                break;
            }

            case DEVICE_UPDATED:
            {
                // The progress dialog is hidden before the configure question is shown. The gate
                // stays set, because both answers close the screen.
                startCamera();
                hideProgressDialog();
                onDeviceUpdated();
                break;
            }
            case BARCODE_DATA:
            {
                onDeviceResponse((ProductInstance)object);
                break;
            }
            case DEVICEDATA_ACCESS_DENIED:
            {
                // The gate stays set here and is released when the OK message is dismissed.
                startCamera();
                System.out.println("DEVICEDATA_ACCESS_DENIED");
                post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        showOkMessage(R.string.lDeviceNotYou);
                        vibrate(500);
                    }
                });
                break;
            }
            case DEVICE_NOT_FOUND:
            {
                onDeviceResponseFail();
                break;
            }
            case ON_SYSTEM_ERROR:
            {
                onSystemError((Systemmessage)object);
                break;
            }
            default:
            {
                // Broadcasts not listed here are left to the base activity.
                return super.onBroadcastApplicationOverride(broadcast, object);
            }
        }
        return super.onBroadcastApplicationOverride(broadcast, object);
    }


    @Override
    protected Object onBroadcastNetworkOverride(
            BroadcastTypeNetwork broadcast,
            Object object
    )
    {
        // No network broadcast is handled here; each one goes to the base class.
        switch(broadcast)
        {
            case NONE:
            {
                break;
            }
            default:
            {
                return super.onBroadcastNetworkOverride(broadcast, object);
            }
        }
        return super.onBroadcastNetworkOverride(broadcast, object);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults)
    {
        // An empty result array comes from an interrupted request. No lookup is sent, and the
        // next scan may ask again.
        if(grantResults.length <= 0)
        {
            this._requestingProduct.set(false);
            return;
        }
        // One denied permission out of the four leaves the screen through the base back handling,
        // and no lookup is sent.
        if(requestCode == ResponseCodes.PERMISSIONREQUEST.getId())
        {
            for(int grantResult : grantResults)
            {
                if(grantResult == PackageManager.PERMISSION_DENIED)
                {
                    super.onBackPressed();
                    return;
                }
            }
            // With every permission granted, the lookup is posted, using the barcode stored by
            // validateBarcode.
            post(new Runnable()
            {
                @Override
                public void run()
                {
                    requestProduct();
                }
            });
        }
    }

    @Override
    protected int[] getControlID()
    {
        return this.ControlID;
    }

    @Override
    protected int getLayoutID()
    {
        // The layout must contain every view listed in ControlID.
        return R.layout.activity_product_update;
    }
}
