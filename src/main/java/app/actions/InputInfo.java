/*
 * Immutable id and label pair with value equality on both fields. The constructor runs
 * Checks.checkParameter on label only.
 */
package app.actions;

import app.checks.Checks;

public final class InputInfo {

    public final String id;

    public final String label;

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (!(obj instanceof InputInfo)) return false;
        InputInfo that = (InputInfo) obj;
        return Checks.areEqual(this.id, that.id) && Checks.areEqual(this.label, that.label);
    }

    @Override
    public int hashCode() {
        // The two hashes are combined as id*31 + label, so equal instances hash alike; a null id,
        // which equals allows, counts as 0.
        return (this.id == null ? 0 : this.id.hashCode()) * 31 + this.label.hashCode();
    }

    @Override
    public String toString() {
        return "InputInfo(id=" + this.id + ", label=" + this.label + ")";
    }

    public InputInfo(String id, String label) {
        Checks.checkParameter(label, "label");
        this.id = id;
        this.label = label;
    }
}
