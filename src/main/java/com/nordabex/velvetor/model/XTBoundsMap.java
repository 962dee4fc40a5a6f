/*
 * Groups two LatLng points, topSx and bottomDx, as public fields with no behaviour.
 */
package com.nordabex.velvetor.model;

import com.google.android.gms.maps.model.LatLng;

public class XTBoundsMap {

       public LatLng topSx;
       public LatLng bottomDx;

}
