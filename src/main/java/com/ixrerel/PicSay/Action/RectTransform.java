/*
 * Contract mapping one CGRect to another; stroke and canvas actions implement it.
 */
package com.ixrerel.PicSay.Action;

import IxraRio.CGRect;

public interface RectTransform
{
	CGRect transform(final CGRect in);
}
