package gr.dorveria.bambasclient.interfaces;

/**
 * Common contract for tables whose records can all be cleared at once.
 */
public interface TableInterface
{
	/**
	 * Clears all table records
	 */
	void clear();
}
