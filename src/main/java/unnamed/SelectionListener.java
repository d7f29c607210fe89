/*
 * Parameterless callback for a selection change; it carries no detail of what changed.
 */
package unnamed;

public interface SelectionListener {
    void onSelectionChanged();
}
