/*
 * Drives the exact-search chain against the stub server: a category-and-brand screen, a gram
 * screen, a product list and the product details screen. Each step taps a row in an XListView,
 * reads the started intent from the shadow activity and builds the next screen from it, so the
 * extras checked at each hop are what feeds the following screen. Replies arrive asynchronously,
 * so the tests poll row counts with waitFor. The last test passes result 10002 back down the stack
 * by hand, from details to the main screen, and checks that each screen finishes and that the main
 * screen switches tab.
 */
package com.raldebex.papersource.home;

import static com.raldebex.papersource.home.XLists.count;
import static com.raldebex.papersource.home.XLists.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.raldebex.papersource.AppTestBase;
import com.raldebex.papersource.MainActivity;
import com.raldebex.papersource.R;
import com.raldebex.papersource.widgets.XListView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/**
 * Exact search: category and brand (AccurateSearchCategoryActivity), gram (AccurateSearchGramActivity), the product
 * list, and the product's details (CommodityDetailsActivity) that add it to the cart and close the chain with 10002.
 */
public class AccurateSearchTest extends AppTestBase {

	/**
	 * Builds and sets up the screen from an intent that another screen started. It first asserts
	 * that the intent really targets that class, so a wrong hop fails here with both class names
	 * rather than later on a missing view.
	 */
	private static <T extends Activity> T open(Class<T> screen, Intent intent) {
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(screen, intent).setup().get();
	}

	@Test
	public void categoriesAndBrandsLoadMoreAndTheChosenBrandOpensItsGrams() throws Exception {
		// Logs in the seeded user before the screen is built, so the screen's first requests go
		// out as that user.
		loginSeededUser();
		AccurateSearchCategoryActivity category = Robolectric.buildActivity(AccurateSearchCategoryActivity.class,
				new Intent()).setup().get();
		final XListView categories = (XListView) category.findViewById(R.id.category_listview);
		final XListView brands = (XListView) category.findViewById(R.id.brand_listview);
		// The first page of each list is ten rows, and the wait polls until both replies have been
		// bound to their adapters.
		waitFor(() -> count(categories) == 10 && count(brands) == 10);
		// The first category row's line view is already visible before any tap.
		assertEquals(View.VISIBLE, XLists.row(categories, 0).findViewById(R.id.item_list_search_category_line).getVisibility());
		// Asking both lists for a second page adds two rows to each, 10 + 2 = 12, so index 11 is
		// the last row of each second page.
		XLists.loadMore(categories);
		XLists.loadMore(brands);
		waitFor(() -> count(categories) == 12 && count(brands) == 12);
		assertEquals("铸涂纸", text(categories, 11, R.id.item_list_search_category_text));
		assertEquals("雪莲纸业", text(brands, 11, R.id.item_list_search_brand_text));

		// Tapping the third category reloads the brand list for that category alone. The list then
		// holds its two brands, replacing the twelve rows rather than appending to them.
		XLists.tap(categories, 2);
		waitFor(() -> count(brands) == 2);
		assertEquals("雪峰纸业", text(brands, 1, R.id.item_list_search_brand_text));
		// Tapping a brand starts the gram screen with the tapped category's id and name and the
		// brand as extras. The brand extra is "雪峰" where the row reads "雪峰纸业", so it is not simply
		// the row text.
		XLists.tap(brands, 1);
		Intent gram = shadowOf(category).getNextStartedActivity();
		assertEquals(AccurateSearchGramActivity.class.getName(), gram.getComponent().getClassName());
		assertEquals("3", gram.getStringExtra("categoryID"));
		assertEquals("白卡纸", gram.getStringExtra("category"));
		assertEquals("雪峰", gram.getStringExtra("brand"));
	}

	@Test
	public void aSecondCategoryTappedBeforeTheFirstsBrandsArriveListsOnlyItsOwnBrands() throws Exception {
		loginSeededUser();
		AccurateSearchCategoryActivity category = Robolectric.buildActivity(AccurateSearchCategoryActivity.class,
				new Intent()).setup().get();
		final XListView categories = (XListView) category.findViewById(R.id.category_listview);
		final XListView brands = (XListView) category.findViewById(R.id.brand_listview);
		waitFor(() -> count(categories) == 10 && count(brands) == 10);
		// Keeps the first brand of the initially selected category to compare against after the
		// taps below.
		String firstBrand = text(brands, 0, R.id.item_list_search_brand_text);
		// Lays the brand list out so its rows exist as child views before a touch is sent to row
		// 2.
		XLists.layOut(brands);
		// Category 2 and then category 0 are tapped back to back, with a brand touch between them,
		// before category 2's reply is handled. The brand list must end with category 0's ten
		// brands, not category 2's two brands or a mix of both.
		XLists.tap(categories, 2);
		XLists.touch(brands, 2);
		XLists.tap(categories, 0);
		// Waits for at least ten rows and then asserts exactly ten, so a late reply for category 2
		// appended to category 0's list fails here instead of being waited past.
		waitFor(() -> count(brands) >= 10);
		assertEquals(10, count(brands));
		assertEquals(firstBrand, text(brands, 0, R.id.item_list_search_brand_text));
	}

