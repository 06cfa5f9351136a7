/*
 * Callback told which component was selected when fireSelected runs.
 */
package unnamed;

public interface SelectionListener {
	
	/**
	 * 点击
	 */
	public void onSelect(Component component);
}
