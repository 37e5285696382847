/*
 * Base class for keyed actions whose value can be loaded from any Object, which lets applyTo build
 * an inverse for any subclass by reflection.
 */
package com.ixrerel.Shared;

import app.core.CacheFiles;

import com.ixrerel.Shared.Contracts;

public abstract class SCKeyValueAction extends SCKeyAction {
    public abstract void setValue(Object obj);

    /**
     * If the top item has the same class and key, it is reused; otherwise a new instance of cls is
     * filled with the owner's current value. cls needs an accessible no-argument constructor.
     */
    public static void applyTo(HistoryDocument doc, Class<? extends SCKeyValueAction> cls, String key) {
        if (!doc.canSkip()) {
            return;
        }
        BaseAction action = doc.getTopItem();
        if (action == null || action.getClass() != cls || !key.equals(((SCKeyValueAction)action).getKey())) {
            CacheFiles.Accessor data = (CacheFiles.Accessor)doc.getOwner();
            Object value = data.get(key);
            try {
                action = cls.newInstance();
                ((SCKeyValueAction)action).setKey(key);
                ((SCKeyValueAction)action).setValue(value);
            } catch (Exception e) {}
        }
        doc.removeChange(action);
    }
}
