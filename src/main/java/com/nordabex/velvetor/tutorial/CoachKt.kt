/*
 * Names the shared preferences file in which Coach records which tutorials were shown.
 */
package com.nordabex.velvetor.tutorial

const val COACH_SHARED_PREFERENCE_KEY = "xt_coach"
