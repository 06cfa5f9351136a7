package unnamed;

/**
 * Observer of a TableData, notified from notifyObservers when its values change.
 */
public interface TableListener {

	public void valuesChanged(TableData table);
}
