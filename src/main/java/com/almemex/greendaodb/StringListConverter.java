/*
 * Converts a list of strings to and from a JSON array string with the org.json classes. Null
 * elements are kept as JSON null in both directions, so a list such as [a, null] comes back
 * unchanged.
 */
package com.almemex.greendaodb;

import org.greenrobot.greendao.converter.PropertyConverter;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Stores a List&lt;String&gt; column as a JSON array of strings.
 */
public class StringListConverter implements PropertyConverter<List<String>, String> {
    @Override
    public List<String> convertToEntityProperty(String databaseValue) {
        List<String> list = new ArrayList<>();
        try {
            JSONArray array = new JSONArray(databaseValue);
            for (int i = 0; i < array.length(); i++) {
                // The isNull check makes a JSON null element come back as a Java null.
                list.add(array.isNull(i) ? null : array.getString(i));
            }
        } catch (JSONException e) {
            // Text that is not a JSON array, such as an object, ends up here as an unchecked
            // exception.
            throw new IllegalStateException(e);
        }
        return list;
    }

    @Override
    public String convertToDatabaseValue(List<String> entityProperty) {
        JSONArray array = new JSONArray();
        // An empty list gives "[]".
        for (String s : entityProperty) {
            array.put(s == null ? JSONObject.NULL : s);
        }
        return array.toString();
    }
}
