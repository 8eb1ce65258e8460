package io.github.talvinor.contour.core

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * Envelope for a whole library. The envelope wrapping is strict (a non-library file is
 * rejected outright); individual profile entries that are malformed are skipped and counted rather
 * than failing the import.
 */

object LibraryFile {
    private const val FORMAT = "contour-library"

    val writer =
        Json {
            prettyPrint = true
            ignoreUnknownKeys = false
            explicitNulls = false
        }

    /** Lenient read: skip unknown keys. */
    val reader = Json { ignoreUnknownKeys = true }

    fun decode(text: String): LibraryRead {
        // Malformed JSON reads as NotLibrary rather than throwing.
        val el = try {
            reader.decodeFromString(JsonElement.serializer(), text)
        } catch (@Suppress("TooGenericExceptionCaught") e: Exception) {
            return LibraryRead.NotLibrary.INSTANCE
        }
        val obj = el as? JsonObject ?: return LibraryRead.NotLibrary.INSTANCE
        val format = obj["format"] as? JsonPrimitive
        // The format must be a JSON string, so a non-string value with the same text is rejected.
        if (format == null || !format.isString || format.content != FORMAT) return LibraryRead.NotLibrary.INSTANCE

        // A missing or non-array profiles field yields an empty library, not NotLibrary.
        val profiles = obj["profiles"] as? JsonArray ?: JsonArray(emptyList())
        val entries = profiles.mapNotNull { element ->
            try {
                // A non-object element throws here and is caught below, so it counts as skipped.
                val o = element as JsonObject
                val profile: Profile = reader.decodeFromJsonElement(Profile.serializer(), o)
                // An explicit null saved value is treated the same as an absent one.
                val savedEl = o["saved"]?.let { if (it is JsonNull) null else it }
                val saved = savedEl?.let { reader.decodeFromJsonElement(LibrarySaved.serializer(), it) }
                // One bad band in either the profile or its saved state drops the whole entry.
                if (valid(profile.bands, profile.preampDb) && (saved == null || valid(saved.bands, saved.preampDb))) {
                    LibraryEntry(profile = profile, saved = saved)
                } else {
                    null
                }
            } catch (@Suppress("TooGenericExceptionCaught") e: Exception) {
                null
            }
        }

        // The skipped count is total minus kept: 5 profiles with 3 valid report 2 skipped.
        return LibraryRead.Library(profiles.size - entries.size, entries)
    }

    /**
     * Bounds for untrusted library input: at most 64 bands, unique band ids, finite positive
     * frequency and Q, finite gain, and a finite preamp when one is set.
     */
    fun valid(bands: List<Band>, preampDb: Double?): Boolean = bands.size <= 64 &&
        bands.mapTo(HashSet()) { it.id }.size == bands.size &&
        bands.all {
            it.freqHz.isFinite() &&
                it.freqHz > 0.0 &&
                it.q.isFinite() &&
                it.q > 0.0 &&
                it.gainDb.isFinite()
        } &&
        (preampDb == null || preampDb.isFinite())
}
