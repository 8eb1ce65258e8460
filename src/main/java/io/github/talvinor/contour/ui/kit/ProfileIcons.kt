package io.github.talvinor.contour.ui.kit

import androidx.compose.ui.graphics.vector.ImageVector
import io.github.talvinor.contour.R
import io.github.talvinor.contour.usb.DacClientSupplier

object ProfileIcons {
    /**
     * Built once on first access, under a lock, so concurrent first reads share one instance.
     */
    @Suppress("UNCHECKED_CAST")
    val ALL: List<Pair<String, ImageVector>> by lazy(DacClientSupplier(20) as () -> List<Pair<String, ImageVector>>)

    /**
     * Resolves an icon id: a known id stays, an alias maps to its icon, and
     * anything else becomes the headphones.
     */
    fun shown(id: String): String {
        // Known ids win over aliases, so an id that is both stays as it is.
        if (BrylaIcons.get(id) != null) {
            return id
        }
        // The alias target is returned without checking that it is itself a known icon.
        val aliased = BrylaIcons.ALIASES[id]
        return aliased ?: "headphones"
    }

    /** The glyph shown for an icon id. */
    fun forKey(key: String): ImageVector = BrylaIcons.get(shown(key)) ?: BrylaIcons.b_headphones

    /**
     * String resource describing the icon shown for the id.
     */
    fun descriptionRes(id: String): Int =
        // Switches on the shown id, so an alias gets its target's description. Any id not listed,
        // including headphones itself, falls to the headphones string.
        when (shown(id)) {
            "phone" -> R.string.profile_icon_phone
            "guitar" -> R.string.profile_icon_guitar
            "in-ear" -> R.string.profile_icon_in_ear
            "mic" -> R.string.profile_icon_mic
            "keys" -> R.string.profile_icon_keys
            "game" -> R.string.profile_icon_game
            "anchor" -> R.string.profile_icon_anchor
            "bolt" -> R.string.profile_icon_bolt
            "book" -> R.string.profile_icon_book
            "car" -> R.string.profile_icon_car
            "coffee" -> R.string.profile_icon_coffee
            "computer" -> R.string.profile_icon_computer
            "drum" -> R.string.profile_icon_drum
            "film" -> R.string.profile_icon_film
            "gem" -> R.string.profile_icon_gem
            "leaf" -> R.string.profile_icon_leaf
            "mountain" -> R.string.profile_icon_mountain
            "note" -> R.string.profile_icon_note
            "plane" -> R.string.profile_icon_plane
            "sun" -> R.string.profile_icon_sun
            "cassette" -> R.string.profile_icon_cassette
            "cloud" -> R.string.profile_icon_cloud
            "flame" -> R.string.profile_icon_flame
            "heart" -> R.string.profile_icon_heart
            "jack" -> R.string.profile_icon_jack
            "moon" -> R.string.profile_icon_moon
            "radio" -> R.string.profile_icon_radio
            "star" -> R.string.profile_icon_star
            "trumpet" -> R.string.profile_icon_trumpet
            "vinyl" -> R.string.profile_icon_vinyl
            "wave" -> R.string.profile_icon_wave
            "metronome" -> R.string.profile_icon_metronome
            "snowflake" -> R.string.profile_icon_snowflake
            "tuning-fork" -> R.string.profile_icon_tuning_fork
            "dumbbell" -> R.string.profile_icon_dumbbell
            "drop" -> R.string.profile_icon_drop
            "earbuds" -> R.string.profile_icon_earbuds
            "speaker" -> R.string.profile_icon_speaker
            "train" -> R.string.profile_icon_train
            else -> R.string.profile_icon_headphones
        }
}
