/*
 * Tests the schema library through its companion entry point, starting from draft-07 schemas
 * written as single-quoted JSON. Helpers build each schema and instance, flatten every validation
 * error to an "instance pointer, schema pointer" string, and reduce a resolved schema to compact
 * text, so a test is a single equality check on exact order and paths. Cases that fetch documents
 * start Backend first and run both fetching and validation through offMainLooper. The remaining
 * tests cover each draft-07 validation keyword, and check that resolve folds conditionals,
 * combinations and $ref into one schema or throws IllegalStateException when the parts conflict.
 */
package com.velvetor.jess;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.nordabex.velvetor.Backend;
import com.nordabex.velvetor.network.Client;
import com.velvetor.jess.draft.Draft07;
import com.velvetor.jess.json.JSON;
import com.velvetor.jess.json.JSONInterface;
import com.velvetor.jess.jsonPointer.AbsoluteJSONPointer;
import com.velvetor.jess.locator.NetworkLocator;
import com.velvetor.jess.schema.Schema;
import com.velvetor.jess.schema.SchemaInterface;
import com.velvetor.jess.validation.ValidationError;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import kotlin.jvm.JvmClassMappingKt;
import kotlin.reflect.KClass;

/**
 * jess as the app calls it: draft-07 schemas built, validated and resolved (if/then/else,
 * combinations, $ref), the ad schema fetched from the backend stand-in. JSON in the cases is
 * written with ' for ".
 */
@RunWith(RobolectricTestRunner.class)
public class JessTest {

    /**
     * Every single quote becomes a double quote, so "{'a':'x'}" turns into {"a":"x"}; values in
     * these cases therefore cannot contain an apostrophe.
     */
    private static JSONInterface json(String text) {
        return new JSON(text.replace('\'', '"'));
    }

    /** A draft-07 schema without a base URL. */
    private static SchemaInterface schema(String body) {
        // substring(1) drops the body's own opening brace and splices its members after the
        // $schema member, so "{'type':'string'}" becomes {"$schema":"…draft-07…","type":"string"};
        // the body must start with '{' and hold at least one member, or a comma would sit directly
        // before the closing brace.
        return Jess.Companion.getSchema(RuntimeEnvironment.getApplication(),
                "{'$schema':'http://json-schema.org/draft-07/schema#',".replace('\'', '"') + body.substring(1).replace('\'', '"'),
                null, "", null, null);
    }

    /** "instance path, schema path" of each error. */
    private static List<String> errors(SchemaInterface schema, JSONInterface instance) {
        // Errors are kept in the order validate returns them, and the assertions depend on that
        // order.
        List<String> out = new ArrayList<>();
        for (ValidationError e : schema.validate(instance, null)) {
            // The root instance pointer prints as an empty string, which is why root-level errors
            // read like " /required".
            out.add(e.getPaths().getInstance().getStringValue() + " " + e.getPaths().getSchema().getStringValue());
        }
        return out;
    }

    private static List<String> errors(String schema, String instance) {
        return errors(schema(schema), json(instance));
    }

    private static String resolved(String schema, String path, String instance) {
        // Null path or instance are passed on as null; the output has its quotes turned back to
        // single quotes and the leading $schema member with its comma cut out, so expected strings
        // look like the input bodies.
        return schema(schema).resolve(path == null ? null : new AbsoluteJSONPointer(path), instance == null ? null : json(instance))
                .getJsonSchema().stringify().replace('"', '\'').replace("'$schema':'http://json-schema.org/draft-07/schema#',", "");
    }

    /** Runs a job that fetches through Volley, which answers on the main looper, off that looper. */
    @SuppressWarnings("unchecked")
    private static <T> T offMainLooper(Callable<T> job) {
        // Holds either the job's value or its exception; the wait below treats any non-null value
        // as done, so a job that returns null cannot be told apart from one still running.
        AtomicReference<Object> result = new AtomicReference<>();
        // The job gets its own thread so the waiting test thread, which owns the main looper, is
        // not the one blocked inside the fetch.
        new Thread(() -> {
            try {
                result.set(job.call());
            } catch (Exception e) {
                result.set(e);
            }
        }).start();
        assertTrue(Backend.waitFor(() -> result.get() != null));
        // A failing job becomes an AssertionError carrying the original exception, so the test
        // fails with the fetch's cause.
        if (result.get() instanceof Exception) throw new AssertionError(result.get());
        return (T) result.get();
    }