	@Test
	public void homeTabToDetailsAddToCartAndTheChainClosesWith10002OnTheCartTab() throws Exception {
		loginSeededUser();
		MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent()).setup().get();
		// Clicks the home page's order view and then its first content cell; the next started
		// intent is the category screen.
		main.findViewById(R.id.home_page_order1).performClick();
		main.findViewById(R.id.home_page_content1_content1).performClick();
		Intent toCategory = shadowOf(main).getNextStartedActivity();
		AccurateSearchCategoryActivity category = open(AccurateSearchCategoryActivity.class, toCategory);
		final XListView brands = (XListView) category.findViewById(R.id.brand_listview);
		waitFor(() -> count(brands) > 0);
		// Taps the first brand without tapping a category, so the extras carry the category
		// selected on load, 铜版纸, with brand 金鹰.
		XLists.tap(brands, 0);
		Intent toGram = shadowOf(category).getNextStartedActivity();
		AccurateSearchGramActivity gram = open(AccurateSearchGramActivity.class, toGram);
		final XListView grams = (XListView) gram.findViewById(R.id.gram_listview);
		waitFor(() -> count(grams) == 3);
		// Three grams are listed; row 1 reads "157g", while the extra passed on for it is "157",
		// the number without its unit.
		assertEquals("157g", text(grams, 1, R.id.item_list_search_gram_text));

		XLists.tap(grams, 1);
		Intent toFind = shadowOf(gram).getNextStartedActivity();
		assertEquals("铜版纸", toFind.getStringExtra("category"));
		assertEquals("金鹰", toFind.getStringExtra("brand"));
		assertEquals("157", toFind.getStringExtra("gram"));
		AccurateSearchFindActivity find = open(AccurateSearchFindActivity.class, toFind);
		final XListView products = (XListView) find.findViewById(R.id.find_listview);
		// The stub has one product matching this category, brand and gram, so the list has exactly
		// one row.
		waitFor(() -> count(products) == 1);

		XLists.tap(products, 0);
		Intent toDetails = shadowOf(find).getNextStartedActivity();
		final CommodityDetailsActivity details = open(CommodityDetailsActivity.class, toDetails);
		final RadioGroup units = (RadioGroup) details.findViewById(R.id.commodity_details_radiogroup_unitList);
		// Two children in the unit group mean both units have loaded before any button is pressed.
		waitFor(() -> units.getChildCount() == 2);
		assertEquals("金鹰铜版纸 157g 787×1092",
				((TextView) details.findViewById(R.id.commodity_details_gname)).getText().toString());
		assertEquals("￥5600.00", ((TextView) details.findViewById(R.id.commodity_details_price)).getText().toString());
		// Submitting with no amount is refused with a toast and the screen stays open, so only the
		// later submit reaches the cart.
		details.findViewById(R.id.commodity_details_submit).performClick();
		assertEquals("请输入数量", ShadowToast.getTextOfLatestToast());
		// Chooses the second unit and amount 3. The stored line has unit 件 and a total of 4200.00,
		// so this unit is priced 4200.00 / 3 = 1400.00, not the 5600.00 shown for the first unit.
		units.getChildAt(1).performClick();
		((EditText) details.findViewById(R.id.commodity_details_amount)).setText("3");
		details.findViewById(R.id.commodity_details_submit).performClick();
		// On success, details shows a toast and finishes itself with result 10002. Finishing is
		// polled because the cart reply arrives asynchronously.
		waitFor(() -> details.isFinishing());
		assertEquals(10002, shadowOf(details).getResultCode());
		assertEquals("加入购物车成功", ShadowToast.getTextOfLatestToast());

		// Reads cart 6001 from the stub store and checks its last line, which is the one this
		// submit appended.
		JSONArray lines = server.store.find("carts", "cartID", "6001").getJSONArray("cartProducts");
		JSONObject line = lines.getJSONObject(lines.length() - 1);
		assertEquals("2001", line.getString("branchProductID"));
		assertEquals("件", line.getString("chooseUnit"));
		assertEquals("201471", line.getString("chooseUnitID"));
		assertEquals("3", line.getString("lineAmount"));
		assertEquals("4200.00", line.getString("lineTotal"));

		// Results are handed back by hand from the top screen down, and each screen below must
		// answer 10002 by finishing with 10002 itself.
		shadowOf(find).receiveResult(toDetails, 10002, null);
		shadowOf(gram).receiveResult(toFind, 10002, null);
		shadowOf(category).receiveResult(toGram, 10002, null);
		for (Activity a : new Activity[] {find, gram, category}) {
			assertEquals(10002, shadowOf(a).getResultCode());
			assertTrue(a.isFinishing());
		}
		// Given 10002, the main screen checks its third indicator tab.
		shadowOf(main).receiveResult(toCategory, 10002, null);
		RadioGroup tabs = (RadioGroup) main.findViewById(R.id.activity_main_indicator_group);
		assertEquals(R.id.activity_main_indicator_three, tabs.getCheckedRadioButtonId());
	}
}
