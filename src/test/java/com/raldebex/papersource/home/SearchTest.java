/*
 * Robolectric tests of keyword search in SearchActivity and of the product list it opens in
 * AccurateSearchFindActivity, against the stub server. search() types the words, submits them and
 * returns the intent that was started, or null if none was. openList() chains SearchActivity into
 * the list screen and waits for the first rows. Row counts, row texts and list gestures (load
 * more, pull down, layout, touch) go through XLists. A search while logged out opens LoginActivity
 * instead, so most tests log in first.
 */
package com.raldebex.papersource.home;

import static com.raldebex.papersource.home.XLists.count;
import static com.raldebex.papersource.home.XLists.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.raldebex.papersource.AppTestBase;
import com.raldebex.papersource.MainActivity;
import com.raldebex.papersource.R;
import com.raldebex.papersource.my.LoginActivity;
import com.raldebex.papersource.utils.PreferencesUtils;
import com.raldebex.papersource.widgets.XListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * Keyword search (SearchActivity) and the product list it opens (AccurateSearchFindActivity).
 */
public class SearchTest extends AppTestBase {

	/** Types the words into SearchActivity and returns the intent it starts. */
	private static Intent search(SearchActivity search, String words) {
		((EditText) search.findViewById(R.id.search_edittext)).setText(words);
		// The submit button both checks the text and checks the login state before it starts
		// anything.
		search.findViewById(R.id.search_submit).performClick();
		// getNextStartedActivity takes the pending intent off the queue, so each call sees only
		// what this submit started, and null if it started nothing.
		return shadowOf(search).getNextStartedActivity();
	}

	private static AccurateSearchFindActivity openList(String words) throws Exception {
		SearchActivity search = Robolectric.buildActivity(SearchActivity.class, new Intent()).setup().get();
		final AccurateSearchFindActivity find = Robolectric.buildActivity(AccurateSearchFindActivity.class,
				search(search, words)).setup().get();
		// Waiting for at least one row hands callers the list after its first page has arrived.
		waitFor(() -> count((XListView) find.findViewById(R.id.find_listview)) > 0);
		return find;
	}

