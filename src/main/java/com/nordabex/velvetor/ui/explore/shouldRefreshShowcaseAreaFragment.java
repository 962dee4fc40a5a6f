/*
 * Receives the ad that changed in the subscriber's registered area.
 */
package com.nordabex.velvetor.ui.explore;

import com.nordabex.velvetor.model.XTAd;

public interface shouldRefreshShowcaseAreaFragment
{
	void shouldRefreshShowcaseArea(XTAd xtAd);
}
