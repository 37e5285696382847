/*
 * Samples one texture against the tiles of a TileGroup, working through the tiles under the
 * texture one at a time. startSampling turns the texture bounds into a rectangle of tile columns
 * and rows and starts the first tile. Each tile is drawn with BitmapDrawTask.createClipped, which
 * calls back didSampleTile. That callback moves nextTile to the next tile and loads it, or calls
 * onDone on the result once the last row is passed. An optional mask skips tiles whose entry is
 * false.
 */
package com.ixrerel.Shared.Tasks;

import IxraRio.CGRect;

import app.core.ErrorInfo;

import com.ixrerel.Shared.LayoutItem;
import com.ixrerel.Shared.ObjectTask;
import com.ixrerel.Shared.TaskManager;
import com.ixrerel.Shared.TileGroup;

import java.lang.reflect.Method;

/**
 * Samples the tiles of a tile group that lie under a texture, one tile at a time.
 */

public class TileSampleTask extends ObjectTask {

    /**
     * columnCount and rowCount hold the end column and end row, exclusive, and are not counts.
     */
    int columnStart;
    int rowStart;
    int columnCount;
    int rowCount;

    int nextTile;

    boolean[] tileMask;

    public static ObjectTask startSampling(LayoutItem content, LayoutItem texture, boolean[] mask, Object obj, Method callback, boolean lower) {
        // Only an unscaled texture can be sampled; any other scale creates no task.
        if (texture.scale != 1) {
            return null;
        }

        TileGroup tile = (TileGroup) content;

        int nc = tile.getColumns();
        tile.getRows();

        int w = tile.getTileWidth();
        int h = tile.getTileHeight();

        CGRect r = texture.bounds;

        float x = r.x - tile.bounds.x;
        float y = r.y - tile.bounds.y;
        float width = r.width;
        float height = r.height;

        // For example, with w = 256, x = 300 and width = 400, col is 1 and cols is (300 + 400 +
        // 255) / 256 = 3, so columns 1 and 2 are sampled.
        int col = (int) (x / w);
        int row = (int) (y / h);
        // end column and end row, exclusive
        int cols = (int) ((x + width + (w - 1)) / w);
        int rows = (int) ((y + height + (h - 1)) / h);

        TaskManager taskMgr = TaskManager.getInstance();
        // The texture is attached here, and loadNextTile reads it back through getResult.
        TileSampleTask task = (TileSampleTask) new TileSampleTask().attach(texture);

        task.attachTarget(tile, true);
        task.addTarget(obj, callback);
        taskMgr.addTask(task);

        task.tileMask = mask;
        // Tiles are indexed row by row, so row 1 and column 1 in a grid with 4 columns give tile
        // 5.
        task.nextTile = col + row * nc;
        task.columnStart = col;
        task.rowStart = row;
        task.rowCount = rows;
        task.columnCount = cols;

        task.loadNextTile();
        return task;
    }

    @Override
    public void didFinish() {
        super.didFinish();
    }

    /**
     * A null tile or a cancelled task ends sampling and delivers that value.
     */
    public void didSampleTile(LayoutItem obj) {
            if (obj == null || isCancelled()) {
                deliverResult(obj);
            } else {
                TileGroup tile = (TileGroup) getFirstTarget();
                int cols = tile.getColumns();
                int col = (nextTile % cols) + 1;
                nextTile++;
                if (col >= columnCount) {
                    // At the end column this jumps to the start column of the next row. For
                    // example, with 4 columns, start 1 and end 3, tile 6 moves to 7 and then to 9.
                    nextTile += cols - (columnCount - columnStart);
                }
                if ((nextTile / cols) >= rowCount) {
                    obj.onDone((ErrorInfo) null);
                    deliverResult(obj);
                } else {
                    loadNextTile();
                }
            }
    }

    public void loadNextTile() {
        LayoutItem texture = (LayoutItem)getResult();
        TileGroup tile = (TileGroup)getFirstTarget();
        if (tileMask != null ) {
            int cols;
            cols = tile.getColumns();
            // Tiles whose mask entry is false are skipped, using the same step as in
            // didSampleTile. If no marked tile remains, the texture is finished here.
            do {
                if (tileMask[nextTile]) {
                    LayoutItem item = tile.getChild(nextTile);
                    texture.releaseRef();
                    BitmapDrawTask.createClipped(item, texture, this, findMethod("didSampleTile", new Class[]{LayoutItem.class}), false);
                    return;
                } else {
                    int col = (nextTile % cols) + 1;
                    nextTile++;
                    if (col >= columnCount) {
                        nextTile += cols - (columnCount - columnStart);
                    }
                }
            } while ((nextTile / cols) < rowCount);
            texture.onDone((ErrorInfo) null);
            deliverResult(texture);
        } else {
            // Without a mask, each tile in the rectangle is drawn.
            LayoutItem item = tile.getChild(nextTile);
            texture.releaseRef();
            BitmapDrawTask.createClipped(item, texture, this, findMethod("didSampleTile", new Class[]{LayoutItem.class}), false);
        }
    }
}
