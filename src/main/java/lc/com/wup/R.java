package lc.com.wup;

/**
 * Wrapper class for resource ids.
 */
public final class R {
	
	/**
	 * Wrapper class for string resource ids.
	 */
	public final static class string {
		/** Application name. **/
	    public static final int app_name = 0x7F020027; //R.string.app_name
	}
}
