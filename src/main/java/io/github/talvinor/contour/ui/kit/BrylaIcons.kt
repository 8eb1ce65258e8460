/*
 * Defines a fixed set of glyphs on a 24-unit grid and looks them up by string id. Each glyph is a
 * lazily built ImageVector: the first read of its property, either directly or through get, runs
 * icon once with that glyph's P records, and the result is cached. icon turns every P into one
 * path of the vector, in argument order, so later paths draw over earlier ones. IDS lists the ids
 * that get accepts, and ALIASES maps further ids onto some of them. get does not read ALIASES, so
 * an alias must be resolved before get is called.
 */
package io.github.talvinor.contour.ui.kit

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathFillType
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.addPathNodes
import androidx.compose.ui.unit.dp

/**
 * Bryla — a catalogue of geometric, minimal glyphs, each built lazily as an ImageVector.
 *
 * Authoring conventions:
 *   - viewport 24×24, size 24 dp
 *   - black fill and/or stroke; callers tint the vector
 */
object BrylaIcons {

    /** One path of a glyph: SVG path data plus its fill and stroke settings. */
    class P(
        val d: String,
        val fill: Boolean = false,
        val fillAlpha: Float = 1f,
        val evenOdd: Boolean = false,
        val stroke: Float = 0f,
        val strokeAlpha: Float = 1f,
        val roundCap: Boolean = false,
        val roundJoin: Boolean = false,
    )

    /** Returns the glyph for an id from [IDS], or null for any other id. */
    @JvmStatic
    fun get(s: String): ImageVector? = when (s) {
        "headphones" -> b_headphones
        "in-ear" -> b_in_ear
        "earbuds" -> b_earbuds
        "speaker" -> b_speaker
        "mic" -> b_mic
        "jack" -> b_jack
        "car" -> b_car
        "phone" -> b_phone
        "computer" -> b_computer
        "tuning-fork" -> b_tuning_fork
        "note" -> b_note
        "vinyl" -> b_vinyl
        "guitar" -> b_guitar
        "keys" -> b_keys
        "wave" -> b_wave
        "cassette" -> b_cassette
        "drum" -> b_drum
        "trumpet" -> b_trumpet
        "metronome" -> b_metronome
        "radio" -> b_radio
        "moon" -> b_moon
        "sun" -> b_sun
        "bolt" -> b_bolt
        "game" -> b_game
        "film" -> b_film
        "coffee" -> b_coffee
        "train" -> b_train
        "plane" -> b_plane
        "dumbbell" -> b_dumbbell
        "book" -> b_book
        "flame" -> b_flame
        "snowflake" -> b_snowflake
        "drop" -> b_drop
        "leaf" -> b_leaf
        "star" -> b_star
        "mountain" -> b_mountain
        "heart" -> b_heart
        "cloud" -> b_cloud
        "gem" -> b_gem
        "anchor" -> b_anchor
        else -> null
    }

    /** Headphones — studio over-ear. */
    val b_headphones: ImageVector by lazy {
        // The band is one stroked arc. From (4,12), a radius-8 arc runs 16 units right to (20,12),
        // a half circle whose top reaches y=4; short v segments join it to the cups at y=14. The
        // filled cups mirror each other about x=12, which is why the left cup's corner arc has
        // sweep flag 0 and the right cup's has 1.
        BrylaIcons.icon(
            "headphones",
            P(
                "M4 14 v-2 a8 8 0 0 1 16 0 v2",
                stroke = 1.6f, roundCap = true,
            ),
            P(
                "M4 14 v3.5 a1.5 1.5 0 0 0 1.5 1.5 H7 v-6 Z",
                fill = true,
            ),
            P(
                "M20 14 v3.5 a1.5 1.5 0 0 1 -1.5 1.5 H17 v-6 Z",
                fill = true,
            ),
        )
    }

    /** In-ear — earbud silhouette with cable. */
    val b_in_ear: ImageVector by lazy {
        // The bud outline goes from (14,4) round to (19,12), back along a radius-3 arc to (13,12),
        // and closes from (10,6). The cable is a separate P because fill and stroke settings apply
        // to every subpath of one P, and the bud carries no stroke.
        BrylaIcons.icon(
            "in-ear",
            P(
                "M14 4 a5 5 0 0 1 5 5 v3 a3 3 0 0 1 -6 0 V9 a3 3 0 0 1 -3 -3 Z",
                fill = true,
            ),
            P(
                "M11 13 v5",
                stroke = 1.6f, roundCap = true,
            ),
        )
    }

