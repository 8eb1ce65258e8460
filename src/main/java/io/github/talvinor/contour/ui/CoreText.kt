/*
 * Translates English text from the device core into localized strings, but only when the
 * translate_core_text boolean resource is true. A trimmed message is first looked up exactly in
 * `words`. If that fails, the combined `all` list is scanned in order, and the first regex that
 * matches supplies a string resource whose format arguments are that regex's capture groups.
 * Reset-report lines take a separate path through `resetLines`, where captured values are swapped
 * word by word from the same map before formatting. When the flag is off or nothing matches, the
 * caller gets its original text back.
 */
package io.github.talvinor.contour.ui

import android.content.Context
import io.github.talvinor.contour.R

/**
 * The app's own free text from the device core.
 *
 * Two levels. `words` maps the menu's own body words to strings. `all` translates a message
 * whole, with its captured values carried through as format arguments.
 */
object CoreText {

    /** One menu body word, one string, the English as the default. */
    val words = mapOf(
        "VOLUME" to R.string.core_setting_volume,
        "VOLUME STEPS" to R.string.core_setting_volume_steps,
        "BALANCE" to R.string.core_setting_balance,
        "IN-LINE MIC" to R.string.core_setting_in_line_mic,
        "LIGHT" to R.string.core_setting_light,
        "USB AUDIO" to R.string.core_setting_usb_audio,
        "FILTER" to R.string.core_setting_filter,
        "GAIN" to R.string.core_setting_gain,
        "OUTPUT" to R.string.core_setting_output,
        "DRE" to R.string.core_setting_dre,
        "BUTTONS" to R.string.core_setting_buttons,
        "BRIGHTNESS" to R.string.core_setting_brightness,
        "SCREEN OFF" to R.string.core_setting_screen_off,
        "ROTATION" to R.string.core_setting_rotation,
        "LANGUAGE" to R.string.core_setting_language,
        "MIC GAIN" to R.string.core_setting_mic_gain,
        "EQ INDEX" to R.string.core_setting_eq_index,
        "GLOBAL GAIN" to R.string.core_setting_global_gain,
        "PRE GAIN" to R.string.core_setting_pre_gain,
        "MAX VOLUME" to R.string.core_setting_max_volume,
        "PRESET" to R.string.core_setting_preset,
        "EQ" to R.string.core_setting_eq,
        "DEVICE" to R.string.core_setting_section_device,
        "SCREEN" to R.string.core_setting_section_screen,
        "SOUND" to R.string.core_setting_section_sound,
        "OFF" to R.string.core_setting_off,
        "ON" to R.string.core_setting_on,
        "HIGH" to R.string.core_setting_high,
        "LOW" to R.string.core_setting_low,
        "CLASS AB" to R.string.core_setting_class_ab,
        "CLASS H" to R.string.core_setting_class_h,
        "MODE A" to R.string.core_setting_mode_a,
        "MODE B" to R.string.core_setting_mode_b,
        "UAC 1.0" to R.string.core_setting_uac_1,
        "UAC 2.0" to R.string.core_setting_uac_2,
        "MINIMUM PHASE FAST" to R.string.core_setting_min_phase_fast,
        "LINEAR PHASE FAST" to R.string.core_setting_lin_phase_fast,
        "MINIMUM PHASE SLOW" to R.string.core_setting_min_phase_slow,
        "LINEAR PHASE SLOW" to R.string.core_setting_lin_phase_slow,
        "NON OVER-SAMPLING" to R.string.core_setting_non_oversampling,
        "MIN F" to R.string.core_setting_min_f,
        "LIN F" to R.string.core_setting_lin_f,
        "MIN S" to R.string.core_setting_min_s,
        "LIN S" to R.string.core_setting_lin_s,
        "NOS" to R.string.core_setting_nos,
        "FAST-LL" to R.string.core_setting_fast_ll,
        "FAST-PC" to R.string.core_setting_fast_pc,
        "SLOW-LL" to R.string.core_setting_slow_ll,
        "SLOW-PC" to R.string.core_setting_slow_pc,
        "NON-OS" to R.string.core_setting_non_os,
        "15 S" to R.string.core_setting_t_15s,
        "30 S" to R.string.core_setting_t_30s,
        "1 MIN" to R.string.core_setting_t_1min,
        "2 MIN" to R.string.core_setting_t_2min,
        "5 MIN" to R.string.core_setting_t_5min,
        "10 MIN" to R.string.core_setting_t_10min,
        "30 MIN" to R.string.core_setting_t_30min,
        "CHINESE" to R.string.core_setting_chinese,
        "ENGLISH" to R.string.core_setting_english,
        "no reply" to R.string.core_setting_no_reply,
    )

