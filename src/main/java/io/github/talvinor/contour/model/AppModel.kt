package io.github.talvinor.contour.model

class AppModel 
{
    // Compared by value over all six fields; bands use list equality, so their elements' equals
    // decides.
    class ProfileShape(
        val name: String,
        val subtitle: String,
        val icon: String,
        val archived: Boolean,
        val preampDb: Double?,
        val bands: ArrayList<*>,
    ) {
        override fun equals(other: Any?): Boolean =
            this === other || (other is ProfileShape &&
                name == other.name && subtitle == other.subtitle && icon == other.icon &&
                archived == other.archived && preampDb == other.preampDb && bands == other.bands)

        /**
         * Matches equals; a null preampDb hashes as 0.
         */
        override fun hashCode(): Int {
            var h = name.hashCode()
            h = 31 * h + subtitle.hashCode(); h = 31 * h + icon.hashCode()
            h = 31 * h + archived.hashCode(); h = 31 * h + (preampDb?.hashCode() ?: 0)
            return 31 * h + bands.hashCode()
        }

        override fun toString(): String =
            "ProfileShape(name=$name, subtitle=$subtitle, icon=$icon, archived=$archived, preampDb=$preampDb, bands=$bands)"
    }

    // Changed carries the undo for what was sent; AlreadyThere carries none.
    sealed interface SentChange {
        class Changed(val undo: () -> Unit) : SentChange
        data object AlreadyThere : SentChange
    }
}
