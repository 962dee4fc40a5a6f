/*
 * Contract for resolving a location string to parsed JSON, or null.
 */
package com.velvetor.jess.locator

import com.velvetor.jess.json.JSONInterface

interface LocatorInterface {
    abstract fun fetch(location: String): JSONInterface?
}
