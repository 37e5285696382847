/*
 * Sets a 4x5 color matrix either on the selected StickerDrawable of a PicDocument owner or
 * directly on a ColorMatrixHolder owner. pushColorMatrix saves the current matrix as a
 * SetColorMatrixAction unless one already tops the history, and onPrepare calls it before changing
 * anything. The matrix is persisted as a count of 20 followed by 20 floats, or as 0 when there is
 * no matrix.
 */
package com.ixrerel.PicSay.Action;

import android.graphics.ColorMatrix;

import com.ixrerel.PicSay.ColorMatrixHolder;
import com.ixrerel.PicSay.PicDocument;
import com.ixrerel.PicSay.StickerDrawable;
import com.ixrerel.PicSay.ObjectSelectionController;
import com.ixrerel.Shared.BaseAction;
import com.ixrerel.Shared.DataStream;
import com.ixrerel.Shared.HistoryDocument;

import java.io.IOException;

public class SetColorMatrixAction extends BaseAction {
	
	protected ColorMatrix colorMatrix;

	public static void pushColorMatrix(HistoryDocument document) {
		if (document.canSkip()) {
			BaseAction sma = document.getTopItem();
			if (sma == null || sma.getClass() != SetColorMatrixAction.class) {
				// For a PicDocument owner, the document must also be an ObjectSelectionController
				// and the selected layer must be a StickerDrawable, because both casts depend on
				// it.
				Object owner = document.getOwner();
				
				if (owner instanceof PicDocument) {

					StickerDrawable selected = (StickerDrawable)((PicDocument)document.getOwner()).getLayer(
						((ObjectSelectionController)document).getSelectedIndex());
					
					sma = new SetColorMatrixAction().setColorMatrix(selected.getMatrix());

				} else if (owner instanceof ColorMatrixHolder) {

					ColorMatrixHolder selected = (ColorMatrixHolder)owner;
					sma = new SetColorMatrixAction().setColorMatrix(selected.getMatrix());
				}
			}		
			document.removeChange(sma);
		}
	}

	public SetColorMatrixAction setColorMatrix(ColorMatrix matrix) {
		// Copies the matrix, so later edits to the caller's matrix do not reach this action. A
		// null argument leaves the field as it was.
		if (matrix != null) this.colorMatrix = new ColorMatrix(matrix);
		return this;
	}
	
	@Override
	public void onPrepare(HistoryDocument document) {
		document.checkVersion(this);

		pushColorMatrix(document);
		
		Object owner = document.getOwner();
		
		if (owner instanceof PicDocument) {
			PicDocument doc = (PicDocument)document.getOwnerObject();

			// For a PicDocument, the change goes to a layer copy registered through onTick. In the
			// ColorMatrixHolder branch, the matrix is set on the owner itself.
			StickerDrawable info = (StickerDrawable)doc.getLayerCopy(
					((ObjectSelectionController)document).getSelectedIndex());

			info.onTick(this, document);

			info.setMatrix(this.colorMatrix);		
			
		} else if (owner instanceof ColorMatrixHolder) {
			ColorMatrixHolder stickerLayer = (ColorMatrixHolder)owner;
			stickerLayer.setMatrix(this.colorMatrix);
		}
	}

	@Override
	public boolean canWrite(HistoryDocument document, DataStream stream) {
		int n = stream.getSize();
		// Only 0, meaning no matrix, and 20, the size of a ColorMatrix array, are accepted. A
		// count of 16, for example, rejects the record.
		if (n == 0) {
			colorMatrix = null;
		} else if (n == 20) {
			final ColorMatrix matrix = new ColorMatrix();
			float[] m = matrix.getArray();
			for (int i = 0; i < 20; i++) {
				m[i] = stream.readFloat();
			}
			this.colorMatrix = matrix;
		} else {
			return false;
		}
		return true;
	}
	
	@Override
	public void write(HistoryDocument document, DataStream stream) throws IOException {
		if (colorMatrix != null) {
			// The count written here must match the 20 that canWrite expects, or the record will
			// not read back.
			stream.writeInt(20);
			float[] m = colorMatrix.getArray();
			for (int i = 0; i < 20; i++) {
				stream.writeFloat(m[i]);
			}
		} else {
			stream.writeInt(0);
		}
	}

}
