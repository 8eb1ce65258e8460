/*
 * Models the units of a USB Audio Class control interface as a graph and finds the playback routes
 * through it. Each unit lists the ids of the units that feed it in sources. playbackPaths walks
 * these links upstream from every output terminal that is not USB streaming, back to USB streaming
 * input terminals, and returns each route as a list of ids. playbackFeatureUnits keeps only the
 * feature units that lie on such a route. describe turns one unit into a single line of text.
 */
package io.github.talvinor.contour.core

class UacDescriptor {

    enum class Kind { INPUT, OUTPUT, FEATURE, MIXER, SELECTOR, OTHER }
    data class Channel(val index: Int, val mute: Int, val volume: Int)

    /**
     * Holds the units of one interface; uac2 and bcdAdc are stored here but not read by the
     * methods below.
     */
    data class AudioControl(
            val interfaceNumber: Int,
            val uac2: Boolean,
            val bcdAdc: Int,
            val units: ArrayList<Unit>
    ) {
        /**
         * Keeps the order in which units are listed, so callers see feature units in descriptor
         * order.
         */
        fun getFeatureUnits(): ArrayList<Unit> {
            val out: ArrayList<Unit> = ArrayList()
            var _units = units.iterator()
            while (_units.hasNext()){
                val unit = _units.next()
                if (unit.kind == Kind.FEATURE) {
                    out.add(unit)
                }
            }
            return out
        }
        /**
         * The result follows getFeatureUnits order, not path order, and a unit that lies on
         * several paths appears only once because membership is tested against a set of ids.
         */
        fun playbackFeatureUnits() : ArrayList<Unit> {
            val paths = playbackPaths()
            val featureMap = HashSet<Int>()
            var _paths = paths.iterator()
            while (_paths.hasNext()){
                val path = _paths.next()
                featureMap.addAll(path)
            }
            val out: ArrayList<Unit> = ArrayList()
            var _units = getFeatureUnits().iterator()
            while (_units.hasNext()){
                val unitId = _units.next()
                if (featureMap.contains(unitId.id)){
                    out.add(unitId)
                }
            }
            return out
        }
        /**
         * Example: input terminal 1 (type 0x0101) feeds feature unit 2, which feeds output
         * terminal 3; back(2, {3}) reaches 1 and returns [[1]], giving the path [1, 2, 3].
         */
        fun playbackPaths(): ArrayList<List<Int>> {
            // Walks upstream from unitId; every returned path starts at a USB streaming input terminal
            // and ends at unitId. Units already in visited are skipped to break cycles.
            fun back(
                    byId: LinkedHashMap<Int, Unit>,
                    unitId: Int,
                    visited: Set<Int>
            ): List<List<Int>> {
                if (unitId in visited) {
                    return emptyList()
                }
                // A source id with no matching unit ends that branch without producing a path.
                val unit = byId.get(unitId) ?: return emptyList()
                if (unit.kind == Kind.INPUT) {
                    // 0x0101: USB streaming terminal type
                    if (unit.terminalType == 0x0101) {
                        return listOf(listOf(unitId))
                    }
                    // An input terminal of any other type is a dead end, so routes that start
                    // there are dropped.
                    return emptyList()
                }
                val out: ArrayList<List<Int>> = ArrayList()
                var _sources = unit.sources.iterator()
                while (_sources.hasNext()){
                    val source = _sources.next()
                    // Each branch gets its own copy of visited, so sibling branches do not block
                    // each other; a unit reachable through two sources yields two separate paths.
                    val nextVisited: HashSet<Int> = HashSet<Int>()
                    nextVisited.addAll(visited)
                    nextVisited.add(unitId)
                    back(byId, source, nextVisited).forEach { path ->
                        out.add(path + unitId)
                    }
                }
                return out;
            }

            // If two units share an id, the later one replaces the earlier one here.
            val byId = LinkedHashMap<Int, Unit>()
            var _units = units.iterator()
            while (_units.hasNext()){
                val unit = _units.next()
                byId[unit.id] = unit
            }

            val outputs: ArrayList<Unit> = ArrayList()
            _units = units.iterator()
            while (_units.hasNext()){
                val unit = _units.next()
                // Only output terminals that are not USB streaming count as route ends.
                if (unit.kind == Kind.OUTPUT && unit.terminalType != 0x0101){
                    outputs.add(unit)
                }
            }

            val out: ArrayList<List<Int>> = ArrayList()
            var _outputs = outputs.iterator()
            while (_outputs.hasNext()){
                val output = _outputs.next()
                var _sources = output.sources.iterator()
                while (_sources.hasNext()){
                    val source = _sources.next()
                    // The output id is placed in visited first, so a loop that leads back to this
                    // output stops there.
                    back(byId, source, setOf<Int>(output.id)).forEach { backPath ->
                        out.add(backPath + output.id)
                    }
                }
            }
            return out
        }

        companion object {
            @JvmStatic
            fun describe(unit: Unit): String = when (unit.kind) {
                Kind.INPUT -> "IT 0x%02x type 0x%04x%s".format(unit.id, unit.terminalType,
                        if (unit.terminalType == 0x0101) " (USB streaming)" else "")
                Kind.OUTPUT -> "OT 0x%02x type 0x%04x%s src %s".format(unit.id, unit.terminalType,
                        if (unit.terminalType == 0x0101) " (USB streaming)" else "",
                        unit.sources.joinToString { "0x%02x".format(it) })
                // A feature unit with no channels prints "none" instead of an empty control list.
                Kind.FEATURE -> "FU 0x%02x src %s controls %s".format(unit.id,
                        unit.sources.joinToString { "0x%02x".format(it) },
                        unit.channels.joinToString(" ") { "ch${it.index}:mute=${it.mute},vol=${it.volume}" }
                                .ifEmpty { "none" })
                Kind.MIXER -> "MIXER 0x%02x src %s".format(unit.id,
                        unit.sources.joinToString { "0x%02x".format(it) })
                Kind.SELECTOR -> "SELECTOR 0x%02x src %s".format(unit.id,
                        unit.sources.joinToString { "0x%02x".format(it) })
                Kind.OTHER -> "UNIT 0x%02x subtype 0x%02x src %s".format(unit.id, unit.subtype,
                        unit.sources.joinToString { "0x%02x".format(it) })
            }
        }
    }

    /**
     * terminalType only matters for INPUT and OUTPUT units, and channels only matters for FEATURE
     * units.
     */
    data class Unit(
            val id: Int,
            val kind: Kind,
            val subtype: Int,
            val terminalType: Int = 0,
            val sources: List<Int> = emptyList(),
            val channels: List<Channel> = emptyList()
    )
}