    /** Earbuds — two stems. */
    val b_earbuds: ImageVector by lazy {
        // Each bud is a stem 3 units wide. From the top point, a radius-2.5 arc reaches the side,
        // a straight edge runs to y=11, and a radius-1.5 half circle closes the bottom. The right
        // bud mirrors the left about x=12 by negating x offsets and flipping sweep flags. The
        // cables start at y=13, leaving a gap below each bud.
        BrylaIcons.icon(
            "earbuds",
            P("M7 4 a2.5 2.5 0 0 1 2.5 2.5 V11 a1.5 1.5 0 0 1 -3 0 V6.5 Z", fill = true),
            P("M17 4 a2.5 2.5 0 0 0 -2.5 2.5 V11 a1.5 1.5 0 0 0 3 0 V6.5 Z", fill = true),
            P("M7 13 v7", stroke = 1.6f, roundCap = true),
            P("M17 13 v7", stroke = 1.6f, roundCap = true),
        )
    }

    /** Speaker — driver cone. */
    val b_speaker: ImageVector by lazy {
        // The filled shape widens from (5,9)-(5,15) to (10,6)-(10,18). The radius-4 arc from
        // (14.5,9) to (14.5,15) is only stroked, so its ends stay open.
        BrylaIcons.icon(
            "speaker",
            P("M5 9 v6 l5 3 V6 Z", fill = true),
            P("M14.5 9 a4 4 0 0 1 0 6", stroke = 1.6f, roundCap = true),
        )
    }

    /** Microphone — capsule on stand. */
    val b_mic: ImageVector by lazy {
        // The capsule spans x 9..15 and y 4..15 with radius-3 ends. The stroked P has two
        // subpaths. The first is a radius-7 cradle arc from (5,11) to (19,11); sweep 0 bends it
        // downward to y=18. The second is a stand from (12,18) to y=21, so the stand meets the
        // cradle's lowest point.
        BrylaIcons.icon(
            "mic",
            P(
                "M12 4 a3 3 0 0 1 3 3 v5 a3 3 0 0 1 -6 0 V7 a3 3 0 0 1 3 -3 Z",
                fill = true,
            ),
            P(
                "M5 11 a7 7 0 0 0 14 0 M12 18 v3",
                stroke = 1.6f, roundCap = true,
            ),
        )
    }

    /** Jack — ¼″ TRS plug. */
    val b_jack: ImageVector by lazy {
        // The body is a closed 12 by 11 rectangle from (6,4). The stroked P holds three separate
        // 6-unit segments, from x=9 to x=15, each begun by its own M.
        BrylaIcons.icon(
            "jack",
            P("M6 4 v11 h12 V4 Z", fill = true, evenOdd = true),
            P("M9 9 h6 M9 13 h6 M9 17 h6", stroke = 1.2f, roundCap = true),
        )
    }

    /** Car. */
    val b_car: ImageVector by lazy {
        // The body runs from (3,14) up to (4.5,10), across to (19.5,10), down to (21,14), and
        // round two radius-1 corners at y=18. The roof is an open quadratic with its control point
        // at (12,5); filling closes it straight back to (6,8), giving a lens that peaks at y=6.5,
        // drawn at 40% opacity.
        BrylaIcons.icon(
            "car",
            P(
                "M3 14 l1.5 -4 h15 L21 14 v3 a1 1 0 0 1 -1 1 H4 a1 1 0 0 1 -1 -1 Z",
                fill = true,
            ),
            P(
                "M6 8 q6 -3 12 0",
                fill = true, fillAlpha = 0.4f,
            ),
            P(
                "M8 17 a2 2 0 0 1 -2 -2 a2 2 0 0 1 4 0 M14 15 a2 2 0 0 1 4 0",
                fill = true, evenOdd = true,
            ),
        )
    }

    /** Phone — handset. */
    val b_phone: ImageVector by lazy {
        // One filled outline. Relative l repeats with extra pairs, so "l2 5 -3 2" reaches (11,9)
        // and then (8,11). The radius-10 arc ends at (14,17), "l2 -3 5 2" reaches (21,16), and the
        // radius-15 A sweeps from (19,22) back to (3,6).
        BrylaIcons.icon(
            "phone",
            P(
                "M5 4 h4 l2 5 -3 2 a10 10 0 0 0 6 6 l2 -3 5 2 v4 a2 2 0 0 1 -2 2 A15 15 0 0 1 3 6 a2 2 0 0 1 2 -2 Z",
                fill = true,
            ),
        )
    }

