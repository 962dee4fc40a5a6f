/*
 * Holds one delivery method as a code, name, description and optional image, read from and written
 * to JSONObject, and gives its code and name to a picker as id and label. Built from an empty
 * JSONObject it has empty strings and no flags set, which is the blank first entry other code puts
 * in front of delivery lists.
 */
package com.nordabex.velvetor.model

import org.json.JSONException
import org.json.JSONObject

class DeliveryMethod() : JSONable<DeliveryMethod>, PickerInterface {

    enum class DeliveryMethodState {
        HD, SH
    }

    lateinit var code : String
    lateinit var name : String
    lateinit var description: String

    var image : JSONObject? = null
    var isDefault : Boolean = false
    var isAddressRequired : Boolean? = null

    constructor(json : JSONObject) : this() { fromJSON(json) }
    /**
     * Only code is set here, so name and description must be assigned before toJSON or getValue
     * read them.
     */
    constructor(code : String) : this() { this.code = code }
    constructor(code : String, name : String, description : String, image : JSONObject? = null) : this() {
        this.code = code
        this.name = name
        this.description = description
        this.image = image
    }

    override fun toJSON(): JSONObject {
        val obj = JSONObject()
        try {
            obj.put("code", code)
            obj.put("image", image)
            obj.put("name", name)
            obj.put("description", description)
            // The key is written only when the flag is known; after fromJSON it is always known.
            isAddressRequired?.let { obj.put("is_address_required", if (it) 1 else 0) }
        }catch (e : JSONException){
            e.printStackTrace()
        }
        return obj
    }

    override fun fromJSON(json : JSONObject)  {
        this.code = json.optString("code")
        this.name = json.optString("name")
        this.description = json.optString("description")
        this.image = json.optJSONObject("image")
        // Flags arrive as integers and only 1 counts as true, so a missing key reads as 0 and
        // gives false.
        this.isDefault = json.optInt("is_default") == 1
        this.isAddressRequired = json.optInt("is_address_required") == 1
    }

    override fun getId(): String {
        return code
    }

    override fun getValue(): String {
        return name
    }
}
