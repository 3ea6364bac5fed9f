/*
 * Holds one big-category label and the small-category rows filed under it. Each row is a
 * string-to-string map, and the JSON_* constants are the key names used for this data.
 */
package jp.co.solretro.speedcachecleaner;

import java.util.List;
import java.util.Map;

public class AppcleanTecDTO {

	// JSONデータkey名
	public static final String JSON_CATEGORYBIG = "categoryBig";
	public static final String JSON_CATEGORYSMALL = "categorySmall";
	public static final String JSON_TITLE = "title";
	public static final String JSON_DETAILS = "details";
	public static final String JSON_INPUTDATA = "inputData";
	
	// 分類するための大カテゴリ
	private String categoryBigStr = "空";
	// 大カテゴリによって分類された小カテゴリ、表示データ
	private List<Map<String, String>> categorySmallList = null;
	
	public String getCategoryBigStr() {
		return categoryBigStr;
	}
	public void setCategoryBigStr(String categoryBigStr) {
		this.categoryBigStr = categoryBigStr;
	}
	public List<Map<String, String>> getCategorySmallList() {
		return categorySmallList;
	}
	public void setCategorySmallList(List<Map<String, String>> categorySmallList) {
		this.categorySmallList = categorySmallList;
	}
	
}
