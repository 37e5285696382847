/*
 * A key-value setter whose value is a FloatMatrix3 of nine floats. After the base fields it stores
 * entries in the order 0, 3, 1, 4, 2, 5, then 6, 7, 8. canWrite reads them back in exactly that
 * order into the same values array.
 */
package com.ixrerel.PicSay.Action;

import app.core.CacheFiles;

import com.ixrerel.PicSay.FloatMatrix3;
import com.ixrerel.Shared.DataStream;
import com.ixrerel.Shared.HistoryDocument;
import com.ixrerel.Shared.SCKeyValueSetterAction;

import java.io.IOException;

public class SCKeyPSTransformAction extends SCKeyValueSetterAction {
	
	final FloatMatrix3 transform = new FloatMatrix3();

	@Override
	public CacheFiles.Callback getValue() {
		return transform;
	}

	@Override
	public boolean canWrite(HistoryDocument document, DataStream stream) {
		if (!super.canWrite(document, stream))
			return false;

		float[] m = transform.values;

		// Stream position maps to array index as 0, 3, 1, 4, 2, 5. For example, the second float
		// read lands in m[3] and the third in m[1]. write must use the same mapping.
		m[0] = stream.readFloat();
		m[3] = stream.readFloat();
		m[1] = stream.readFloat();
		m[4] = stream.readFloat();
		m[2] = stream.readFloat();
		m[5] = stream.readFloat();

		m[6] = stream.readFloat();
		m[7] = stream.readFloat();
		m[8] = stream.readFloat();

		return true;
	}

	@Override
	public void write(HistoryDocument document, DataStream stream) throws IOException
	{
		super.write(document, stream);

		float[] m = transform.values;

		stream.writeFloat(m[0]);
		stream.writeFloat(m[3]);
		stream.writeFloat(m[1]);
		stream.writeFloat(m[4]);
		stream.writeFloat(m[2]);
		stream.writeFloat(m[5]);

		stream.writeFloat(m[6]);
		stream.writeFloat(m[7]);
		stream.writeFloat(m[8]);
	}
}
