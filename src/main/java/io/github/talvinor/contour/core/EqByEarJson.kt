/*
 * Decodes session JSON into an ImportedEq, turning each band with a recognized filter type into a
 * Band and leaving the preamp unset when the session marks it automatic. Unknown keys are ignored,
 * and malformed JSON makes decodeFromString throw.
 */
package io.github.talvinor.contour.core

import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json

/**
 * Reader for EqByEar JSON session files.
 */
object EqByEarJson {
    val json = Json { ignoreUnknownKeys = true }

    /**
     * type and fc are required; a band missing gain, q or enabled gets 0.0, 0.707 or true.
     */
    @Serializable
    data class FileBand(
        val type: String,
        val fc: Double,
        val gain: Double = 0.0,
        val q: Double = 0.707,
        val enabled: Boolean = true,
    )

    @Serializable
    data class FileSession(
        val bands: List<FileBand> = emptyList(),
        val preampDb: Double? = null,
        val preampAuto: Boolean = false,
    )

    fun parse(text: String): ImportedEq {
        val session = json.decodeFromString<FileSession>(text)
        val bands = ArrayList<Band>()
        for (fb in session.bands) {
            val type = ApoText.typeOf(fb.type) ?: continue // skip unknown filter types
            // Ids count only kept bands, so they stay contiguous: if the first file band is
            // skipped, the next one becomes b1.
            bands.add(
                Band(
                    id = "b${bands.size + 1}",
                    type = type,
                    freqHz = fb.fc,
                    gainDb = if (Proven.isPass(type)) 0.0 else fb.gain, // pass filters carry no gain
                    q = fb.q,
                    enabled = fb.enabled,
                ),
            )
        }
        val preamp = if (session.preampAuto) null else session.preampDb // auto preamp is left unset
        return ImportedEq(bands, preamp)
    }
}
