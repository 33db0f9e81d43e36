package shop.internal;

/**
 * A class of the POJO exclude package (ClassTransformerTest).
 */
public class Hidden {
	/**
	 * Called on the /scope page, although shop.internal sits under shop.
	 */
	public int f() {
		return 1;
	}
}