    /** A schema class of the caller's own, for Jess.config. */
    public static class CustomSchema extends Schema {
        /**
         * The public no-argument constructor lets the library build this class when only its
         * KClass is registered; it wraps an empty schema at the root pointer under Draft07.
         */
        public CustomSchema() {
            super("{}", new AbsoluteJSONPointer(), new Draft07(), RuntimeEnvironment.getApplication());
        }
    }

    @Test
    public void aConfiguredSchemaClassIsBuiltForItsDraft() {
        Map<String, KClass<? extends SchemaInterface>> custom = new HashMap<>();
        // The custom draft id is mapped to the Kotlin class of CustomSchema; passing that id as
        // the third argument of getSchema must yield an instance of it.
        custom.put("urn:custom-draft", JvmClassMappingKt.getKotlinClass(CustomSchema.class));
        Jess.Companion.config(custom);
        assertTrue(Jess.Companion.getSchema(RuntimeEnvironment.getApplication(), "{}", "urn:custom-draft", "", null, null) instanceof CustomSchema);
    }

    @Test
    public void theAdSchemaFromTheStandInValidatesResolvesTheCategorysAttributesAndFetchesItsRef() {
        // Starts the backend before any locator fetch below.
        Backend.start();
        Context context = RuntimeEnvironment.getApplication();
        NetworkLocator locator = new NetworkLocator(context);
        // The fetched document is re-serialised and passed with the same locator and its own URL,
        // so a relative $ref inside it, such as the colors items, can be fetched from that
        // address.
        SchemaInterface ad = offMainLooper(() -> Jess.Companion.getSchema(context, locator.fetch(Client.schemaAd).stringify(),
                new Draft07().getId(), "", locator, new URL(Client.schemaAd)));

        assertEquals(asList(), offMainLooper(() -> errors(ad,
                json("{'type':1,'rif_category':1,'attributes':{'brand':'apple','storage':64,'colors':['black']}}"))));
        // Category 1 takes the then branch: storage 0 is below its minimum, 'green' is not in the
        // colors enum, and the missing required members are reported last, at /attributes.
        assertEquals(asList("/attributes/storage /then/properties/attributes/properties/storage/minimum",
                        "/attributes/colors/0 /then/properties/attributes/properties/colors/items/enum",
                        "/attributes /then/properties/attributes/required"),
                offMainLooper(() -> errors(ad, json("{'type':1,'rif_category':1,'attributes':{'storage':0,'colors':['green']}}"))));

        AbsoluteJSONPointer attributes = new AbsoluteJSONPointer("/properties/attributes");
        JSONInterface phone = json("{'type':1,'rif_category':1,'attributes':{}}");
        // Resolving the attributes subschema against an instance picks its category's branch, so
        // category 1 gives one set of property names and category 6 another.
        assertEquals("[brand, model, storage, colors]", offMainLooper(() ->
                ad.resolve(attributes, phone).getJsonSchema().getObj().get("properties").getObj().keySet().toString()));
        assertEquals("[year, km, registration, viewing_time]", offMainLooper(() ->
                ad.resolve(attributes, json("{'type':1,'rif_category':6,'attributes':{}}")).getJsonSchema().getObj().get("properties").getObj().keySet().toString()));
        // Category 2 adds no properties, so the resolved attributes object has no "properties"
        // member at all.
        assertNull(offMainLooper(() -> ad.resolve(attributes, json("{'type':1,'rif_category':2,'attributes':{}}")).getJsonSchema().getObj()).get("properties"));
        // colors' items are a $ref to the stand-in's common.json
        assertEquals("{'title':'color','type':'string','enum':['black','white','blue','red']}", offMainLooper(() ->
                ad.resolve(new AbsoluteJSONPointer("/properties/attributes/properties/colors/items"), phone).getJsonSchema().stringify().replace('"', '\'')));
    }

