/*
 * Reads a value into an optional trimmed string and writes it back. JSON decoders are inspected
 * element by element, and other decoders fall back to a plain string. On write, null stays JSON
 * null, but other encoders get an empty string, which reading maps back to null.
 */
package com.teldalor.pro.data.remote.dto

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonEncoder
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

/**
 * Reads optional string fields leniently: JSON `null`, non-primitive values and
 * blank strings become `null`; other values are trimmed.
 */
object FlexibleNullableStringSerializer : KSerializer<String?> {
    override val descriptor: SerialDescriptor =
        PrimitiveSerialDescriptor("FlexibleNullableString", PrimitiveKind.STRING)

    override fun deserialize(decoder: Decoder): String? {
        // Here an absent value cannot be told apart from text, so blank input such as "  " becomes
        // null after trimming.
        val jsonDec = decoder as? JsonDecoder ?: return decoder.decodeString().trim().takeIf { it.isNotEmpty() }
        val element = jsonDec.decodeJsonElement()
        if (element is JsonNull) return null
        // Objects and arrays give null instead of failing.
        val primitive = element as? JsonPrimitive ?: return null
        // Numbers and booleans pass through as their literal text, e.g. true gives "true".
        val content = primitive.contentOrNull ?: return null
        return content.trim().takeIf { it.isNotEmpty() }
    }

    override fun serialize(
        encoder: Encoder,
        value: String?,
    ) {
        val jsonEnc = encoder as? JsonEncoder
        if (jsonEnc != null) {
            val element: JsonElement =
                if (value != null) {
                    // The value is written untrimmed, because trimming happens only on read.
                    JsonPrimitive(value)
                } else {
                    JsonNull
                }
            jsonEnc.encodeJsonElement(element)
        } else {
            if (value != null) {
                encoder.encodeString(value)
            } else {
                encoder.encodeString("")
            }
        }
    }
}
