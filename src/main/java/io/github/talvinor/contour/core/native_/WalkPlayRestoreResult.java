/*
 * Carries the result of a WalkPlay restore, the lines it produced and whether it succeeded, and
 * compares and hashes the two fields together.
 */
package io.github.talvinor.contour.core.native_;

import java.util.ArrayList;

public final class WalkPlayRestoreResult {
    public final ArrayList lines;
    public final boolean ok;

    /**
     * Keeps the given list itself without copying it, so later changes to that list show in
     * equals, hashCode and toString.
     */
    public WalkPlayRestoreResult(ArrayList lines, boolean ok) {
        this.lines = lines;
        this.ok = ok;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof WalkPlayRestoreResult)) return false;
        WalkPlayRestoreResult result = (WalkPlayRestoreResult) o;
        return lines.equals(result.lines) && ok == result.ok;
    }

    @Override
    public final int hashCode() {
        // Combines the hashes as 31 times the list hash plus the flag hash.
        return Boolean.hashCode(ok) + lines.hashCode() * 31;
    }

    @Override
    public final String toString() {
        return "WalkPlayRestoreResult(lines=" + lines + ", ok=" + ok + ")";
    }
}