    @Test
    public void typesNumbersStringsAndFormats() {
        // 1.5 fails integer while 2 passes number, and the type list lets s be null.
        assertEquals(asList("/i /properties/i/type", "/b /properties/b/type"), errors(
                "{'properties':{'i':{'type':'integer'},'n':{'type':'number'},'s':{'type':['string','null']},'b':{'type':'boolean'}}}",
                "{'i':1.5,'n':2,'s':null,'b':'x'}"));
        // f passes because 2 meets minimum and maximum of 2 and is a multiple of 0.5; g passes
        // although 0.07 divided by 0.01 is not exactly 7 in binary floating point.
        assertEquals(asList("/a /properties/a/minimum", "/b /properties/b/maximum", "/c /properties/c/exclusiveMinimum",
                        "/d /properties/d/exclusiveMaximum", "/e /properties/e/multipleOf"),
                errors("{'properties':{'a':{'minimum':2},'b':{'maximum':2},'c':{'exclusiveMinimum':2},'d':{'exclusiveMaximum':2},"
                                + "'e':{'multipleOf':2},'f':{'minimum':2,'maximum':2,'multipleOf':0.5},'g':{'multipleOf':0.01}}}",
                        "{'a':1,'b':3,'c':2,'d':2,'e':3,'f':2,'g':0.07}"));
        // 'b' fails both minLength and pattern, 'abcd' only maxLength, and 'ab' nothing.
        assertEquals(asList("/0 /items/minLength", "/0 /items/pattern", "/1 /items/maxLength"),
                errors("{'items':{'minLength':2,'maxLength':3,'pattern':'^a'}}", "['b','abcd','ab']"));
        // 2024-02-29 is a valid leap day but 2023-02-29 is not; time must have seconds, date-time
        // needs the 'T', octet 256 is out of range, and a space makes an invalid uri.
        assertEquals(asList("/d/1 /properties/d/items/format", "/d/2 /properties/d/items/format", "/t/1 /properties/t/items/format",
                        "/dt/1 /properties/dt/items/format", "/ip/1 /properties/ip/items/format", "/uri/1 /properties/uri/items/format"),
                errors("{'properties':{'d':{'items':{'format':'date'}},'t':{'items':{'format':'time'}},'dt':{'items':{'format':'date-time'}},"
                                + "'ip':{'items':{'format':'ipv4'}},'uri':{'items':{'format':'uri'}}}}",
                        "{'d':['2024-02-29','2023-02-29','17/05/2024'],'t':['09:30:00Z','09:30'],'dt':['2024-05-17T09:30:00+02:00','2024-05-17 09:30'],"
                                + "'ip':['1.2.3.4','1.2.3.256'],'uri':['http://x.org/a','a b']}"));
    }

    @Test
    public void arrays() {
        // a repeats 1, and no item of d is a string, so contains fails once for the whole array.
        assertEquals(asList("/a /properties/a/uniqueItems", "/b /properties/b/minItems", "/c /properties/c/maxItems", "/d /properties/d/contains"),
                errors("{'properties':{'a':{'uniqueItems':true},'b':{'minItems':2},'c':{'maxItems':1},'d':{'contains':{'type':'string'}}}}",
                        "{'a':[1,{'x':1},1],'b':[1],'c':[1,2],'d':[1,2]}"));
        // Tuple items check positions 0 and 1, and later positions fall to additionalItems: true
        // at index 2 passes, 3 at index 3 fails; with additionalItems false the error is raised
        // once at /f, not per extra item.
        assertEquals(asList("/t/1 /properties/t/items/1/type", "/t/3 /properties/t/additionalItems/type", "/f /properties/f/additionalItems"),
                errors("{'properties':{'t':{'items':[{'type':'integer'},{'type':'string'}],'additionalItems':{'type':'boolean'}},"
                                + "'f':{'items':[{}],'additionalItems':false}}}",
                        "{'t':[1,2,true,3],'f':[1,2]}"));
    }

