/*
 * Holds a vibration setting and turns it into a single string and back; the same string is the
 * object's Parcel form. deserialize resets the fields to defaults, then tries the short "N-level"
 * form, then the "E vL wP rC" form, and otherwise keeps the raw text in pattern. getVibratePattern
 * turns the fields into an off/on timing array, which Vibrate plays once through the system
 * Vibrator.
 */
package tiny.lib.misc.preference;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.Vibrator;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import tiny.lib.log.L;
import tiny.lib.misc.ExFactory;

@SuppressWarnings("WeakerAccess")
public class VibrateType implements Parcelable {
    public boolean enabled;
    /**
     * Pulse and pause lengths end up as Vibrator timings, which are milliseconds.
     */
    public int pulseCount;
    public int pulseLength;
    public int pauseLength;
    public enum VType {
        Simple,
        Pattern
    }
    public VType type;
    @Nullable
    public String pattern;

    private static final boolean DEBUG = false;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(@NotNull Parcel dest, int flags) {
        // Only enabled and the three numbers are written; type and pattern are derived again when
        // deserialize reads the string back.
        dest.writeString(serialize());
    }

    public static final Parcelable.Creator<VibrateType> CREATOR = new Parcelable.Creator<VibrateType>() {
        @Override
        @NotNull
        public VibrateType createFromParcel(@NotNull Parcel in) {
            return new VibrateType(in);
        }

        @Override
        @NotNull
        public VibrateType[] newArray(int size) {
            return new VibrateType[size];
        }
    };

    public VibrateType(@NotNull Parcel in) {
        String t = in.readString();
        deserialize(t);
    }

    public VibrateType() {
        deserialize(null);
    }
    public VibrateType(String ser) {
        deserialize(ser);
    }

    @NotNull
    static Pattern simplePattern = Pattern.compile("(\\d)\\s*v(\\d+)\\s*w(\\d+)\\s*r(\\d+)");
    @NotNull
    public String serialize() {
        // The field order matches simplePattern's groups, so the output parses back. Example:
        // enabled, pulse 100, pause 200 and count 3 give "1 v100 w200 r3".
        return String.format("%d v%d w%d r%d", enabled ? 1 : 0, pulseLength, pauseLength, pulseCount);
    }

    @Override
    @NotNull
    public String toString() {
        return "vibrate{" + serialize() + "}";
    }

    @Nullable
    public long[] getVibratePattern() {
        // Example: count 3, pulse 100 and pause 200 give [0,100,200,100,200,100]; the first pause
        // is zeroed so vibration starts at once. Null when disabled or the count is below 1.
        if (enabled && pulseCount>=1) {
            long[] a = new long[pulseCount * 2];
            for (int i = 0; i < pulseCount; i++) {
                a[i * 2] = pauseLength;
                a[i * 2 + 1] = pulseLength;
            }
            a[0]=0;
            return a;
        }
        return null;
    }

    private void deserialize(@Nullable String serialized) {
        // Defaults (disabled, no pulses, 100/100) also apply to null or empty input.
        enabled = false;
        type = VType.Simple;
        pulseCount = 0;
        pulseLength = 100;
        pauseLength = 100;
        pattern = null;
        if (serialized == null || serialized.length() == 0)
            return;
        if (tryParseV1(serialized))
            return;
        if (tryParseSimple(serialized))
            return;
        pattern = serialized;
    }

    /**
     * Example: "2-med" gives enabled, two pulses of 80 and a pause of 240. An unknown count or
     * level changes no fields and returns false.
     */
    private boolean tryParseV1(@NotNull String vtype) {
        boolean result = false;
        int vibrateLength = 0;
        int vibrateRepeatCount = 0;
        if (vtype.startsWith("1-"))
            vibrateRepeatCount = 1;
        else if (vtype.startsWith("2-"))
            vibrateRepeatCount = 2;
        else if (vtype.startsWith("3-"))
            vibrateRepeatCount = 3;
        if (vibrateRepeatCount != 0) {
            String level = vtype.substring(2);
            if (level.equals("low"))
                vibrateLength = 40;
            else if (level.equals("med"))
                vibrateLength = 80;
            else if (level.equals("high"))
                vibrateLength = 180;
            if (vibrateLength != 0) {
                enabled = true;
                type = VType.Simple;
                pulseCount = vibrateRepeatCount;
                pulseLength = vibrateLength;
                pauseLength = 240;
                result = true;
            }
        }
        return result;
    }

    /**
     * matches() needs the whole string to fit. A number too large for int makes parseInt throw
     * NumberFormatException, which propagates out of the constructor.
     */
    private boolean tryParseSimple(@NotNull String vtype) {
        boolean result = false;
        Matcher m = simplePattern.matcher(vtype);
        if (m.matches()) {
            type = VType.Simple;
            enabled = (Integer.parseInt(m.group(1)) != 0);
            pulseLength = Integer.parseInt(m.group(2));
            pauseLength = Integer.parseInt(m.group(3));
            pulseCount = Integer.parseInt(m.group(4));
            result = true;
        }
        return result;
    }

    public void vibrate() {
        Vibrate(this);
    }

    /**
     * Returns true only when a pattern was handed to the Vibrator; a null argument, no service or
     * a null pattern gives false. A repeat index of -1 plays the pattern once.
     */
    public static boolean Vibrate(@Nullable VibrateType vtype) {
        boolean result = false;
        if (vtype == null)
            return result;
        Vibrator v = (Vibrator) ExFactory.getContext().getSystemService(
                Context.VIBRATOR_SERVICE);
        if (v == null) {
            L.w("Can't get Vibrator service");
            return result;
        }
        long[] pattern = vtype.getVibratePattern();
        if (pattern != null && pattern.length != 0) {
            v.vibrate(pattern, -1);
            result = true;
        }
        return result;
    }
}
