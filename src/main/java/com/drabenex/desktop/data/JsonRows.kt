/*
 * Reads a JSON array of objects from a stream into flat string maps, one map per object, using
 * Gson's streaming JsonReader in lenient mode. Each member becomes a string: strings and numbers
 * as their text, booleans as "true"/"false", and objects or arrays holding primitives as one
 * comma-joined string via primitives. Nulls, deeper nesting and array elements that are not
 * objects are consumed and dropped, so the reader always stays positioned on the next token.
 */
package com.drabenex.desktop.data

import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import java.io.BufferedReader
import java.io.InputStream
import java.io.InputStreamReader

object JsonRows {

    fun read(input: InputStream): List<Map<String, String>> {
        val reader = JsonReader(BufferedReader(InputStreamReader(input, Charsets.UTF_8)))
        reader.isLenient = true
        // A top-level value other than an array, such as a single object, yields an empty list
        // without reading any further.
        if (reader.peek() != JsonToken.BEGIN_ARRAY) return emptyList()

        val rows = ArrayList<Map<String, String>>(1024)
        reader.beginArray()
        while (reader.hasNext()) {
            // Non-object elements like numbers or nested arrays are skipped whole, so
            // [1,{"a":"x"}] gives one row.
            if (reader.peek() != JsonToken.BEGIN_OBJECT) {
                reader.skipValue()
                continue
            }
            val row = HashMap<String, String>(16)
            reader.beginObject()
            while (reader.hasNext()) {
                val name = reader.nextName()
                when (reader.peek()) {
                    // nextString on a NUMBER returns the literal text, so 1.50 stays "1.50" and is
                    // never reparsed.
                    JsonToken.STRING, JsonToken.NUMBER -> row[name] = reader.nextString()
                    JsonToken.BOOLEAN -> row[name] = reader.nextBoolean().toString()
                    // Null members are consumed but never stored, so callers cannot tell a null
                    // member from an absent one.
                    JsonToken.NULL -> reader.nextNull()
                    // For example {"a":1,"b":"x"} is stored as "a:1,b:x"; when primitives returns
                    // null the key is left out of the row.
                    JsonToken.BEGIN_OBJECT -> primitives(reader, isObject = true)?.let { row[name] = it }
                    JsonToken.BEGIN_ARRAY -> primitives(reader, isObject = false)?.let { row[name] = it }
                    else -> reader.skipValue()
                }
            }
            reader.endObject()
            rows.add(row)
        }
        reader.endArray()
        return rows
    }

    // Flattens an object or array of primitives into one comma-joined string
    // ("key:value" for object members); null when nothing usable was found.
    private fun primitives(reader: JsonReader, isObject: Boolean): String? {
        val parts = ArrayList<String>()
        if (isObject) reader.beginObject() else reader.beginArray()
        while (reader.hasNext()) {
            val key = if (isObject) reader.nextName() else null
            // Anything that is not a primitive, including deeper objects or arrays, is skipped
            // whole and adds nothing.
            val value = when (reader.peek()) {
                JsonToken.STRING, JsonToken.NUMBER -> reader.nextString()
                JsonToken.BOOLEAN -> reader.nextBoolean().toString()
                else -> { reader.skipValue(); null }
            }
            if (value != null) parts.add(if (key != null) "$key:$value" else value)
        }
        if (isObject) reader.endObject() else reader.endArray()
        // For example [1,true,"x"] gives "1,true,x", while [] or [[1]] leave parts empty and give
        // null.
        return parts.joinToString(",").ifEmpty { null }
    }
}
