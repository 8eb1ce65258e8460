package io.github.talvinor.contour.core.native_

/**
 * Makes USER slot [slot] the DAC's active bank over [session], then reads: kind 0 the slot the DAC
 * confirms, any other kind what the bank holds ([NativeState.Fiio]).
 */
class SessionSlotRead(
    private val session: NativeSession,
    private val slot: Int,
    private val kind: Int,
) : () -> Any {
    override fun invoke(): Any {
        val codec = session.codec()
        session.writeAndConsumeEcho(codec.selectSlot(slot), false)
        // The bank takes a moment to load after a select.
        session.pause(300L)
        return if (kind == 0) session.readSlot(codec) else session.readFiio(codec)
    }
}
