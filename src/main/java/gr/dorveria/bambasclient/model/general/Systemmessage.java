/*
 * Represents a message tagged with a SystemmessageId and carrying a list of objects. A static
 * registry, shared by all instances and guarded by locking on the map itself, maps integer keys to
 * ids. Index must register an id before CreateFromHttp can resolve it; an unregistered key yields
 * a message whose id is null. The object list is created lazily by addObj or addObjects, so
 * getObjectCount reports 0 until then.
 */
package gr.dorveria.bambasclient.model.general;

import com.dalderia.types.SystemmessageId;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class Systemmessage implements Serializable {
	
    private static Map<Integer, SystemmessageId> _valueToName = new HashMap<Integer, SystemmessageId>();

    /**
     * The key is the id's toString text after its first five characters, parsed as a base-10 int;
     * a non-numeric remainder throws NumberFormatException, and a repeated key overwrites the
     * earlier id.
     */
    public static void Index(SystemmessageId id) {
        synchronized (_valueToName)
        {
            String smidValueHex = id.toString().substring(5, id.toString().length());
            _valueToName.put(Integer.parseInt(smidValueHex), id);
        }
    }

    public static SystemmessageId GetSystemmessageIdByValue(int value)
    {
        synchronized (_valueToName)
        {
            return _valueToName.get(value);
        }
    }

    public static Systemmessage CreateFrom(SystemmessageId id)
    {
        return new Systemmessage(id);
    }

    public static Systemmessage CreateFromHttp(JSONObject objJson) throws JSONException
    {
        // The decimal smid is rewritten in hex and that text is parsed again as decimal; e.g. "16"
        // becomes "10" and then 10. A hex form containing a letter, such as "10" becoming "a",
        // throws NumberFormatException.
        int smidValueHex = Integer.parseInt( Integer.toHexString( Integer.parseInt( objJson.getString("smid") ) ) );
        int objCount = Integer.parseInt(objJson.getString("count"));

        Systemmessage sm = new Systemmessage(Systemmessage.GetSystemmessageIdByValue(smidValueHex));
        if (objCount == 0)
        {

            return sm;
        }

        // Reads the string fields objid0 to objid(count-1); a missing field throws JSONException.
        for(int i = 0; i < objCount; i++)
        {
            sm.addObj(objJson.getString("objid" + i));
        }

        return sm;
    }

    private boolean _isResponse;
    private SystemmessageId _smid;
    private List<Object> _objs;

    private Systemmessage(SystemmessageId smid)
    {
        _isResponse = false;
        _smid = smid;
    }

    public SystemmessageId getSystemMessageId() { return _smid; }
    public int getId()
    {
        return _smid.getId();
    }
    public SystemmessageId addObj(Object obj)
    {
        if (_objs == null)
            _objs = new ArrayList<Object>();
        _objs.add(obj);
        return _smid;
    }

    /**
     * Replaces any existing objects with the ';'-separated parts, so "a;b;" gives [a, b] because
     * split drops trailing empty strings, while "" gives one empty string.
     */
    public void addObjects(String objects)
    {
        String[] splitObjects = objects.split(";");
        if (_objs == null)
            _objs = new ArrayList<Object>();
        _objs.clear();
        _objs.addAll(Arrays.asList(splitObjects));
    }

    public List<Object> getObjects()
    {
        return _objs;
    }

    public int getObjectCount()
    {
        return _objs == null ? 0 : _objs.size();
    }

    /**
     * getObject and delete need a prior addObj or addObjects call, since the list is null before
     * that.
     */
    public Object getObject(int index)
    {
        return _objs.get(index);
    }

    public void delete()
    {
        _objs.clear();
    }
}
