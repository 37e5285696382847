/*
 * A key-value setter whose value is a FloatRect, and getValue returns the same instance every
 * time. After the base fields it stores left, top, right and bottom as four floats, and canWrite
 * and write must keep that order.
 */
package com.ixrerel.PicSay.Action;

import app.core.CacheFiles;

import com.ixrerel.PicSay.FloatRect;
import com.ixrerel.Shared.DataStream;
import com.ixrerel.Shared.HistoryDocument;
import com.ixrerel.Shared.SCKeyValueSetterAction;

import java.io.IOException;

public class SCKeyPSRectAction extends SCKeyValueSetterAction {
	
	final FloatRect rect = new FloatRect();

	@Override
	public CacheFiles.Callback getValue() {
		return rect;
	}

	@Override
	public boolean canWrite(HistoryDocument document, DataStream stream) {
		if (!super.canWrite(document, stream))
			return false;

		// The fields are read in place into the final rect, so getValue sees them without any
		// reassignment.
		rect.left   = stream.readFloat();
		rect.top    = stream.readFloat();
		rect.right  = stream.readFloat();
		rect.bottom = stream.readFloat();

		return true;
	}

	@Override
	public void write(HistoryDocument document, DataStream stream) throws IOException
	{
		super.write(document, stream);

		stream.writeFloat(rect.left);
		stream.writeFloat(rect.top);
		stream.writeFloat(rect.right);
		stream.writeFloat(rect.bottom);
	}
}
