/*
 * Shows the tips held in MainActivity.appcleanTecDTOList in a single ListView, one big-category
 * row per DTO. A tap on a big row swaps in that DTO's small rows, each showing a title and its
 * details. smallFlag records which level is on screen: onItemClick reads it to ignore taps on
 * small rows, and BackKeyProcess reads it to step back up. The list is read with no null check, so
 * it must be loaded before the view is created.
 */
package jp.co.solretro.speedcachecleaner.fragment;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import jp.co.solretro.speedcachecleaner.AppcleanTecDTO;
import jp.co.solretro.speedcachecleaner.R;
import jp.co.solretro.speedcachecleaner.activity.MainActivity;

/**
 * Shows the tips: first the big categories, then, after a tap, that category's small rows.
 */
public class TecDisplayFragment extends Fragment implements AdapterView.OnItemClickListener {

	/**
	 * The one shared instance. AppTest clears it before each test.
	 */
	private static TecDisplayFragment tec;

	private ListView listView;
	// 小カテゴリを表示中ならtrue
	private boolean smallFlag = false;

	/**
	 * Creates the fragment on the first call and returns the same object after that. Each
	 * onCreateView still starts again at the big categories.
	 */
	public static TecDisplayFragment getInstance() {
		if (tec == null) {
			tec = new TecDisplayFragment();
		}
		return tec;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_tecdisplay, container, false);
		listView = (ListView) view.findViewById(R.id.tecListView);
		listView.setOnItemClickListener(this);
		// A new view always opens on the big list, so smallFlag is reset even if small rows were
		// showing before.
		showCategoryBig();
		return view;
	}

	//大カテゴリ一覧を表示
	private void showCategoryBig() {
		List<String> bigList = new ArrayList<String>();
		for (AppcleanTecDTO dto : MainActivity.appcleanTecDTOList) {
			bigList.add(dto.getCategoryBigStr());
		}
		listView.setAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, bigList));
		smallFlag = false;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if (smallFlag) {
			return;
		}
		// エラー時のデータは小カテゴリを持たない
		List<Map<String, String>> smallList = MainActivity.appcleanTecDTOList.get(position).getCategorySmallList();
		if (smallList == null) {
			return;
		}
		// simple_list_item_2 places each row's JSON_TITLE value in text1 and its JSON_DETAILS
		// value in text2.
		listView.setAdapter(new SimpleAdapter(getActivity(), smallList, android.R.layout.simple_list_item_2,
				new String[] { AppcleanTecDTO.JSON_TITLE, AppcleanTecDTO.JSON_DETAILS },
				new int[] { android.R.id.text1, android.R.id.text2 }));
		smallFlag = true;
	}

	/**
	 * 戻る処理。小カテゴリ表示中なら大カテゴリに戻してtrue、大カテゴリ表示中ならfalse
	 */
	public boolean BackKeyProcess() {
		if (smallFlag) {
			showCategoryBig();
			return true;
		}
		return false;
	}
}
