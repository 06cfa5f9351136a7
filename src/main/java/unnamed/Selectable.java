package unnamed;

/**
 * Common access to a field's name, selected value, reset and modified flag.
 */
public interface Selectable {
    String getName();

    String getSelectedValue();

    void clear();

    boolean isModified();
}
