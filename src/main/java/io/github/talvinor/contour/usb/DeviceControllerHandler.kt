/*
 * Backs the three hooks that DeviceController hands to its DacClient, picked by classId: 0 builds
 * a session check, 1 starts a silent keep-alive track on the DAC's USB output, and any other value
 * looks up the stored volume trim. Each call takes one argument whose type depends on classId and
 * is cast without checking. The check's closure is built on one call and run later on the USB
 * thread.
 */
package io.github.talvinor.contour.usb

import android.hardware.usb.UsbDevice
import android.media.AudioAttributes
import android.media.AudioDeviceInfo
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioTrack
import io.github.talvinor.contour.core.DeviceTarget

class DeviceControllerHandler(
    private val controller: DeviceController,
    private val classId: Byte,
) : (Any?) -> Any? {
    override fun invoke(o: Any?): Any? {
        when (classId.toInt()) {
            // The epoch and device id are captured when the handler is called; the returned
            // closure throws IllegalStateException later if a reconnect changed the epoch, the
            // device left the list, or permission was withdrawn.
            0 -> { // guard: the handle must still belong to the current, permitted connection
                val handle = o as DacHandle
                val epoch = controller.connectionEpoch
                val deviceId: Int? = handle.usb.deviceId
                return {
                    check(
                        epoch == controller.connectionEpoch &&
                            (deviceId == null || controller.manager.deviceList.values.any { it.deviceId == deviceId }) &&
                            controller.manager.hasPermission(handle.usb)
                    ) { "DAC SESSION CHANGED; reconnect and retry" }
                }
            }
            1 -> { // silent looping track routed to the device's USB audio output
                val device = o as UsbDevice
                val audio = controller.context.getSystemService(AudioManager::class.java)
                    ?: return null
                // Matches by case-insensitive containment of the device's product name; a device
                // without a product name never matches, so it gets no keep-alive.
                val out = audio.getDevices(AudioManager.GET_DEVICES_OUTPUTS)
                    .firstOrNull { (it.type == AudioDeviceInfo.TYPE_USB_DEVICE || it.type == AudioDeviceInfo.TYPE_USB_HEADSET) && device.productName != null && it.productName?.toString()?.contains(device.productName!!,
                        ignoreCase = true
                    ) == true }
                    ?: run {
                        UsbLog.line("audio keep-alive: no USB output for ${device.productName}")
                        return null
                    }
                // The buffer is 48000 × 2 = 96000 bytes, exactly the 48000 16-bit samples written
                // below.
                val track = AudioTrack.Builder()
                    .setAudioAttributes(AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA).setContentType(AudioAttributes.CONTENT_TYPE_UNKNOWN).build())
                    .setAudioFormat(AudioFormat.Builder().setEncoding(AudioFormat.ENCODING_PCM_16BIT).setSampleRate(48000).setChannelMask(AudioFormat.CHANNEL_OUT_STEREO).build())
                    .setTransferMode(AudioTrack.MODE_STATIC)
                    .setBufferSizeInBytes(48000 * 2)
                    .build()
                // Any failure from the write through play releases the track and yields null, so
                // the session runs without a keep-alive.
                return runCatching {
                    val samples = ShortArray(48000) // half a second of stereo silence, looped
                    track.write(samples, 0, samples.size)
                    // 48000 stereo shorts are 24000 frames, so the loop end of size/2 covers the
                    // whole buffer, 0.5 s at 48 kHz; a count of -1 loops until the track stops.
                    track.setLoopPoints(0, samples.size / 2, -1)
                    track.setPreferredDevice(out)
                    track.play()
                    UsbLog.line("audio keep-alive: silent track on ${out.productName} (id ${out.id})")
                    Thread.sleep(400)
                    UsbAudioKeepAlive(track)
                }.getOrElse { e ->
                    track.release()
                    UsbLog.line("audio keep-alive failed: ${e.message}")
                    null
                }
            }
            else -> {
                // Any other classId returns the trim kept in volumeTrims for this target.
                val target = o as DeviceTarget
                return controller.volumeTrims.of(target)
            }
        }
    }
}
