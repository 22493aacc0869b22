/*
 * Back-navigation history for menu pages. update replaces the current element and, when asked,
 * first pushes the old current onto the stack with the page number passed in. pop makes the most
 * recently pushed element current again. The current element sits outside the stack, so canGoBack
 * and size count only earlier pages.
 */
package com.symerex.client.tv.business.locals;

import com.symerex.common.locals.bo.BoTopMenuElement;
import com.symerex.common.utils.IPopulator;

import java.util.Stack;

public class PageCallStack
{
	Stack<Element> stack = new Stack<Element>();
	Element current = null;

	public boolean canGoBack()
	{
		return stack.size() > 0;
	}

	public int size()
	{
		return stack.size();
	}

	public void update(boolean updateStack, BoTopMenuElement element, IPopulator populator, int page)
	{

		if (updateStack && current != null)
		{
			stack.push(new Element(current.menuElement, current.populator, page));
		}

		// The new current always starts at page 0; the page argument is stored with the element
		// being left.
		current = new Element(element, populator, 0);

	}

	public Element pop()
	{
		if (stack.size() > 0)
		{
			current = stack.pop();
		}
		// On an empty stack the current element comes back unchanged, so repeated pops at the root
		// keep returning the same element.
		return current;
	}

	public void clear()
	{
		// Only the history is emptied; the current element is kept.
		stack.clear();
	}

	public Stack<Element> getStack()
	{
		return stack;
	}

	public void setStack(Stack<Element> stack)
	{
		this.stack = stack;
	}

	public Element getCurrent()
	{
		return current;
	}

	public void setCurrent(Element current)
	{
		this.current = current;
	}

	public static class Element
	{
		public final BoTopMenuElement menuElement;
		public final IPopulator populator;
		public final Object[] cached;
		public final int first;

		public Element(BoTopMenuElement menuElement, IPopulator populator, int loadPage)
		{
			this(menuElement, populator, loadPage, null);
		}

		public Element(BoTopMenuElement menuElement, IPopulator populator, int loadPage, Object[] cached)
		{
			this.menuElement = menuElement;
			this.populator = populator;
			this.cached = cached;
			this.first = loadPage;
		}
	}

}
