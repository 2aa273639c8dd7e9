/*
 * Checks FlexibleNullableStringSerializer inside a list. On decoding, null, blank strings and
 * objects become null, strings are trimmed, and numbers or booleans become their text. On
 * encoding, strings are written unchanged and null is written as JSON null.
 */
package com.teldalor.pro.data.remote.dto

import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import kotlin.test.Test
import kotlin.test.assertEquals

class FlexibleNullableStringSerializerTest {
    private val list = ListSerializer(FlexibleNullableStringSerializer)

    @Test
    fun readsOnlyNonBlankPrimitivesTrimmed() {
        assertEquals(
            listOf(null, null, null, null, "a", "42", "true"),
            Json.decodeFromString(list, """[null, "", "  ", {"x":1}, " a ", 42, true]"""),
        )
    }

    @Test
    fun writesValuesUntrimmedAndNullAsJsonNull() {
        assertEquals("""[" a ",null]""", Json.encodeToString(list, listOf(" a ", null)))
    }
}