    /** Computer — monitor. */
    val b_computer: ImageVector by lazy {
        // The screen is a closed 18 by 11 rectangle covering y 5..16. The neck stroke starts on
        // its bottom edge at (12,16) and meets the 6-unit base at y=20.
        BrylaIcons.icon(
            "computer",
            P("M3 5 h18 v11 H3 Z", fill = true, evenOdd = true),
            P("M9 20 h6 M12 16 v4", stroke = 1.6f, roundCap = true),
        )
    }

    /** Tuning fork. */
    val b_tuning_fork: ImageVector by lazy {
        // All four parts are round-capped strokes. The first is a U at x 8..12 whose sweep-0 arc
        // bottoms out at (10,11), exactly where the 10-unit handle at x=10 begins. The second
        // prong at x=16 has a curved branch ending at (13,10).
        BrylaIcons.icon(
            "tuning-fork",
            P("M8 3 v6 a2 2 0 0 0 4 0 V3", stroke = 1.6f, roundCap = true),
            P("M10 11 v10", stroke = 1.6f, roundCap = true),
            P("M16 4 v3 a3 3 0 0 1 -3 3", stroke = 1.6f, roundCap = true),
            P("M16 4 v10", stroke = 1.6f, roundCap = true),
        )
    }

    /** Vinyl — record with grooves and label. */
    val b_vinyl: ImageVector by lazy {
        // Each circle is two half arcs around (12,12). For example, "m-9 0" moves to (3,12), one
        // radius-9 arc goes to (21,12), and a second comes back; a single arc whose end equals its
        // start would draw nothing. The 40% disc is drawn first, then 1-unit grooves at radii 7, 5
        // and 3, and last the solid radius-1.2 label.
        BrylaIcons.icon(
            "vinyl",
            P("M12 12 m-9 0 a9 9 0 0 0 18 0 a9 9 0 0 0 -18 0", fill = true, fillAlpha = 0.4f),
            P("M12 12 m-7 0 a7 7 0 0 0 14 0 a7 7 0 0 0 -14 0", stroke = 1.0f),
            P("M12 12 m-5 0 a5 5 0 0 0 10 0 a5 5 0 0 0 -10 0", stroke = 1.0f),
            P("M12 12 m-3 0 a3 3 0 0 0 6 0 a3 3 0 0 0 -6 0", stroke = 1.0f),
            P("M12 12 m-1.2 0 a1.2 1.2 0 0 0 2.4 0 a1.2 1.2 0 0 0 -2.4 0", fill = true),
        )
    }

    /** Guitar — filled body, sound hole, bridge and neck. */
    val b_guitar: ImageVector by lazy {
        // Paint order is: the 40% body, a radius-2 circle at (12,13) built with two half arcs, a
        // bar at y=9, an open curve from (10,17) dipping to y=19 and back to (14,17), and a line
        // from (7,20) to (12,15).
        BrylaIcons.icon(
            "guitar",
            P("M8 3 a2 2 0 0 0 -2 2 v6 a6 6 0 0 0 12 0 V5 a2 2 0 0 0 -2 -2 Z", fill = true, fillAlpha = 0.4f),
            P("M12 13 m-2 0 a2 2 0 0 0 4 0 a2 2 0 0 0 -4 0", fill = true, evenOdd = true),
            P("M9 9 h6", stroke = 1.4f, roundCap = true),
            P("M10 17 a2 2 0 0 0 2 2 a2 2 0 0 0 2 -2", stroke = 1.0f),
            P("M7 20 L12 15", stroke = 1.0f, roundCap = true),
        )
    }

    /** Piano keys — a filled keyboard with two black-key cuts. */
    val b_keys: ImageVector by lazy {
        // The keyboard is an 18 by 14 rectangle at 40% fill. The strokes at x=9 and x=15 drop 9
        // units from its top edge at y=5, so they stop at y=14, above the bottom edge at y=19.
        BrylaIcons.icon(
            "keys",
            P("M3 5 h18 v14 H3 Z", fill = true, fillAlpha = 0.4f),
            P("M9 5 v9 M15 5 v9", stroke = 1.4f, roundCap = true),
        )
    }

    /** Sine wave. */
    val b_wave: ImageVector by lazy {
        // Four quadratic segments each advance 5 units and cover x 2..22. A control offset of 5.5
        // puts each crest at half that, so the line swings 2.75 above and below y=12; the sign of
        // the offset alternates the direction.
        BrylaIcons.icon(
            "wave",
            P("M2 12 q2.5 -5.5 5 0 q2.5 5.5 5 0 q2.5 -5.5 5 0 q2.5 5.5 5 0", stroke = 1.6f, roundCap = true),
        )
    }

