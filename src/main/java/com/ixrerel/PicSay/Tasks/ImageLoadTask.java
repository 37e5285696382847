/*
 * Decodes an image from a URI into the BitmapSprite held in slot 2. It either shrinks the image by
 * a power-of-two sample size to fit the limits or decodes only a crop region. It can also read
 * EXIF orientation and MediaStore metadata. The steps are: a bounds-only pass, a rewind or reopen
 * of the stream, a scan for the APP1 segment through onSegment, a decode loop that doubles the
 * sample size after each out-of-memory error, conversion to ARGB_8888, a metadata query, and
 * finally the sprite update. decodeOptions is shared with cancel() so that a running decode can be
 * stopped from another thread.
 */
package com.ixrerel.PicSay.Tasks;

import IxraRio.CGRect;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.provider.MediaStore;

import app.view.AppSession;
import app.view.PlatformCompat;
import app.core.ErrorInfo;
import app.core.FileNames;

import com.ixrerel.ExposedBufferedInputStream;
import com.ixrerel.PicSay.ImageDocument;
import com.ixrerel.PicSay.PicDocument;
import com.ixrerel.PicSayUI.export.PictureExporter;
import com.ixrerel.Shared.BitmapSprite;
import com.ixrerel.Shared.Dependable;
import com.ixrerel.Shared.LayoutItem;
import com.ixrerel.Shared.Tasks.ReleasableTask;
import com.ixrerel.Shared.ImageTransforms.Orientations;
import com.ixrerel.codec.BinaryValue;
import com.ixrerel.codec.ExifResult;
import com.ixrerel.jpeg.JpegSegmentReader;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;

public class ImageLoadTask extends ReleasableTask implements JpegSegmentReader.SegmentCallback {

    public ImageLoadTask() {
        // Marks the task as cancellable so that cancel(), which also stops the decoder, can be
        // reached.
        setCancellable(true);
    }
    
    public boolean collectMetadata;
    public Bundle metadata;
    
    /**
     * doInBackground passes this object to PlatformCompat to get its decode options.
     * requestCancelDecode on it in cancel() asks BitmapFactory to stop a decode that is running.
     */
    final BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
    
    float limitWidth;
    float limitHeight;
    boolean swapDimensions;
    boolean useNativeAlloc;
    public boolean isJpeg;

    /**
     * Stores the larger value as the width. A non-positive limit becomes a very large bound, and
     * positive ones are cut to whole numbers: setLimits(600.7, 1024) gives width 1024 and height
     * 600. swapDimensions lets doInBackground swap the limits back for portrait images.
     */
    public void setLimits(float w, float h) {
        if (h > w) {
            float s = w;
            w = h;
            h = s;
        }

        limitWidth = w <= 0 ? 268435456f : (int)w;
        limitHeight = h <= 0 ? 268435456f : (int)h;
        swapDimensions = true;
    }

    @Override
    public void cancel() {
        super.cancel();
        decodeOptions.requestCancelDecode();
    }

    // EXIF orientation
    public int exifOrientation = 0;
    public boolean readOrientation;
    public boolean needsOrientation;
    public boolean preserveSource;
    
    /**
     * First tries reset() to rewind to the start. If that throws, the stream is closed and a fresh
     * one is opened from the resolver. Returns null if both steps fail. Callers must use the
     * stream this returns, since the one they passed in may now be closed.
     */
    public static InputStream reopenStream(InputStream in, ContentResolver resolver, Uri imageUri) {
        if (in != null) {
            try { 
                in.reset();
            }
            catch (Exception e) {
                try { in.close(); }
                catch (Exception _e) { }
                in = null;
            }
        }

        if (in == null) {
            try { in = resolver.openInputStream(imageUri); }
            catch (Exception e) { in = null; }
        }

        return in;
    }
    
    CGRect cropRect;
    
    public ImageDocument sourceImage;
    boolean dataReceived;

    @Override
    public void onSegment(int mark, byte[] buffer, int offset, int count) {
        // Set even if parsing fails, so the full-stream scan after decoding is not repeated.
        dataReceived = true;

        sourceImage = ImageDocument.fromBytes(buffer, offset, count);
        // If the EXIF directory gives an orientation, needsOrientation is cleared and the
        // MediaStore value is not used. A missing tag or a bad value lands in the catch and leaves
        // needsOrientation as it was.
        if (readOrientation && sourceImage != null && sourceImage.getDirectory() != null) {
            try {
                ExifResult ex = sourceImage.getDirectory();
                // 274 is the EXIF orientation tag
                exifOrientation = ((BinaryValue)ex.getRootIfd().get(274)).readValue(ex.bigEndian);
                needsOrientation = false;
            }
            catch (Exception e) { }
        }
    }
    
