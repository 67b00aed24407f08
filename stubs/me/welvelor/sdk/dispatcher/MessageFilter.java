// Stands in for the device-cloud SDK: takes frames equal in every (nested) filter field.
package me.welvelor.sdk.dispatcher;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;

public class MessageFilter implements IMessageFilter {
    private final JSONObject mFilter;

    public MessageFilter(JSONObject filter) {
        mFilter = filter;
    }

    @Override
    public boolean doFilter(String data) {
        try {
            return matches(mFilter, new JSONObject(data));
        } catch (JSONException e) {
            return false;
        }
    }

    private static boolean matches(JSONObject filter, JSONObject frame) {
        Iterator<String> keys = filter.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            Object expected = filter.opt(key);
            Object actual = frame.opt(key);
            if (expected instanceof JSONObject) {
                if (!(actual instanceof JSONObject)
                        || !matches((JSONObject) expected, (JSONObject) actual)) {
                    return false;
                }
            } else if (actual == null || !String.valueOf(expected).equals(String.valueOf(actual))) {
                return false;
            }
        }
        return true;
    }
}
