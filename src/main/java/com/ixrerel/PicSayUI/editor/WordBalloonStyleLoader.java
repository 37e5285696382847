/*
 * Reads a raw resource into a list of text styles through TextStyle.readStyles and delivers that
 * list as the result. create returns the task for the resource, reusing one if getOrCreate finds
 * it already exists.
 */
package com.ixrerel.PicSayUI.editor;

import android.content.Context;

import com.ixrerel.PicSay.sticker.RawResourceLoader;
import com.ixrerel.PicSayUI.Legacy.TextStyle;
import com.ixrerel.Shared.ObjectTask;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;

public class WordBalloonStyleLoader 
    extends RawResourceLoader {

    public static ObjectTask create(int resource, Object callback, Method method) {
        return RawResourceLoader.getOrCreate(resource, WordBalloonStyleLoader.class, callback, method);
    }


    @Override
    protected boolean parse(InputStream source, Context context) 
        throws IOException {
        ArrayList<TextStyle> out = new ArrayList<TextStyle>();
        // The whole stream is handed to readStyles, which fills the list before it is delivered.
        TextStyle.readStyles(out, source);
        deliverResult(out);
        return false;
    }


}