    /** The firmware line, such as "FW 0.1.1". */
    private val firmwareRule =
        Rule(Regex("^FW (\\d+\\.\\d+(?:\\.\\d+)?)$"), R.string.core_setting_firmware)

    /**
     * Rules for single reset-report lines, checked in list order by translateResetLine. Each
     * capture group becomes one format argument of the rule's string. Because the first group is
     * greedy, a line such as "FILTER: MIN F -> LIN F" matches the first rule with the captures
     * "FILTER", "MIN F" and "LIN F". A line ending in ": restored" only reaches the second rule
     * when no " -> " pair fits the first.
     */
    val resetLines: List<Rule> = listOf(
        rule("^(.+): (.+) -> (.+)$", R.string.core_reset_diff_line),
        rule("^(.+): restored$", R.string.core_reset_restored),
        rule("^(.+): unchanged$", R.string.core_reset_unchanged),
        rule("^(.+): read only, not written back$", R.string.core_reset_read_only),
        rule("^(.+): not restored \\(the DAC session ended\\)$", R.string.core_reset_session_ended),
        rule("^(.+): NOT restored: no reply$", R.string.core_reset_no_reply),
        rule("^(.+): NOT restored: the DAC reads (.+), saved (.+)$", R.string.core_reset_reads),
    )

