/*
 * Builds one UI schema node as a mutable map whose keys come from UISchema.Keys, through chained
 * setters that each return the same builder. Labels, descriptions, placeholders and enum names are
 * looked up as keys in the optional i18n object, so setI18n must come before those setters to take
 * effect. The properties, items and itemsType setters also record each child's scope string in a
 * scope-to-pointer map, such as "/items/2". build and buildScopes hand back these two maps
 * themselves, so later setter calls still change what a caller already holds.
 */
package com.velvetor.jessui.builder.utilities

import com.velvetor.jess.json.JSON

import org.json.JSONException
import org.json.JSONObject

class UISchemaBuilder {
  internal var i18n: JSONObject? = null
  internal val uiSchema = mutableMapOf<String, Any?>()
  /**
   * Entries are only added here, so pointers from earlier calls stay until clear or
   * setType(Control) empties the map.
   */
  private var scopeToPointer = mutableMapOf<String, String>()

  private val here = this.javaClass.simpleName

  fun setI18n(i18n: JSONObject?): UISchemaBuilder {
    this.i18n = i18n
    return this
  }

  fun getI18n(): JSONObject? {
    return this.i18n
  }

  fun setScope(scope: String): UISchemaBuilder {
    uiSchema[UISchema.Keys.Scope.key] = scope
    return this
  }

  fun setType(type: UISchema.Types): UISchemaBuilder {
    // A Control node holds no children, so every child key and every recorded scope pointer is
    // dropped.
    if (type == UISchema.Types.Control) {
      uiSchema.remove(UISchema.Keys.Items.key)
      uiSchema.remove(UISchema.Keys.ItemsType.key)
      uiSchema.remove(UISchema.Keys.Properties.key)
      uiSchema.remove(UISchema.Keys.Nested.key)
      uiSchema.remove(UISchema.Keys.UniqueItems.key)
      scopeToPointer.clear()
    }
    uiSchema[UISchema.Keys.Type.key] = type.type
    return this
  }

  fun setControl(control: UISchema.Controls): UISchemaBuilder {
    uiSchema[UISchema.Keys.Control.key] = control.type
    return this
  }

  fun setEnum(enum: Array<Any>): UISchemaBuilder {
    uiSchema.remove(UISchema.Keys.Enum.key)
    uiSchema[UISchema.Keys.Enum.key] = enum
    return this
  }

  fun setEnumNames(enumNames: Array<EnumName>, order: Boolean?): UISchemaBuilder {
    // A null order means the enum names are sorted.
    val shouldReorder = order ?: true
    val enumNameMap =
        enumNames.map {
          // getString throws JSONException when the key is missing, so the raw value is kept; with
          // no i18n the raw value is used as well.
          val value = try {
            this.i18n?.getString(it.value) ?: it.value
          } catch (e: JSONException) { it.value }
          mapOf(
              "key" to it.key,
              "value" to value
          )
        }
    uiSchema[UISchema.Keys.EnumNames.key] = if (shouldReorder)
      // Sorting uses the translated text, so names translated to "b" and "a" come out as "a", "b".
      enumNameMap.sortedBy { "${it["value"]}" }.toTypedArray()
    else enumNameMap.toTypedArray()

    if (shouldReorder) {
      // Reorder...
      // Order the enumNames, then order the enum to be in the same order...
      @Suppress("UNCHECKED_CAST")
      val orderedEnum:Array<Any> = mutableListOf<Any>().apply { (uiSchema[UISchema.Keys.EnumNames.key] as? Array<Map<String, String>>)?.map { (it as? Map<String, String>)?.values?.first()?.let { v ->
        add(JSON(v))
      } } }.toTypedArray()
      // mapOf keeps insertion order, so the first value of each map is its "key" entry; each is
      // wrapped in JSON, which puts the enum in the same order as the sorted names, and an empty
      // result leaves the enum unchanged.
      if (orderedEnum.isNotEmpty()) setEnum(orderedEnum)
    }

    return this
  }

  fun setProperties(properties: Array<out Map<String, Any?>>): UISchemaBuilder {
    uiSchema[UISchema.Keys.Properties.key] = properties
    // Properties cannot sit alongside items or uniqueItems, while setItemsType removes only
    // properties.
    uiSchema.remove(UISchema.Keys.Items.key)
    uiSchema.remove(UISchema.Keys.UniqueItems.key)
    // A child without a String scope gets no pointer, but its index still counts, so the next
    // child may get "/properties/1".
    properties.forEachIndexed { index, it ->
      (it[UISchema.Keys.Scope.key] as? String)?.let { scope ->
        scopeToPointer[scope] = "/properties/$index"
      }
    }
    return this
  }