    /** Cassette — shell, window and two reels. */
    val b_cassette: ImageVector by lazy {
        // The shell (20 by 10) and the window (10 by 4, centred on y=12) are stroke-only
        // rectangles. The two filled radius-0.8 reels at x=10 and x=14 sit inside the window, each
        // made of two half arcs.
        BrylaIcons.icon(
            "cassette",
            P("M2 7 h20 v10 H2 Z", stroke = 1.0f, roundCap = true),
            P("M7 10 h10 v4 H7 Z", stroke = 1.0f, roundCap = true),
            P("M10 12 m-0.8 0 a0.8 0.8 0 0 0 1.6 0 a0.8 0.8 0 0 0 -1.6 0", fill = true),
            P("M14 12 m-0.8 0 a0.8 0.8 0 0 0 1.6 0 a0.8 0.8 0 0 0 -1.6 0", fill = true),
        )
    }

    /** Drum — shell with a stick. */
    val b_drum: ImageVector by lazy {
        // Parts paint in argument order, so the filled tip centred at (14,9) covers the end of the
        // stick drawn just before it. The shell is an open stroke from (8,10) down to (5,20),
        // across, and up to (16,10); the hoop and curved head supply its top edge.
        BrylaIcons.icon(
            "drum",
            // drum shell
            P("M8 10 L5 20 H19 L16 10", stroke = 1.2f),
            // counter hoop
            P("M6.5 10 h11", stroke = 1.2f, roundCap = true),
            // head
            P("M5 10 q7 -4 14 0", stroke = 1.5f, roundCap = true),
            // drumstick
            P("M3 3 L14 9", stroke = 1.2f),
            // stick tip
            P("M14 9 m-1 0 a1 1 0 0 0 2 0 a1 1 0 0 0 -2 0", fill = true),
        )
    }

    /** Trumpet — bell, valves and mouthpiece. */
    val b_trumpet: ImageVector by lazy {
        // The tube runs from (4,12) to (13,12) and is closed by an elliptical arc with radii 3 and
        // 1.6. Its end lies 3.2 below, equal to twice the vertical radius, so the arc is a half
        // ellipse bulging right to x=16. The three valves are open 1.4-wide rectangles hanging
        // from y=15.2, each starting with its own M.
        BrylaIcons.icon(
            "trumpet",
            P("M4 12 h9 a3 1.6 0 1 1 0 3.2 H4 Z", stroke = 1.4f, roundCap = true),
            P("M10.5 11.8 v3.2", stroke = 1.0f, roundCap = true),
            P(
                "M7.5 15.2 v2.2 h1.4 v-2.2 M9.4 15.2 v2.2 h1.4 v-2.2 M11.3 15.2 v2.2 h1.4 v-2.2",
                stroke = 1.0f, roundCap = true,
            ),
            P("M12 13.6 q-1 -3 -1 -6 a1 1 0 0 1 2 0 q0 3 1 6", stroke = 1.0f),
            P("M9.6 15.2 h2.8", stroke = 1.0f, roundCap = true),
            P("M17 12 a2 2 0 0 0 -2 -2 h-6", stroke = 1.0f, roundCap = true),
        )
    }

    /** Metronome — trapezoid body, tilted pendulum and hinge dot. */
    val b_metronome: ImageVector by lazy {
        // The body is a closed trapezoid, 12 units wide at y=5 and 18 wide at y=21. The pendulum
        // leans from (13,9) to (8,18). The radius-1.1 dot at (10.2,12.4) is filled after both, so
        // it stays on top.
        BrylaIcons.icon(
            "metronome",
            P("M6 5 L3 21 H21 L18 5 Z", stroke = 1.4f, roundCap = true),
            P("M13 9 L8 18", stroke = 1.6f, roundCap = true),
            P("M10.2 12.4 m-1.1 0 a1.1 1.1 0 0 0 2.2 0 a1.1 1.1 0 0 0 -2.2 0", fill = true),
        )
    }

