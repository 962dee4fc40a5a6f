/*
 * Pairs a constraint with an instance as one data-class value.
 */
package com.velvetor.jess.validation

import com.velvetor.jess.json.JSONInterface

data class ConstraintInstanceTuple(val constraint: JSONInterface, val instance: JSONInterface)
