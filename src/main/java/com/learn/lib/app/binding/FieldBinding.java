/*
 * Holds one field's name, type, owning class and two flags, all set by the constructor and left
 * public.
 */
package com.learn.lib.app.binding;

public class FieldBinding {

    public String name;
    public Class<?> type;
    public Class<?> owner;
    public boolean required;
    public boolean cacheable;

    public FieldBinding(String name, Class<?> type, Class<?> owner, boolean required, boolean cacheable) {
        this.name = name;
        this.type = type;
        this.owner = owner;
        this.required = required;
        this.cacheable = cacheable;
    }

}
