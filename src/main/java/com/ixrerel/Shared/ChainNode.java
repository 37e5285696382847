/*
 * Chains one layout item to the next: attachAt sizes this node and links the target, then enter
 * and exit propagate along the link, entering this node before its successor and exiting in the
 * reverse order.
 */
package com.ixrerel.Shared;

public class ChainNode extends LayoutItem
{
	public LayoutItem next;
	
	//------------------------------------------------------------------------------------------------
	public LayoutItem attachAt( float width, float height, LayoutItem target )
	{
		ChainNode group = this;

		// A null from setSize rejects the attachment, and next and flags stay unchanged.
		if( setSize( width, height ) == null )
			group = null;
		else
		{
			next = target;
			flags = target.flags;
		}
		
		return group;
	}
	
	//------------------------------------------------------------------------------------------------
	@Override
	public void enter()
	{
		super.enter();
		next.enter();
	}

	//------------------------------------------------------------------------------------------------
	@Override
	public void exit()
	{
		next.exit();
		super.exit();
	}
	
	//------------------------------------------------------------------------------------------------
	public LayoutItem getNext()
	{
		return next;
	}
}
