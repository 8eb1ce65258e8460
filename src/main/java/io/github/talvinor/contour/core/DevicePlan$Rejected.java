package io.github.talvinor.contour.core;

import java.util.List;

/**
 * The refused outcome, carrying only its issues; two rejections are equal when their issue lists
 * match in order.
 */
public final class DevicePlan$Rejected implements DevicePlan {
    public final List issues;

    public DevicePlan$Rejected(List issues) {
        this.issues = issues;
    }

    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof DevicePlan$Rejected)) {
            return false;
        }
        DevicePlan$Rejected rejected = (DevicePlan$Rejected) obj;
        return this.issues.equals(rejected.issues);
    }

    public final int hashCode() {
        return this.issues.hashCode();
    }

    public final String toString() {
        return "Rejected(issues=" + this.issues + ")";
    }
}
