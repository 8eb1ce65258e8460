/*
 * Represents the result of reading a library. Library holds the kept entries plus a count of
 * dropped ones, and NotLibrary marks input that is not a library. Library compares and hashes by
 * both fields, and NotLibrary offers one shared instance.
 */
package io.github.talvinor.contour.core;

import java.util.List;

/**
 * The whole-library outcome: the valid entries plus how many were dropped, or not a library at all.
 */
public interface LibraryRead {
    public static final class Library implements LibraryRead {
        public final List<LibraryEntry> entries;
        public final int skipped;

        /**
         * The argument order is skipped first, then entries. The entries list is stored as given.
         */
        public Library(int skipped, List<LibraryEntry> entries) {
            this.entries = entries;
            this.skipped = skipped;
        }

        public final boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (!(obj instanceof Library)) {
                return false;
            }
            Library library = (Library) obj;
            return this.entries.equals(library.entries) && this.skipped == library.skipped;
        }

        public final int hashCode() {
            // For example, with skipped 2 and an entries hash of h, the result is 31*h + 2.
            return Integer.hashCode(this.skipped) + (this.entries.hashCode() * 31);
        }

        public final String toString() {
            int skipped = this.skipped;
            StringBuilder sb = new StringBuilder("Library(entries=");
            sb.append(entries);
            sb.append(", skipped=");
            sb.append(skipped);
            sb.append(")");
            return sb.toString();
        }
    }

    public static final class NotLibrary implements LibraryRead {
        public static final NotLibrary INSTANCE = new NotLibrary();

        public final boolean equals(Object obj) {
            // This tests type rather than identity, so a separately built NotLibrary still equals
            // INSTANCE.
            return this == obj || (obj instanceof NotLibrary);
        }

        public final int hashCode() {
            // A fixed value keeps hashing consistent with equals, because any two NotLibrary
            // values are equal.
            return -1728494393;
        }

        public final String toString() {
            return "NotLibrary";
        }
    }
}