    @Test
    public void objects() {
        // For {'a':1,'c':2}: c is not allowed, b is missing, and two members exceed maxProperties
        // 1.
        assertEquals(asList(" /additionalProperties", " /required", " /maxProperties"),
                errors("{'required':['a','b'],'properties':{'a':{}},'additionalProperties':false,'maxProperties':1}", "{'a':1,'c':2}"));
        // The patternProperties error path omits the pattern itself; 'c' passes as a string under
        // additionalProperties while b's 3 does not.
        assertEquals(asList("/p/abc /properties/p/propertyNames/maxLength", "/q/b /properties/q/additionalProperties/type",
                        "/q/n_a /properties/q/patternProperties/type", "/m /properties/m/minProperties"),
                errors("{'properties':{'p':{'propertyNames':{'maxLength':2}},'q':{'patternProperties':{'^n_':{'type':'number'}},"
                                + "'additionalProperties':{'type':'string'}},'m':{'minProperties':1}}}",
                        "{'p':{'ab':1,'abc':2},'q':{'n_a':'x','b':3,'c':'ok'},'m':{}}"));
        // The array form reports under the dependent property name, the schema form under the
        // keyword it failed.
        assertEquals(asList(" /dependencies/card/billing", " /dependencies/vat/required"),
                errors("{'dependencies':{'card':['billing'],'vat':{'required':['country']}}}", "{'card':1,'vat':2}"));
    }

    @Test
    public void combinationsConditionalsAndRefs() {
        // any:2 fails both branches and is reported at anyOf itself, one:4 matches both oneOf
        // branches, while none:1 matches neither and is reported as the first branch's type error.
        assertEquals(asList("/all /properties/all/allOf/1/maximum", "/any /properties/any/anyOf", "/one /properties/one/oneOf",
                        "/none /properties/none/oneOf/0/type", "/not /properties/not/not"),
                errors("{'properties':{'all':{'allOf':[{'minimum':1},{'maximum':3}]},'any':{'anyOf':[{'type':'string'},{'minimum':3}]},"
                                + "'one':{'oneOf':[{'type':'integer'},{'minimum':3}]},'none':{'oneOf':[{'type':'string'},{'minimum':3}]},"
                                + "'not':{'not':{'type':'string'}}}}",
                        "{'all':5,'any':2,'one':4,'none':1,'not':'x'}"));
        // Errors point to the branch taken, never to if.
        String conditional = "{'if':{'properties':{'k':{'const':1}}},'then':{'required':['a']},'else':{'required':['b']}}";
        assertEquals(asList(" /then/required"), errors(conditional, "{'k':1}"));
        assertEquals(asList(" /else/required"), errors(conditional, "{'k':2}"));
        // const compares deeply, so {'a':[2]} fails against {'a':[1]}.
        assertEquals(asList("/e /properties/e/enum", "/c /properties/c/const"),
                errors("{'properties':{'e':{'enum':['a',1,null]},'c':{'const':{'a':[1]}}}}", "{'e':2,'c':{'a':[2]}}"));
        // A pointer $ref and an $id-anchor $ref are both followed, with errors reported at the
        // referring property; a $ref to a missing definition is itself an error at /properties/x.
        assertEquals(asList("/p /properties/p/minimum", "/i /properties/i/minimum", "/x /properties/x"),
                errors("{'definitions':{'p':{'type':'integer','minimum':0},'i':{'$id':'#pos','minimum':0}},"
                                + "'properties':{'p':{'$ref':'#/definitions/p'},'i':{'$ref':'#pos'},'x':{'$ref':'#/definitions/missing'}}}",
                        "{'p':-1,'i':-1,'x':1}"));
    }