    /** Cloud. */
    val b_cloud: ImageVector by lazy {
        // This path is both filled and stroked, so the 1.4 outline extends 0.7 beyond the filled
        // edge. From the 10-unit base at y=18, a large radius-4 arc climbs to (15,10.13), a
        // radius-6 arc crosses the top to (3.3,11.5), and the absolute radius-3.5 arc returns to
        // (6,18).
        BrylaIcons.icon(
            "cloud",
            P(
                "M6 18 h10 a4 4 0 1 0 -1 -7.87 a6 6 0 0 0 -11.7 1.37 A3.5 3.5 0 0 0 6 18 Z",
                fill = true, stroke = 1.4f, roundCap = true,
            ),
        )
    }

    /** Gem — a faceted cut stone. */
    val b_gem: ImageVector by lazy {
        // The outline goes from (5,9) to (8,4), across to (16,4), to (19,9), and through the
        // implicit second l pair down to (12,19). Facet strokes follow: the line at y=9, a V from
        // the top corners to (12,9), and a vertical from there to the point.
        BrylaIcons.icon(
            "gem",
            P(
                "M5 9 L8 4 h8 l3 5 -7 10 Z",
                fill = true, fillAlpha = 0.4f, stroke = 1.2f, roundCap = true,
            ),
            P("M5 9 h14 M8 4 L12 9 l4 -5", stroke = 1.0f),
            P("M12 9 v10", stroke = 1.0f),
        )
    }

    /** Anchor. */
    val b_anchor: ImageVector by lazy {
        // Strokes only. The first P holds the shank (y 4..20), the bar at y=8, and two arms that
        // drop 2 units, step out 3 to x=5 and x=19, and end at y=13. The thinner P adds two
        // mirrored curves from (12,20) out to (8,22) and (16,22).
        BrylaIcons.icon(
            "anchor",
            P(
                "M12 4 v16 M8 8 h8 M8 8 v2 H5 v3 M16 8 v2 h3 v3",
                stroke = 1.6f, roundCap = true,
            ),
            P("M12 20 q0 1 4 2 M12 20 q0 1 -4 2", stroke = 1.0f, roundCap = true),
        )
    }

    /** Note — quarter note. */
    val b_note: ImageVector by lazy {
        // The stem stroke runs from (9,18) up to (9,6), across to (19,4), and down to (19,16).
        // Each head is a filled large arc of radius 2.5 that ends 0.1 above its start, nearly a
        // full circle in one arc command; Z closes the remaining sliver.
        BrylaIcons.icon(
            "note",
            P("M9 18 V6 L19 4 V16", stroke = 1.6f, roundCap = true),
            P("M9 18 a2.5 2.5 0 1 1 0 -0.1 Z", fill = true),
            P("M19 16 a2.5 2.5 0 1 1 0 -0.1 Z", fill = true),
        )
    }

    /** Game — controller. */
    val b_game: ImageVector by lazy {
        // The body is filled at 40% and stroked with round caps and joins, so the corners where
        // lines meet arcs stay rounded. The cross is two 3-unit strokes meeting at (9.5,12). Both
        // buttons share one P, each a radius-0.9 circle of two half arcs after an m move.
        BrylaIcons.icon(
            "game",
            P("M6.5 9 h11 a3.5 3.5 0 0 1 3.4 5.7 L18 18 a1.5 1.5 0 0 1 -2.4 0.3 L15 17 H9 L8 18.3 a1.5 1.5 0 0 1 -2.4 -0.3 L3.1 14.7 A3.5 3.5 0 0 1 6.5 9 Z",
                fill = true, fillAlpha = 0.4f, stroke = 1.4f, roundCap = true, roundJoin = true,
            ),
            P("M8 12 h3 M9.5 10.5 v3", stroke = 1.6f, roundCap = true),
            P("M15 11 m-0.9 0 a0.9 0.9 0 0 0 1.8 0 a0.9 0.9 0 0 0 -1.8 0 M17.4 13.2 m-0.9 0 a0.9 0.9 0 0 0 1.8 0 a0.9 0.9 0 0 0 -1.8 0",
                fill = true, fillAlpha = 0.4f,
            ),
        )
    }

    /** Film — clapperboard. */
    val b_film: ImageVector by lazy {
        // The top bar slopes from (3,8) up to (21,5) and is squared off at y=10. The board is a
        // closed 18 by 8 rectangle from y=11. The last P has three open zigzags; filling closes
        // each back to its own start, giving three 40% shapes.
        BrylaIcons.icon(
            "film",
            P("M3 8 L21 5 V10 H3 Z", fill = true),
            P("M3 11 H21 V19 H3 Z", fill = true, evenOdd = true),
            P("M3 8 L7 6 L9 10 M11 7.6 L15 5.6 L17 9 M19 7 L21 6.5 V7.5 L19 8",
                fill = true, fillAlpha = 0.4f,
            ),
        )
    }

