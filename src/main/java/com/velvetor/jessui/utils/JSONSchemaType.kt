package com.velvetor.jessui.utils

/**
 * One case per JSON Schema type name; Integer is kept apart from Number.
 */
enum class JSONSchemaType {
  Null,
  Boolean,
  Array,
  Object,
  Integer,
  Number,
  String
}

/*
- null
- boolean
- array
- object
- integer
- number
- string
*/
