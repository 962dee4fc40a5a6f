/*
 * Declares an empty MapSelectFragment class with no members or behaviour.
 */
package com.nordabex.velvetor.ui.sell;

public class MapSelectFragment {}
