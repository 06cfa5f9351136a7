package unnamed;

/**
 * Common access to a picker's text, selection, reset and modified flag.
 */
public interface Selectable {
    String getText2();

    String getSelectedValue();

    void clear();

    boolean isModified();
}
