/*
 * Base class for the app's screens. It ties each activity's lifecycle to the shared BroadcastTable
 * and offers helpers that run UI work on the main thread. onCreate sets the subclass layout,
 * creates a main-looper Handler, resolves the subclass's control IDs through the hook methods, and
 * then broadcasts creation. Each lifecycle callback broadcasts the activity's class; the activity
 * listens for broadcasts from onStart until onDestroy. After onDestroy the handler is null, so
 * every posted helper returns false and drops its work.
 */
package gr.dorveria.bambasclient.model.instance;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.dalderia.types.BroadcastTypeApplication;
import com.dalderia.types.BroadcastTypeNetwork;
import com.dalderia.types.Data;

import gr.dorveria.bambasclient.datatables.BroadcastTable;
import gr.dorveria.bambasclient.interfaces.BroadcastListenerInterface;

import java.util.HashMap;
import java.util.Map;

public abstract class ExtendedActivity extends AppCompatActivity implements BroadcastListenerInterface {

    /**
     * Maps each requested control ID to the result of findViewById, which is null when the layout
     * has no such view; built in findControls and cleared in onDestroy.
     */
    private Map<Integer, View> vControls;
    private Handler            vHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // The layout must be set before findControls, or every lookup there returns null.
        setContentView(getLayoutID());

        // Created before findControls so that onControlFound and onControlsFound can already use
        // post.
        vHandler = new Handler(getMainLooper());

        findControls();

