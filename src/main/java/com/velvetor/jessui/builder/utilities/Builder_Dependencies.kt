/*
 * Decides which properties of a JSON instance to drop because the schema's dependencies for them
 * are not met. getDependencies reads the dependencies object of the sub-schema at a scope.
 * dependenciesExistWithoutErrors tests one key list against an object instance and any reported
 * error pointers. removeUnsatisfiedDependencies combines both, walking nested objects through
 * properties scopes, and parentPointer supplies the scope comparison for errors.
 */
package com.velvetor.jessui.builder.utilities

import com.velvetor.jess.json.JSON
import com.velvetor.jess.json.JSONInterface
import com.velvetor.jess.jsonPointer.AbsoluteJSONPointer
import com.velvetor.jess.refResolver.jsonPointer
import com.velvetor.jessui.builder.Builder
import java.net.URI
import java.util.NoSuchElementException

/**
 * Returns null when no pointer can be built for the scope. A schema without a dependencies object
 * yields an empty map, and a non-array value yields an empty key list.
 */
fun Builder.getDependencies(scope: String): Dependencies? {

    // A scope that is not itself a pointer URI is read as a fragment of the schema's base URL
    // (whose own fragment, as in the fallback "http://localhost#", is dropped first).
    val scopePointer = run {
        val scopePointer = URI(scope).jsonPointer()
        if (scopePointer != null) scopePointer
        else {
            URI("${this.jsonSchema.baseUrl}".substringBefore('#') + "#$scope").jsonPointer()
        }
    } ?: return null

    scopePointer.stringValue ?: return null

    val dependenciesPointer = AbsoluteJSONPointer("/dependencies")
    val dependencies = mutableMapOf<String, Array<String>>()
    this.jsonSchema
        .resolve(scopePointer, this.instance).jsonSchema
        .navigate(dependenciesPointer)?.obj
        ?.forEach { (key, value) ->
            dependencies[key] = value.array?.mapNotNull { it.toString() }?.toTypedArray() ?: arrayOf()
        }

    return dependencies.toMap()
}

/**
 * A list is met only if the instance is an object holding every listed key. When errors and scope
 * are both given, no error pointer may name that key directly under the scope; errors that fail to
 * parse are skipped.
 */
fun dependenciesExistWithoutErrors(
    dependencies: Array<String>,
    errorsScopes: Errors? = null,
    scope: String? = null,
    instance: JSONInterface
): Boolean {
    val obj = instance.obj ?: return false
    dependencies.forEach { dependency ->
        if (!obj.keys.contains(dependency)) {
            return false
        }
        if (errorsScopes != null && scope != null) {
            for (error in errorsScopes) {
                val errorScopePointer = try {
                    URI(error).jsonPointer() ?: continue
                } catch (_: java.lang.Exception) {
                    continue
                }
                val errorName = try {
                    errorScopePointer.stringValue?.split("/")?.last() ?: continue
                } catch (_: NoSuchElementException) {
                    continue
                }
                val scopePointer = try {
                    URI(scope).jsonPointer()
                } catch (_: Exception) {
                    continue
                }
                // An error pointer /properties/city has the parent string "" and the errorName
                // city, so a city dependency fails when the scope's pointer string is also "".
                val parent = errorScopePointer.parentPointer()
                if (parent?.stringValue == scopePointer?.stringValue && dependency == errorName) {
                    return false
                }
            }
        }
    }
    return true
}

/**
 * The scope is passed unchanged here, while the recursive remover prefixes it with #.
 */
fun Builder.getUnsatisfiedDependencies(
    scope: String,
    scopedInstance: JSONInterface,
    errorsScopes: Errors
): Dependencies? {
    return getDependencies(scope)?.filter { !dependenciesExistWithoutErrors(it.value, errorsScopes, scope, scopedInstance) }
}

fun Builder.removeUnsatisfiedDependencies(
    instanceCopy: JSONInterface,
    errorsScopes: Errors?
): JSONInterface {
    return removeUnsatisfiedDependencies(instanceCopy, errorsScopes, "")
}

private fun Builder.removeUnsatisfiedDependencies(
    instanceCopy: JSONInterface,
    errorsScopes: Errors? = null,
    scope: String = ""
): JSONInterface {
    val mutableInstance = instanceCopy.obj?.toMutableMap() ?: return instanceCopy
    if (mutableInstance.isEmpty()) return instanceCopy
    
    val dependencies = getDependencies(scope = scope) ?: return instanceCopy
    
    // Nested objects are pruned first under scope/properties/key; a result that is no longer an
    // object is not written back.
    for ((key, value) in mutableInstance) {
        if (value.obj != null) {
            val subScope = "${scope}/properties/${key}"
            val processed = removeUnsatisfiedDependencies(
                instanceCopy = value,
                errorsScopes = errorsScopes,
                scope = subScope
            )
            if (processed.obj != null) mutableInstance[key] = processed
        }
    }
    
    // After one removal the pass restarts on the reduced map, since dropping a property can break
    // another dependency. For example, with {b: [a], c: [b]} and an instance holding b and c, b
    // goes first and c goes on the restart.
    for ((dependencyName, dependencyKeys) in dependencies) {
        if (dependenciesExistWithoutErrors(dependencyKeys, errorsScopes, "#$scope", instanceCopy)) continue
        if (mutableInstance[dependencyName] == null) continue
        mutableInstance.remove(dependencyName)
        return removeUnsatisfiedDependencies(JSON(mutableInstance), errorsScopes, scope)
    }
    
    return JSON(mutableInstance)
}

/**
 * Drops the last two segments, so "/properties/city" becomes "". Paths with two or fewer segments
 * stay as they are, and the receiver is returned if the rebuilt pointer has no stringValue.
 */
fun AbsoluteJSONPointer.parentPointer(): AbsoluteJSONPointer? {
    return stringValue?.let { 
        val components = it.split("/")
        val path = if (components.size > 2) components.dropLast(2) else components
        val pointer = AbsoluteJSONPointer(path.joinToString("/"))
        if (pointer.stringValue != null) pointer else this
    }
}
