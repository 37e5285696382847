/*
 * A key-value setter whose value is a FloatPoint. After the base fields it persists x then y as
 * floats, and canWrite reads them back in that same order.
 */
package com.ixrerel.PicSay.Action;

import app.core.CacheFiles;

import com.ixrerel.PicSay.FloatPoint;
import com.ixrerel.Shared.DataStream;
import com.ixrerel.Shared.HistoryDocument;
import com.ixrerel.Shared.SCKeyValueSetterAction;

import java.io.IOException;

public class SCKeyPSPointAction extends SCKeyValueSetterAction {
	
	final FloatPoint point = new FloatPoint();
	
	@Override
	public CacheFiles.Callback getValue() {
		return point;
	}

	/**
	 * Updates the single point instance that getValue returns instead of replacing it.
	 */
	public void setPoint(float x, float y) {
		point.set(x, y);
	}

	@Override
	public boolean canWrite(HistoryDocument document, DataStream stream) {
		if (!super.canWrite(document, stream))
			return false;

		point.x = stream.readFloat();
		point.y = stream.readFloat();

		return true;
	}

	@Override
	public void write(HistoryDocument document, DataStream stream) throws IOException
	{
		super.write(document, stream);

		stream.writeFloat(point.x);
		stream.writeFloat(point.y);
	}
}
