/*
 * Validates a JSON instance against a draft-7 schema by walking the schema's keywords recursively.
 * The public validate and validateAsync build a ValidationPaths whose scope comes from the
 * schema's base URL, then hand off to the internal validate. That method handles boolean and
 * non-object schemas, adopts an absolute $id as scope, follows $ref through RefResolver07, and
 * otherwise runs each keyword present in the table from getMap, concatenating their error arrays.
 * Each keyword handler receives the context, instance, keyword value, enclosing schema, whole
 * document and paths, so it can recurse back into validation.
 */
package com.velvetor.jess.validation

import android.content.Context
import com.velvetor.jess.json.JSONInterface
import com.velvetor.jess.refResolver.RefResolver07
import com.velvetor.jess.schema.SchemaFactory
import com.velvetor.jess.schema.SchemaInterface
import java.net.MalformedURLException
import java.net.URL
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlinx.coroutines.ExecutorCoroutineDispatcher
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.launch

/**
 * draft7 validator class for checking if an instance matches the meta specified by the schema
 */
class Validator07(internal val context: Context) : ValidatorInterface {

    /**
     * Held in the companion so that every Validator07 instance in the process submits work to the
     * same queue; a second validator does not get a thread of its own.
     */
    private companion object {
        /**
         * A single worker thread, shared by all validators, runs async validations one at a time,
         * in the order they were submitted.
         */
        private val executorService: ExecutorService = Executors.newFixedThreadPool(1)
        /**
         * Wraps the one-thread executor so validateAsync can launch coroutines on it.
         */
        private val coroutineDispatcher: ExecutorCoroutineDispatcher = executorService.asCoroutineDispatcher()
    }

    /**
     * Each validator owns its own resolver, built from the same Context; only the $ref branch of
     * the internal validate uses it.
     */
    private val refResolver = RefResolver07(context)

    /**
     * Passing null builds fresh paths; passing existing paths continues from them as given,
     * including their scope.
     */
    override fun validate(
        instance: JSONInterface,
        jsonSchema: SchemaInterface,
        paths: ValidationPaths?
    ): Array<ValidationError> {

        val actualPaths = paths ?: ValidationPaths().apply {
            // A schema without a base URL keeps the default scope of a new ValidationPaths.
            scope = jsonSchema.baseUrl ?: scope
        }

        // Splits the schema into the section to check and the full document, so that local
        // references can be looked up from the root.
        return validate(instance, jsonSchema.jsonSchema, jsonSchema.rootJSONSchema, actualPaths)
    }

    /**
     * Returns at once; the caller gets no handle to cancel or await the work, and results arrive
     * only through completion.
     */
    override fun validateAsync(
        instance: JSONInterface,
        jsonSchema: SchemaInterface,
        completion: (errors: Array<ValidationError>) -> Unit
    ) {
        // GlobalScope ties the job to no lifecycle, so it keeps running after the caller is gone,
        // and completion is invoked on the shared worker thread, not on the caller's thread.
        GlobalScope.launch(coroutineDispatcher) {

            // Unlike validate, the async form takes no paths argument and always starts from fresh
            // paths.
            val actualPaths = ValidationPaths().apply {
                scope = jsonSchema.baseUrl ?: scope
            }

            completion(validate(
                instance, jsonSchema.jsonSchema, jsonSchema.rootJSONSchema, actualPaths
            ))
        }
    }

