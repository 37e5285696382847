/*
 * A key-value setter holding a FloatSize, persisted after the base fields as width then height.
 * canWrite reads the values in place into the same instance getValue returns, so the order must
 * match write.
 */
package com.ixrerel.PicSay.Action;

import app.core.CacheFiles;

import com.ixrerel.PicSay.FloatSize;
import com.ixrerel.Shared.DataStream;
import com.ixrerel.Shared.HistoryDocument;
import com.ixrerel.Shared.SCKeyValueSetterAction;

import java.io.IOException;

public class SCKeyPSSizeAction extends SCKeyValueSetterAction {
	
	final FloatSize size = new FloatSize();

	@Override
	public CacheFiles.Callback getValue() {
		return size;
	}

	@Override
	public boolean canWrite(HistoryDocument document, DataStream stream) {
		if (!super.canWrite(document, stream))
			return false;

		size.width = stream.readFloat();
		size.height = stream.readFloat();

		return true;
	}

	@Override
	public void write(HistoryDocument document, DataStream stream) throws IOException
	{
		super.write(document, stream);

		stream.writeFloat(size.width);
		stream.writeFloat(size.height);
	}
}
