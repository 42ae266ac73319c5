/*
 * Serves as the base for bottom-sheet screens. A subclass supplies a layout through getLayoutID,
 * wires its views in onControlsFound right after inflation, and may override fillData, saveData
 * and isFull. onStart creates a main-thread Handler and registers with BroadcastTable, and
 * onDestroy saves, drops the Handler and unregisters, so post() and broadcast callbacks only work
 * between those two calls. Visibility changes re-run that cycle: becoming visible calls onStart
 * then fillData, and becoming hidden calls onDestroy.
 */
package gr.dorveria.bambasclient.activities.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.dalderia.network.http.HTTPServerPacket;
import com.dalderia.types.BroadcastTypeApplication;
import com.dalderia.types.BroadcastTypeNetwork;
import com.dalderia.types.PopupType;
import com.dalderia.types.RequestCodes;
import com.dalderia.types.ResponseCodes;

import gr.dorveria.R;
import gr.dorveria.bambasclient.activities.ACPopup;
import gr.dorveria.bambasclient.datatables.BroadcastTable;
import gr.dorveria.bambasclient.interfaces.BroadcastListenerInterface;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

/**
 * Base bottom-sheet fragment that listens for broadcasts
 * and offers common view and permission helpers.
 */

public abstract class ABFragment extends BottomSheetDialogFragment implements BroadcastListenerInterface {

    /**
     * Root of the inflated layout. It is null until onCreateView, and findViewById and the typed
     * getters dereference it, so they must not be called earlier.
     */
    protected View _view;

