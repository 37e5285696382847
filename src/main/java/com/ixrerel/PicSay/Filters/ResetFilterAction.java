/*
 * Resets the filter that owns the history document, passing that document to the filter's reset.
 */
package com.ixrerel.PicSay.Filters;

import com.ixrerel.Shared.BaseAction;
import com.ixrerel.Shared.HistoryDocument;

public class ResetFilterAction extends BaseAction {
	@Override
	public void onPrepare(HistoryDocument document) {
		FilterBase filter = (FilterBase)document.getOwner();
		filter.reset(document);
	}
}
