/*
 * Acts as one Kotlin Function1 whose behaviour is fixed by the classId byte given at construction,
 * so one class serves as many small formatters and reply-frame readers. Each invoke call casts its
 * argument to the type its case expects, so a wrong argument type throws ClassCastException and a
 * null argument throws before any work. Formatter cases return text for firmware, hex values and
 * band lines. Reader cases pull a byte or two from a reply frame and return an Integer or Boolean,
 * or null when the frame is too short or the value falls outside the accepted range.
 */
package io.github.talvinor.contour.core.native_;

import io.github.talvinor.contour.core.Band;
import io.github.talvinor.contour.core.FilterType;
import io.github.talvinor.contour.core.WalkPlay;

import java.util.Arrays;
import java.util.Locale;
import java.util.Set;

import kotlin.jvm.functions.Function1;
import kotlin.text.StringsKt;
import kotlin.text.CharsKt;
import kotlin.uuid.UuidKt;

/** Shared formatters and reply-frame readers, picked by {@link #classId}. */
public final class ValueMapper implements Function1 {
    /**
     * Selects the case in invoke; any value not matched by cases 0 to 28, negative ones included,
     * falls to the default reader.
     */
    public final byte classId;
    public ValueMapper(byte id) { this.classId = id; }

    @Override
    public Object invoke(Object obj) {
        switch (classId) {
            case 0: {
                ((byte[]) obj).getClass();
                // Cases 0, 5 and 6 only require a non-null byte array and return null for every
                // frame.
                return null;
            }
            case 1: {
                int v = (Integer) obj;
                // Splits the number into a major part and a two-digit minor part: 123 gives "FW
                // 1.23", and 105 gives "FW 1.05" because %02d pads the minor part.
                int major = v / 100;
                int minorNum = v % 100;
                String minor = String.format("%02d", Arrays.copyOf(new Object[]{minorNum}, 1));
                return "FW " + major + "." + minor;
            }
            case 2: {
                // Cases 2, 3 and 4 each return one field of a Band: its frequency, gain and Q.
                Band b = (Band) obj;
                b.getClass();
                return b.freqHz;
            }
            case 3: {
                Band b = (Band) obj;
                b.getClass();
                return b.gainDb;
            }
            case 4: {
                Band b = (Band) obj;
                b.getClass();
                return b.q;
            }
            case 5: {
                ((byte[]) obj).getClass();
                return null;
            }
            case 6: {
                ((byte[]) obj).getClass();
                return null;
            }
            case 7: {
                int v = (Integer) obj;
                int pin = v;
                // The width in %02x is a minimum: 10 gives "0a" and 300 gives "12c".
                return String.format("%02x", Arrays.copyOf(new Object[]{pin}, 1));
            }
            case 8: {
                KtMicroCodec.RawBand r = (KtMicroCodec.RawBand) obj;
                r.getClass();
                // Bands are shown one-based, so native index 0 prints as 1.
                int index = r.index + 1;

                Set set = KtMicroCodec.READ_TYPES;
                FilterType type = KtMicroCodec.type(r.nativeType);
                // A native type Contour does not know prints "--" instead of throwing.
                String typeName = type != null ? StringsKt.take(type.name(), 2) : "--";
                int rawFreqHz = r.storedFrequencyHz;
                // Gain arrives in tenths of a dB and Q in thousandths, so gainTenths -35 and
                // qMilli 707 print as -3.5 dB and Q 0.707.
                double gain = (double) r.gainTenths / 10;
                return index + "  " + typeName + " " + rawFreqHz + " Hz " + gain + " dB Q " + ((double) r.qMilli / 1000);
            }
            case 9: {
                FilterType f = (FilterType) obj;
                f.getClass();
                return f.name();
            }
            case 10: {
                MoondropCodec.RawBand r = (MoondropCodec.RawBand) obj;
                r.getClass();
                int index = r.index + 1;
                // Looks the type up in the Moondrop table; an unknown code prints "--", as in case
                // 8.
                FilterType type = (FilterType) MoondropCatalog.TYPES.get(r.nativeType);
                String typeName = type != null ? StringsKt.take(type.name(), 2) : "--";
                int rawFreqHz = r.frequencyHz;
                // Gain and Q are divided by 256: gainQ8 -768 prints "-3.00" and qQ8 181 prints
                // "0.707". Locale.ROOT keeps the decimal separator a period whatever the default
                // locale is.
                String gain = String.format(Locale.ROOT, "%.2f", Arrays.copyOf(new Object[]{(double) r.gainQ8 / 256}, 1));
                String Q = String.format(Locale.ROOT, "%.3f", Arrays.copyOf(new Object[]{(double) r.qQ8 / 256}, 1));

                StringBuilder sb = new StringBuilder();
                sb.append(index);
                sb.append("  ");
                sb.append(typeName);
                sb.append(" ");
                sb.append(rawFreqHz);
                sb.append(" Hz ");
                sb.append(gain);
                sb.append(" dB Q ");
                sb.append(Q);
                return sb.toString();
            }
            case 11: {
                Object[] objArr = new Object[9];

                WalkPlay.DeviceBand b = (WalkPlay.DeviceBand) obj;
                b.getClass();
                WalkPlay.Registers regs = b.registers;

                // Puts the decoded band next to its raw register values on one line, with the
                // index one-based.
                objArr[0] = regs.index + 1;
                objArr[1] = StringsKt.take(b.type.name(), 2);
                objArr[2] = b.freqHz;
                objArr[3] = b.gainDb;
                objArr[4] = b.q;
                objArr[5] = regs.freq;
                objArr[6] = regs.q256;
                objArr[7] = regs.gain256;
                objArr[8] = regs.typeCode;
                return String.format(Locale.ROOT, "%d  %s %7.1f Hz %6.2f dB Q %.3f   raw f=%d q=%d g=%d t=%d", Arrays.copyOf(objArr, 9));
            }
            case 12: {
                int v = (Integer) obj;
                int radix = 16;
                CharsKt.checkRadix(radix);
                // Unlike the %02x cases there is no padding and the sign is kept: 10 gives "a" and
                // -1 gives "-1".
                String str = Integer.toString(v, radix);
                str.getClass();
                return str;
            }
            case 13: {
                int v = (Integer) obj;
                int reg = v;
                return String.format("%02x", Arrays.copyOf(new Object[]{reg}, 1));
            }
            case 14: {
                byte b = (Byte) obj;
                // Masking before formatting makes a negative byte print as its unsigned value, so
                // -1 gives "ff".
                int u = b & 255;
                return String.format("%02x", Arrays.copyOf(new Object[]{u}, 1));
            }
            case 15: {
                byte b = (Byte) obj;
                int u = b & 255;
                return String.format("%02x", Arrays.copyOf(new Object[]{u}, 1));
            }
            case 16: {
                byte[] f = (byte[]) obj;
                f.getClass();
                // True only for frames of at least two bytes that begin 0x00, 0xEE (-18 as a
                // signed byte); shorter frames give false instead of throwing.
                return f.length >= 2 && f[0] == 0 && f[1] == -18;
            }
            case 17: {
                byte[] f = (byte[]) obj;
                f.getClass();
                // Uses the same start as case 16 and also requires zero at positions 2 and 4.
                // Position 3 is not checked, and frames under five bytes give false.
                return f.length >= 5 && f[0] == 0 && f[1] == -18 && f[2] == 0 && f[4] == 0;
            }
            case 18: {
                int v = (Integer) obj;
                int reg = v;
                // Uppercase form of case 13, so 171 gives "AB".
                return String.format("%02X", Arrays.copyOf(new Object[]{reg}, 1));
            }
            case 19: {
                byte[] f = (byte[]) obj;
                f.getClass();
                String[] strArr = WalkPlay.COEFFICIENT_NAMES;
                // Cases 19 and 20 test the frame with WalkPlay.isReply, passing 12 and 9
                // respectively.
                return WalkPlay.isReply(12, f);
            }
            case 20: {
                byte[] f = (byte[]) obj;
                f.getClass();
                String[] strArr = WalkPlay.COEFFICIENT_NAMES;
                return WalkPlay.isReply(9, f);
            }
            case 21: {
                byte b = (Byte) obj;
                int u = b & 255;
                return String.format("%02x", Arrays.copyOf(new Object[]{u}, 1));
            }
            case 22: {
                DacSetting s = (DacSetting) obj;
                s.getClass();
                return s.id;
            }
            case 23: {
                byte[] f = (byte[]) obj;
                f.getClass();
                // Byte 5 is not masked, so 0xFF comes back as -1; frames under six bytes give
                // null.
                return f.length >= 6 ? Integer.valueOf(f[5]) : null;
            }
            case 24: {
                byte[] frame = (byte[]) obj;
                frame.getClass();
                if (frame.length < 6) return null;
                // Builds a little-endian 16-bit value from bytes 4 and 5, so the pair 0x00, 0x80
                // gives 32768, which the next step turns into -32768.
                int raw = (frame[4] & 255) | ((frame[5] & 255) << 8);
                // reinterpret raw as signed 16-bit
                if (raw > 32767) {
                    raw -= 65536;
                }
                // Scales onto -15..15 and rounds half up: 32767 gives 15, 16384 gives 8 (7.5002
                // plus 0.5, floored), and -32768 gives -15 because -15.0005 plus 0.5 floors to
                // -15.
                int normalizedFloat = (int) Math.floor((((double) raw * 15) / 32767) + 0.5);
                return (normalizedFloat >= -15 && normalizedFloat < 16) ? Integer.valueOf(normalizedFloat) : null;
            }
            case 25: {
                byte[] frame = (byte[]) obj;
                frame.getClass();
                if (frame.length < 5) return null;
                // Byte 4 counts from one: 1..5 map to 0..4, and 0 or anything above 5 gives null.
                int norm = (frame[4] & 255) - 1;
                return (norm >= 0 && norm < 5) ? Integer.valueOf(norm) : null;
            }
            case 26: {
                byte[] frame = (byte[]) obj;
                frame.getClass();
                if (frame.length < 5) return null;
                int v = frame[4] & 255;
                // Cases 26 and 27 accept only 0 or 1 in byte 4 and return it unchanged; any other
                // value gives null.
                return (v >= 0 && v < 2) ? Integer.valueOf(v) : null;
            }
            case 27: {
                byte[] frame = (byte[]) obj;
                frame.getClass();
                if (frame.length < 5) return null;
                int v = frame[4] & 255;
                return (v >= 0 && v < 2) ? Integer.valueOf(v) : null;
            }
            case 28: {
                byte[] frame = (byte[]) obj;
                frame.getClass();
                if (frame.length < 5) return null;
                int v = frame[4] & 255;
                Integer words = (v >= 0 && v < 2) ? v : null;
                // Inverts the flag: byte 4 of 0 gives 1, 1 gives 0, and any other value gives
                // null.
                return words != null ? (1 - words) : null;
            }
            default: {
                byte[] frame = (byte[]) obj;
                frame.getClass();
                if (frame.length < 5) return null;
                int norm = frame[4] & 255;
                // Reads byte 4 as a value from 0 to 60 inclusive; anything outside that range, or
                // a frame under five bytes, gives null.
                Integer cutout = (norm >= 0 && norm < 61) ? norm : null;
                return cutout;
            }
        }
    }
}
