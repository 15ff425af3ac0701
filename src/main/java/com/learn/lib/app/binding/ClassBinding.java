/*
 * Pairs a class with its field bindings, looked up by field name.
 */
package com.learn.lib.app.binding;

import android.text.TextUtils;

import java.util.HashMap;

public class ClassBinding {

    public Class<?> targetClass;
    public HashMap<String, FieldBinding> fieldsByName;     // Map<name, binding>

    public ClassBinding(Class<?> cls, HashMap<String, FieldBinding> map) {
        targetClass = cls;
        fieldsByName = map;
    }

    /**
     * Returns null for a null or empty name or when no map is set; otherwise it returns the map
     * entry, which is null when the name is absent.
     */
    public FieldBinding getField(String name) {
        return (!TextUtils.isEmpty(name) && fieldsByName != null) ? fieldsByName.get(name) : null;
    }

}