    /** Coffee — steaming mug. */
    val b_coffee: ImageVector by lazy {
        // The mug is filled and stroked. The handle is an open stroke from (17,9) with a radius-2
        // half circle reaching x=21 and returning to (17,13). Each steam line is two quadratics
        // over y 3..9 whose control offsets of 1 swing the curve 0.5 right and then 0.5 left.
        BrylaIcons.icon(
            "coffee",
            P("M4 7 h13 v8 a4 4 0 0 1 -4 4 H8 a4 4 0 0 1 -4 -4 Z", fill = true, stroke = 1.4f, roundCap = true),
            P("M17 9 h2 a2 2 0 0 1 0 4 h-2", stroke = 1.4f, roundCap = true),
            P("M5 21 h13", stroke = 1.6f, roundCap = true),
            P("M8 3 q1 1.5 0 3 q-1 1.5 0 3 M12 3 q1 1.5 0 3 q-1 1.5 0 3",
                stroke = 1.2f, roundCap = true,
            ),
        )
    }

    /** Train — locomotive front with rails. */
    val b_train: ImageVector by lazy {
        // The filled P has two subpaths: the rounded body and the window from (7,7) to (17,11).
        // Even-odd filling leaves the window empty whatever direction either outline winds. The
        // two rail strokes splay outward from (8,18) and (16,18).
        BrylaIcons.icon(
            "train",
            P("M7 3 h10 a3 3 0 0 1 3 3 v9 a3 3 0 0 1 -3 3 H7 a3 3 0 0 1 -3 -3 V6 a3 3 0 0 1 3 -3 Z M7 7 v4 h10 V7 Z",
                fill = true, evenOdd = true,
            ),
            P("M8 18 l-2 3 M16 18 l2 3", stroke = 1.6f, roundCap = true),
        )
    }

    /** Plane — airliner seen from above. */
    val b_plane: ImageVector by lazy {
        // A single filled outline traced from the nose at (12,2). The right wing reaches x=21
        // between y=13.5 and 15.5, the left wing reaches x=3.5, the tail spans y 18..21.5, and the
        // absolute A closes the nose back to the start.
        BrylaIcons.icon(
            "plane",
            P("M12 2 a1.5 1.5 0 0 1 1.5 1.5 V9 l7.5 4.5 v2 l-7.5 -2.5 V18 l2.5 2 v1.5 L12 20.5 L8.5 21.5 V20 l2.5 -2 V13 L3.5 15.5 v-2 L11 9 V3.5 A1.5 1.5 0 0 1 12 2 Z",
                fill = true,
            ),
        )
    }

    /** Dumbbell — two weights on a bar. */
    val b_dumbbell: ImageVector by lazy {
        // One path holds four filled rectangles: two 2 by 4 end caps and two 3 by 10 plates. The
        // bar stroke from x=8 to x=16 starts exactly at the plates' inner edges.
        BrylaIcons.icon(
            "dumbbell",
            P("M3 10 h2 v4 H3 Z M19 10 h2 v4 h-2 Z M5 7 h3 v10 H5 Z M16 7 h3 v10 h-3 Z", fill = true),
            P("M8 12 h8", stroke = 1.6f, roundCap = true),
        )
    }

    /** Book — closed book with page edge. */
    val b_book: ImageVector by lazy {
        // The cover runs from (4,5) round a radius-2 corner to (6,3), across to x=18, down to
        // y=18, and curves back to (4,20) before Z. The open edge stroke then runs from (4,20)
        // through a small arc to (18,21).
        BrylaIcons.icon(
            "book",
            P("M4 5 a2 2 0 0 1 2 -2 h12 v15 H6 a2 2 0 0 0 -2 2 Z", fill = true),
            P("M4 20 a2 2 0 0 0 2 1 h12", stroke = 1.4f, roundCap = true),
        )
    }

    /** Leaf. */
    val b_leaf: ImageVector by lazy {
        // The leaf is one filled outline. The vein is a separate 1-unit quadratic stroke from
        // (4,20) to (16,8), bent toward the control point (11,13).
        BrylaIcons.icon(
            "leaf",
            P("M20 4 a16 16 0 0 1 -10 4 L4 16 a2.83 2.83 0 0 1 -4 -4 L6 8 a16 16 0 0 1 4 -10 Z", fill = true),
            P("M4 20 Q 11 13 16 8", stroke = 1.0f, roundCap = true),
        )
    }

