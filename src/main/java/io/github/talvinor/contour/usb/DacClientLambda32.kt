/*
 * Produces one of several values from a single no-argument function, chosen by the classId fixed
 * at construction. The value can be a boot-relative clock reading, a freshly built vector icon, a
 * pager lock, the full list of registered icons, or a fixed default such as Unit, false or null.
 * Callers receive Any? and must cast the result to what their classId yields. Each icon is
 * assembled from SVG path strings whose coordinates all lie between about 2 and 22, so every icon
 * shares one square drawing space. Nothing is kept between calls except classId, so one instance
 * can be invoked any number of times.
 */
package io.github.talvinor.contour.usb

import android.os.SystemClock
import io.github.talvinor.contour.ui.kit.BrylaIcons
import io.github.talvinor.contour.ui.kit.PagerLock

// Shared no-argument function; classId selects which value it produces (timestamps, icons, defaults).
class DacClientSupplier(@JvmField val classId: Byte) : () -> Any? {
    /**
     * The branch for classId is evaluated anew on every call. Icon cases call BrylaIcons.icon each
     * time rather than keeping the result in this object, and case 18 throws instead of returning.
     */
    override fun invoke(): Any? {
        // classId is widened from Byte to Int before matching, so negative bytes and values above
        // 27 reach the else branch and yield Unit.
        return when (classId.toInt()) {
            // elapsedRealtime counts milliseconds since boot, including deep sleep, so the
            // difference between two readings is unaffected by wall-clock changes.
            0 -> SystemClock.elapsedRealtime()
            // One path holds three full circles plus a rectangle, and each circle is drawn as two
            // half arcs. For example, M3 14.75 a4.25 4.25 0 1 0 8.5 0 starts at x=3 and spans a
            // diameter of 8.5, which gives a centre at (7.25, 14.75) and a radius of 4.25.
            1 -> BrylaIcons.icon("cloud",
                    BrylaIcons.P("M3 14.75a4.25 4.25 0 1 0 8.5 0a4.25 4.25 0 1 0 -8.5 0ZM7.25 10.75a5.5 5.5 0 1 0 11 0a5.5 5.5 0 1 0 -11 0ZM13 14.75a4.25 4.25 0 1 0 8.5 0a4.25 4.25 0 1 0 -8.5 0ZM7.25 10.5V19H17.25V10.5Z",
                    fill = true))
            // Two pieces: a trapezoid spanning y 4 to 9, and a triangle from y 10.5 down to its
            // point at (12, 20.75). The band between y 9 and 10.5 is left empty, so the two shapes
            // never touch.
            2 -> BrylaIcons.icon("gem", BrylaIcons.P("M7.2 4H16.8L21.25 9H2.75Z", fill = true, fillAlpha = 0.4f),
                    BrylaIcons.P("M2.9 10.5H21.1L12 20.75Z", fill = true, stroke = 1.25f, roundJoin = true))
            // Five separate paths, each with its own fill and stroke settings. They are a
            // horizontal rounded bar, a circle of radius 2.6 with a circle of radius 1.15 in the
            // same path, a vertical rounded bar, an arc band and two triangles.
            3 -> BrylaIcons.icon("anchor",
                    BrylaIcons.P("M7.5 11L16.5 11A1.25 1.25 0 0 0 16.5 8.5L7.5 8.5A1.25 1.25 0 0 0 7.5 11Z",
                    fill = true, fillAlpha = 0.4f),
                    BrylaIcons.P("M9.4 4.75a2.6 2.6 0 1 0 5.2 0a2.6 2.6 0 1 0 -5.2 0ZM10.85 4.75a1.15 1.15 0 1 0 2.3 0a1.15 1.15 0 1 0 -2.3 0Z",
                    fill = true, evenOdd = true),
                    BrylaIcons.P("M10.625 7.25L10.625 19.5A1.375 1.375 0 0 0 13.375 19.5L13.375 7.25A1.375 1.375 0 0 0 10.625 7.25Z",
                    fill = true),
                    BrylaIcons.P("M19.752 14.822A8.25 8.25 0 0 1 4.248 14.822L6.597 13.967A5.75 5.75 0 0 0 17.403 13.967Z",
                    fill = true),
                    BrylaIcons.P("M19.281 12.095L20.161 15.822L16.213 14.385ZM4.719 12.095L7.787 14.385L3.839 15.822Z",
                    fill = true, stroke = 1.25f, roundJoin = true))
            // The first path is a rounded rectangle with corner radius 3.25 from (5,2) to (19,22).
            // It also holds circles centred at (12,14.5) with radius 4.6 and at (12,7.25) with
            // radius 1.6. The second path adds a circle of radius 3 on the same (12,14.5) centre.
            4 -> BrylaIcons.icon("speaker",
                    BrylaIcons.P("M8.25 2H15.75A3.25 3.25 0 0 1 19 5.25V18.75A3.25 3.25 0 0 1 15.75 22H8.25A3.25 3.25 0 0 1 5 18.75V5.25A3.25 3.25 0 0 1 8.25 2ZM7.4 14.5a4.6 4.6 0 1 0 9.2 0a4.6 4.6 0 1 0 -9.2 0ZM10.4 7.25a1.6 1.6 0 1 0 3.2 0a1.6 1.6 0 1 0 -3.2 0Z",
                    fill = true, evenOdd = true), BrylaIcons.P("M9 14.5a3 3 0 1 0 6 0a3 3 0 1 0 -6 0Z", fill = true, fillAlpha = 0.4f))
            // The first path has no closing Z and joins an arc with two line segments, so it is an
            // open outline and gets a 2.25 stroke. The capsule below is a closed shape
            // and is filled.
            5 -> BrylaIcons.icon("mic",
                    BrylaIcons.P("M5.75 10.5a6.25 6.25 0 0 0 12.5 0M12 16.75V21.5M8.5 21.5H15.5", stroke = 2.25f, roundCap = true, roundJoin = true),
                    BrylaIcons.P("M12 2H12A3.5 3.5 0 0 1 15.5 5.5V10.5A3.5 3.5 0 0 1 12 14H12A3.5 3.5 0 0 1 8.5 10.5V5.5A3.5 3.5 0 0 1 12 2Z",
                    fill = true))
            // Stacked from the top: a rounded cap from y 3.15 to 4.65, two bands 3 units wide, a
            // lower cap below y 19.65, and a wider body from y 12.15 to 19.65. All of these are
            // centred on x = 12.
            6 -> BrylaIcons.icon("jack",
                    BrylaIcons.P("M10.5 4.65L10.5 3.15A1.5 1.5 0 0 1 13.5 3.15L13.5 4.65Z", fill = true),
                    BrylaIcons.P("M11 5.65L13 5.65A0.5 0.5 0 0 1 13.5 6.15L13.5 7.4A0.5 0.5 0 0 1 13 7.9L11 7.9A0.5 0.5 0 0 1 10.5 7.4L10.5 6.15A0.5 0.5 0 0 1 11 5.65Z",
                    fill = true),
                    BrylaIcons.P("M11 8.9L13 8.9A0.5 0.5 0 0 1 13.5 9.4L13.5 12.4A0.5 0.5 0 0 1 13 12.9L11 12.9A0.5 0.5 0 0 1 10.5 12.4L10.5 9.4A0.5 0.5 0 0 1 11 8.9Z",
                    fill = true),
                    BrylaIcons.P("M10.5 19.65L10.5 20.9A1.5 1.5 0 0 0 13.5 20.9L13.5 19.65A1.5 1.5 0 0 0 10.5 19.65Z",
                    fill = true, fillAlpha = 0.4f),
                    BrylaIcons.P("M10.75 12.15L13.25 12.15A2.25 2.25 0 0 1 15.5 14.4L15.5 17.4A2.25 2.25 0 0 1 13.25 19.65L10.75 19.65A2.25 2.25 0 0 1 8.5 17.4L8.5 14.4A2.25 2.25 0 0 1 10.75 12.15Z",
                    fill = true))
            // The body's lower edge dips through arcs of radius 3 centred at x 7.5 and 16.5. The
            // wheels in the last path are circles of radius 2.25 on those same centres at y 16.4,
            // so each wheel sits inside its arch.
            7 -> BrylaIcons.icon("car",
                    BrylaIcons.P("M6.75 9.9L8.5 6.5C8.8 5.9 9.4 5.4 10.1 5.4L14.1 5.4C14.8 5.4 15.4 5.8 15.75 6.4L17.75 9.9Z",
                    fill = true, fillAlpha = 0.4f),
                    BrylaIcons.P("M4.5 9.9L19.5 9.9A2 2 0 0 1 21.5 11.9L21.5 14.9A1.5 1.5 0 0 1 20 16.4L19.5 16.4A3 3 0 0 0 13.5 16.4L10.5 16.4A3 3 0 0 0 4.5 16.4L4 16.4A1.5 1.5 0 0 1 2.5 14.9L2.5 11.9A2 2 0 0 1 4.5 9.9Z",
                    fill = true),
                    BrylaIcons.P("M5.25 16.4a2.25 2.25 0 1 0 4.5 0a2.25 2.25 0 1 0 -4.5 0ZM14.25 16.4a2.25 2.25 0 1 0 4.5 0a2.25 2.25 0 1 0 -4.5 0Z",
                    fill = true))
            // The first path puts an inset rounded rectangle inside an outer one, which forms a
            // frame. The second path draws a third, smaller rounded rectangle inside the inset.
            8 -> BrylaIcons.icon("phone",
                    BrylaIcons.P("M9.25 2H14.75A3 3 0 0 1 17.75 5V19A3 3 0 0 1 14.75 22H9.25A3 3 0 0 1 6.25 19V5A3 3 0 0 1 9.25 2ZM9.3 4.25H14.7A1.4 1.4 0 0 1 16.1 5.65V18.35A1.4 1.4 0 0 1 14.7 19.75H9.3A1.4 1.4 0 0 1 7.9 18.35V5.65A1.4 1.4 0 0 1 9.3 4.25Z",
                    fill = true, evenOdd = true),
                    BrylaIcons.P("M9.5 5.15H14.5A0.7 0.7 0 0 1 15.2 5.85V18.15A0.7 0.7 0 0 1 14.5 18.85H9.5A0.7 0.7 0 0 1 8.8 18.15V5.85A0.7 0.7 0 0 1 9.5 5.15Z",
                    fill = true, fillAlpha = 0.4f))
            // A frame and inner panel as in the phone icon, plus a stand. The stand is a short
            // vertical bar starting at y 17 and a horizontal base 8 units long, from x 8 to 16.
            9 -> BrylaIcons.icon("computer",
                    BrylaIcons.P("M4.75 3H19.25A2.25 2.25 0 0 1 21.5 5.25V14.5A2.25 2.25 0 0 1 19.25 16.75H4.75A2.25 2.25 0 0 1 2.5 14.5V5.25A2.25 2.25 0 0 1 4.75 3ZM5.25 4.75H18.75A1 1 0 0 1 19.75 5.75V14A1 1 0 0 1 18.75 15H5.25A1 1 0 0 1 4.25 14V5.75A1 1 0 0 1 5.25 4.75Z",
                    fill = true, evenOdd = true),
                    BrylaIcons.P("M5.65 5.65H18.35A0.5 0.5 0 0 1 18.85 6.15V13.6A0.5 0.5 0 0 1 18.35 14.1H5.65A0.5 0.5 0 0 1 5.15 13.6V6.15A0.5 0.5 0 0 1 5.65 5.65Z",
                    fill = true, fillAlpha = 0.4f),
                    BrylaIcons.P("M10.75 17L10.75 19.25A1.25 1.25 0 0 0 13.25 19.25L13.25 17A1.25 1.25 0 0 0 10.75 17ZM8 21.625L16 21.625A1.125 1.125 0 0 0 16 19.375L8 19.375A1.125 1.125 0 0 0 8 21.625Z",
                    fill = true))
            // Only the first path is open, made of two arcs with no Z, and it uses a 2.25
            // stroke. The two prongs, the U-shaped join and the handle with its end circle of
            // radius 1.9 are closed, filled shapes.
            10 -> BrylaIcons.icon("tuning-fork",
                    BrylaIcons.P("M5.019 8.938A4.25 4.25 0 0 1 5.019 4.062M18.981 4.062A4.25 4.25 0 0 1 18.981 8.938",
                    stroke = 2.25f, roundCap = true, roundJoin = true),
                    BrylaIcons.P("M7.125 3L7.125 11A1.375 1.375 0 0 0 9.875 11L9.875 3A1.375 1.375 0 0 0 7.125 3ZM14.125 3L14.125 11A1.375 1.375 0 0 0 16.875 11L16.875 3A1.375 1.375 0 0 0 14.125 3Z",
                    fill = true),
                    BrylaIcons.P("M16.875 11A4.875 4.875 0 0 1 7.125 11L9.875 11A2.125 2.125 0 0 0 14.125 11Z",
                    fill = true),
                    BrylaIcons.P("M10.625 14.5L10.625 19A1.375 1.375 0 0 0 13.375 19L13.375 14.5A1.375 1.375 0 0 0 10.625 14.5ZM10.1 20a1.9 1.9 0 1 0 3.8 0a1.9 1.9 0 1 0 -3.8 0Z",
                    fill = true))
            // The arcs here give a rotation of 45. Rotation only affects elliptical arcs, and
            // since every arc here has equal radii, it changes nothing in the drawn shape.
            11 -> BrylaIcons.icon("guitar",
                    BrylaIcons.P("M13.856 11.735L19.159 6.432A1.125 1.125 45 0 0 17.568 4.841L12.265 10.144A1.125 1.125 45 0 0 13.856 11.735Z",
                    fill = true, fillAlpha = 0.4f),
                    BrylaIcons.P("M7.54 12.226A4.75 4.75 45 1 0 11.774 16.46A3.5 3.5 45 1 0 7.54 12.226ZM7.616 14.121a1.6 1.6 45 1 0 2.263 2.263a1.6 1.6 45 1 0 -2.263 -2.263Z",
                    fill = true, evenOdd = true),
                    BrylaIcons.P("M20.662 2.984L21.016 3.338A1.5 1.5 45 0 1 21.016 5.459L20.309 6.166A1.5 1.5 45 0 1 18.187 6.166L17.834 5.813A1.5 1.5 45 0 1 17.834 3.691L18.541 2.984A1.5 1.5 45 0 1 20.662 2.984Z",
                    fill = true))
            // Three rounded rectangles, each 5.5 wide and running from y 4 to 20, start at x 3,
            // 9.25 and 15.5. Two shorter ones ending at y 13.5 straddle the gaps between them; for
            // example, 6.98 to 10.78 covers the gap from 8.5 to 9.25.
            12 -> BrylaIcons.icon("keys",
                    BrylaIcons.P("M5 4H6.5A2 2 0 0 1 8.5 6V18A2 2 0 0 1 6.5 20H5A2 2 0 0 1 3 18V6A2 2 0 0 1 5 4Z",
                    fill = true, fillAlpha = 0.4f),
                    BrylaIcons.P("M11.25 4H12.75A2 2 0 0 1 14.75 6V18A2 2 0 0 1 12.75 20H11.25A2 2 0 0 1 9.25 18V6A2 2 0 0 1 11.25 4Z",
                    fill = true, fillAlpha = 0.4f),
                    BrylaIcons.P("M17.5 4H19A2 2 0 0 1 21 6V18A2 2 0 0 1 19 20H17.5A2 2 0 0 1 15.5 18V6A2 2 0 0 1 17.5 4Z",
                    fill = true, fillAlpha = 0.4f),
                    BrylaIcons.P("M8.38 4H9.38A1.4 1.4 0 0 1 10.78 5.4V12.1A1.4 1.4 0 0 1 9.38 13.5H8.38A1.4 1.4 0 0 1 6.98 12.1V5.4A1.4 1.4 0 0 1 8.38 4Z",
                    fill = true),
                    BrylaIcons.P("M14.63 4H15.63A1.4 1.4 0 0 1 17.03 5.4V12.1A1.4 1.4 0 0 1 15.63 13.5H14.63A1.4 1.4 0 0 1 13.23 12.1V5.4A1.4 1.4 0 0 1 14.63 4Z",
                    fill = true))
            // Five capsules, each 2.75 wide, are centred about 3.875 apart, from x 4.25 to 19.75.
            // Their straight sides are 4, 11, 18, 10 and 4 units tall, from left to right.
            13 -> BrylaIcons.icon("wave",
                    BrylaIcons.P("M2.875 10L2.875 14A1.375 1.375 0 0 0 5.625 14L5.625 10A1.375 1.375 0 0 0 2.875 10Z",
                    fill = true, fillAlpha = 0.4f),
                    BrylaIcons.P("M6.745 6.5L6.745 17.5A1.375 1.375 0 0 0 9.495 17.5L9.495 6.5A1.375 1.375 0 0 0 6.745 6.5Z",
                    fill = true),
                    BrylaIcons.P("M10.625 3L10.625 21A1.375 1.375 0 0 0 13.375 21L13.375 3A1.375 1.375 0 0 0 10.625 3Z",
                    fill = true),
                    BrylaIcons.P("M14.505 7L14.505 17A1.375 1.375 0 0 0 17.255 17L17.255 7A1.375 1.375 0 0 0 14.505 7Z",
                    fill = true),
                    BrylaIcons.P("M18.375 10L18.375 14A1.375 1.375 0 0 0 21.125 14L21.125 10A1.375 1.375 0 0 0 18.375 10Z",
                    fill = true, fillAlpha = 0.4f))
            // The V10.75 commands are issued when the pen is already at y 10.75, so they move zero
            // distance. The last path places two circles of radius 1.75 inside the window that the
            // first path cuts.
            14 -> BrylaIcons.icon("cassette",
                    BrylaIcons.P("M5 5H19A2.5 2.5 0 0 1 21.5 7.5V16.5A2.5 2.5 0 0 1 19 19H5A2.5 2.5 0 0 1 2.5 16.5V7.5A2.5 2.5 0 0 1 5 5ZM8.25 8H15.75A2.75 2.75 0 0 1 18.5 10.75V10.75A2.75 2.75 0 0 1 15.75 13.5H8.25A2.75 2.75 0 0 1 5.5 10.75V10.75A2.75 2.75 0 0 1 8.25 8ZM6.3 16.4a0.95 0.95 0 1 0 1.9 0a0.95 0.95 0 1 0 -1.9 0ZM15.8 16.4a0.95 0.95 0 1 0 1.9 0a0.95 0.95 0 1 0 -1.9 0Z",
                    fill = true, evenOdd = true),
                    BrylaIcons.P("M8.25 8.9H15.75A1.85 1.85 0 0 1 17.6 10.75V10.75A1.85 1.85 0 0 1 15.75 12.6H8.25A1.85 1.85 0 0 1 6.4 10.75V10.75A1.85 1.85 0 0 1 8.25 8.9Z",
                    fill = true, fillAlpha = 0.4f),
                    BrylaIcons.P("M7.35 10.75a1.75 1.75 0 1 0 3.5 0a1.75 1.75 0 1 0 -3.5 0ZM13.15 10.75a1.75 1.75 0 1 0 3.5 0a1.75 1.75 0 1 0 -3.5 0Z",
                    fill = true))
            // The top is an ellipse with radii 8 and 2.75 around (12, 11), drawn as two half arcs.
            // The body path reuses the ellipse's lower curve through C and S commands, and the
            // last path draws two crossing sticks.
            15 -> BrylaIcons.icon("drum",
                    BrylaIcons.P("M4 11A8 2.75 0 1 0 20 11A8 2.75 0 1 0 4 11Z", fill = true, fillAlpha = 0.4f),
                    BrylaIcons.P("M4 11V17.5A2 2 0 0 0 5.5 19.4C7.3 20.1 9.6 20.5 12 20.5S16.7 20.1 18.5 19.4A2 2 0 0 0 20 17.5V11C20 12.5 16.4 13.75 12 13.75S4 12.5 4 11Z",
                    fill = true),
                    BrylaIcons.P("M5.915 3.4L13.415 10.15A0.875 0.875 0 0 0 14.585 8.85L7.085 2.1A0.875 0.875 0 0 0 5.915 3.4ZM16.915 2.1L9.415 8.85A0.875 0.875 0 0 0 10.585 10.15L18.085 3.4A0.875 0.875 0 0 0 16.915 2.1Z",
                    fill = true))
            // The first path is an open U-shaped stroke with a 2.25 stroke width. The flared
            // bell in the last path uses 1.25, like the lower gem triangle.
            16 -> BrylaIcons.icon("trumpet",
                    BrylaIcons.P("M6 12.75V15.75A2 2 0 0 0 8 17.75H12.25A2 2 0 0 0 14.25 15.75V13.5", stroke = 2.25f, roundCap = true, roundJoin = true),
                    BrylaIcons.P("M4 12.875L15.5 12.875A1.375 1.375 0 0 0 15.5 10.125L4 10.125A1.375 1.375 0 0 0 4 12.875ZM2.75 13.125L4.75 13.125A1.625 1.625 0 0 0 4.75 9.875L2.75 9.875A1.625 1.625 0 0 0 2.75 13.125ZM7.1 8.25a1.15 1.15 0 1 0 2.3 0a1.15 1.15 0 1 0 -2.3 0ZM9.85 8.25a1.15 1.15 0 1 0 2.3 0a1.15 1.15 0 1 0 -2.3 0Z",
                    fill = true),
                    BrylaIcons.P("M14.25 9.9C17 9.6 19.25 8 20.75 5.5V17.5C19.25 15 17 13.4 14.25 13.1Z", fill = true, stroke = 1.25f, roundJoin = true))
            // The third path is a single line from (12,18.5) to (15.9,7), with a stroke
            // of 2.0. The capsule in the last path lies along that same line, centred near (14.76,
            // 10.38).
            17 -> BrylaIcons.icon("metronome",
                    BrylaIcons.P("M9.6 3.5C9.8 2.9 10.35 2.5 11 2.5H13C13.65 2.5 14.2 2.9 14.4 3.5L19.1 19H4.9Z",
                    fill = true, fillAlpha = 0.4f),
                    BrylaIcons.P("M5 18.5H19A1.5 1.5 0 0 1 20.5 20V20A1.5 1.5 0 0 1 19 21.5H5A1.5 1.5 0 0 1 3.5 20V20A1.5 1.5 0 0 1 5 18.5Z",
                    fill = true), BrylaIcons.P("M12 18.5L15.9 7", stroke = 2.0f, roundCap = true, roundJoin = true),
                    BrylaIcons.P("M16.128 11.809L16.718 10.059A1.75 1.75 0 0 0 13.402 8.941L12.812 10.691A1.75 1.75 0 0 0 16.128 11.809Z",
                    fill = true))
            // Invoking with classId 18 always throws IllegalStateException with the message "no
            // Haptics", so no value is ever returned for this id.
            18 -> throw IllegalStateException("no Haptics")
            // A new PagerLock is constructed on each call, so two invocations never share one lock
            // object.
            19 -> PagerLock()
            // Every id in BrylaIcons.IDS is paired with its icon, in IDS order. The !! turns any
            // id that get maps to null into a NullPointerException, so the caller gets either the
            // whole list or an exception.
            20 -> BrylaIcons.IDS.map { id -> Pair(id, BrylaIcons.get(id)!!) }
            // Cases 21, 23, 24 and 25 and every unmatched id all return Unit, so callers cannot
            // tell them apart by the result.
            21 -> Unit
            // Returns a Boolean false, which is distinct from the null of case 27.
            22 -> false
            23, 24, 25 -> Unit
            // Same clock reading as case 0.
            26 -> SystemClock.elapsedRealtime()
            // The only case that returns null.
            27 -> null
            else -> Unit
        }
    }
}