    @Test
    public void resolverFoldsConditionalsCombinationsAndRefs() {
        // k decides which branch's properties are merged into property a.
        String conditional = "{'type':'object','properties':{'k':{'type':'integer'},'a':{'type':'object'}},'if':{'properties':{'k':{'const':1}}},"
                + "'then':{'properties':{'a':{'properties':{'x':{'type':'string'}}}}},'else':{'properties':{'a':{'properties':{'y':{'type':'string'}}}}}}";
        assertEquals("{'type':'object','properties':{'x':{'type':'string'}}}", resolved(conditional, "/properties/a", "{'k':1}"));
        assertEquals("{'type':'object','properties':{'y':{'type':'string'}}}", resolved(conditional, "/properties/a", "{'k':2}"));
        // without an instance no branch is taken
        assertEquals("{'type':'object'}", resolved(conditional, "/properties/a", null));

        // allOf members merge into one schema; an empty anyOf member drops out, leaving the other.
        assertEquals("{'type':'string','maxLength':3}", resolved("{'allOf':[{'type':'string'},{'maxLength':3}]}", null, "'a'"));
        assertEquals("{'type':'string','minLength':1}", resolved("{'anyOf':[{},{'type':'string','minLength':1}]}", null, null));
        // Two distinct typed anyOf members become a oneOf.
        assertEquals("{'oneOf':[{'type':'string'},{'type':'integer'}]}", resolved("{'anyOf':[{'type':'string'},{'type':'integer'}]}", null, null));
        // The replace normalises member order, so the test passes whichever order stringify uses.
        assertEquals("{'type':'string','enum':['a','b']}", resolved("{'type':'string','enum':['a','b']}", null, null).replace("'enum':['a','b'],'type':'string'", "'type':'string','enum':['a','b']"));
        // A $ref is replaced by its target, and a path may continue into that target's properties.
        assertEquals("{'type':'integer','minimum':0}", resolved("{'definitions':{'p':{'type':'integer','minimum':0}},'properties':{'n':{'$ref':'#/definitions/p'}}}", "/properties/n", null));
        assertEquals("{'type':'string'}", resolved("{'definitions':{'p':{'type':'object','properties':{'x':{'type':'string'}}}},'properties':{'n':{'$ref':'#/definitions/p'}}}", "/properties/n/properties/x", null));
        // the first element that fits oneOf/1 is the instance of the path
        assertEquals("{'type':'object','properties':{'z':{'type':'string'}}}", resolved("{'properties':{'l':{'type':'array','items':{'oneOf':[{'type':'string'},"
                + "{'type':'object','if':{'properties':{'q':{'const':1}}},'then':{'properties':{'z':{'type':'string'}}}}]}}}}", "/properties/l/items/oneOf/1", "{'l':['a',{'q':1},{'q':2}]}"));
        // Keywords from every allOf member end up side by side in one schema.
        assertEquals("{'type':'number','maximum':100,'multipleOf':5}", resolved("{'allOf':[{'type':'number','maximum':100},{'multipleOf':5}]}", null, null));
        assertEquals("{'type':'number','exclusiveMinimum':5,'exclusiveMaximum':6}", resolved("{'allOf':[{'type':'number','exclusiveMinimum':5},{'exclusiveMaximum':6}]}", null, null));
        // Only the "properties" segments are removed; a property literally named items, or
        // itemsCount, stays.
        assertEquals("/items/x /itemsCount", AbsoluteJSONPointer.Companion.stripJsonSchemaKeywords("/properties/items/properties/x") + " "
                + AbsoluteJSONPointer.Companion.stripJsonSchemaKeywords("/properties/itemsCount"));

        // an untyped entry of allOf (here an anyOf) keeps the type of the typed ones
        assertEquals("{'type':'string','oneOf':[{'minLength':1,'type':'string'},{'maxLength':5,'type':'string'}]}", resolved("{'allOf':[{'type':'string'},{'anyOf':[{'minLength':1},{'maxLength':5}]}]}", null, null));
        // Conflicting types, an enum of mixed types, or a minimum of 5 against an allOf maximum of
        // 3 cannot fold into one schema, so resolve throws.
        assertThrows(IllegalStateException.class, () -> resolved("{'allOf':[{'type':'string'},{'type':'integer'}]}", null, null));
        assertThrows(IllegalStateException.class, () -> resolved("{'allOf':[{'type':'string'},{'anyOf':[{'minLength':1},{'maxLength':5}]},{'type':'integer'}]}", null, null));
        assertThrows(IllegalStateException.class, () -> resolved("{'enum':['a',1]}", null, null));
        assertThrows(IllegalStateException.class, () -> resolved("{'type':'integer','minimum':5,'allOf':[{'maximum':3}]}", null, null));
    }
}
