/*
 * Keeps a process-wide registry that ties each subscriber to one geoarea id, and notifies the
 * subscribers whose area matches when an ad there needs refreshing. The single instance is created
 * lazily with double-checked locking on a volatile field. The static map is created only by the
 * private constructor, so getInstance must run before addSubscriber or removeSubscriber use it.
 */
package com.nordabex.velvetor.ui.explore;

import com.nordabex.velvetor.model.XTAd;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class ShowcasesOpened
{
	private static volatile ShowcasesOpened mShowcasesOpenedInstance;

	public static Map<shouldRefreshShowcaseAreaFragment, Long> showcasesInMemory;

	public static ShowcasesOpened getInstance()
	{
		ShowcasesOpened currentInstance = mShowcasesOpenedInstance;
		if (currentInstance == null)
		{
			synchronized (ShowcasesOpened.class)
			{
				currentInstance = mShowcasesOpenedInstance;
				if (currentInstance == null)
				{
					mShowcasesOpenedInstance = currentInstance = new ShowcasesOpened();
				}
			}
		}

		return mShowcasesOpenedInstance;
	}

	private ShowcasesOpened()
	{
		if (showcasesInMemory == null)
			showcasesInMemory = new HashMap<>();
	}

	public void removeSubscriber(shouldRefreshShowcaseAreaFragment subscriberFragment)
	{
		if (showcasesInMemory.containsKey(subscriberFragment))
			showcasesInMemory.remove(subscriberFragment);
	}

	public void addSubscriber(shouldRefreshShowcaseAreaFragment subscriberFragment, long geoareaId)
	{
		// Each subscriber maps to a single area; adding it again replaces its previous area id.
		showcasesInMemory.put(subscriberFragment, geoareaId);
	}

	public void checkSubscribersForUpdates(long geoareaId, XTAd xtAd)
	{
		if (showcasesInMemory != null && showcasesInMemory.size()>0)
		{
			Iterator it = showcasesInMemory.entrySet().iterator();
			while (it.hasNext())
			{
				Map.Entry<shouldRefreshShowcaseAreaFragment, Long> pair = (Map.Entry)it.next();
				// Callbacks run while the HashMap is being iterated, so shouldRefreshShowcaseArea
				// must not add or remove subscribers.
				if(pair.getValue().longValue() == geoareaId)
				{
					pair.getKey().shouldRefreshShowcaseArea(xtAd);
				}
			}
		}

	}
}
