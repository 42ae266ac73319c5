/*
 * Read-only record of a sensor's transition count at a given time. It can be built from plain
 * values or from a JSONObject's "sensorid", "time" and "transitions" keys. The JSON factory throws
 * JSONException for a missing key or a non-numeric count or time.
 */
package gr.dorveria.bambasclient.model.instance;

import org.json.JSONException;
import org.json.JSONObject;

public final class TransitionData {

    private final String _id;
    private final int    _transitions;
    private final int    _time;

    public static TransitionData Create(JSONObject json) throws JSONException {

        String id = json.getString("sensorid");
        int time = json.getInt("time");
        int transitions = json.getInt("transitions");

        // The constructor takes transitions before time, the reverse of the order the keys are
        // read in.
        return new TransitionData(id, transitions, time);

    }

    public static TransitionData Create(String id, int transitions, int time) {

        return new TransitionData(id, transitions, time);

    }

    public TransitionData(String id, int transitions, int time) {
        this._id = id;
        this._transitions = transitions;
        this._time = time;
    }

    public String getId() {
        return _id;
    }

    public int getTransitions() {
        return _transitions;
    }

    public int getTime() {
        return _time;
    }

}
