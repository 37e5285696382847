/*
 * List adapter over the files of a session subdirectory that pass PxyFileFilter, sorted by
 * FileAgeComparator, with one thumbnail slot per file. refresh rescans the directory and keeps the
 * thumbnails of files still present. bindView posts a BitmapLoadTask for each missing thumbnail on
 * a background HandlerThread stored in the SessionGallery, and setThumbnail stores the result by
 * file. Positions passed to bindView and item ids are one-based, while files, thumbnails, getItem
 * and indexOf are zero-based.
 */
package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Process;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.ixrerel.picsayfree.SessionGallery;

import java.io.File;
import java.util.Arrays;

public class GalleryAdapter extends BaseAdapter {
    final SessionGallery gallery;
    public File files[];
    Bitmap thumbnails[];
    /**
     * Number of valid slots; the arrays can be longer than this after removeAt.
     */
    int count;

    private final Context context;
    final File directory;

    public GalleryAdapter(SessionGallery gallery, Context context, String path) {
        this.gallery = gallery;
        this.context = context;
        this.directory = ImageSession.getSubdir(context, path);
    }

    public int indexOf(File child) {
        File[] a = files;
        int n = count;
        for (int i = 0; i < n; i++) {
            File f = a[i];
            if (child.equals(f))
                return i;
        }
        return -1;
    }

    public void refresh() {
        File directory = this.directory;
        int count;
        // A null listing is treated the same as an empty directory.
        File[] files = directory.listFiles(new PxyFileFilter());
        if (files != null && files.length > 0) {
            count = files.length;
            Arrays.sort(files, new FileAgeComparator());
        } else
            count = 0;
        // The data counts as changed when the count differs or when any file differs at the same
        // index. Otherwise the arrays and views are left untouched.
        boolean invalidated = false;
        if (count != this.count)
            invalidated = true;
        else if (count > 0) {
            File[] files0 = this.files;
            for (int k = 0; k < count; k++) {
                File f0 = files[k];
                if (!f0.equals(files0[k])) {
                    invalidated = true;
                    break;
                }
            }
        }

        if (invalidated) {
            Bitmap[] thumbnails = null;
            if (count > 0) {
                thumbnails = new Bitmap[count];
                int prevCount = this.count;
                if (prevCount > 0) {
                    // Bitmaps are carried over by file equality, so a file that moved keeps its
                    // thumbnail. Example: old [a, b] and new [c, a] give thumbnails [null,
                    // thumbnail of a].
                    Bitmap[] thumbnails0 = thumbnails;
                    File[] files0 = this.files;
                    Bitmap[] thumb0 = this.thumbnails;
                    for (int k = 0; k < count; k++) {
                        File f = files[k];
                        for (int j = 0; j < prevCount; j++) {
                            File f0 = files0[j];
                            if (f.equals(f0)) {
                                thumbnails0[k] = thumb0[j];
                                break;
                            }
                        }
                    }
                }
            }
            this.count = count;
            this.files = files;
            this.thumbnails = thumbnails;
            notifyDataSetChanged();
        }
    }

    public void removeAt(int index) {
        int count = this.count;
        // Later entries shift left by one and the freed last slot is cleared. The array length
        // stays the same, and only count shrinks.
        if (index < count) {
            File[] files = this.files;
            Bitmap[] thumbnails = this.thumbnails;
            int n1 = count - 1;
            this.count = n1;
            for (int i = index; i < n1; i++) {
                files[i] = files[i + 1];
                thumbnails[i] = thumbnails[i + 1];
            }
            files[n1] = null;
            thumbnails[n1] = null;
            notifyDataSetChanged();
        }
    }

    void setThumbnail(int index, File f, Bitmap thumbnail) {
        // The index given when loading started can be stale after refresh or removeAt, so the file
        // is searched by equality. A file no longer listed drops the bitmap.
        if (index >= count || !f.equals(files[index])) {
            index = -1;
            int n = count;
            File[] a = files;
            for (int i = 0; i < n; i++) {
                if (f.equals(a[i])) {
                    index = i;
                    break;
                }
            }
        }
        if (index >= 0) {
            thumbnails[index] = thumbnail;
        }
    }

    public void bindView(View view, Context context, int position) {
        ImageView img = (ImageView)view;
        if (img != null)
        {
            img.setAdjustViewBounds(false);
            img.setScaleType(ImageView.ScaleType.CENTER_CROP);
            img.setLayoutParams(new AbsListView.LayoutParams(92, 92));
            img.setPadding(3,3,3,3);     //left, top, right, bottom
            view.setId(position);

            // The position arrives one-based because getView adds 1, so n is the zero-based
            // adapter position.
            int n = position - 1;
            Bitmap b = thumbnails[n];
            if (b != null) {
                img.setImageBitmap(b);
                img.setTag(null);
            } else {
                File f = files[n];
                // The tag holds the file while its thumbnail is pending and is cleared once a
                // bitmap is shown.
                img.setTag(f);
                img.setImageDrawable(null);

                // The worker thread lives on the gallery; it is created on the first missing
                // thumbnail and reused for later ones.
                if (gallery.workerThread == null) {
                    gallery.workerThread = new HandlerThread("", Process.THREAD_PRIORITY_BACKGROUND);
                    gallery.workerThread.start();
                    gallery.workerHandler = new Handler(gallery.workerThread.getLooper());
                }
                gallery.workerHandler.post(new BitmapLoadTask(gallery, f, this, n));
            }
        }
    }

    @Override
    public int getCount() {
        return count;
    }

    @Override
    public Object getItem(int position) {
        return files[position];
    }

    @Override
    public long getItemId(int position) {
        // Ids are one-based, matching the positions bindView receives.
        return position + 1;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ImageView img;
        if (convertView == null)
            img = new ThumbnailView(context);
        else
            img = (ImageView)convertView;

        bindView(img, context, position + 1);
        return img;
    }
}
