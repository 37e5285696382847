/*
 * Contract for objects exposing one LayoutItem; stroke and canvas actions test for it before
 * syncing versions.
 */
package com.ixrerel.PicSay.Action;

import com.ixrerel.Shared.LayoutItem;

public interface ProxyHolder
{
	LayoutItem getProxy();
	
}
