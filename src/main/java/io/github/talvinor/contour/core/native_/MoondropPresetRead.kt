package io.github.talvinor.contour.core.native_

/** Reads the DUSK-SP over [session]: kind 0 the preset it plays, any other kind that and its bands. */
class MoondropPresetRead(
    private val session: MoondropGen1Session,
    private val kind: Int,
) : () -> Any {
    override fun invoke(): Any = if (kind == 0) session.readPreset() else session.readSnapshot()
}
