/*
 * Removes a named image proxy from the document and records a SetImageAction that restores it. The
 * proxy is found and replaced by reflection using proxyName. That name is the only field written
 * after the base data.
 */
package com.ixrerel.PicSay.Action;

import com.ixrerel.Shared.TimImageProxy;
import com.ixrerel.Shared.HistoryDocument;
import com.ixrerel.Shared.Contracts;
import com.ixrerel.Shared.BaseAction;
import com.ixrerel.Shared.DataStream;
import com.ixrerel.Shared.Dependable;

import java.io.IOException;
import java.lang.reflect.Method;

public class ClearImageAction extends BaseAction
{
	public ClearImageAction setProxyName(String name)
	{
		proxyName = name;
		return this;
	}

	public TimImageProxy getProxy(Object owner)
	{
		TimImageProxy proxy = null;
		try
		{
			// Calls a no-argument method named proxyName plus Proxy, e.g. the name image gives
			// imageProxy(); any failure returns null.
			Method m = owner.getClass().getMethod(proxyName + "Proxy");
			proxy = (TimImageProxy)m.invoke(owner);
		} catch(Exception ex) {}

		return proxy;
	}

	public void setProxy(TimImageProxy proxy, Object owner)
	{
		// Builds the setter name with the first letter upper-cased, e.g. image gives
		// setImageProxy; the capacity covers set, the name and Proxy.
		StringBuilder name = new StringBuilder(3 + proxyName.length() + 5);
		name.append("set").append(proxyName).append("Proxy");
		name.setCharAt(3, Character.toUpperCase(proxyName.charAt(0)));

		// Lookup or call failures are swallowed, leaving the owner unchanged.
		try
		{
			Method m = owner.getClass().getMethod(name.toString(), TimImageProxy.class);
			m.invoke(owner, proxy);
		} catch(Exception ex) {}
	}

	@Override
	public void onPrepare(HistoryDocument owner)
	{
		Contracts.Versioned doc = (Contracts.Versioned)owner.getOwner();
		TimImageProxy i = getProxy(doc);
		if(i != null)
		{
			// The undo record is pushed before the model is retargeted, so it holds the current
			// proxy.
			if(owner.canSkip())
				owner.removeChange(new SetImageAction().setImage(proxyName, i));
			Dependable model = i.getModel();

			String oldRef = model.getPath();
			// An empty current path is passed as null; the new target is built from the document
			// stamp and the proxy name.
			model.setTarget(owner.buildFileRef(doc.getStamp(), proxyName, (oldRef.length() == 0) ? null : oldRef));

			setProxy(null, (Contracts.Versioned)owner.getOwnerObject());
		}
	}

	@Override
	public boolean canWrite(HistoryDocument owner, DataStream stream)
	{
		// Succeeds only when the base data reads and a non-null name follows.
		return super.canWrite(owner, stream) &&
				((proxyName = stream.getName()) != null);
	}

	@Override
	public void write(HistoryDocument owner, DataStream stream) throws IOException
	{
		super.write(owner, stream);
		stream.writeString(proxyName);
	}

	public String proxyName;
}