    /** A whole app message, scanned in order, first match wins. */
    val all: List<Rule> = listOf(
        rule("^READ THE DAC FIRST$", R.string.core_label_read_dac_first),
        rule("^PREAMP OUT OF RANGE$", R.string.core_label_preamp_out_of_range),
        rule("^INVALID EQ - EDIT BAND$", R.string.core_label_invalid_eq_edit_band),
        rule("^INVALID EQ - adjust band count$", R.string.core_label_invalid_adjust_band_count),
        rule("^INVALID EQ - adjust shelf gain or Q$", R.string.core_label_invalid_adjust_shelf),
        rule("^INVALID EQ - adjust preamp$", R.string.core_label_invalid_adjust_preamp),
        rule("^INVALID EQ - adjust frequency$", R.string.core_label_invalid_adjust_frequency),
        rule("^INVALID EQ - adjust gain$", R.string.core_label_invalid_adjust_gain),
        rule("^INVALID EQ - adjust Q$", R.string.core_label_invalid_adjust_q),
        rule("^READ ONLY$", R.string.core_label_read_only),
        rule("^PREAMP$", R.string.core_label_preamp),
        rule("^PRE GAIN$", R.string.core_label_pre_gain),
        rule("^(\\d+) BANDS - MAX (\\d+)$", R.string.core_label_bands_max),
        rule("^BAND (\\d+): TYPE UNSUPPORTED - EDIT BAND$", R.string.core_label_band_type_edit),
        rule("^BAND (\\d+): TYPE UNSUPPORTED$", R.string.core_label_band_type),
        rule("^BAND (\\d+): FREQ (.+) HZ - EDIT BAND$", R.string.core_label_band_freq_edit),
        rule("^BAND (\\d+): FREQ (.+) HZ$", R.string.core_label_band_freq),
        rule("^BAND (\\d+): GAIN (.+) DB - EDIT BAND$", R.string.core_label_band_gain_edit),
        rule("^BAND (\\d+): GAIN (.+) DB$", R.string.core_label_band_gain),
        rule("^BAND (\\d+): Q (\\S+) - EDIT BAND$", R.string.core_label_band_q_edit),
        rule("^BAND (\\d+): Q (\\S+)$", R.string.core_label_band_q),
        rule("^BAND (\\d+): SHELF Q (\\S+) - EDIT BAND$", R.string.core_label_band_shelf_q_edit),
        rule("^BAND (\\d+): SHELF Q (\\S+)$", R.string.core_label_band_shelf_q),
        rule("^BAND (\\d+): PEAK Q (\\S+) - EDIT BAND$", R.string.core_label_band_peak_q_edit),
        rule("^BAND (\\d+): PEAK Q (\\S+)$", R.string.core_label_band_peak_q),
    ) + listOf(
        rule("^Read the DAC first$", R.string.core_issue_read_dac_first),
        rule("^(.+) is read only in Contour$", R.string.core_issue_read_only),
        rule("^Band (\\d+): type unsupported$", R.string.core_issue_band_type_unsupported),
        rule("^Band (\\d+): freq (.+) Hz outside (.+)-(.+) Hz$", R.string.core_issue_band_freq_outside),
        rule("^Band (\\d+): gain (.+) dB outside (.+)\\.\\.(.+) dB$", R.string.core_issue_band_gain_outside),
        rule("^Band (\\d+): Q (\\S+) outside (\\S+)-(\\S+)$", R.string.core_issue_band_q_outside),
        rule("^Band (\\d+): gain (.+) dB outside (.+)\\.\\.(.+) dB \\(a shelf on the (.+) is limited to what was measured\\)$", R.string.core_issue_band_gain_outside_shelf),
        rule("^Band (\\d+): Q (\\S+) outside (\\S+)-(\\S+) \\(a shelf on the (.+) is limited to what was measured\\)$", R.string.core_issue_band_q_outside_shelf),
        rule("^Band (\\d+): shelf gain/Q has no real response$", R.string.core_issue_band_shelf_no_response),
        rule("^Band (\\d+): (.+) takes (.+) only$", R.string.core_issue_band_takes_only),
        rule("^KT supports (\\d+) bands; no truncation$", R.string.core_issue_kt_bands_over),
        rule("^Band (\\d+): shelf Q (\\S+) outside (\\S+)-(\\S+)$", R.string.core_issue_band_shelf_q_outside),
        rule("^Band (\\d+): peak Q (\\S+) outside (\\S+)-(\\S+)$", R.string.core_issue_band_peak_q_outside),
        rule("^Pregain (\\S+) outside (\\S+)\\.\\.(\\S+) dB$", R.string.core_issue_pregain_outside),
        rule("^(\\d+) bands; (.+) accepts (\\d+); no truncation$", R.string.core_issue_bands_over),
        rule("^(\\d+) enabled bands; (.+) has (\\d+)$", R.string.core_issue_enabled_bands_over),
        rule("^Band (\\d+): (\\S+) is not supported by (.+)$", R.string.core_issue_band_type_not_supported),
        rule("^Band (\\d+): (\\S+) Hz outside (\\S+)-(\\S+) Hz$", R.string.core_issue_band_hz_outside),
        rule("^Band (\\d+): (\\S+) dB outside (\\S+)\\.\\.(\\S+) dB$", R.string.core_issue_band_db_outside),
        rule("^Preamp (\\S+) dB outside (\\S+)\\.\\.(\\S+) dB range$", R.string.core_issue_preamp_range),
        rule("^(.+) band (\\d+) cannot be represented safely\\. Reduce the boost, raise the shelf frequency or adjust Q\\.$", R.string.core_issue_band_unsafe_shelf),
        rule("^(.+) band (\\d+) cannot be represented safely\\. Reduce the boost or adjust frequency/Q\\.$", R.string.core_issue_band_unsafe),
        rule("^this EQ needs (\\S+) dB; Contour supports down to (\\S+) dB for this device\\. Reduce the combined boosts\\.$", R.string.core_issue_auto_needs),
        rule("^AUTO preamp: no finite response; cannot send to (.+)$", R.string.core_issue_auto_no_response),
        rule("^Contour does not write the EPZ TP65 preamp yet, so it stays at 0 dB; this EQ asks for (\\S+) dB\\. Reduce the boosts, or set the preamp to 0 dB \\(boosts may then clip\\)\\.$", R.string.core_issue_tp65_preamp),
    ) + listOf(
        rule("^The DAC is on EQ index (\\d+), one of its own presets\\. Switch the DAC to its PEQ mode \\(EQ index (.+)\\): HOLD TO SEND writes the EQ the DAC is on\\.$", R.string.core_note_dawn_bank),
        rule("^filter (\\S+) unreadable, skipped$", R.string.core_import_filter_unreadable),
        rule("^filters (.+) unreadable, skipped$", R.string.core_import_filters_unreadable),
        rule("^preamp unreadable, skipped$", R.string.core_import_preamp_unreadable),
    ) + firmwareRule

