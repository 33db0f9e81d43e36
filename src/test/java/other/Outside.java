package other;

/**
 * A class outside the POJO include packages (ClassTransformerTest).
 */
public class Outside {
	/**
	 * Called on the /scope page. Its package is not an include package.
	 */
	public int f() {
		return 1;
	}
}
