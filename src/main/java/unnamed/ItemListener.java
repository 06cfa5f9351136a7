/*
 * FormItem.fireStateChanged calls this listener first, then notifies the screen about the item.
 */
package unnamed;

public interface ItemListener {

    void itemStateChanged(FormItem item);
}
