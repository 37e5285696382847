/*
 * Runtime exception whose message reports a reference value, the controller's selected index and
 * the main layer's entry count. It casts controller to ObjectSelectionController and that layer to
 * IntList.
 */
package com.ixrerel.PicSayUI;

import com.ixrerel.PicSay.IntList;
import com.ixrerel.PicSay.ObjectSelectionController;
import com.ixrerel.PicSay.PicDocument;
import com.ixrerel.Shared.HistoryDocument;

public class ReferenceException extends RuntimeException
{
	public ReferenceException(int realRef, PicDocument document, HistoryDocument controller)
	{
		super(
				"esRef="
				+ realRef
				+ "; sRef="
				+ ((ObjectSelectionController)controller).getSelectedIndex()
				+ "; count="
				+ ((IntList)document.getLayer(document.getMainLayerId())).getSize());
	}
}
