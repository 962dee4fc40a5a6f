/*
 * Builds a nested UISchema map from a JSON schema and the current form instance, keeps that
 * instance in step with user edits, and reports results to a delegate. Each public entry point
 * launches a coroutine that moves its main steps onto one single-thread dispatcher. There
 * commonBuild clears changed values, prunes unmet dependencies, writes event values converted to
 * their schema types, validates, and groups error messages by schema scope. internalBuild then
 * starts a recursion through internalRawBuild and build, which turns each schema type into a
 * layout or control node. Shared state ties the steps together: instance, cachedScopes (the
 * position of each scope in the built tree) and previousBuild, into which nested rebuilds are
 * merged. instancePointerFor maps schema scopes to instance paths and picks oneOf elements by
 * validating them.
 */
package com.velvetor.jessui.builder

import android.content.Context
import android.net.Uri
import android.util.Log
import com.velvetor.jess.Jess
import com.velvetor.jess.json.JNull
import com.velvetor.jess.json.JSON
import com.velvetor.jess.json.JSONInterface
import com.velvetor.jess.json.rawValue
import com.velvetor.jess.jsonPointer.AbsoluteJSONPointer
import com.velvetor.jess.jsonPointer.JSONPointerInterface
import com.velvetor.jess.refResolver.jsonPointer
import com.velvetor.jess.schema.SchemaInterface
import com.velvetor.jess.utils.getFromPointer
import com.velvetor.jess.utils.set
import com.velvetor.jess.validation.ValidationError
import com.velvetor.jessui.R
import com.velvetor.jessui.builder.utilities.BuilderError
import com.velvetor.jessui.builder.utilities.BuilderErrorType
import com.velvetor.jessui.builder.utilities.EnumName
import com.velvetor.jessui.builder.utilities.UISchema
import com.velvetor.jessui.builder.utilities.UISchemaBuilder
import com.velvetor.jessui.builder.utilities.getUnsatisfiedDependencies
import com.velvetor.jessui.builder.utilities.removeUnsatisfiedDependencies
import com.velvetor.jessui.renderer.RendererEventData
import com.velvetor.jessui.utils.JSONSchemaType
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.math.BigDecimal
import java.net.URI
import java.util.concurrent.Executors

/**
 * The [Builder] allows building a UISchema from the JSONSchema passed as a construction parameter.
 *
 * @constructor Create instances of this class with the required configuration
 * @param jsonSchema  The schema used for building the UISchema [SchemaInterface]
 * @param instance  The JSONInterface (wrapped JSONObject) describing an instance against which the schema is validated
 * @param i18n  The translations
 * @property delegate The corresponding BuilderDelegate
 */