    /**
     * Compiles the pattern at each call, so the lists above compile all their regexes once, when
     * the object is first initialized. A malformed pattern throws at that point, not when a
     * message is translated.
     */
    fun rule(pattern: String, id: Int) = Rule(Regex(pattern), id)

    /** Translates a core message when translate_core_text is set; otherwise returns it unchanged. */
    fun translate(context: Context, text: String): String {
        // With the flag false, every message passes through unchanged, including any surrounding
        // whitespace.
        if (!context.resources.getBoolean(R.bool.translate_core_text)) return text
        // Lookups use the trimmed key, so " ON " still finds the "ON" entry. The no-match fallback
        // below returns the untrimmed original, though.
        val key = text.trim()
        // An exact word hit wins before any rule is tried. "PRE GAIN" is both a key in `words` and
        // the pattern "^PRE GAIN$" in `all`, so that exact text always resolves through `words`.
        words[key]?.let { return context.getString(it) }
        // Every pattern is anchored with ^ and $, so containsMatchIn acts as a whole-message
        // match. Where several rules could fit, the earliest in the list wins. Patterns using
        // (\S+) reject values that contain spaces, which keeps "BAND 3: Q 0.5 - EDIT BAND" off the
        // plain "Q" rule. That line goes to the EDIT BAND variant, giving the arguments "3" and
        // "0.5".
        return all.firstOrNull { it.pattern.containsMatchIn(key) }
            ?.let { rule ->
                val args = rule.pattern.find(key)!!.groupValues.drop(1)
                // groupValues starts with the whole match, so drop(1) leaves only the capture
                // groups, in order. The !! holds because the same pattern has just matched the
                // same key. A rule with no groups, such as "^READ ONLY$", passes no format
                // arguments.
                context.getString(rule.id, *args.toTypedArray())
            }
            ?: text
    }

    /** One reset-report line, translated when any of its values is one of `words`. */
    fun translateResetLine(context: Context, line: String): String {
        // The same flag gates reset lines. When it is off, the caller's line comes back unchanged.
        if (!context.resources.getBoolean(R.bool.translate_core_text)) return line
        // The trimmed line is matched against `resetLines` in order, and the first match wins. If
        // no rule matches, the untrimmed original is returned.
        val rule = resetLines.firstOrNull { it.pattern.containsMatchIn(line.trim()) } ?: return line
        // As in translate, the match succeeded one line earlier, so find cannot return null here.
        // Dropping group 0 leaves the captured name and values.
        val args = rule.pattern.find(line.trim())!!.groupValues.drop(1)
        // Guards a rule without capture groups. Every `resetLines` pattern shown has at least one
        // group, so this case returns the line only if such a rule is added.
        if (args.isEmpty()) return line
        // The line is translated only if at least one captured value is a known word. For example,
        // "Foo: 3 -> 5" has no captures in `words` and stays in English. "GAIN: HIGH -> LOW" goes
        // on, because all three of its captures are keys.
        if (args.none { words.containsKey(it.trim()) }) return line
        // Each argument is replaced on its own. Known words become their localized strings.
        // Anything else, such as a number, stays exactly as captured, since trimming is used only
        // for the lookup. For "FILTER: MIN F -> LIN F", all three arguments are localized.
        val translated = args.map { words[it.trim()]?.let(context::getString) ?: it }
        // The localized and untouched values fill the rule's string in capture order. For the diff
        // rule, that order is name, old value, new value.
        return context.getString(rule.id, *translated.toTypedArray())
    }

    /**
     * Pairs a compiled pattern with a string resource id. The string receives the pattern's
     * capture groups, in order, as its format arguments.
     */
    class Rule(val pattern: Regex, val id: Int)
}
