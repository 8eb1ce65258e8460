package io.github.talvinor.contour.model

import io.github.talvinor.contour.core.Profile
import kotlinx.serialization.json.Json
import java.io.File

/**
 * The library on app storage under [root]: one JSON file a profile in [dir], the saved state in
 * [stateFile] and the edit history in [historyFile].
 */
class ProfileStore(val root: File) {
    val dir = File(root, "profiles")
    val stateFile = File(root, "state.json")
    val historyFile = File(root, "history.json")
    val json = Json { ignoreUnknownKeys = true }

    /** The ids that may name a file. */
    val safeId = Regex("[A-Za-z0-9_-]{1,64}")

    /** Throws unless [file] resolves directly inside [root]. */
    fun confined(file: File, root: File) {
        if (file.canonicalFile.parentFile != root.canonicalFile) {
            error("${file.name} escapes app directory")
        }
    }

    fun validate(id: String) {
        require(safeId.matches(id)) { "Unsafe profile id" }
    }

    fun profileFile(id: String): File {
        validate(id)
        return File(dir, "$id.json")
    }

    fun save(profile: Profile) {
        dir.mkdirs()
        profileFile(profile.id).writeText(json.encodeToString(Profile.serializer(), profile))
    }
}
