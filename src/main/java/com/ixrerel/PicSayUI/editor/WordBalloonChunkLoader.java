/*
 * Reads a chunked binary resource into a list of stroke paint styles and delivers it. Each chunk
 * is a tag and a length, each read as an int, followed by the payload. Matching chunks are parsed
 * by PaintStyle.readFrom, and other chunks are skipped. create reuses or makes the loader task for
 * a resource through getOrCreate.
 */
package com.ixrerel.PicSayUI.editor;

import android.content.Context;

import com.ixrerel.PicSay.sticker.RawResourceLoader;
import com.ixrerel.Shared.ObjectTask;
import com.ixrerel.picture.StrokeStyle;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;

public class WordBalloonChunkLoader 
    extends RawResourceLoader {

    public static ObjectTask create(int resource, Object callback, Method method) {
        return RawResourceLoader.getOrCreate(resource, WordBalloonChunkLoader.class, callback, method);
    }
    

    @Override
    protected boolean parse(InputStream source, Context context) 
        throws IOException {
        ArrayList<StrokeStyle.PaintStyle> styles = new ArrayList<StrokeStyle.PaintStyle>();
        DataInputStream ds = new DataInputStream(source);
        
        int tag, len;
        StrokeStyle.PaintStyle paint;
        
        // chunks of tag and length; only 'styl' chunks are read
        while (source.available() > 8) {
            tag = ds.readInt();
            len = ds.readInt();
            // Chunks with a length of zero or less consume only their 8-byte header, so the loop
            // moves straight on to the next header.
            if (tag == 0x7374796C && len > 0) {
                paint = new StrokeStyle.PaintStyle();
                paint.readFrom(ds, len);
                styles.add(paint);
            }
            else if (len > 0) {
                // The length is the payload size alone, so skipping it lands on the next chunk's
                // tag.
                ds.skipBytes(len);
            }
        }
        

        deliverResult(styles);
        return false;
    }
    
    
}
