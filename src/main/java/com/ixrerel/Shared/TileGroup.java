/*
 * Covers an area with a grid of 256x256 tiles, each slot holding a child LayoutItem in row-major
 * order. enter reaches every non-null child after the group's own call, and exit reaches them
 * before it.
 */
package com.ixrerel.Shared;

public class TileGroup extends LayoutItem {
    public int getColumns() {
        return columns;
    }

    public int getRows() {
        return rows;
    }
    
    public int getCount() {
        return rows * columns;
    }
    
    public int getTileWidth() {
        return tileWidth; 
    }
    
    public int getTileHeight() {
        return tileHeight;
    }
    
    public TileGroup() {
        
    }
    
    public LayoutItem setSize(float tWidth, float tHeight) {
        // Rounds up to whole tiles, so 600 x 256 gives 3 columns and 1 row, while a width of 0.5
        // gives 0 columns and returns null.
        int cols = ((int) (tWidth) + (tileWidth - 1)) / tileWidth;
        int rows = ((int) (tHeight) + (tileHeight - 1)) / tileHeight;
        if ((cols * rows) == 0)
            return null;
        this.columns = cols;
        this.rows = rows;
        if (super.setSize(tWidth, tHeight) == null)
            return null;
        // Each successful resize replaces the children array, dropping all earlier children.
        this.children = new LayoutItem[cols * rows];
        return this;
    }

    // ORDER: Left to right, top to bottom
    public void setChild(LayoutItem item, int index) {
        children[index] = item;
    }
    
    public void setChild(LayoutItem item, int column, int row) {
        setChild(item, row * columns + column);
    }
    
    public LayoutItem getChild(int index) {
        return children[index];
    }
    
    public void enter() {
        super.enter();
        for(LayoutItem child : children){
            if (child != null)
                child.enter();
        }
    }
    
    public void exit() {
        for(LayoutItem child : children) {
            if (child != null)
                child.exit(); 
        }
        super.exit();
    }
    
    int        columns;
    int        rows;
    LayoutItem children[];

    private static final int tileWidth  = 256;
    private static final int tileHeight = 256;
}
