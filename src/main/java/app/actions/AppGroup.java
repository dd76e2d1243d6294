/*
 * Value holder for a titled list of apps; its equality, hash and text form are all built from the
 * title and the list.
 */
package app.actions;

import java.util.List;

public final class AppGroup {
    public final String title;
    /**
     * The list is stored as given, not copied, so if the caller later changes the list, this
     * group's equality and hash change too.
     */
    public final List<String> apps;

    public AppGroup(String title, List<String> apps) {
        this.title = title;
        this.apps = apps;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof AppGroup)) {
            return false;
        }
        AppGroup group = (AppGroup) other;
        if (!this.title.equals(group.title)) {
            return false;
        }
        if (!this.apps.equals(group.apps)) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        return (this.title.hashCode() * 31) + this.apps.hashCode();
    }

    @Override
    public final String toString() {
        return "AppGroup(title=" + this.title + ", apps=" + this.apps + ")";
    }
}