class Builder(val jsonSchema: SchemaInterface,
              var instance: JSONInterface? = JSON(mapOf<String, Any?>()),
              val context: Context,
              internal val i18n: JSONObject? = null) {

    /**
     * The corresponding [BuilderDelegateInterface] allows retrieving the build results.
     */
    var delegate: BuilderDelegateInterface? = null

    /**
     * Raw UISchema map from the last successful internalBuild. When build handles a nested first
     * call, it writes the new node into this map at the cached pointer. internalBuild sets it to
     * null when a raw build throws.
     */
    var previousBuild: MutableMap<String, Any?>? = null

    var uiOptions: JSONInterface? = null

    /**
     * Replaces a null instance, or one that holds no JSON object, with an empty object so that
     * later set and remove calls have a map to work on.
     */
    init{
        if(instance?.obj == null)instance = JSON(mapOf<String, Any?>())
    }

    /**
     * Repeats the constructor check before each write, because instance is a public var that
     * callers may set to null between builds.
     */
    private fun initInstance(){
        if(instance?.obj == null)instance = JSON(mapOf<String, Any?>())
    }

    // Builds run one after another on a single thread
    private val executor = Executors.newSingleThreadExecutor()
    /**
     * commonBuild, buildNestedLevel and the submit path all run on this dispatcher, so their reads
     * and writes of instance, cachedScopes and previousBuild do not overlap each other. The
     * per-property async tasks started inside build use GlobalScope's default dispatcher instead.
     */
    private val dispatcher = executor.asCoroutineDispatcher()
    /**
     * Maps a schema scope string to the pointer of its node inside the built UISchema map. build
     * fills it from builder.buildScopes(), internalBuild reads it to find and extract nested
     * nodes, and the delegate receives it with each result.
     */
    private val cachedScopes = mutableMapOf<String, String>()

    /**
     * Removes the instance value at each event path together with the cached UISchema pointer
     * stored under the event's scope.
     */
    private fun deleteValuesForChanges(events: Array<RendererEventData> = arrayOf()){
        // With no events there is nothing to clear, so neither instance nor cachedScopes changes.
        if(events.isEmpty())return

        for (event: RendererEventData in events){
            // The old value is removed before applyChanges writes the new one. An event whose
            // value is null is skipped by applyChanges, so its field stays removed.
            instance?.remove(event.instancePath)
            println("instance: $instance")
            // Without a cached pointer, internalBuild starts the next build of this scope from the
            // root pointer "".
            cachedScopes.remove(event.scope)
        }
    }

    /**
     * Reads "type" directly at the scope in the unresolved schema. Only when it is missing does it
     * resolve the scope against the current instance, for example to follow a reference. The name
     * is capitalized to match the enum, so "integer" becomes Integer. A missing or unknown type
     * makes valueOf throw IllegalArgumentException, and the method returns null.
     */
    private fun getSchemaTypeAt(scope: AbsoluteJSONPointer): JSONSchemaType?{
        val scopeJson: JSONInterface? = jsonSchema.jsonSchema.navigate(scope)
        var typeString = scopeJson?.obj?.get("type")?.string

        if(typeString == null){
            val resolved = jsonSchema.resolve(scope, instance).jsonSchema
            typeString = resolved.obj?.get("type")?.string
        }
        return try {
            JSONSchemaType.valueOf((typeString ?: "").capitalize())
        } catch (err: IllegalArgumentException){
            null
        }
    }

    /**
     * Converts each event value to the type of its schema scope and writes it at the event's
     * instancePath. An event is skipped when its value is null, its scope has no JSON pointer
     * fragment, or its type cannot be read. Array and Object scopes throw a BuilderError that is
     * not caught here and reaches commonBuild's handler.
     */
    fun applyChanges(events: Array<RendererEventData> = arrayOf()){
        if (events.isEmpty())return

        initInstance()
        for (event: RendererEventData in events){
            // These are continue statements, so one bad event does not stop the events after it.
            val eventValue = event.value ?: continue
            val resolverScope = URI(event.scope).jsonPointer() ?: continue
            val value: Any

            val instancePath = event.instancePath
            val type: JSONSchemaType = getSchemaTypeAt(resolverScope) ?: continue

            // In every branch a value that is already a string wins. An Integer field sent as "12"
            // is stored as the string "12", and toInt only runs on non-string values that have no
            // int form.
            value = try {
                when(type) {
                    JSONSchemaType.String -> eventValue.string ?: eventValue.stringify()
                    JSONSchemaType.Integer -> eventValue.string ?: eventValue.int ?: eventValue.stringify().toInt()
                    JSONSchemaType.Number -> eventValue.string ?: getDoubleForInstance(eventValue.stringify())
                    JSONSchemaType.Boolean -> eventValue.string ?: eventValue.stringify().toBoolean()
                    JSONSchemaType.Null -> eventValue.string ?: eventValue.getNull() ?: JNull()
                    JSONSchemaType.Array, JSONSchemaType.Object -> throw BuilderError(
                        BuilderErrorType.CannotAddValueToInstance(event.scope))
                }
            } catch (err: NumberFormatException){
                // A value that cannot be parsed as a number is stored as its stringified text
                // rather than dropped.
                eventValue.stringify()
            }

            // Empty text is not written. Because deleteValuesForChanges already removed the old
            // value, clearing a field leaves the key absent from the instance.
            if(value.toString().isNotEmpty())instance?.set(value, event.instancePath)
        }

    }

    /**
     * Returns an Int when the value has no fractional part and a Double otherwise. "3.0" has
     * remainder 0.0, which strips to an unscaled value of 0, so it returns 3. "2.5" has remainder
     * 0.5, with unscaled value 5, so it returns 2.5. Text that is not a number throws
     * NumberFormatException, which applyChanges catches.
     */
    private fun getDoubleForInstance(value: String): Any {

        val d = BigDecimal(value)
        return if((d.remainder(BigDecimal.ONE).stripTrailingZeros().unscaledValue().toDouble() == 0.0)){
            d.stripTrailingZeros().toInt()
        }else{
            d.toDouble()
        }
    }

    /**
     * Returns at once. The completion runs later on the build thread with commonBuild's result and
     * the instance as it stands after that build.
     */
    fun buildAndSubmit(completion: (err: BuilderError?, instance: JSONInterface?) -> Unit){
        GlobalScope.launch {

            callBuildAndSubmit(completion)
        }
    }

    private suspend fun callBuildAndSubmit(completion:  (err: BuilderError?, instance: JSONInterface?) -> Unit){

        // The completion is called inside withContext, so it runs on the single build thread
        // before the next queued build starts.
        withContext(dispatcher) {
            val error = commonBuild()
            completion(error, instance)
        }

    }

    /**
     * The result is not returned to the caller. Outcomes reach the caller only through the
     * delegate's onBuildUISchema or onFailBuildingUISchema.
     */
    fun build(scope: String = "",
              events: Array<RendererEventData> = arrayOf()){
        GlobalScope.launch {
            callCommonBuild(scope, events)
        }
    }

    /**
     * The callback gets true only when an empty object or array was created because nothing
     * existed at instancePath. It runs when the coroutine ends, even if it threw. This work runs
     * on the single build thread.
     */
    fun buildNestedLevel(scope: String, instancePath: String, cb: ((buildSuccess: Boolean) -> Unit)) {

        // Written inside the coroutine on the build thread and read in the completion handler,
        // which runs after the coroutine body has finished.
        var buildSuccess = false
        GlobalScope.launch(dispatcher) {

            // The scope must be a URI whose fragment is a JSON pointer and whose schema type can
            // be read. Otherwise the coroutine ends with a BuilderError, and the callback still
            // gets false.
            val jsonScope = URI(scope).jsonPointer() ?: throw BuilderError(BuilderErrorType.CannotInferType(scope))
            val type = getSchemaTypeAt(jsonScope) ?: throw BuilderError(BuilderErrorType.CannotInferType(scope))

            val instancePointer = AbsoluteJSONPointer(instancePath)

            initInstance()
            if(type == JSONSchemaType.Object){
                // Existing values, including empty ones, are left untouched. Only a missing path
                // gets a new container, and only then is true reported.
                if(instance?.navigate(instancePointer) == null) {
                    instance?.set(mutableMapOf<String, Any?>(), instancePointer.stringValue!!)
                    buildSuccess = true
                }
            } else if(type == JSONSchemaType.Array) {
                if(instance?.navigate(instancePointer) == null) {
                    instance?.set(arrayOf<Any?>(), instancePointer.stringValue!!)
                    buildSuccess = true
                }
            }

        }.invokeOnCompletion {
            println("buildNestedLevel instance: $instance")
            cb(buildSuccess)
        }
    }

    /**
     * Returns the value of commonBuild after it has run on the build thread. build() does not read
     * this value.
     */
    private suspend fun callCommonBuild(scope: String = "",
                                        events: Array<RendererEventData> = arrayOf()): BuilderError? {

        return withContext(dispatcher) {
            return@withContext commonBuild(scope, events)
        }
    }

    /**
     * Applies the changes to the instance, validates it and builds the UISchema, notifying the delegate
     *
     * @param   scope   A [String] which correspond to the expected scope of the nested uiSchema
     * @param   events  The [Array] of [RendererEventData] corresponding to the changes made to the full schema
     *
     * @return  The validation result, or null when the build failed
     */
    private suspend fun commonBuild(scope: String = "", events: Array<RendererEventData> = arrayOf()): BuilderError? {
        // The order of these steps matters. Old values are removed before dependencies are pruned,
        // and new values are written before validation, so that the errors and the UISchema both
        // describe the updated instance.
        try {

            deleteValuesForChanges(events)
            // The first pruning pass gets no error scopes. The second pass below gets the scopes
            // that failed validation, so dependencies that rely on invalid fields are pruned too.
            instance?.also { instance = removeUnsatisfiedDependencies(it, null) }

            applyChanges(events)

            // An empty instance is not validated, so a new, unfilled form builds with no errors.
            val errors = if(instance == JSON(mapOf<String, Any?>())) mapOf() else validateInstance(instance ?: JSON())

            instance?.also { current ->
                errors.keys.toTypedArray().also {
                    instance = removeUnsatisfiedDependencies(current, it)
                }
            }

            // An empty instance is passed as null, so the resolve and navigate calls during the
            // build do not see an empty object.
            val uiSchemaToBuild: JSONInterface? = if(instance == JSON(mapOf<String, Any?>())) null else instance
            val uiSchema =   internalBuild(uiSchemaToBuild, scope,  errors.keys.toTypedArray())

            delegate?.onBuildUISchema(this, uiSchema, instance ?: JSON(), cachedScopes, errors)

            // Only one error is returned to the caller, and on success the error carries null. The
            // delegate has already received the full map above.
            val myFirstError = if(errors.isEmpty()) null else mapOf(errors.keys.first() to errors.values.first())
            return BuilderError(BuilderErrorType.BuilderValidationError(validationErrors = myFirstError))
        }catch (err: Throwable){
            if (err is IndexOutOfBoundsException) {
                err.printStackTrace()
            }
            // A BuilderError raised anywhere in the build is passed on unchanged. Any other
            // throwable is wrapped as Unknown. Either way the delegate is told, and the method
            // returns null.
            val builderError = err as? BuilderError ?: BuilderError(
                BuilderErrorType.Unknown(
                    error = err))
            err.printStackTrace()
            delegate?.onFailBuildingUISchema(this, builderError)
        }
        return null
    }

    /**
     * Returns {"rules": {}, "uiSchema": node}. Before the build, the starting pointer comes from
     * cachedScopes, with "" meaning the root. After the build, the same lookup uses the pointers
     * that build has just refreshed.
     */
    internal suspend fun internalBuild(instance: JSONInterface? = null,
                                       scope: String = "",
                                       errorsScopes: Array<String>
    ): JSONInterface{

        val uiSchemaPointerStr = cachedScopes[scope] ?: ""

        // A failed raw build sets previousBuild to null, so the next nested call rebuilds without
        // merging, and the error is passed on to the caller.
        val rawResult: MutableMap<String, Any?>? = try {
            // firstCall = true is what allows build to merge a nested result into previousBuild.
            // Calls further down the recursion pass false.
            internalRawBuild(instance, scope, uiSchemaPointerStr, firstCall = true, errorsScopes = errorsScopes)
        } catch (err: Throwable) {
            println("internalRawBuild returned null for scope $scope")
            err.printStackTrace()
            previousBuild = null
            throw err
        }

        previousBuild =  rawResult

        // The scope may point to a nested part of the built UISchema
        val uiSchemaPointer: String? = cachedScopes[scope]
        // For a nested scope that was merged, rawResult is the whole previous tree, so the node
        // for this scope is read back out at its cached pointer. If that pointer is not cached,
        // the whole raw result is used.
        val uiSchemaFromScope: MutableMap<String, Any?>? = if(uiSchemaPointer != null && rawResult != null)
            rawResult.getFromPointer(uiSchemaPointer) else null
        val uiSchema = uiSchemaFromScope ?: rawResult

        println("internalBuild result: $uiSchema")

        return JSON(mapOf(
                "rules" to mapOf<String, Any?>(),
                "uiSchema" to uiSchema
        ))
    }

    /**
     * Returns error messages keyed by a scope URI, with several errors at the same scope collected
     * in order. When the error's schemaResolved path is set, its last segment (the failing
     * keyword) is dropped unless that segment is "required". For example "/properties/age/minimum"
     * becomes "/properties/age". The path is then added to the fragment of the error's scope URI.
     */
    internal fun validateInstance(instance: JSONInterface): MutableMap<String, Array<String>>{

        val resolvedSchema = jsonSchema.resolve(null, instance)
        val errors = resolvedSchema.validate(instance, null)
        val errorsScopes = mutableMapOf<String, Array<String>>()

        for(error: ValidationError in errors){

            val scope: String

            if(error.paths.schemaResolved.isEmpty()){
                scope = error.paths.scope.toString()
            }else{

                val scopeArr = error.paths.schemaResolved.split("/")
                val requiredFieldFound = scopeArr.last() == "required"

                val schemaResolved = (if(requiredFieldFound) scopeArr
                    else scopeArr.dropLast(1)).joinToString("/").run{ if(startsWith("//")) removePrefix("/") else this }

                val uri = Uri.parse(error.paths.scope.toString())

                val builder = uri.buildUpon()
                // When the scope URI has no fragment, the path becomes the whole fragment.
                // Otherwise it is appended to the existing fragment.
                val newFragment = (uri.fragment?.plus(schemaResolved) ?: schemaResolved)
                builder.encodedFragment(newFragment)
                scope = builder.build().toString()
            }
            if(errorsScopes[scope] == null){
                errorsScopes[scope] = arrayOf<String>()
            }

            val cached = errorsScopes[scope]?.toMutableList()
            Log.w("Jess Warning", error.log)
            error.message?.let {
                cached?.add(it)
            } ?: cached?.add(context.resources.getString(R.string.generic_error))

            errorsScopes[scope] = cached!!.toTypedArray()
        }
        return errorsScopes
    }

    /**
     * Resolves the schema at a scope and builds its node. An empty scope means the schema's base
     * URL. If the scope cannot be resolved, or its schema has no "type" or an unknown one, the
     * method throws CannotInferType. Scopes for which isScopeHidden is true throw
     * CannotBuildHiddenScope, and callers check isScopeHidden first to avoid this.
     */
    internal suspend fun internalRawBuild(
        instance: JSONInterface? = null,
        scope: String = "",
        uiSchemaPointer: String,
        requiredFields: List<JSONInterface>? = null,
        firstCall: Boolean = false,
        isMultiValue: Boolean = false,
        errorsScopes: Array<String>): MutableMap<String, Any?>{

        val scopeStr = if(scope.isEmpty()) jsonSchema.baseUrl.toString() else scope
        val pointer = URI(scopeStr).jsonPointer()

        val resolvedSchema: SchemaInterface

        try{
            resolvedSchema = jsonSchema.resolve(pointer, instance)
        }catch (err: Throwable){
            throw BuilderError(
                BuilderErrorType.CannotInferType(scopeStr))
        }

        val obj = resolvedSchema.jsonSchema.obj

        val type = try {
            // A missing "type" gives an NPE from !!, which becomes CannotInferType. A type name
            // that is not in the enum throws IllegalArgumentException, which this catch does not
            // handle.
            JSONSchemaType.valueOf((obj?.get("type")?.string!!).capitalize())
        }catch (err: NullPointerException){
            throw BuilderError(
                BuilderErrorType.CannotInferType(scopeStr))
        }
        if (type.toString().isEmpty()) {
            throw BuilderError(
                BuilderErrorType.CannotInferType(scopeStr))
        }

        // A list passed in by the caller takes precedence. Otherwise the "required" array of the
        // resolved schema at this scope is used.
        val requiredFieldsTmp = requiredFields ?: resolvedSchema.jsonSchema.obj?.get("required")?.array?.toList()
        val request = BuildRequest(type,
            scopeStr,
            uiSchemaPointer,
            resolvedSchema,
            instance,
            requiredFieldsTmp,
            firstCall,
            isMultiValue,
            errorsScopes)

        if (isScopeHidden(request.scope)) {
            throw BuilderError(BuilderErrorType.CannotBuildHiddenScope(scopeStr))
        }

        return build(request)
    }

    /**
     * Builds one UISchema map for a request by its type, recursing into properties and items, then
     * applies the shared keywords. It throws CannotInferType when the schema has no keywords at
     * all. The scope equals the base URL only at the root, and only non-root layouts are marked
     * nested.
     */
    private suspend fun build(request: BuildRequest): MutableMap<String, Any?>{

        val obj = request.schema.jsonSchema.obj

        if(obj == null || obj.isEmpty()){
            throw BuilderError(BuilderErrorType.CannotInferType(request.scope))
        }

        val isRoot = request.scope == request.schema.baseUrl.toString()

        val builder = UISchemaBuilder().setI18n(i18n).setScope(request.scope)

        when(request.type){
            JSONSchemaType.Object -> {

                builder.setType(UISchema.Types.VLayout).setProperties(arrayOf())

                if(!isRoot)builder.setNested(true)

                // Reads the instance value at the object's path, with an empty JSON used when
                // there is none. It is used to check which property dependencies are met.
                val instanceAtScope = instancePointerFor(request.scope, instance)?.let {
                    instance?.navigate(it)
                } ?: JSON()

                val unsatisfiedDependencies = getUnsatisfiedDependencies(
                    request.scope,
                    instanceAtScope,
                    request.errorsScopes
                )

                // Scopes of the properties whose dependencies are not satisfied
                val keysToRemove = unsatisfiedDependencies?.map {
                    val uri = Uri.parse(request.scope)
                    val fragment: String? = uri.fragment?.plus("/properties/${it.key}") ?:
                    "/properties/${it.key}"

                    val builder = uri.buildUpon()
                        .encodedFragment(fragment)
                    builder.build().toString()
                } ?: listOf()

                val propertiesToRemove = mutableListOf<String>()

                // Each property named under not.required has its instance value deleted and is
                // left out of the build. The name must be a string and must map to an instance
                // pointer.
                obj["not"]?.obj?.get("required")?.array?.forEach {
                    val key: String? = it.string

                    val scopeToAppend = "/properties/$key"
                    val pointer = request.scopeByAppending(scopeToAppend)
                    val pointerForInstance = instancePointerFor(pointer, instance)

                    if(key != null && pointerForInstance != null){
                        instance?.remove(pointerForInstance.stringValue!!)
                        propertiesToRemove.add(pointer)

                        println("propertiesToRemove: add $pointer")
                    }
                }

                val properties: MutableMap<String, JSONInterface?>? = obj["properties"]?.obj
                val additionalProperties: MutableMap<String, JSONInterface?>? = obj["additionalProperties"]?.obj

                var propertiesList = mutableListOf<MutableMap<String, Any?>>()


                var targetPropertiesCount: Int = 0
                properties?.let { unwrappedProperties ->
                    // Properties are built concurrently
                    val concurrentTasks = properties.mapNotNull {
                        var order = 0
                        var orderFound = false
                        // The order is the property's position among the declared keys. For keys
                        // [a, b, c], property b gets order 1, which is used by the fallback sort
                        // below.
                        unwrappedProperties.keys.forEachIndexed { index, propertyKey ->
                            if (!orderFound && it.key == propertyKey) {
                                order = index
                                orderFound = true
                            }
                        }

                        val scopeToAppend = "/properties/${it.key}"
                        val pointer = request.scopeByAppending(scopeToAppend)
                        // A hidden property, or one excluded by not.required, starts no task.
                        if(isScopeHidden(pointer) || propertiesToRemove.contains(pointer))
                            return@mapNotNull null

                        GlobalScope.async {

                            buildProperty(pointer,
                                order,
                                it.key,
                                this@Builder,
                                unwrappedProperties,
                                request,
                                propertiesToRemove,
                                keysToRemove,
                                propertiesList)

                        }
                    }
                    concurrentTasks.awaitAll()
                }
                // This counts every declared property, hidden ones included. With three declared
                // properties, additional properties get UI pointers "/properties/3",
                // "/properties/4" and so on after this request's pointer.
                targetPropertiesCount = properties?.count() ?: 0

                additionalProperties?.also {
                    // Additional properties are placed after the declared ones
                    var mutableIndex = targetPropertiesCount

                    // Additional properties are built one after another, one per key of the
                    // additionalProperties object. A hidden key is skipped without using up an
                    // index.
                    it.forEach { (k, _) ->
                        val relativeAdditionalPropertyScope = "/additionalProperties/$k"
                        val pointer = request.scopeByAppending(relativeAdditionalPropertyScope)

                        if(isScopeHidden(pointer)) return@forEach

                        val uiSchemaPointerStr = request.uiSchemaPointer + "/properties/$mutableIndex"

                        val addPropUISchema = internalRawBuild(request.instance, pointer,
                            uiSchemaPointerStr,
                            errorsScopes = request.errorsScopes)
                        propertiesList.add(addPropUISchema)
                        mutableIndex++
                    }


                }

                if(propertiesList.isNotEmpty()){

                    // An order array in the schema takes precedence. Properties are sorted by
                    // where the last segment of their scope appears in that list, and unlisted
                    // names go after the listed ones. sortedBy is stable, so for order ["b", "a"]
                    // and properties a, b, c the result is b, a, c.
                    propertiesList = obj[UISchema.Keys.Order.key]?.array?.let {
                        // Sorts the properties following the names listed in the order keyword
                        val orderProperties = { unordered: MutableList<MutableMap<String, Any?>>, order: Array<JSONInterface> ->
                            val names = order.mapNotNull { name -> name.string }
                            unordered.sortedBy { property ->
                                val name = (property[UISchema.Keys.Scope.key] as? String)?.substringAfterLast("/")
                                names.indexOf(name).let { index -> if (index < 0) names.size else index }
                            }.toMutableList()
                        }
                        orderProperties(propertiesList, it)
                    } ?: run {
                        // Keeps the declaration order of the properties
                        val propertyComparator = Comparator<MutableMap<String, Any?>> { first, second ->
                            ((first[UISchema.Keys.Order.key] as? Int) ?: 0)
                                .compareTo((second[UISchema.Keys.Order.key] as? Int) ?: 0)
                        }
                        // Without an order array, properties are sorted by the order number on
                        // each property map, with a missing number counted as 0.
                        propertiesList.sortedWith(propertyComparator).toMutableList()
                    }

                    builder.setProperties(propertiesList.toTypedArray())
                }
            }
            JSONSchemaType.Array -> {
                // Empty items are set first, so an array with neither an items object nor a tuple
                // still produces a layout with no items.
                builder.setType(UISchema.Types.VLayout).setItems(arrayOf())
                if(!isRoot)builder.setNested(true)
                val items: JSONInterface? = obj["items"]
                val itemsArr = items?.array
                val itemsObj = items?.obj
                val itemsListFinal = mutableListOf<MutableMap<String, Any?>>()
                itemsObj?.also {

                    val scopeToAppend = "/items"
                    val pointer = request.scopeByAppending(scopeToAppend)
                    // With oneOf items, each option that is not hidden gets its own node under
                    // "<pointer>/itemsType/<index>". build is called directly, so the option gets
                    // no required list and is not marked as a first call.
                    itemsObj["oneOf"]?.array?.also { oneOf ->
                        val instancePointer = URI(pointer).jsonPointer()
                        val itemsOneOfTypes = mutableListOf<MutableMap<String, Any?>>()
                        if (instancePointer != null){
                            oneOf.toMutableList().forEachIndexed { index, _ ->

                                val relativeScope = "/items/oneOf/$index"
                                val pointer = request.scopeByAppending(relativeScope)

                                if(isScopeHidden(pointer))return@forEachIndexed

                                val uiSchemaPointerStr = request.uiSchemaPointer + "/itemsType/$index"

                                val targetPointerStr = instancePointer.appending("oneOf/$index")

                                val itemsTypeSchemaResolved = jsonSchema.resolve(targetPointerStr, request.instance)
                                val itemsTypeSchemaObj = itemsTypeSchemaResolved.jsonSchema.obj
                                val itemsTypeType: JSONSchemaType
                                try{
                                    // Any failure here, including a missing type or an unknown
                                    // one, is reported as CannotInferType for the option's scope.
                                    itemsTypeType = JSONSchemaType.valueOf(itemsTypeSchemaObj?.get("type")?.string!!.capitalize())
                                }catch(err: Throwable){
                                    throw BuilderError(BuilderErrorType.CannotInferType(scope = pointer))
                                }

                                val req = BuildRequest(type = itemsTypeType,
                                    scope = pointer,
                                    uiSchemaPointer = uiSchemaPointerStr,
                                    schema = itemsTypeSchemaResolved,
                                    instance = request.instance,
                                    firstCall = false,
                                    errorsScopes = request.errorsScopes)
                                itemsOneOfTypes.add(build(req))
                            }
                            builder.setItemsType(itemsOneOfTypes.toTypedArray())
                        }

                        // Each instance element gets the UISchema of the oneOf option it validates against
                        instancePointerFor(request.scope, instance)?.also { instancePointer ->

                            val arr = instance?.let { instanceJSON ->
                                instanceJSON.navigate(instancePointer)?.array
                            } ?: arrayOf()


                            // Every instance element is checked against every option. Each option
                            // it validates against adds that option's node, marked with the Extra
                            // key, to the items.
                            arr.forEach {
                                oneOf.forEachIndexed { index, _ ->
                                    var relativeScope: String = request.scopeByAppending("/items/oneOf/$index")
                                    val parsedUri = Uri.parse(relativeScope)

                                    val isURL = !parsedUri?.host.isNullOrEmpty()
                                    // When the scope has a host, only its fragment is passed as
                                    // the internal pointer to Jess.getSchema. Otherwise the whole
                                    // scope string is passed.
                                    relativeScope = if(isURL) parsedUri.fragment ?: "" else relativeScope

                                    val resolvedSchema = try{
                                        Jess.getSchema(context,
                                            jsonSchema = jsonSchema.jsonSchema.stringify(),
                                            internalPointer = relativeScope,
                                            locator = jsonSchema.locator,
                                            baseURL = jsonSchema.baseUrl)
                                    } catch(err: Throwable){
                                        println("error in Jess.getSchema:")
                                        err.printStackTrace()
                                        null
                                    }

                                    if(resolvedSchema != null) {
                                        if (resolvedSchema.validate(it, null).isEmpty()) {
                                            // This guard keeps the lookup within the list of
                                            // option nodes built above.
                                            if (itemsOneOfTypes.size > index) {
                                                val oneOfUISchema: MutableMap<String, Any?> = itemsOneOfTypes[index]
                                                oneOfUISchema.set(true, "/${UISchema.Keys.Extra.key}")
                                                itemsListFinal.add(oneOfUISchema)
                                            }
                                        }
                                    }
                                }
                            }
                        }

                    } ?: run {
                        // Without oneOf, the items schema is built once under "<pointer>/items".
                        // isMultiValue is set only when the items have an enum and the array
                        // requires unique items. The enum block at the end of build then makes
                        // such a control a disabled text field.
                        if(!isScopeHidden(pointer)) {

                            val enum = itemsObj["enum"]?.array
                            val uniqueItems = obj["uniqueItems"]?.boolean == true

                            val itemsTypeMap = internalRawBuild(request.instance,
                                pointer,
                                request.uiSchemaPointer + "/items",
                                isMultiValue = enum != null && uniqueItems,
                                errorsScopes = request.errorsScopes)

                            if (enum != null){
                                instancePointerFor(request.scope, instance)?.also { instancePointer ->

                                    instance?.navigate(instancePointer)?.array?.also { instanceArr ->
                                        if (uniqueItems) {
                                            // Enum values already present in the instance are not offered again
                                            val enums = mutableListOf<String>()
                                            val jsonEnum: Array<*>? = itemsTypeMap[UISchema.Keys.Enum.key] as? Array<*>
                                            // Only enum entries that are JSON values holding
                                            // strings are carried over, so non-string enum values
                                            // drop out of the offered list.
                                            jsonEnum?.forEach { (it as? JSON)?.string?.also { it1 -> enums.add(it1) } }

                                            val updatedEnum = mutableListOf<String>()

                                            enums.forEach { enum ->

                                                var isClean = true
                                                for (i in instanceArr.indices) {

                                                    // An instance element that is not a string ends the
                                                    // scan for this enum value, so later matches are not
                                                    // seen.
                                                    val value = instanceArr[i].string ?: break
                                                    if(value == enum){
                                                        isClean = false
                                                        break
                                                    }

                                                }
                                                if (isClean)updatedEnum.add(enum)
                                            }
                                            itemsTypeMap[UISchema.Keys.Enum.key] = updatedEnum.toTypedArray()

                                            for (i in instanceArr.indices) {
                                                itemsTypeMap.set(true, "/${UISchema.Keys.Extra.key}")
                                                itemsListFinal.add(itemsTypeMap)
                                            }
                                        }
                                    }
                                }
                            }
                            // Every other array also shows an entry per instance element, so its
                            // values are there whenever the level is built again.
                            if (enum == null || !uniqueItems) instancePointerFor(request.scope, instance)?.let { instance?.navigate(it)?.array }?.forEach { _ ->
                                itemsTypeMap.set(true, "/${UISchema.Keys.Extra.key}")
                                itemsListFinal.add(itemsTypeMap)
                            }
                            builder.setItemsType(arrayOf(itemsTypeMap))
                        }
                    }

                    builder.setItems(itemsListFinal.toTypedArray())
                } ?: itemsArr?.also { tupleItems ->
                    val instanceArrayCount = instancePointerFor(request.scope, instance)?.let { instance?.navigate(it)?.array }?.count() ?: 0
                    tupleItems.forEachIndexed { index, _ ->

                        val relativeScope = request.scopeByAppending("/items/$index")
                        val uiSchemaPointerStr = request.uiSchemaPointer + "/items/$index"
                        var element: MutableMap<String, Any?> = internalRawBuild(request.instance,
                            relativeScope,
                            uiSchemaPointerStr,
                            errorsScopes = request.errorsScopes)

                        // Items beyond the instance length are shown disabled
                        if (index > 0 && index > instanceArrayCount) {
                            element = UISchemaBuilder().setI18n(i18n).setUISchema(element).setDisabled(true).build()
                        }

                        itemsListFinal.add(element)
                    }

                    val additionalItems: JSONInterface? = obj["additionalItems"]
                    // An additionalItems object becomes the itemsType, and it fills the remaining
                    // instance elements. A two-item tuple with five instance elements adds three
                    // copies of its node.
                    additionalItems?.obj?.also {
                        val relativeScope = request.scopeByAppending("/additionalItems")
                        val uiSchemaPointerStr = request.uiSchemaPointer + "/additionalItems"
                        val addItem = internalRawBuild(request.instance, relativeScope, uiSchemaPointerStr, errorsScopes = request.errorsScopes)
                        builder.setItemsType(arrayOf(addItem))

                        // Instance elements beyond the tuple use the additional items UISchema
                        if(instanceArrayCount > tupleItems.count()) {
                            repeat(instanceArrayCount - tupleItems.count()) {
                                itemsListFinal.add(addItem)
                            }
                        }
                    }

                    // The empty items set earlier are replaced only when at least one entry was
                    // built.
                    if(itemsListFinal.isNotEmpty())builder.setItems(itemsListFinal.toTypedArray())
                }
            }
            JSONSchemaType.Integer -> builder.setType(UISchema.Types.Control).setControl(UISchema.Controls.Integer)
            JSONSchemaType.Number -> builder.setType(UISchema.Types.Control).setControl(UISchema.Controls.Number)
            JSONSchemaType.String -> builder.setType(UISchema.Types.Control).setControl(UISchema.Controls.Text)
            JSONSchemaType.Boolean -> builder.setType(UISchema.Types.Control).setControl(UISchema.Controls.Checkbox)
            // Null types set no layout or control. The keyword handling below still applies to
            // them.
            JSONSchemaType.Null -> {}
        }

        obj["enum"]?.array?.also {
            // Booleans keep their checkbox. Every other type becomes a selector, or a disabled
            // text field when isMultiValue is set.
            if (request.type != JSONSchemaType.Boolean) {
                val enum = mutableListOf<Any>()

                it.forEach { enum.add(it) }
                if (enum.isNotEmpty()) builder.setEnum(enum.toTypedArray())

                // Each display name pairs the raw enum value with its stringified JSON. Entries
                // whose raw value is null are dropped.
                val enumNames = ArrayList(it.mapNotNull { i: JSONInterface ->
                    val raw = i.rawValue
                    val value: EnumName? = when (raw) {
                        else -> raw?.let { EnumName(it, i.stringify()) }
                    }

                    value
                })

                if (!request.isMultiValue) {
                    builder.setControl(UISchema.Controls.Selector)

                } else {
                    builder.setDisabled(true).setControl(UISchema.Controls.Text)
                }
                // Here the order keyword is read as a boolean and passed to setEnumNames. At
                // object level, the same key is read as an array of property names.
                val order = obj[UISchema.Keys.Order.key]?.boolean

                builder.setEnumNames(enumNames.toTypedArray(), order)
            }
        }
        // Runs after the enum block, so a "date", "time" or "date-time" format replaces the
        // selector control. Other formats leave the control as it is.
        obj["format"]?.string?.also{
            when(it){
                "date-time" -> builder.setControl(UISchema.Controls.DateTimeSelector)
                "date" -> builder.setControl(UISchema.Controls.DateSelector)
                "time" -> builder.setControl(UISchema.Controls.TimeSelector)
            }
        }
        obj["readOnly"]?.boolean?.also {
            builder.setReadOnly(it)
        }
        obj["title"]?.string?.also {
            builder.setLabel(it)
        }
        obj["description"]?.string?.also {
            builder.setDescription(it)
        }
        obj["default"]?.let{
            // A default whose raw value is null is not set.
            var default: Any? = it.rawValue

            default?.also {
                builder.setDefault(it)
            }
        }
        obj["placeholder"]?.string?.also{
            builder.setPlaceholder(it)
        }
        obj["uniqueItems"]?.boolean?.also {
            builder.setUniqueItems(it)
        }


        request.requiredFields?.also { requiredFields ->

            requiredFields.forEach {
                // A field is required when the last segment of its scope matches a listed name.
                // For example ".../properties/name" matches "name".
                if (request.scope.split("/").last() == it.string){
                    builder.setRequired(true)
                    return@forEach
                }
            }
        }
        // This must run after the required check above. A required const value is written into the
        // instance at the field's path and the field is disabled. An optional const becomes a
        // selector with a single choice.
        obj["const"]?.let {

            it.rawValue?.also {v ->
                if(builder.isRequired()){
                    instancePointerFor(request.scope, instance)?.also { instancePointer->
                        instance?.set(v, instancePointer.stringValue!!)
                        builder.setDisabled(true)
                    }
                }else{
                    builder.setControl(UISchema.Controls.Selector).setEnum(arrayOf(v))
                }
            }

        }

        // applyOptions runs after every schema keyword has been applied and before the scopes are
        // recorded.
        applyOptions(builder, request.scope)

        // The positions returned by buildScopes are relative to this node. Each is prefixed with
        // this request's UI pointer so that cachedScopes holds positions from the root of the
        // built tree.
        for(index in builder.buildScopes()){
            cachedScopes[index.key] = request.uiSchemaPointer + index.value
        }
        val previousUISchema = this.previousBuild
        val scopePointer = this.cachedScopes[request.scope]

        // On a nested first call the result is merged into the previous build
        return if(isRoot || !request.firstCall || previousUISchema == null || scopePointer == null )builder.build()
        else {
            previousUISchema.set(builder.build(), scopePointer)
            previousUISchema
        }
    }

    // Resolves the instance pointer of a scope, choosing the oneOf branches that the instance elements validate against
    private fun instancePointerFor(scope: String, instance: JSONInterface?): JSONPointerInterface? {

        // Scopes without oneOf map directly to the instance path left after stripping schema
        // keywords.
        val scopeWithoutKeyword = AbsoluteJSONPointer.stripJsonSchemaKeywords(scope)

        if(!scopeWithoutKeyword.contains("oneOf")) return AbsoluteJSONPointer(scopeWithoutKeyword)

        val uri = try {Uri.parse(scope)} catch(e: NullPointerException){
            null
        }
        // finalPointerStr skips each "oneOf" segment and the index after it, so it follows the
        // instance. finalFilteredPointerStr keeps every segment, so it names the option schema
        // that is used for validation.
        var scopeArraySegments = uri?.fragment?.split("/") ?: emptyList()

        if(scopeArraySegments[0] == "")scopeArraySegments = scopeArraySegments.drop(1)

        var finalPointerStr = ""
        var finalFilteredPointerStr = ""

        for(index in scopeArraySegments.indices){

            val item: String? = scopeArraySegments[index]

            finalFilteredPointerStr += "/$item"
            finalPointerStr = if((index == 0 || (index > 0 && scopeArraySegments[index - 1] != "oneOf")) && item != "oneOf") "$finalPointerStr/${item}" else finalPointerStr


            // Right after an oneOf index, the instance is read at the path built so far. An empty
            // array appends "/0". Otherwise the index of the first element that validates against
            // the option is appended. For "/properties/list/items/oneOf/1", with element 2 matching,
            // the path grows from "/properties/list/items" to "/properties/list/items/2".
            if(index > 0 && scopeArraySegments[index - 1] == "oneOf"){
                val finalPointerStrToNavigate = AbsoluteJSONPointer.stripJsonSchemaKeywords(finalPointerStr)

                val pointer = AbsoluteJSONPointer(finalPointerStrToNavigate)
                val validObjectOrder: Array<JSONInterface>? = instance?.navigate(pointer)?.array
                // When the instance has no array at this path, or no element validates against the
                // option, nothing is appended, and the path continues without an element index.
                if(pointer.stringValue != null && validObjectOrder != null){
                    if(validObjectOrder.isEmpty())
                        finalPointerStr += "/0"
                    else {
                        val optionSchema = Jess.getSchema(context,
                                jsonSchema = jsonSchema.jsonSchema.stringify(),
                                internalPointer = finalFilteredPointerStr,
                                locator = jsonSchema.locator,
                                baseURL = jsonSchema.baseUrl)
                        val matchIndex = validObjectOrder.indexOfFirst { optionSchema.validate(it, null).isEmpty() }
                        if (matchIndex >= 0) finalPointerStr += "/$matchIndex"
                    }
                }
            }
        }

        val path = AbsoluteJSONPointer.stripJsonSchemaKeywords(finalPointerStr)

        // Returns null when the stripped path does not form a valid pointer.
        return if(AbsoluteJSONPointer(path).stringValue == null) null else AbsoluteJSONPointer(path)
    }

    /**
     * Removes the instance value at the scope's path only when it is an empty object or an empty
     * array. For example {} and [] are removed, while [1], {"a": 1} and scalar values stay.
     */
    fun removeEmptyInstance(scope: String){
        val instancePointer = instancePointerFor(scope, instance)
        instancePointer?.also {

            it.stringValue?.also { pointer ->
                instance?.navigate(AbsoluteJSONPointer(pointer))?.also {

                    val obj  = it.obj
                    if(obj != null && obj.isEmpty()){
                        instance?.remove(pointer)
                        return
                    } else {
                        val arr = it.array
                        if (arr != null && arr.isEmpty()) {
                            instance?.remove(pointer)
                        }
                    }
                }
            }
        }
        println("removeEmptyInstance instance: $instance")
    }
}
