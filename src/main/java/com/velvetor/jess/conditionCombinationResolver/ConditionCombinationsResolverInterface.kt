/*
 * Declares one method that turns an optional JSON instance into a SchemaInterface.
 */
package com.velvetor.jess.conditionCombinationResolver

import com.velvetor.jess.json.JSONInterface
import com.velvetor.jess.schema.SchemaInterface

interface ConditionCombinationsResolverInterface {
  fun resolve(instance: JSONInterface?): SchemaInterface
}
