/*
 * Creates threads for submitted tasks, each named contour-usb.
 */
package io.github.talvinor.contour.usb

import java.util.concurrent.ThreadFactory

class ContourThreadFactory : ThreadFactory {
    override fun newThread(r: Runnable): Thread = Thread(r, "contour-usb")
}