    /**
     * @param[instance] The instance to be validated against.
     * @param[jsonSchema] A section of the JSON schema against which the instance should be validated.
     * @param[completeJsonSchema] The complete JSON schema document from which the jsonSchema section is taken.
     * This param is required for resolving local references (e.g. "#/definitions/myDef").
     * @param[paths] requires for tracking your current location within the JSON documents.
     *
     * @return an empty [Array] if validation passed, else an [Array] of [ValidationError] if validation failed
     */
    internal fun validate(instance: JSONInterface, jsonSchema: JSONInterface, completeJsonSchema: JSONInterface, paths: ValidationPaths): Array<ValidationError> {
        // Stays empty; it is the passing result returned by several branches below.
        var errors: Array<ValidationError> = arrayOf()

        var _jsonSchema = jsonSchema
        // Starts as the caller's paths and is replaced below when an $id is adopted, so later
        // steps use _paths, while the boolean and invalid-schema errors still report the original
        // paths.
        var _paths = paths

        // boolean schema
        if (_jsonSchema.getBoolean() != null) {
            // true accepts any instance and false rejects every instance with one error at the
            // current location; no keywords are examined for a boolean schema.
            return if (_jsonSchema.getBoolean()!!) {
                errors
            } else {
                arrayOf(ValidationError(message = "falsy schema", paths = paths))
            }
        }

        // A schema that is neither a boolean nor an object, such as a number or an array, yields
        // one "invalid schema" error rather than an exception.
        if (_jsonSchema.getObj() == null) {
            return arrayOf(ValidationError(message = "invalid schema", paths = paths))
        }

        val id = _jsonSchema.getObj()!!["\$id"]?.getString()
        // Scope is taken from $id only while it still equals the fallback base URI; once it
        // differs, for example because a base URL was given, $id values are ignored.
        val noLocalScopeDefinedYet = paths.scope == SchemaFactory.fallBackBaseURI

        id?.let {
            if (noLocalScopeDefinedYet) {
                // java.net.URL rejects strings without a known protocol, so a relative $id such as
                // a bare fragment or file name throws here and is skipped, leaving the scope as it
                // was.
                try {
                    //verify it is a valid URL
                    URL(it)
                    _paths = paths.appendingScope(it)
                } catch (ex: MalformedURLException) {
                }
            }
        }

        // If the schema holds a reference, resolve it and validate against the referenced schema.
        if (_jsonSchema.getObj()!!["\$ref"]?.getString() != null) {
            // $ref returns early, so every sibling keyword in the same schema object is skipped.
            // The referenced schema is validated with the scope in effect here, and an
            // IllegalStateException from either resolving or validating becomes one "schema not
            // resolved" error, while other exceptions propagate.
            return try {
                // The non-null assertions hold because the condition above already read a string
                // from the same key.
                val ref = _jsonSchema.getObj()!!["\$ref"]!!.getString()!!
                refResolver.resolve(
                    ref,
                    completeJsonSchema,
                    _paths.scope
                ).validate(instance, _paths)
            } catch (ex: IllegalStateException) {
                arrayOf(
                    ValidationError(
                        message = "schema not resolved",
                        paths = _paths
                    )
                )
            }
        }

        // "if" keeps the current path, every other keyword appends its own name
        val errorList = getMap().mapNotNull { (key, validation) ->
            _jsonSchema.getObj()!![key]?.let { value ->
                validation(
                    context, instance, value, _jsonSchema, completeJsonSchema,
                    if (key == "if") _paths else _paths.appending(null, key)
                )
            }
        }

        // Keywords absent from the schema add nothing, so a schema object with no known keywords
        // passes. Example: for a schema with "type" and "minLength", if type returns one error and
        // minLength returns none, errorList holds two arrays and the result has one error.
        return if (errorList.isEmpty()) errors else errorList.reduce { acc, next -> acc + next }
    }