	@Test
	public void keywordSearchListsTheMatchingProducts() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent()).setup().get();
		main.findViewById(R.id.main_search).performClick();
		Intent toSearch = shadowOf(main).getNextStartedActivity();
		assertEquals(SearchActivity.class.getName(), toSearch.getComponent().getClassName());
		SearchActivity search = Robolectric.buildActivity(SearchActivity.class, toSearch).setup().get();
		// While logged out, submitting a query opens LoginActivity rather than the list.
		assertEquals(LoginActivity.class.getName(), search(search, "白卡纸").getComponent().getClassName());
		loginSeededUser();
		// A query of a single space counts as empty: nothing starts, and the 请输入要搜索的内容 toast is
		// shown.
		assertNull(search(search, " "));
		assertEquals("请输入要搜索的内容", ShadowToast.getTextOfLatestToast());

		Intent intent = search(search, "白卡纸");
		assertTrue(intent.getBooleanExtra("isSearch", false));
		final AccurateSearchFindActivity find = Robolectric.buildActivity(AccurateSearchFindActivity.class, intent)
				.setup().get();
		final XListView list = (XListView) find.findViewById(R.id.find_listview);
		waitFor(() -> count(list) == 3);
		assertEquals("白鹭白卡纸 250g 787×1092", text(list, 0, R.id.item_list_search_find_title));
		assertEquals("￥6800.00", text(list, 0, R.id.item_list_search_find_price));
		assertEquals("白卡纸", ((EditText) find.findViewById(R.id.accurate_search_find_searchname)).getText().toString());

		// Result code 10002 travels back up the chain. The search screen sets the same result and
		// finishes, and MainActivity, on receiving it, switches to its third tab.
		shadowOf(search).receiveResult(intent, 10002, null);
		assertEquals(10002, shadowOf(search).getResultCode());
		assertTrue(search.isFinishing());
		shadowOf(main).receiveResult(toSearch, 10002, null);
		RadioGroup tabs = (RadioGroup) main.findViewById(R.id.activity_main_indicator_group);
		assertEquals(R.id.activity_main_indicator_three, tabs.getCheckedRadioButtonId());
	}

	@Test
	public void productListPagesRefreshesSortsAndSearches() throws Exception {
		loginSeededUser();
		final AccurateSearchFindActivity find = openList("纸");
		final XListView list = (XListView) find.findViewById(R.id.find_listview);
		// The first page holds 10 rows. Loading more brings the total to 16 matches for "纸", and a
		// pull-down reloads only the first page of 10.
		assertEquals(10, count(list));
		XLists.loadMore(list);
		waitFor(() -> count(list) == 16);
		XLists.pullDown(list);
		waitFor(() -> count(list) == 10);
		assertEquals("金鹰铜版纸 157g 787×1092", text(list, 0, R.id.item_list_search_find_title));

		find.findViewById(R.id.find_radio_group_sales).performClick();
		// The count alone stays 10 before and after the sort, so the wait also checks the first
		// title to know the sorted reply has arrived.
		waitFor(() -> count(list) == 10 && text(list, 0, R.id.item_list_search_find_title).startsWith("大地牛皮纸 80g"));
		assertEquals("金鹰双胶纸 70g 787×1092", text(list, 1, R.id.item_list_search_find_title));

		EditText name = (EditText) find.findViewById(R.id.accurate_search_find_searchname);
		name.setText("");
		find.findViewById(R.id.accurate_search_find_searchname_search).performClick();
		// An empty search box sends no request and shows a toast instead.
		assertEquals("请输入搜索内容", ShadowToast.getTextOfLatestToast());
		name.setText("双胶纸");
		find.findViewById(R.id.accurate_search_find_searchname_search).performClick();
		waitFor(() -> count(list) == 3);
		// A product with no price shows 面议 in the price column.
		assertEquals("面议", text(list, 2, R.id.item_list_search_find_price));

		XLists.tap(list, 0);
		Intent details = shadowOf(find).getNextStartedActivity();
		assertEquals(CommodityDetailsActivity.class.getName(), details.getComponent().getClassName());
		// The details intent carries the tapped row's branchProductID.
		assertEquals("2008", details.getStringExtra("branchProductID"));
	}

	@Test
	public void aTypedSearchStaysTheQueryOfRefreshAndSortAndATapBeforeTheirReplyIsHarmless() throws Exception {
		loginSeededUser();
		final AccurateSearchFindActivity find = openList("纸");
		final XListView list = (XListView) find.findViewById(R.id.find_listview);
		EditText name = (EditText) find.findViewById(R.id.accurate_search_find_searchname);
		name.setText("双胶纸");
		find.findViewById(R.id.accurate_search_find_searchname_search).performClick();
		// The typed search "双胶纸" narrows the list from the 10-row first page for "纸" to 3 rows.
		waitFor(() -> count(list) == 3);
		XLists.layOut(list);
		XLists.pullDown(list);
		// Touching a row while the refresh is still pending must not throw.
		XLists.touch(list, 2);
		waitFor(() -> count(list) > 0);
		// Exactly 3 rows after the refresh shows it reused the typed "双胶纸" rather than the opening
		// "纸", which would give 10.
		assertEquals(3, count(list));

		XLists.layOut(list);
		find.findViewById(R.id.find_radio_group_sales).performClick();
		XLists.touch(list, 2);
		waitFor(() -> count(list) > 0);
		assertEquals(3, count(list));
		// The sort likewise keeps the typed query, and the search box still holds it.
		assertEquals("双胶纸", name.getText().toString());
	}

	@Test
	public void areaPickedInThePopupFiltersTheList() throws Exception {
		loginSeededUser();
		final AccurateSearchFindActivity find = openList("纸");
		final TextView area = (TextView) find.findViewById(R.id.accurate_search_find_area);
		assertEquals("全国", area.getText().toString());
		// the areas come in their own call: open the popup until it lists them
		final LinearLayout[] rows = new LinearLayout[1];
		waitFor(() -> {
			area.performClick();
			PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
			rows[0] = (LinearLayout) popup.getContentView().findViewById(R.id.dropview_layout);
			// While the areas call has not answered, the popup opens empty. It is dismissed here
			// so the next attempt opens a fresh popup.
			if (rows[0].getChildCount() == 0) {
				popup.dismiss();
			}
			return rows[0].getChildCount() > 0;
		});
		assertEquals(3, rows[0].getChildCount());
		// The popup lists three areas, and the second is 上海市. Picking it updates the label and
		// saves the area into the stored user info.
		rows[0].getChildAt(1).performClick();
		assertEquals("上海市", area.getText().toString());
		assertEquals("上海市", PreferencesUtils.getUserInfo(find).getUser_area());

		final XListView list = (XListView) find.findViewById(R.id.find_listview);
		XLists.pullDown(list);
		// The pull-down reloads with the area filter applied, leaving 6 of the products.
		waitFor(() -> count(list) == 6);
	}
}
