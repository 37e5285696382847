/*
 * Keeps the version stamp of a ProxyHolder's document in step with the history. When not undoing,
 * syncVersion pushes a record of the old timestamp and stores the new value if the stamp is empty
 * or differs from the history's stamp for the action. applyVersion writes the recorded value back.
 */
package com.ixrerel.PicSay.Action;

import com.ixrerel.Shared.SCVersionAction;
import com.ixrerel.Shared.HistoryDocument;
import com.ixrerel.Shared.VersionStamp;
import com.ixrerel.Shared.Contracts;
import com.ixrerel.Shared.BaseAction;

public class CanvasVersionAction extends SCVersionAction
{
	/**
	 * Pushes a version action and updates the document stamp when it differs from the history stamp.
	 */
	public static void syncVersion(HistoryDocument history, BaseAction action)
	{
		// The history must be a ProxyHolder; each canvas action checks this before calling.
		Contracts.Versioned doc = ((ProxyHolder)history).getProxy();
		if(!history.isUndoing())
		{
			long value = history.getStamp(action);
			VersionStamp stamp = doc.getStamp();
			if(VersionStamp.isEmpty(stamp) || (stamp.getTimestamp() != value))
			{
				pushVersion(history);
				doc.setDuration(value);
			}
		}
	}

	public static void pushVersion(HistoryDocument history)
	{
		if(history.canSkip())
		{
			BaseAction action = history.getTopItem();
			// Reuses a CanvasVersionAction already on top; otherwise it records the current
			// timestamp, or 0 when the stamp is empty.
			if((action == null) || (action.getClass() != CanvasVersionAction.class))
			{
				action = new CanvasVersionAction();
				long version = 0;
				VersionStamp stamp = ((ProxyHolder)history).getProxy().getStamp();
				if(!VersionStamp.isEmpty(stamp))
					version = stamp.getTimestamp();
				((SCVersionAction)action).setVersion(version);
			}
			history.removeChange(action);
		}
	}

	@Override
	public void applyVersion(HistoryDocument owner)
	{
		Contracts.Versioned doc = ((ProxyHolder)owner).getProxy();
		long version = getVersion();
		// On undo the value is restored through setTimestamp; on redo it goes through setDuration.
		if(owner.isUndoing())
			doc.setTimestamp(version);
		else doc.setDuration(version);
	}

}
