package io.github.talvinor.contour.core;

public final class LibraryRead$NotLibrary implements LibraryRead {
    /**
     * Single shared instance; equals still accepts any instance and hashCode is fixed to match.
     */
    public static final LibraryRead$NotLibrary INSTANCE = new LibraryRead$NotLibrary();

    public final boolean equals(Object obj) {
        return this == obj || (obj instanceof LibraryRead$NotLibrary);
    }

    public final int hashCode() {
        return -1728494393;
    }

    public final String toString() {
        return "NotLibrary";
    }
}