    /**
     * Main-looper handler behind post(). It is created in onStart and set to null in onDestroy, so
     * post() drops tasks outside that window.
     */
    private Handler vHandler;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NORMAL, 0);
        setCancelable(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with attachToRoot false because the fragment machinery attaches the returned
        // view. findControls runs immediately so subclasses can look up views in _view.
        _view = inflater.inflate(getLayoutID(), container, false);
        findControls();
        return _view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // A fresh handler is made on every start, including the extra starts triggered by
        // onVisibilityChanged.
        vHandler = new Handler(Looper.getMainLooper());
        BroadcastTable.getInstance().registerListener(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Gives subclasses a chance to persist input whenever the sheet loses the foreground.
        // saveData is called again in onDestroy, so overrides should tolerate running twice.
        saveData();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Replays the current visibility hint on each resume, so a visible sheet reloads through
        // fillData every time it comes back.
        onVisibilityChanged(this.getUserVisibleHint());
    }

    private void setupFullHeight(BottomSheetDialog dialog){
        @SuppressWarnings("rawtypes")
        BottomSheetBehavior behavior = BottomSheetBehavior.from((FrameLayout) dialog.findViewById(R.id.design_bottom_sheet));
        // Runs from the show listener set in onCreateDialog. Expanding fully and disabling drag
        // keeps the sheet from being shown half-collapsed or swiped down.
        behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
        behavior.setDraggable(false);
    }

    /**
     * Reads the pixel height of the default display. The cast requires the context to be an
     * Activity.
     */
    private int getWindowHeight() {
        // Screen height in pixels
        DisplayMetrics displayMetrics = new DisplayMetrics();
        ((Activity) getContext()).getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        return displayMetrics.heightPixels;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Saves first, then stops broadcasts reaching this fragment. Because onVisibilityChanged
        // also calls this when the sheet is hidden, it can run more than once per instance.
        saveData();
        vHandler = null;
        BroadcastTable.getInstance().unregisterListener(this);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // isFull defaults to true. A subclass returning false keeps the normal bottom-sheet expand
        // and drag behavior.
        if(isFull()) dialog.setOnShowListener(di -> setupFullHeight((BottomSheetDialog) di));
        // The white navigation-bar background is only applied from API 27 (O_MR1) up.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setWhiteNavigationBar(dialog);
        }
        return dialog;
    }

    /**
     * Forwards the hint so containers that toggle visibility also drive the load and teardown
     * cycle in onVisibilityChanged.
     */
    public void setUserVisibleHint(boolean visible) {
        super.setUserVisibleHint(visible);
        onVisibilityChanged(visible);
    }

    private void findControls() {
        onControlsFound();
        // Subclass lookups run first, then bClose is wired to dismiss. If the layout has no
        // bClose, the lookup returns null and the empty catch absorbs the resulting exception.
        try{
            findViewById(R.id.bClose).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });
        }catch(Exception ex){}
    }

     protected void onVisibilityChanged(boolean visible) {
        // Ignored until the view exists. When hidden, onDestroy unregisters and nulls the handler.
        // When visible, onStart re-registers and creates a handler before fillData, so a fillData
        // that calls post() has a handler to run on.
        if (_view != null) {
            if (visible == false) {
                onDestroy();
            } else {
                onStart();
                fillData();
            }
        }
    }

    protected void fillData() {
        //Override
    }

    protected void saveData() {
        //Override
    }

    /**
     * Returning true makes onCreateDialog expand the sheet fully and lock dragging.
     */
    protected boolean isFull() {
        return true;
    }

    protected abstract void onControlsFound();

    protected abstract int getLayoutID();

    /**
     * Two layers are stacked: an empty GradientDrawable as the base, and a white rectangle whose
     * top inset equals the display height in pixels. The white layer therefore starts below the
     * reported display area. For example, with heightPixels of 2000, white covers only y of 2000
     * and beyond in the window background.
     */
    protected void setWhiteNavigationBar(Dialog dialog) {
        Window window = dialog.getWindow();
        if (window != null) {
            DisplayMetrics metrics = new DisplayMetrics();
            window.getWindowManager().getDefaultDisplay().getMetrics(metrics);

            GradientDrawable dimDrawable = new GradientDrawable();

            GradientDrawable navigationBarDrawable = new GradientDrawable();
            navigationBarDrawable.setShape(GradientDrawable.RECTANGLE);
            navigationBarDrawable.setColor(Color.WHITE);

            Drawable[] layers = {dimDrawable, navigationBarDrawable};

            LayerDrawable windowBackground = new LayerDrawable(layers);
            windowBackground.setLayerInsetTop(1, metrics.heightPixels);

            window.setBackgroundDrawable(windowBackground);
        }
    }

    //region EVENTS

    @Override
    public Object onBroadcastApplication(BroadcastTypeApplication type, Object data) {
        // NONE, like every other type, ends with true. Subclasses handle their own cases and
        // delegate here for the return value.
        switch (type) {
            case NONE:
                break;
            default:
                return true;
        }
        return true;
    }

    @Override
    public Object onBroadcastNetwork(BroadcastTypeNetwork type, Object data) {
        // The listed connection-exception types cast the payload to HTTPServerPacket and go to
        // onNetworkException. Other types are ignored, and true is returned either way.
        switch (type) {
            case NONE:
                break;
            case CONNECTION_EXCEPTION_CONNECT:
            case CONNECTION_EXCEPTION_GENERAL:
            case CONNECTION_EXCEPTION_IO:
            case CONNECTION_EXCEPTION_NO_PROVIDER:
            case CONNECTION_EXCEPTION_PROTOCOL:
            case CONNECTION_EXCEPTION_SOCKET:
            case CONNECTION_EXCEPTION_TIMEOUT:
            case CONNECTION_EXCEPTION_UNKNOWHOST:
                onNetworkException((HTTPServerPacket)data);
                break;
            default:

                break;
        }
        return true;
    }

    //endregion

    protected void onStepDataRequest() throws JSONException {

    }

    /**
     * Empty hook reached from onBroadcastNetwork for the connection-exception types.
     */
    protected void onNetworkException(HTTPServerPacket packet) {

    }

    //region Helpers
    protected boolean havePermissions(String... permissions) {
        // Stops at the first denied permission. With no arguments the loop is skipped and true is
        // returned.
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(getActivity(), permission) == PackageManager.PERMISSION_DENIED) {
                return false;
            }
        }
        return true;
    }

    /**
     * Each permission is checked on its own so that only the missing ones are requested. Nothing
     * is requested when all are granted.
     */
    protected void checkPermissions(int requestCode, boolean askFromActivity, String... permissions) {
        List<String> askPermissions = new ArrayList<>();
        for (String permission : permissions) {
            if (!havePermissions(permission)) {
                askPermissions.add(permission);
            }
        }
        if (!askPermissions.isEmpty()) {
            // With askFromActivity, the result goes to the Activity's onRequestPermissionsResult.
            // Otherwise the fragment's requestPermissions delivers it to this fragment.
            if (askFromActivity)
                ActivityCompat.requestPermissions(getActivity(), askPermissions.toArray(new String[askPermissions.size()]), requestCode);
            else
                requestPermissions(askPermissions.toArray(new String[askPermissions.size()]), requestCode);
        }
    }

    /**
     * Posted to the handler, so the change is silently skipped before onStart or after onDestroy.
     * Disabling applies the same darkening color filter as registerClickEffect, and enabling
     * clears it.
     */
    protected void setButtonClickable(final View btn, final boolean clickable) {
        post(new Runnable() {
            @Override
            public void run() {
                btn.setClickable(clickable);
                btn.setEnabled(clickable);
                if (btn.getBackground() != null) {
                    if (!clickable) {
                        btn.getBackground().setColorFilter(0x7f000000, PorterDuff.Mode.MULTIPLY);
                    } else {
                        btn.getBackground().clearColorFilter();
                    }
                }
            }
        });
    }

    protected void registerClickEffect(final View btn) {
        btn.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Darkens the background while the finger is down or moving, and clears it on
                // release or cancel.
                if (event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_MOVE) {
                    if (btn.getBackground() != null) {
                        btn.getBackground().setColorFilter(0x7f000000, PorterDuff.Mode.MULTIPLY);
                    }
                }
                if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                    if (btn.getBackground() != null) {
                        btn.getBackground().clearColorFilter();
                    }
                }
                // Returning false leaves the event unconsumed, so the view's normal click handling
                // still runs.
                return false;
            }
        });
    }

    protected void showOkMessage(final String message) {
        post(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder builder;
                // The builder uses getActivity() inside the posted task. The OK listener is empty
                // because the dialog closes itself when its button is pressed.
                builder = new AlertDialog.Builder(getActivity());

                builder.setMessage(message)
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        });
                builder.create().show();
            }
        });

    }

    protected String getMessage(final int id) {
        // Requires the fragment to be attached, since getResources needs its host.
        return getResources().getString(id).toString();
    }

    protected void onPopupSend(final PopupType type, final String msg, final RequestCodes requestCode, final ResponseCodes resultCode) {
        // Uses the current host activity as the Intent context.
        onPopupSend(getActivity(), type, msg, requestCode, resultCode);
    }

    protected void onPopupSend(final Activity activity, final PopupType type, final String msg, final RequestCodes requestCode, final ResponseCodes resultCode) {
        post(new Runnable() {
            @Override
            public void run() {
                // The popup is started from this fragment, so its result returns to this
                // fragment's onActivityResult with requestCode.getId(). The activity parameter
                // only supplies the Intent context, and the expected ResponseCodes id travels in
                // the popupresult extra.
                final Intent popup = new Intent(activity, ACPopup.class);
                popup.putExtra("popuptype", type.getId());
                popup.putExtra("popupmessage", msg);
                popup.putExtra("popupresult", resultCode.getId());
                startActivityForResult(popup, requestCode.getId());
            }
        });
    }

    /**
     * Returns false and drops the task when no handler exists, that is, before onStart or after
     * onDestroy.
     */
    protected boolean post(Runnable task) {
        if (vHandler == null)
            return false;
        vHandler.post(task);
        return true;
    }

    protected View findViewById(int id) {
        // Searches only the inflated layout, not the dialog window.
        return _view.findViewById(id);
    }
    //endregion

    protected TextView getTextView(int id) {
        // The typed getters cast without checking. An id of another view type throws
        // ClassCastException, and an id absent from the layout gives null.
        return (TextView) findViewById(id);
    }

    protected ImageView getImageView(int id) {
        return (ImageView) findViewById(id);
    }

    protected Button getButton(int id) {
        return (Button) findViewById(id);
    }

    protected ImageButton getImageButton(int id) {
        return (ImageButton) findViewById(id);
    }

    protected EditText getEditText(int id) {
        return (EditText) findViewById(id);
    }

    protected Switch getSwitch(int id) {
        return (Switch) findViewById(id);
    }
}
