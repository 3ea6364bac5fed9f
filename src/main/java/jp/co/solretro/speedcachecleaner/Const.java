/*
 * Shared constants: a cache-size threshold in bytes and fixed string values grouped under Popad.
 */
package jp.co.solretro.speedcachecleaner;

public class Const {
	// キャッシュ判断の閾値(バイト換算、100MB)
	public static final long CACHE_THRESHOLD = 104857600;
	//==========================================
	//	PopadConst
	//==========================================
	public static final String POPAD_MEDIAID = "326";
	public static final String POPAD_ACTIONTAG = "Top_review";
	public static final String POPAD_KIMO = "Top_Kimo";
}
