/*
 * Base class for actions addressed by a string key. The key is the first field written, and
 * canWrite reads it back first, rejecting the record when no name can be read.
 */
package com.ixrerel.Shared;

import java.io.IOException;

public abstract class SCKeyAction extends BaseAction {
	protected String key;

	public SCKeyAction setKey(String key) {
		this.key = key;
		return this;
	}

	@Override
	public boolean canWrite(HistoryDocument doc, DataStream reader) {
		key = reader.getName();
		if (key == null) {
			return false;
		}
		return true;
	}

	public String getKey() {
		return key;
	}

	@Override
	public void write(HistoryDocument doc, DataStream writer) throws IOException {
		writer.writeString(key);
	}
}
