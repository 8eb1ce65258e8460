package io.github.talvinor.contour.core;

import java.util.ArrayList;

/**
 * A readable library: the entries that parsed, and skipped counts the dropped ones, so zero means
 * nothing was lost.
 */
public final class LibraryRead$Library implements LibraryRead {
    public final ArrayList entries;
    public final int skipped;

    /**
     * Argument order is skipped then entries, the reverse of the field order.
     */
    public LibraryRead$Library(int skipped, ArrayList entries) {
        this.entries = entries;
        this.skipped = skipped;
    }

    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof LibraryRead$Library)) {
            return false;
        }
        LibraryRead$Library library = (LibraryRead$Library) obj;
        return this.entries.equals(library.entries) && this.skipped == library.skipped;
    }

    public final int hashCode() {
        return Integer.hashCode(this.skipped) + (this.entries.hashCode() * 31);
    }

    public final String toString() {
        ArrayList entries = this.entries;
        int skipped = this.skipped;
        StringBuilder sb = new StringBuilder("Library(entries=");
        sb.append(entries);
        sb.append(", skipped=");
        sb.append(skipped);
        sb.append(")");
        return sb.toString();
    }
}