        BroadcastTable.getInstance()
                      .broadcast(BroadcastTypeApplication.ONACTIVITYCREATED, getClass());

    }

    @Override
    protected void onStart() {

        super.onStart();

        BroadcastTable.getInstance()
                      .broadcast(BroadcastTypeApplication.ONACTIVITYSTARTED, getClass());

        // Registration happens on every onStart, but it is only undone in onDestroy.
        BroadcastTable.getInstance()
                      .registerListener(this);

    }

    @Override
    protected void onPause() {

        super.onPause();

        BroadcastTable.getInstance()
                      .broadcast(BroadcastTypeApplication.ONACTIVITYPAUSED, getClass());

    }

    @Override
    protected void onDestroy() {

        super.onDestroy();

        BroadcastTable.getInstance()
                      .broadcast(BroadcastTypeApplication.ONACTIVITYDESTROYED, getClass());

        BroadcastTable.getInstance()
                      .unregisterListener(this);

        // Nulling the handler makes post, postDelayed and the posted helpers return false or do
        // nothing instead of queuing work for a destroyed activity.
        vControls.clear();
        vHandler = null;

    }

    protected abstract int getLayoutID();

    /**
     * May return null; findControls then skips all lookups but still calls onControlsFound.
     */
    protected abstract int[] getControlID();

    private void findControls() {

        vControls = new HashMap<>();

        int[] controlIDs = getControlID();

        if (controlIDs != null) {

            // IDs are handled in array order; a repeated ID overwrites its map entry and triggers
            // onControlFound again.
            for (final int controlID : controlIDs) {

                View view = findViewById(controlID);
                vControls.put(controlID, view);

                onControlFound(view);

            }

        }

        // Runs exactly once, after every per-control hook.
        onControlsFound();

    }

    protected abstract void onControlFound(View control);

    protected abstract void onControlsFound();

    protected void startActivity(Context context, Class<?> cls) {

        startActivity(context, cls, true);

    }

    protected void startActivity(Context context, Class<?> cls, boolean addPrevious) {

        Intent intent = new Intent(context, cls);

        if (addPrevious) {

            // Stores the caller's Class, which is Serializable, so that getActivityPrevious in the
            // started activity can read it back and onBackPressed there can relaunch it.
            intent.putExtra(Data.ACTIVITY_PREVIOUS.getValue(), context.getClass());

        }

        startActivity(intent);

    }

    /**
     * Returns true once the runnable is queued and false after onDestroy has cleared the handler.
     */
    protected boolean post(Runnable r) {

        if (vHandler == null) {
            return false;
        }

        vHandler.post(r);

        return true;

    }

    /**
     * Behaves the same as postDelayed; the delay is in milliseconds.
     */
    protected boolean post(Runnable r, int delay) {

        if (vHandler == null) {
            return false;
        }

        vHandler.postDelayed(r, delay);

        return true;

    }

    protected boolean postDelayed(Runnable r, int delay) {

        if (vHandler == null) {
            return false;
        }

        vHandler.postDelayed(r, delay);

        return true;

    }

    public Object onBroadcastApplication(BroadcastTypeApplication type, Object object) {

        // The override must return non-null; status is true only when it returns Boolean true, and
        // any other object counts as false.
        boolean status = onBroadcastApplicationOverride(type, object)
                .equals(true);

        // The override still runs for every type, but NONE and ONSOFTBACKPRESSED always report
        // true; other types keep the override's answer.
        switch (type) {
            case NONE:
                status = true;
                break;

            case ONSOFTBACKPRESSED:

                // The payload is the class that pressed back, so every registered activity of that
                // same class finishes, not just the instance that sent it.
                if (object == getClass()) {
                    finish();
                }

                status = true;

                break;
        }

        return status;

    }

    protected abstract Object onBroadcastApplicationOverride(BroadcastTypeApplication type, Object object);

    public Object onBroadcastNetwork(BroadcastTypeNetwork type, Object object) {

        final boolean status = onBroadcastNetworkOverride(type, object)
                .equals(true);

        // NONE is always reported as handled; every other type returns the override's result.
        switch (type) {
            case NONE:
                return true;
            default:
                return status;
        }

    }

    protected abstract Object onBroadcastNetworkOverride(BroadcastTypeNetwork type, Object object);

    @Override
    public void onBackPressed() {

        // The default back handling runs first, then the broadcast, then the relaunch of the
        // recorded previous activity, if any.
        super.onBackPressed();

        BroadcastTable.getInstance()
                      .broadcast(BroadcastTypeApplication.ONSOFTBACKPRESSED, getClass());

        Class<?> cls = getActivityPrevious();

        if (cls == null) {
            return;
        }

        // Built directly rather than through startActivity(Context, Class), so the relaunched
        // activity gets no ACTIVITY_PREVIOUS extra and its own back press starts nothing.
        Intent intent = new Intent(this, cls);
        startActivity(intent);

    }

    public void finishMe() {
        finish(this);
    }

    public void finish(final Activity activity) {

        // Posted so the finish runs on the main thread after already queued work; once the handler
        // is gone the call does nothing.
        post(new Runnable() {
            @Override
            public void run() {
                activity.finish();
            }
        });

    }


    protected void setButtonClickable(final View view, final boolean state) {

        post(new Runnable() {
            @Override
            public void run() {

                view.setClickable(state);
                view.setEnabled(state);

                // Views without a background only change their clickable and enabled state.
                if (view.getBackground() == null) {
                    return;
                }

                if (!state) {
                    // half-transparent black tint for the disabled look
                    view.getBackground()
                        .setColorFilter(0x7f000000, PorterDuff.Mode.MULTIPLY);
                } else {
                    view.getBackground()
                        .clearColorFilter();
                }

            }
        });

    }

    protected void registerClickEffect(final View view) {

        // Tints the captured view, not the v argument, dimming it on DOWN and MOVE and clearing
        // the tint on UP and CANCEL.
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent motionEvent) {

                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN || motionEvent.getAction() == MotionEvent.ACTION_MOVE) {
                    if (view.getBackground() != null) {
                        view.getBackground()
                            .setColorFilter(0x7f000000, PorterDuff.Mode.MULTIPLY);
                    }
                }
                if (motionEvent.getAction() == MotionEvent.ACTION_UP || motionEvent.getAction() == MotionEvent.ACTION_CANCEL) {
                    if (view.getBackground() != null) {
                        view.getBackground()
                            .clearColorFilter();
                    }
                }

                // Returning false leaves the event unconsumed, so normal click handling still
                // runs.
                return false;
            }
        });

    }


    protected void setViewVisibility(final View view, final int visibility) {

        post(new Runnable() {
            @Override
            public void run() {
                // Skips the set when the visibility already matches.
                if (view.getVisibility() != visibility) {
                    view.setVisibility(visibility);
                }
            }
        });

    }

    /**
     * Typed lookups cast findViewById's result; they return null when no view has the ID.
     */
    protected ListView getListView(int id) {
        return (ListView) findViewById(id);
    }

    protected CheckBox getCheckBox(int id) {
        return (CheckBox) findViewById(id);
    }

    protected EditText getEditText(int id) {
        return (EditText) findViewById(id);
    }

    protected Switch getSwitch(int id) {
        return (Switch) findViewById(id);
    }

    protected Button getButton(int id) {
        return (Button) findViewById(id);
    }

    protected ImageButton getImageButton(int id) {
        return (ImageButton) findViewById(id);
    }

    protected TextView getTextView(int id) {
        return (TextView) findViewById(id);
    }

    protected RelativeLayout getRelativeLayout(int id) {
        return (RelativeLayout) findViewById(id);
    }

    protected ProgressBar getProgressBar(int id) {
        return (ProgressBar) findViewById(id);
    }

    protected SwipeRefreshLayout getSwipeRefresh(int id) {
        return (SwipeRefreshLayout) findViewById(id);
    }

    protected Class<?> getActivityPrevious() {
        // Returns null when the activity was started without the extra, for example with
        // addPrevious false.
        return (Class<?>) getIntent().getSerializableExtra(Data.ACTIVITY_PREVIOUS.getValue());
    }

    public Handler getHandler() {
        // Null after onDestroy.
        return vHandler;
    }

}