    @Override
    public boolean isAttachedTo(Object channel) {
        // Also counts as attached to the sprite in slot 2, which this task fills.
        return super.isAttachedTo(channel) || getSlotValue(2) == channel;
    }

    @Override
    public void doInBackground() {
        Object input = getFirstTarget();
        
        // The target is either a Dependable that supplies its source URI or the Uri itself.
        Uri inputUri = input instanceof Dependable ? ((Dependable)input).getSourceUri() : (Uri)input;
        
        String path = inputUri.getPath();
        // A path ending in "pxy" is sent to the image file found for the same base name.
        if (FileNames.hasExtension(path, "pxy")) {
            inputUri = Uri.fromFile(PicDocument.findImageFile(FileNames.stripExtension(path)));
        }

        Context context = AppSession.getContext();
        ContentResolver resolver = context.getContentResolver();

        BitmapFactory.Options options = PlatformCompat.instance.configureBitmapOptions(decodeOptions);

        try {
            // inNativeAlloc is set by reflection. Where the field does not exist, the exception is
            // ignored and useNativeAlloc stays false.
            Field f = BitmapFactory.Options.class.getDeclaredField("inNativeAlloc");
            if (f != null) {
                f.setBoolean(options, true);
                useNativeAlloc = true;
            }
        }
        catch (Exception e) { }

        Bitmap bitmap = null;
        InputStream in = null;

        int imageWidth = 0, imageHeight = 0;
        boolean ok = false;

        CGRect crop = cropRect;

        try {
            in = resolver.openInputStream(inputUri);
            in = new ExposedBufferedInputStream(in, 0x10000);

            options.inTempStorage = new byte[0x2000];

            // With a crop, the size comes from the crop itself and no bounds pass is made, so the
            // stream has not moved.
            if (crop != null) {
                imageWidth = (int)crop.width;
                imageHeight = (int)crop.height;
                ok = !isCancelled();
            }
            else {
                // Decodes only the header, filling outWidth, outHeight and outMimeType without
                // allocating pixels.
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeStream(in, null, options);

                imageWidth = options.outWidth;
                imageHeight = options.outHeight;

                isJpeg = JpegSegmentReader.jpegMimeType.equalsIgnoreCase(options.outMimeType);

                ok = imageWidth > 0 && imageHeight > 0;
                ok = ok && !isCancelled();

                // The bounds pass used up part of the stream, so it must be rewound or reopened
                // before the real decode. Failing to do so is reported as an error.
                if (!ok) {
                    imageWidth = imageHeight = 0;
                }
                else {
                    in = reopenStream(in, resolver, inputUri);  // in will now be a new stream or null

                    if (in == null) {
                        setResult(new ErrorInfo(23, 4));
                        ok = false;
                    }
                }
            }
        }
        catch (OutOfMemoryError _e) {
            setResult(new ErrorInfo(14, 2));
        }
        catch (Throwable _e) {
            setResult(new ErrorInfo(15, -1));
        }

        if (ok) {
            // Assumes the orientation must come from MediaStore until onSegment finds it in EXIF.
            needsOrientation = readOrientation;

            // -31 is the APP1 (0xE1) segment marker
            if ((preserveSource || readOrientation) && in instanceof ExposedBufferedInputStream) {
                // The stream is scanned in place only when it is still the buffered wrapper at
                // position 0, so its buffer holds the file's first bytes. A stream that was
                // reopened is scanned after decoding instead.
                ExposedBufferedInputStream bin = (ExposedBufferedInputStream)in;
                if (bin.getPosition() == 0 && JpegSegmentReader.readSegment(-31, 
                        bin.getBuffer(), 0, bin.getCount(), this) == -2)
                    dataReceived = true;
            }
        }

        // imageWidth and imageHeight come from the crop itself here, so any crop is decoded as a
        // region.
        boolean limitRect = crop != null;
        
        // Region decoding is only used from API level 10
        if (limitRect && PlatformCompat.sdkVersion < 10) {
            // On older platforms no region decode is done. The crop keeps its size but moves to
            // 0,0, and the whole image is decoded with normal sampling.
            limitRect = false;
            crop.set(0, 0, imageWidth, imageHeight);
        }

        if (ok) {
            // ds keeps doubling until both rounded-up sizes drop below the limits, or until it
            // passes 8, and is then halved once. For 4000x3000 with limits 1024x600: 2 fails, 4
            // gives 1000x750, which fails on height, and 8 gives 500x375, which fits. The result
            // is 4.
            int ds = 1;

            if (!(limitRect)) {
                int w = (int)limitWidth;
                int h = (int)limitHeight;

                if (w > 0 && h > 0) {
                    // setLimits stored the larger limit as the width, so portrait images get the
                    // limits swapped.
                    if (imageHeight > imageWidth && swapDimensions) {
                        int t = w;
                        w = h;
                        h = t;
                    }

                    if (imageWidth > w || imageHeight > h) {
                        do {
                            ds <<= 1;
                            boolean dsw = (imageWidth + ds - 1) / ds < w;
                            boolean dsh = (imageHeight + ds - 1) / ds < h;

                            if (dsw && dsh)
                                break;
                        }
                        while (ds <= 8);

                        ds >>= 1;
                    }
                }
            }

            // Stays 1 when a region is decoded or the image already fits within the limits.
            options.inSampleSize = ds;
        }

        BitmapRegionDecoder decoder = null;

        if (ok) {
            ok = false;
            options.inJustDecodeBounds = false;
            bitmap = null;

            boolean update;
            // Each pass may repeat after an out-of-memory error, with the sample size doubled and
            // the stream rewound or reopened.
            do {
                update = false;

                // Free memory before decoding
                try {
                    // Asks for garbage collection and pauses briefly before every decode attempt.
                    System.gc();
                    Thread.sleep(10);
                }
                catch (Exception e) { }

                try {
                    if (limitRect) {
                        decoder = BitmapRegionDecoder.newInstance(in, false);
                        // The crop rectangle is cut to whole pixels for the region decoder.
                        bitmap = decoder.decodeRegion(new Rect((int)crop.x, (int)crop.y, 
                                (int)(crop.x + crop.width), (int)(crop.y + crop.height)), options);
                    }
                    else {
                        bitmap = BitmapFactory.decodeStream(in, null, options);
                    }

                    ok = bitmap != null && !isCancelled();
                    if (ok) {
                        int bw = bitmap.getWidth(),
                                bh = bitmap.getHeight();
                        ok = bw > 0 && bh > 0;
                        if (ok) {
                            // Any other bitmap config is copied to ARGB_8888 and the original is
                            // recycled. If the copy returns null, the attempt fails.
                            Bitmap.Config bc = bitmap.getConfig();
                            ok = Bitmap.Config.ARGB_8888.equals(bc);
                            if (!ok) {
                                Bitmap tmp = bitmap.copy(Bitmap.Config.ARGB_8888, false);
                                bitmap.recycle();

                                bitmap = tmp;
                                ok = bitmap != null;
                            }

                            if (ok) {
                                // If the bitmap came out at the full image size, the sample size
                                // is set back to 1 so the sprite scale below matches the real
                                // pixels.
                                if (bw == imageWidth && bh == imageHeight)
                                    options.inSampleSize = 1;
                            }
                        }
                        else {
                            bitmap = null;
                        }
                    }
                }
                catch (OutOfMemoryError _e) {
                    if (bitmap != null) {
                        bitmap.recycle();
                        bitmap = null;
                    }

                    if (decoder != null) {
                        decoder.recycle();
                        decoder = null;
                    }

                    if (!isCancelled()) {
                        // The sample size goes 1, 2, 4, 8. An out-of-memory error at 8 ends the
                        // loop with an error.
                        if (options.inSampleSize < 8) {
                            options.inSampleSize <<= 1;

                            update = true;
                            in = reopenStream(in, resolver, inputUri);
                            if (in == null) {
                                setResult(new ErrorInfo(18, 4));
                                update = false;
                            }
                        }
                        else {
                            setResult(new ErrorInfo(22, 2));
                        }
                    }
                }
                catch (Throwable _e) {
                    // Any other failure records an error and leaves the loop with ok false.
                    setResult(new ErrorInfo(16, -1));
                }
            }
            while (update);
        }

        // The decoder is only non-null here if it was not already recycled in the out-of-memory
        // path.
        if (decoder != null)
            decoder.recycle();

        // Release the temporary decode buffer
        options.inTempStorage = null;

        if (!ok) {
            ok = false;
            if (bitmap != null) {
                if (!bitmap.isRecycled())
                    bitmap.recycle();
                bitmap = null;
            }
        }

        System.gc();

        // If APP1 was not found earlier, the stream is rewound or reopened and scanned from the
        // start.
        if (ok && !dataReceived && (preserveSource || readOrientation)) {
            in = reopenStream(in, resolver, inputUri);
            if (in != null)
                JpegSegmentReader.readSegment(-31, in, this);
        }

        if (in != null) {
            try { in.close(); }
            catch (Exception _e) { }
        }

        boolean loaded = ok && !isCancelled();

        if (loaded && (collectMetadata || needsOrientation)) {
            int rotation = 0;
            String displayName = null, sourcePath = null;
            double lat = 0, lng = 0;
            boolean hasLocation = false;
            long dateTaken = 0;
            String mimeType = options.outMimeType;

            try {
                // Columns 1 to 3 are read by their place in this projection. A URI that is not in
                // MediaStore may give a null cursor or throw, and both keep the default values.
                Cursor c = resolver.query(inputUri, new String[] { BaseColumns._ID, 
                    MediaStore.Images.ImageColumns.LATITUDE, MediaStore.Images.ImageColumns.LONGITUDE,
                    MediaStore.Images.ImageColumns.DATE_TAKEN, MediaStore.Images.ImageColumns.ORIENTATION,
                    MediaStore.Images.ImageColumns.DISPLAY_NAME, MediaStore.Images.ImageColumns.DATA}, 
                    null, null, null);

                if (c != null) {
                    if (c.moveToFirst()) {
                        lat = c.getDouble(1);
                        lng = c.getDouble(2);
                        // A location of exactly 0,0 or one out of range is treated as no location.
                        hasLocation = (lat != 0 || lng != 0) && lat >= -90 && lat <= 90 && lng >= -180 && lng <= 180;
                        dateTaken = c.getLong(3);
                        if (needsOrientation) {
                            int ci = c.getColumnIndex(MediaStore.Images.ImageColumns.ORIENTATION);
                            if (ci >= 0) {
                                rotation = c.getInt(ci);
                                // Rotations that are not a multiple of 90 become 0. The others are
                                // brought into the range 0 to 359: -90 becomes 270 and 450 becomes
                                // 90.
                                if (rotation % 90 != 0)
                                    rotation = 0;
                                else {
                                    rotation %= 360;
                                    if (rotation < 0)
                                        rotation += 360;
                                }
                            }
                        }

                        int ci = c.getColumnIndex(MediaStore.Images.ImageColumns.DISPLAY_NAME);
                        if (ci >= 0) {
                            displayName = c.getString(ci);
                        }
                        ci = c.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
                        if (ci >= 0) {
                            sourcePath = c.getString(ci);
                        }
                    }

                    c.close();
                }
            }
            catch (Exception e) { }

            if (needsOrientation) {
                // Uses the MediaStore rotation, or 0 if none was found, only when EXIF did not
                // supply an orientation.
                exifOrientation = Orientations.degreesToExif(rotation);
            }

            if (collectMetadata) {
                if (sourcePath == null)
                    sourcePath = PlatformCompat.instance.getFilePath(context, inputUri);
                
                // The Bundle is created only when at least one of mime type, path or name is
                // known. An existing metadata Bundle is added to rather than replaced.
                if (mimeType != null || sourcePath != null || displayName != null) {
                    Bundle extras = metadata;
                    if (extras == null)
                        metadata = extras = new Bundle();

                    if (hasLocation) {
                        extras.putDouble("latitude", lat);
                        extras.putDouble("longitude", lng);
                    }
                    
                    if (dateTaken > 0) {
                        extras.putLong("dateTaken", dateTaken);
                    }

                    // Without a display name, one is built from the current time in seconds. Each
                    // time a file with that name already exists in the cache directory, the time
                    // value is raised by one, for up to 1024 tries. JPEG and PNG names get a
                    // matching extension.
                    if (displayName == null) {
                        try {
                            AppSession session = AppSession.getInstance();
                            File cf = new File(session.getCachePath());
                            long now = System.currentTimeMillis() / 1000;
                            String base = PictureExporter.makeFileBase(now);
                            for (int i = 0; new File(cf, base).exists() && i < 1024; i++, base = PictureExporter.makeFileBase(i + now)) {
                            }
                            
                            if (isJpeg)
                                base = FileNames.withExtension(base, "jpg");
                            else if ("image/png".equalsIgnoreCase(options.outMimeType))
                                base = FileNames.withExtension(base, "png");
                            
                            displayName = base;
                        }
                        catch (Exception e) { }
                    }
                        
                    if (displayName != null)
                        extras.putString("displayName", displayName);

                    if (sourcePath != null)
                        extras.putString("sourcePath", sourcePath);

                    if (mimeType != null)
                        extras.putString("sourceMime", mimeType);
                }
            }
        }

        if (loaded && !isCancelled()) {
            BitmapSprite sprite = (BitmapSprite)getSlotValue(2);
            sprite.setBitmap(bitmap);

            // A crop sets the bounds from cropRect, which may have been moved to 0,0 above.
            // Otherwise a sprite whose size differs gets an owner the size of the full image. In
            // both cases the scale is 1/inSampleSize, for example 0.25 at sample size 4.
            if (cropRect != null)
                sprite.setScaleAndBounds(1f / options.inSampleSize, cropRect);
            else  if (sprite.width != imageWidth || sprite.height != imageHeight) {
                sprite.setOwner(new LayoutItem().setSize(imageWidth, imageHeight));
                sprite.setScale(1f / options.inSampleSize);
            }
        }

        // Called on every path, including failure and cancellation; targets receive this task.
        deliverResult(this);
    }


}