    /** Lightning bolt. */
    val b_bolt: ImageVector by lazy {
        // One closed zigzag, filled and stroked with round caps and joins. The sharp tips at
        // (14,3) and (10,21) are rounded off by the 0.7 half-width of the outline rather than
        // ending in miter spikes.
        BrylaIcons.icon(
            "bolt",
            P("M14 3 L5 14 H11 L10 21 L19 10 H13 Z", fill = true, stroke = 1.4f, roundCap = true, roundJoin = true),
        )
    }

    /** Radio — receiver with two knobs and a grille. */
    val b_radio: ImageVector by lazy {
        // The body is a rounded 18 by 14 rectangle at 40% fill. The knobs at (7,16) and (12,16)
        // are filled radius-2 large arcs that end 0.1 from their start, giving near-full circles.
        // The grille strokes at y=11 and y=13 run from x=8 to x=15.
        BrylaIcons.icon(
            "radio",
            P("M3 8 a3 3 0 0 1 3 -3 h12 a3 3 0 0 1 3 3 v8 a3 3 0 0 1 -3 3 H6 a3 3 0 0 1 -3 -3 Z",
                fill = true, fillAlpha = 0.4f, evenOdd = true,
            ),
            P("M7 16 a2 2 0 1 1 .1 -0.1 Z", fill = true),
            P("M12 16 a2 2 0 1 1 .1 -0.1 Z", fill = true),
            P("M8 11 h7 M8 13 h7", stroke = 1.4f, roundCap = true),
        )
    }

    /** Moon — crescent. */
    val b_moon: ImageVector by lazy {
        // A radius-7.5 arc runs from (16,3) to (16,18) and bulges out to x=23.5. A second arc of
        // the same radius cuts back to (8,10.4) to form the inner curve, and Z closes straight to
        // (16,3).
        BrylaIcons.icon(
            "moon",
            P("M16 3 a7.5 7.5 0 0 1 0 15 a7.5 7.5 0 0 1 -8 -7.6 Z", fill = true),
        )
    }

    /** Sun — disc with rays. */
    val b_sun: ImageVector by lazy {
        // The disc is two large arcs of radius 3.5 between (12,8.5) and (12,15.5). The eight rays
        // are separate stroke subpaths about 2.4 long; the diagonal ones move 1.7 on each axis,
        // and all of them stay clear of the disc.
        BrylaIcons.icon(
            "sun",
            P("M12 8.5 a3.5 3.5 0 1 1 0 7 a3.5 3.5 0 0 1 0 -7 Z", fill = true),
            P("M12 3 v2.4 M12 18.6 V21 M4.5 12 h2.4 M17.1 12 h2.4 M6.4 6.4 l1.7 1.7 M15.9 15.9 l1.7 1.7 M6.4 17.6 l1.7 -1.7 M15.9 8.1 l1.7 -1.7",
                stroke = 1.4f, roundCap = true,
            ),
        )
    }

    /** Heart. */
    val b_heart: ImageVector by lazy {
        // From the point at (12,19), the outline climbs to (4.5,11.6), rounds two radius-4.1 lobes
        // that meet near (12,6), and closes. The round-joined 1.4 stroke over the fill softens the
        // point and the dip.
        BrylaIcons.icon(
            "heart",
            P("M12 19 L4.5 11.6 a4.1 4.1 0 0 1 5.8 -5.8 L12 6 l1.7 -0.2 a4.1 4.1 0 0 1 5.8 5.8 Z",
                fill = true, stroke = 1.4f, roundCap = true, roundJoin = true,
            ),
        )
    }

    /** Star. */
    val b_star: ImageVector by lazy {
        // Ten vertices alternate between outer points and inner corners, starting at (12,3) and
        // closing there with Z. The round-joined stroke over the fill blunts every tip the same
        // way.
        BrylaIcons.icon(
            "star",
            P("M12 3 L14.5 8.9 L21 9.6 L16 14 L17.7 20.4 L12 17 L6.3 20.4 L8 14 L3 9.6 L9.5 8.9 Z",
                fill = true, stroke = 1.2f, roundCap = true, roundJoin = true,
            ),
        )
    }