  fun setItemsType(itemsType: Array<out Map<String, Any?>>): UISchemaBuilder {
    uiSchema[UISchema.Keys.ItemsType.key] = itemsType
    uiSchema.remove(UISchema.Keys.Properties.key)
    itemsType.forEachIndexed { index, it ->
      (it[UISchema.Keys.Scope.key] as? String)?.let { scope ->
        scopeToPointer[scope] = "/itemsType/$index"
      }
    }
    return this
  }

  fun setItems(items: Array<out Map<String, Any?>>): UISchemaBuilder {
    uiSchema[UISchema.Keys.Items.key] = items
    uiSchema.remove(UISchema.Keys.Properties.key)

    items.forEachIndexed { index, it ->
      (it[UISchema.Keys.Scope.key] as? String)?.let { scope ->
        scopeToPointer[scope] = "/items/$index"
      }
    }
    return this
  }

  fun setDescription(description: String): UISchemaBuilder {
    // Falls back to the given text when there is no i18n or the text has no translation.
    var _description: String = description
    try {
      this.i18n?.getString(description)?.let {
        _description = it
      }
    } catch (e: JSONException) {
      // No translation: keep the text as given
    }

    uiSchema[UISchema.Keys.Description.key] = _description
    return this
  }

  fun setLabel(label: String): UISchemaBuilder {
    var _label: String = label
    try {
      this.i18n?.getString(label)?.let {
        _label = it
      }
    } catch (e: JSONException) {
      // No translation: keep the text as given
    }

    uiSchema[UISchema.Keys.Label.key] = _label
    return this
  }

  fun setDefault(default: Any): UISchemaBuilder {
    uiSchema[UISchema.Keys.Default.key] = default
    return this
  }

  fun setNested(nested: Boolean): UISchemaBuilder {
    // Like the other Boolean setters, only true is stored and false removes the key.
    if (nested) uiSchema[UISchema.Keys.Nested.key] = nested
    else uiSchema.remove(UISchema.Keys.Nested.key)
    return this
  }

  fun setReadOnly(readOnly: Boolean): UISchemaBuilder {
    if (readOnly) uiSchema[UISchema.Keys.ReadOnly.key] = readOnly
    else uiSchema.remove(UISchema.Keys.ReadOnly.key)
    return this
  }

  fun setUniqueItems(uniqueItems: Boolean): UISchemaBuilder {
    if (uniqueItems) uiSchema[UISchema.Keys.UniqueItems.key] = uniqueItems
    else uiSchema.remove(UISchema.Keys.UniqueItems.key)
    return this
  }

  fun setDisabled(disabled: Boolean): UISchemaBuilder {
    if (disabled) uiSchema[UISchema.Keys.Disabled.key] = disabled
    else uiSchema.remove(UISchema.Keys.Disabled.key)
    return this
  }

  fun setRequired(required: Boolean): UISchemaBuilder {
    if (required) uiSchema[UISchema.Keys.Required.key] = required
    else uiSchema.remove(UISchema.Keys.Required.key)
    return this
  }

  @Throws(JSONException::class)
  fun setPlaceholder(placeholder: String): UISchemaBuilder {
    var _placeholder: String = placeholder

    // Unlike label and description, a missing translation here is not caught, and the
    // JSONException reaches the caller.
    this.i18n?.getString(placeholder)?.let {
      _placeholder = it
    }

    uiSchema[UISchema.Keys.Placeholder.key] = _placeholder
    return this
  }

  fun setUISchema(uiSchema: Map<String, Any?>): UISchemaBuilder {
    // Replaces every entry, but scope pointers already recorded are kept.
    this.uiSchema.clear()
    this.uiSchema.putAll(uiSchema)
    // Both lookups read the argument, not this map, so when both keys are present setProperties
    // runs last and removes items. Values that are lists instead of arrays fail the cast and get
    // no pointers.
    uiSchema[UISchema.Keys.Items.key]?.let { (it as? Array<Map<String, Any>>)?.let { setItems(it) } }
    uiSchema[UISchema.Keys.Properties.key]?.let { (it as? Array<Map<String, Any>>)?.let { setProperties(it) } }
    return this
  }

  /**
   * Only a stored Boolean true counts as required, and a missing key counts as false.
   */
  fun isRequired() = uiSchema.get(UISchema.Keys.Required.key) == true

  fun clear() {
    uiSchema.clear()
    scopeToPointer.clear()
  }

  fun buildScopes(): Map<String, String> = scopeToPointer

  fun build(): MutableMap<String, Any?> = uiSchema
}
