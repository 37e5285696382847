/*
 * Wraps an Android Bundle as a node. read fills the Bundle from the stream through BundleReader
 * only while none exists, getBundle exposes it, and copy gives the copy its own Bundle.
 */
package com.ixrerel.PicSay;

import android.os.Bundle;

import app.core.ReflectBase;

import com.ixrerel.BundleReader;

import java.io.DataInputStream;
import java.io.IOException;

public class BundleNode extends Node {
    
    Bundle bundle;
    
    public void read(DataInputStream in, int version) throws IOException {
        if (bundle == null) {
            bundle = new Bundle();
            new BundleReader(in).readBundleInto(bundle);
        }
    }
    
    
    public Bundle getBundle() {
        return bundle;
    }
    
    
    // Node

    @Override
    public Node copy() {
        BundleNode copy = (BundleNode)super.copy();
        if (bundle != null) {
            // Bundle.clone copies the key map, but the values it holds are shared by reference
            // with the source node.
            copy.bundle = (Bundle)bundle.clone();
        }
        return copy;
    }
    
    
}
