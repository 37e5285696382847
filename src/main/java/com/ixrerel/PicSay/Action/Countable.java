/*
 * Declares a contract for objects that report one integer count.
 */
package com.ixrerel.PicSay.Action;

public interface Countable
{
	int getCount();

}
