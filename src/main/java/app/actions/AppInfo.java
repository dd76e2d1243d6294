/*
 * Value holder for an app's package name and display label; equals, hashCode and toString all use
 * both fields.
 */
package app.actions;

import java.util.Objects;

public final class AppInfo {
    public final String pkg;
    /**
     * LabelComparator sorts by this field.
     */
    public final String label;

    public AppInfo(String pkg, String label) {
        this.pkg = pkg;
        this.label = label;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof AppInfo)) {
            return false;
        }
        AppInfo appInfo = (AppInfo) obj;
        if (!Objects.equals(this.pkg, appInfo.pkg)) {
            return false;
        }
        if (!Objects.equals(this.label, appInfo.label)) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // Hashing requires both fields to be non-null; equal objects give equal hashes.
        return (this.pkg.hashCode() * 31) + this.label.hashCode();
    }

    @Override
    public final String toString() {
        return "AppInfo(pkg=" + this.pkg + ", label=" + this.label + ")";
    }
}