    /** Mountain — two peaks. */
    val b_mountain: ImageVector by lazy {
        // From (2,18) the outline rises to a peak at (9,5), dips to (13,11), rises to a lower peak
        // at (17,8), and returns along the base at y=18. Round joins keep the peaks from spiking
        // past their vertices.
        BrylaIcons.icon(
            "mountain",
            P("M2 18 L9 5 L13 11 L17 8 L22 18 Z", fill = true, stroke = 1.4f, roundCap = true, roundJoin = true),
        )
    }

    /** Flame. */
    val b_flame: ImageVector by lazy {
        // A single outline starting at (12,3), built from a radius-4 arc, two quadratics and two
        // arcs, both filled and stroked with round joins.
        BrylaIcons.icon(
            "flame",
            P("M12 3 a4 4 0 0 0 -4 4 q0 2 2 3 a2 2 0 0 1 -2 5 a6 6 0 0 0 14 0 q0 -5 -10 -12 Z",
                fill = true, stroke = 1.2f, roundCap = true, roundJoin = true,
            ),
        )
    }

    /** Snowflake. */
    val b_snowflake: ImageVector by lazy {
        // Four stroked lines in one P, all crossing at (12,12): the vertical, the horizontal, and
        // the diagonals from (5,5) and (19,5). With no fill, nothing needs closing.
        BrylaIcons.icon(
            "snowflake",
            P("M12 3 v18 M5 5 l14 14 M19 5 L5 19 M3 12 h18",
                stroke = 1.2f, roundCap = true,
            ),
        )
    }

    /** Drop. */
    val b_drop: ImageVector by lazy {
        // From the tip at (12,3), a quadratic swells out to (18,15), a radius-6 half circle forms
        // the base down to y=21, and a mirrored quadratic returns to the tip.
        BrylaIcons.icon(
            "drop",
            P("M12 3 q6 7 6 12 a6 6 0 0 1 -12 0 q0 -5 6 -12 Z", fill = true, stroke = 1.2f, roundCap = true),
        )
    }

    /**
     * Holds exactly the 40 ids that get maps, in this order, so get returns a glyph for every
     * entry. A new glyph needs both an entry here and a branch in get to be reachable by id.
     */
    val IDS: List<String> = listOf(
        "headphones", "in-ear", "earbuds", "speaker", "mic", "jack",
        "car", "phone", "computer", "tuning-fork",
        "note", "vinyl", "guitar", "keys", "wave", "cassette", "drum", "trumpet", "metronome",
        "radio", "moon", "sun", "bolt",
        "game", "film", "coffee", "train",
        "plane", "dumbbell", "book",
        "flame", "snowflake", "drop",
        "leaf", "star", "mountain", "heart", "cloud", "gem",
        "anchor",
    )

    /** Alternative icon ids mapped to ids in [IDS]. */
    @JvmField
    val ALIASES: Map<String, String> = mapOf(
        "spiral" to "vinyl",
        "circle" to "vinyl",
        "triangle" to "bolt",
        "eye" to "film",
    )

    /**
     * Builds a 24 dp vector on a 24-unit viewport named "bryla." followed by the given name,
     * adding one path per P in argument order. A P gets a black fill only when fill is true and a
     * black stroke only when stroke is above 0, so stroke 0 means no outline. Both use the same
     * colour, so a tint recolours them alike, while fillAlpha and strokeAlpha keep the lighter
     * parts lighter.
     */
    fun icon(name: String, vararg paths: P): ImageVector {
        val builder = ImageVector.Builder(
            name = "bryla.$name",
            defaultWidth = 24.dp,
            defaultHeight = 24.dp,
            viewportWidth = 24f,
            viewportHeight = 24f,
        )
        // addPathNodes parses each SVG path string, including relative commands and repeated
        // coordinate pairs. Caps stay Butt and joins stay Miter unless the P asks for round ones.
        paths.forEach { p ->
            builder.addPath(
                pathData = addPathNodes(p.d),
                fill = if (p.fill) SolidColor(Color.Black) else null,
                fillAlpha = p.fillAlpha,
                stroke = if (p.stroke > 0f) SolidColor(Color.Black) else null,
                strokeAlpha = p.strokeAlpha,
                strokeLineWidth = p.stroke,   // p.stroke is in the 24-unit viewport
                strokeLineCap = if (p.roundCap) StrokeCap.Round else StrokeCap.Butt,
                strokeLineJoin = if (p.roundJoin) StrokeJoin.Round else StrokeJoin.Miter,
                pathFillType = if (p.evenOdd) PathFillType.EvenOdd else PathFillType.NonZero,
            )
        }
        // Each lazy glyph property stores this result, so the build runs at most once per
        // property.
        return builder.build()
    }
}
