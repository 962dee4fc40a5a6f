/*
 * Mutable box for any value, which update replaces in place.
 */
package com.velvetor.jessui.utils

data class InOut(var value: Any)

fun InOut.update(data: Any) {
  this.value = data
}
