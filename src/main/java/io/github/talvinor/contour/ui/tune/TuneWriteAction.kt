package io.github.talvinor.contour.ui.tune

import io.github.talvinor.contour.core.native_.NativeSession
import io.github.talvinor.contour.core.native_.SettingWriteOutcome

/** Writes one of the DAC's settings over [session] and reads it back: a block for [NativeSession.guarded]. */
class TuneWriteAction(
    private val session: NativeSession,
    private val settingId: String,
    private val value: Int,
    private val log: (String) -> Unit,
) : () -> SettingWriteOutcome {
    override fun invoke(): SettingWriteOutcome {
        val setting = session.target.settings.firstOrNull { it.id == settingId }
            ?: throw IllegalArgumentException("$settingId is not in the ${session.target.caps.name} list")
        return session.writeOne(session.codec(), setting, value, log)
    }
}
