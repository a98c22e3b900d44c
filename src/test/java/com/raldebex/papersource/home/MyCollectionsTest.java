/*
 * Walks from the My tab to the collections list and exercises its paging, pull-down refresh,
 * delete and add-to-cart against the stub store. The seeded user's follows fill a first page of
 * ten plus one more row on page two. Deletes change the stub store, so the second test copies the
 * follows before it starts and puts the copy back at its end.
 */
package com.raldebex.papersource.home;

import static com.raldebex.papersource.home.XLists.count;
import static com.raldebex.papersource.home.XLists.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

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
 * My collections (MyCollectionsActivity, from the My tab): the seeded user's follows, paged; delete one; add one
 * to the cart.
 */
public class MyCollectionsTest extends AppTestBase {

	@Test
	public void collectionsPageRefreshDeleteAndAddToCart() throws Exception {
		loginSeededUser();
		MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent()).setup().get();
		main.findViewById(R.id.activity_main_indicator_four).performClick();
		main.findViewById(R.id.my_page_mycollections).performClick();
		Intent toCollections = shadowOf(main).getNextStartedActivity();
		assertEquals(MyCollectionsActivity.class.getName(), toCollections.getComponent().getClassName());
		MyCollectionsActivity collections = Robolectric.buildActivity(MyCollectionsActivity.class, toCollections)
				.setup().get();
		final XListView list = (XListView) collections.findViewById(R.id.my_collections_listview);
		// Page one has ten rows, load-more adds the eleventh, and a pull-down replaces them all
		// with page one again.
		waitFor(() -> count(list) == 10);
		XLists.loadMore(list);
		waitFor(() -> count(list) == 11);
		XLists.pullDown(list);
		waitFor(() -> count(list) == 10);
		assertEquals("金鹰铜版纸 157g 787×1092", text(list, 0, R.id.item_list_my_collections_productFullName));
		assertEquals("120.00吨", text(list, 0, R.id.item_list_my_collections_stockAmount));

		// Deleting row 0 removes follow 4001 from the store. The reloaded list still has ten rows,
		// since the eleventh follow moves up into page one: 11 - 1 = 10.
		XLists.row(list, 0).findViewById(R.id.item_list_my_collections_delete).performClick();
		waitFor(() -> count(list) == 10 && !text(list, 0, R.id.item_list_my_collections_productFullName).startsWith("金鹰铜版纸 157g"));
		assertEquals("删除成功", ShadowToast.getTextOfLatestToast());
		assertNull(server.store.find("follows", "followID", "4001"));

		// 东方铜版纸 250g: 面议, from a seller the cart has no group for yet
		assertEquals("面议", text(list, 0, R.id.item_list_my_collections_price));
		// Adding this product creates a new cart for seller 3003 with one line whose price is
		// empty and whose line total is 面议.
		XLists.row(list, 0).findViewById(R.id.item_list_my_collections_add).performClick();
		waitFor(() -> "加入购物车成功".equals(ShadowToast.getTextOfLatestToast()));
		JSONObject cart = server.store.find("carts", "sellerEnterpriseID", "3003");
		assertEquals("10001", cart.getString("userID"));
		JSONArray lines = cart.getJSONArray("cartProducts");
		assertEquals(1, lines.length());
		assertEquals("2004", lines.getJSONObject(0).getString("branchProductID"));
		assertEquals("吨", lines.getJSONObject(0).getString("chooseUnit"));
		assertEquals("", lines.getJSONObject(0).getString("price"));
		assertEquals("面议", lines.getJSONObject(0).getString("lineTotal"));
	}

	@Test
	public void aTapWhileRefreshingIsHarmlessAndADeleteAfterLoadMoreListsFromTheFirstPage() throws Exception {
		// Copies the follows through their JSON text, so the delete below does not change the
		// copy.
		JSONArray follows = new JSONArray(server.store.list("follows").toString()); // put back at the end
		loginSeededUser();
		MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent()).setup().get();
		main.findViewById(R.id.activity_main_indicator_four).performClick();
		main.findViewById(R.id.my_page_mycollections).performClick();
		MyCollectionsActivity collections = Robolectric.buildActivity(MyCollectionsActivity.class,
				shadowOf(main).getNextStartedActivity()).setup().get();
		final XListView list = (XListView) collections.findViewById(R.id.my_collections_listview);
		waitFor(() -> count(list) == 10);
		XLists.layOut(list);
		XLists.pullDown(list);
		// A row touched after the pull and before its reply must leave the list able to finish the
		// reload with ten rows.
		XLists.touch(list, 2); // before the reply
		waitFor(() -> count(list) == 10);

		XLists.loadMore(list);
		waitFor(() -> count(list) == 11);
		XLists.row(list, 0).findViewById(R.id.item_list_my_collections_delete).performClick();
		// Deleting after load-more reloads from page one, giving ten rows, rather than refilling
		// the second page.
		waitFor(() -> count(list) == 10); // the first page again, not the emptied second
		// Puts the copied follows back so later tests find the seeded ones.
		server.store.data.put("follows", follows);
	}
}
