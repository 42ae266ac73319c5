/*
 * Describes work tied to an application broadcast type: an optional Runnable, an attachment, a
 * lazily built list of extra objects, a run counter, and a broadcast type kept as its delete
 * trigger. The setters return the event so calls can be chained. The three flags are nullable
 * Booleans, and isRepeatable, allowMultiple and isOnMain read them as false until they are set.
 */
package gr.dorveria.bambasclient.model.instance;

import com.dalderia.types.BroadcastTypeApplication;

import java.util.ArrayList;
import java.util.List;

public class Event {
    public final BroadcastTypeApplication vBroadcastId;
    /**
     * Starts at 1, and each executed call adds one, so after two calls it holds 3.
     */
    public int vExecuted = 1;
    public Runnable vRunnable;
    public Boolean vRepeatable;
    public Boolean vMultiple;
    public Boolean vOnMain;
    public Object vAttachment;
    public BroadcastTypeApplication vTriggerDelete;
    /**
     * Created by the first addObject call. getObjectCount treats null as zero, while getObject
     * needs an index below that count.
     */
    private List<Object> vObjects;
    public Event(final BroadcastTypeApplication vBroadcastId, final Object attachment) {
        this.vBroadcastId = vBroadcastId;
        this.vAttachment = attachment;
    }

    public Event addObject(Object o) {
        if (vObjects == null) {
            vObjects = new ArrayList<>();
        }
        vObjects.add(o);
        return this;
    }

    public void deleteObjects() {
        if (vObjects != null) {
            vObjects.clear();
        }
    }


    /**
     * Returns false without running anything when no Runnable is set.
     */
    public boolean run() {
        if (vRunnable == null) {
            return false;
        }
        vRunnable.run();
        return true;
    }

    public void executed() {
        vExecuted++;
    }

    /**
     * Drops only the attachment. The Runnable, the objects and the flags are kept.
     */
    public void delete() {
        vAttachment = null;
    }

    public BroadcastTypeApplication getBroadcastId() {
        return vBroadcastId;
    }

    public Event setAttachment(Object attachment) {
        vAttachment = attachment;
        return this;
    }

    public Object getAttachment() {
        return vAttachment;
    }

    public Event setRunnable(Runnable runnable) {
        vRunnable = runnable;
        return this;
    }

    public Runnable getRunnable() {
        return vRunnable;
    }

    public Object getObject(final int i) {
        return vObjects.get(i);
    }

    public int getObjectCount() {
        return vObjects == null ? 0 : vObjects.size();
    }

    public int getExecuted() {
        return vExecuted;
    }

    public Event setRepeatable(boolean repeatable) {
        vRepeatable = repeatable;
        return this;
    }

    public boolean isRepeatable() {
        return vRepeatable != null && vRepeatable;
    }

    public Event setMultiple(boolean multiple) {
        vMultiple = multiple;
        return this;
    }

    public boolean allowMultiple() {
        return vMultiple != null && vMultiple;
    }

    public Event setOnMain(boolean onMain) {
        vOnMain = onMain;
        return this;
    }

    public boolean isOnMain() {
        return vOnMain != null && vOnMain;
    }

    /**
     * vBroadcastId is declared as BroadcastTypeApplication, so this is true whenever it is
     * non-null.
     */
    public boolean allowSchedule() {
        return vBroadcastId instanceof BroadcastTypeApplication;
    }

    public Event setTriggerDelete(BroadcastTypeApplication triggerDelete) {
        vTriggerDelete = triggerDelete;
        return this;
    }

    public BroadcastTypeApplication getTriggerDelete() {
        return vTriggerDelete;
    }
}
