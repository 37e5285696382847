/*
 * Marks a point in history by its index. Its prepare, write and leave hooks do nothing, and both
 * canWrite and canStart accept any state, so no fields are read back.
 */
package com.ixrerel.Shared;

import java.io.IOException;

public class SCHistorySnapshot extends BaseAction {
	public int index;

	public SCHistorySnapshot setIndex(int index) {
		this.index = index;
		return this;
	}

	@Override
	public void onPrepare(HistoryDocument doc) {
	}

	@Override
	public boolean canWrite(HistoryDocument doc, DataStream reader) {
		return true;
	}

	public VersionStamp getData() {
		return null;
	}

	@Override
	public void write(HistoryDocument doc, DataStream writer) throws IOException {
	}

	public void leave(HistoryDocument doc) {
	}

	public int getIndex() {
		return index;
	}

	@Override
	public boolean canStart(HistoryDocument doc) {
		return true;
	}
}
