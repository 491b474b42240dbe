package com.ralvavex.common.cache;

/** Provide a stack of text styles. */
public class ElementStack
{
	/** Stack's items. */
	private TextStyle[] items = new TextStyle[16];

	/** Stack's size. */
	private int count = 0;

	/** Push the given item on the top of the stack.
	    @param item the item to be pushed */
	public void push(TextStyle item)
	{
		items[count++] = item;
		if (count >= items.length)
		{
			TextStyle[] newItems = new TextStyle[2 * items.length];
			for (int i=0; i<items.length; i++)
				newItems[i] = items[i];
			items = newItems;
		}
	}

	/** Remove the top item of the stack. */
	public void pop()
	{
		count--;
	}

	/** Remove all the items from the stack. */
	public void clear()
	{
		count = 0;
	}

	/** Return the item on the top of the stack but don't remove it.
	    @return the top item */
	public TextStyle top()
	{
		return items[count-1];
	}

	/** Return an item relative to the top of the stack.
	    @param index index relative to the top of the stack
	    @return the item at the given relative index */
	public TextStyle fromTop(int index)
	{
		/* WARNING: may return null */
		return ((count - index - 1) < 0) ? null : items[count-index-1];
	}

	/** Get an item in the stack.
	    @param index position of the item that should be retreived
	    @return the item at specified index */
	public TextStyle get(int index)
	{
		/* WARNING: may return null */
		return (index >= count || index < 0) ? null : items[index];
	}

	/** Return the number of items in the stack.
	    @return number of items in the stack */
	public int size()
	{
		return count;
	}
}
