/*
 * Supplies the brush settings recorded at a history index.
 */
package com.ixrerel.PicSayUI.Filters;

public interface SnapshotSource {
	BrushSettings stepAt(int history_index);
}
