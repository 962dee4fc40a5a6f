/*
 * Walks a JSON tree depth-first, calling the action on each node before its children with a
 * slash-separated path: the root gets "", object members "/key" and array items "/index", so
 * {"a":[1]} visits "", "/a", "/a/0".
 */
package com.velvetor.jessui.utils

import com.velvetor.jess.json.JSONInterface

fun JSONInterface.iterate(action: (pointer: String, json: JSONInterface) -> Unit) = this.internalIterate(action = action)

fun JSONInterface.internalIterate(pointer: String = "", action: (pointer: String, json: JSONInterface) -> Unit) {
  val obj = this.obj
  action(pointer, this)

  if (obj != null) {
    for (eachLevel in obj) {
      val eachPointer  = "${pointer}/${eachLevel.key}"

      eachLevel.value.internalIterate(eachPointer, action)
    }
  } else {
    val array = this.array
    if (array != null) {
      for ((index, eachLevel) in array.withIndex()) {
        val eachPointer  = "${pointer}/${index}"

        eachLevel.internalIterate(eachPointer, action)
      }
    }
  }
}