    /**
     * Builds a new table on every call, and validate calls it once per schema object it visits.
     * mapOf keeps insertion order, so handlers run, and their errors appear, in this listed order
     * rather than in the order the keys appear in the schema.
     */
    override fun getMap(): Map<String, (Context, JSONInterface, JSONInterface, JSONInterface, JSONInterface, ValidationPaths) -> Array<ValidationError>> {
        // Only these 31 keys are dispatched; others such as definitions, $schema, then or else
        // have no entry, so they are reached, if at all, only by handlers that receive the
        // enclosing schema object.
        return mapOf(
            "type" to { ctx, instance, value, jsonSchema, completeJsonSchema, paths ->
                type(ctx, instance, value, jsonSchema, completeJsonSchema, paths)
            },
            // "string" type
            "minLength" to { ctx, instance, value, jsonSchema, completeJsonSchema, paths ->
                stringMinLength(ctx, instance, value, jsonSchema, completeJsonSchema, paths)
            },
            "maxLength" to { ctx, instance, value, jsonSchema, completeJsonSchema, paths ->
                stringMaxLength(ctx, instance, value, jsonSchema, completeJsonSchema, paths)
            },
            "format" to { ctx, instance, value, jsonSchema, completeJsonSchema, paths ->
                stringFormat(ctx, instance, value, jsonSchema, completeJsonSchema, paths)
            },
            "pattern" to { ctx, instance, value, jsonSchema, completeJsonSchema, paths ->
                stringPattern(ctx, instance, value, jsonSchema, completeJsonSchema, paths)
            },
            // "numeric" type
            "multipleOf" to { ctx, instance, value, jsonSchema, completeJsonSchema, paths ->
                numericMultipleOf(ctx, instance, value, jsonSchema, completeJsonSchema, paths)
            },
            "minimum" to { ctx, instance, value, jsonSchema, completeJsonSchema, paths ->
                numericMinimum(ctx, instance, value, jsonSchema, completeJsonSchema, paths)
            },
            "exclusiveMinimum" to { ctx, instance, value, jsonSchema, completeJsonSchema, paths ->
                numericExclusiveMinimum(ctx, instance, value, jsonSchema, completeJsonSchema, paths)
            },
            "maximum" to { ctx, instance, value, jsonSchema, completeJsonSchema, paths ->
                numericMaximum(ctx, instance, value, jsonSchema, completeJsonSchema, paths)
            },
            "exclusiveMaximum" to { ctx, instance, value, jsonSchema, completeJsonSchema, paths ->
                numericExclusiveMaximum(ctx, instance, value, jsonSchema, completeJsonSchema, paths)
            },
            // "object" type
            "properties" to { ctx, instance, value, jsonSchema, completeJsonSchema, paths ->
                objectProperties(ctx, instance, value, jsonSchema, completeJsonSchema, paths)
            },
            "additionalProperties" to { ctx, instance, value, jsonSchema, completeJsonSchema, paths ->
                objectAdditionalProperties(ctx, instance, value, jsonSchema, completeJsonSchema, paths)
            },
            "required" to { ctx, instance, value, jsonSchema, completeJsonSchema, paths ->
                objectRequired(ctx, instance, value, jsonSchema, completeJsonSchema, paths)
            },
            "propertyNames" to { ctx, instance, value, jsonSchema, completeJsonSchema, paths ->
                objectPropertyNames(ctx, instance, value, jsonSchema, completeJsonSchema, paths)
            },
            "minProperties" to { ctx, instance, value, jsonSchema, completeJsonSchema, paths ->
                objectMinProperties(ctx, instance, value, jsonSchema, completeJsonSchema, paths)
            },
            "maxProperties" to { ctx, instance, value, jsonSchema, completeJsonSchema, paths ->
                objectMaxProperties(ctx, instance, value, jsonSchema, completeJsonSchema, paths)
            },
            "dependencies" to { ctx, instance, value, jsonSchema, completeJsonSchema, paths ->
                objectDependencies(ctx, instance, value, jsonSchema, completeJsonSchema, paths)
            },
            "patternProperties" to { ctx, instance, value, jsonSchema, completeJsonSchema, paths ->
                objectPatternProperties(ctx, instance, value, jsonSchema, completeJsonSchema, paths)
            },
            // "array" types
            "items" to { ctx, instance, value, jsonSchema, completeJsonSchema, paths ->
                arrayItems(ctx, instance, value, jsonSchema, completeJsonSchema, paths)
            },
            "additionalItems" to { ctx, instance, value, jsonSchema, completeJsonSchema, paths ->
                arrayAdditionalItems(ctx, instance, value, jsonSchema, completeJsonSchema, paths)
            },
            "contains" to { ctx, instance, value, jsonSchema, completeJsonSchema, paths ->
                arrayContains(ctx, instance, value, jsonSchema, completeJsonSchema, paths)
            },
            "minItems" to { ctx, instance, value, jsonSchema, completeJsonSchema, paths ->
                arrayMinItems(ctx, instance, value, jsonSchema, completeJsonSchema, paths)
            },
            "maxItems" to { ctx, instance, value, jsonSchema, completeJsonSchema, paths ->
                arrayMaxItems(ctx, instance, value, jsonSchema, completeJsonSchema, paths)
            },
            "uniqueItems" to { ctx, instance, value, jsonSchema, completeJsonSchema, paths ->
                arrayUniqueItems(ctx, instance, value, jsonSchema, completeJsonSchema, paths)
            },
            // generics types
            "enum" to { ctx, instance, value, jsonSchema, completeJsonSchema, paths ->
                genericsEnum(ctx, instance, value, jsonSchema, completeJsonSchema, paths)
            },
            "const" to { ctx, instance, value, jsonSchema, completeJsonSchema, paths ->
                genericsConst(ctx, instance, value, jsonSchema, completeJsonSchema, paths)
            },
            // Combinators
            "allOf" to { ctx, instance, value, jsonSchema, completeJsonSchema, paths ->
                combinatorsAllOf(ctx, instance, value, jsonSchema, completeJsonSchema, paths)
            },
            "oneOf" to { ctx, instance, value, jsonSchema, completeJsonSchema, paths ->
                combinatorsOneOf(ctx, instance, value, jsonSchema, completeJsonSchema, paths)
            },
            "anyOf" to { ctx, instance, value, jsonSchema, completeJsonSchema, paths ->
                combinatorsAnyOf(ctx, instance, value, jsonSchema, completeJsonSchema, paths)
            },
            "not" to { ctx, instance, value, jsonSchema, completeJsonSchema, paths ->
                combinatorsNot(ctx, instance, value, jsonSchema, completeJsonSchema, paths)
            },
            "if" to { ctx, instance, value, jsonSchema, completeJsonSchema, paths ->
                conditionalsIf(ctx, instance, value, jsonSchema, completeJsonSchema, paths)
            }
        )
    }
}
