/*
 * Checks LibraryFile.decode on backup JSON that has a "contour-library" format marker and a
 * profiles array. Profiles that read correctly come back as entries, and each entry that fails is
 * counted in skipped. Input that is not such an object gives the NotLibrary singleton.
 */
package io.github.talvinor.contour.core

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test

class LibraryFileTest {
    @Test
    fun backupReadsBackItsProfilesAndSkipsBadEntries() {
        val good = Profile(
            "p1", "Warm", "HD 600", "headphones",
            listOf(Band("b1", FilterType.LOW_SHELF, 105.0, 4.0, 0.7, true)), null, 10L, 20L, archived = true,
        )
        // Duplicate band ids make the whole profile be skipped, not only the repeated band.
        val badBand = good.copy(id = "p2", bands = good.bands + good.bands) // duplicate band ids
        val profiles = listOf(good, badBand).map {
            LibraryFile.writer.encodeToJsonElement(Profile.serializer(), it)
        } + JsonPrimitive("not a profile")
        val text = LibraryFile.writer.encodeToString(
            JsonObject.serializer(),
            JsonObject(mapOf("format" to JsonPrimitive("contour-library"), "profiles" to JsonArray(profiles))),
        )
        val read = LibraryFile.decode(text) as LibraryRead.Library
        assertEquals(listOf(LibraryEntry(good, null)), read.entries)
        assertEquals(2, read.skipped)

        val other = JsonObject(mapOf("format" to JsonPrimitive("other"))).toString()
        // Broken JSON, a top-level array, a wrong format string, and a format turned into the
        // number 1 by the replace all give NotLibrary.
        for (notBackup in listOf("{", "[]", other, text.replace("\"contour-library\"", "1"))) {
            assertSame(LibraryRead.NotLibrary.INSTANCE, LibraryFile.decode(notBackup))
        }
    }
}
