/*
 * Applies an undoable float assignment to one keyed value on the document's owner. onPrepare
 * pushes the inverse through applyTo and then stores value; a record is the key followed by the
 * float.
 */
package com.ixrerel.Shared;

import app.core.CacheFiles;

import com.ixrerel.Shared.Contracts;

import java.io.IOException;

public class SCKeyFloatAction extends SCKeyValueAction {
    public float value;

    public static SCKeyFloatAction createWithValue(String key, float value) {
        SCKeyFloatAction action = (SCKeyFloatAction)(new SCKeyFloatAction().setKey(key));
        action.value = value;
        return action;
    }

    public static SCKeyFloatAction create(String key) {
        return (SCKeyFloatAction)(new SCKeyFloatAction().setKey(key));
    }

    public void setValue(float value) {
        this.value = value;
    }

    @Override
    public void onPrepare(HistoryDocument doc) {
        Object ownerObj = doc.getOwner();
        // When the owner is not an Accessor, nothing happens.
        if (ownerObj instanceof CacheFiles.Accessor) {
            CacheFiles.Accessor owner = (CacheFiles.Accessor)ownerObj;
            // The stored value must be a Number and is narrowed to float before an exact
            // comparison; a dirty document applies the value even when it is unchanged.
            if (doc.isDirty() || value != ((Number)owner.get(key)).floatValue()) {
                // The inverse must be captured before set, so that it still sees the old value.
                applyTo(doc, getClass(), key);
                CacheFiles.Accessor oldValue = (CacheFiles.Accessor)doc.getOwnerObject();
                oldValue.set(value, key);
                doc.checkVersion(this);
            }
        }
    }

    @Override
    public void setValue(Object obj) {
        value = ((Number)obj).floatValue();
    }

    @Override
    public boolean canWrite(HistoryDocument doc, DataStream reader) {
        if (!super.canWrite(doc, reader)) {
            return false;
        }
        // The float is read after the key, in the same order that write uses.
        value = reader.readFloat();
        return true;
    }

    @Override
    public void write(HistoryDocument doc, DataStream writer) throws IOException {
        super.write(doc, writer);
        writer.writeFloat(value);
    }
}
