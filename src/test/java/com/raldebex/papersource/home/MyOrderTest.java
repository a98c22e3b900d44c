package com.raldebex.papersource.home;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.raldebex.papersource.AppTestBase;
import com.raldebex.papersource.R;
import com.raldebex.papersource.home.myorder.OrderDetailsActivity;
import com.raldebex.papersource.widgets.XListView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * My orders: the tabs, the filters and paging, and an order's details, on the stub server.
 */
public class MyOrderTest extends AppTestBase {

	@Before
	public void logIn() throws Exception {
		loginSeededUser();
	}

	/** The codes the list shows, row by row, through its own adapter. */
	static List<String> shown(XListView list, int textId) {
		List<String> out = new ArrayList<String>();
		for (int i = list.getHeaderViewsCount(); i < list.getAdapter().getCount() - list.getFooterViewsCount(); i++) {
			out.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(textId)).getText().toString());
		}
		return out;
	}

	static XListView tabList(MyOrderActivity activity, int position) {
		int id = position == 0 ? R.id.myorder_all_list : R.id.myorder_list_pending;
		return (XListView) activity.imHomepageItemFragments.get(position).getView().findViewById(id);
	}

	static void clickTab(View strip, int position) {
		((ViewGroup) ((ViewGroup) strip).getChildAt(0)).getChildAt(position).performClick();
	}

	@Test
	public void eachTabLoadsItsOwnOrdersAndARowOpensTheOrder() throws Exception {
		final MyOrderActivity activity = Robolectric.buildActivity(MyOrderActivity.class, new Intent()).setup().get();
		final XListView all = tabList(activity, 0);
		waitFor(() -> shown(all, R.id.item_list_myorder_id).size() == 4);
		assertEquals("[PO20240620001, PO20240605001, PO20240518001, PO20240402001]",
				shown(all, R.id.item_list_myorder_id).toString());

		View strip = activity.findViewById(R.id.activity_myorder_indicator);
		clickTab(strip, 1);
		final XListView pending = tabList(activity, 1);
		waitFor(() -> shown(pending, R.id.item_list_myorder_id).size() == 2);
		assertEquals("[PO20240620001, PO20240605001]", shown(pending, R.id.item_list_myorder_id).toString());
		assertEquals("[未发货, 未发货]", shown(pending, R.id.item_list_myorder_shipStatus).toString());

		clickTab(strip, 2);
		final XListView processed = tabList(activity, 2);
		waitFor(() -> shown(processed, R.id.item_list_myorder_id).size() == 2);
		assertEquals("[PO20240518001, PO20240402001]", shown(processed, R.id.item_list_myorder_id).toString());
		assertEquals("[已发货, 已发货]", shown(processed, R.id.item_list_myorder_shipStatus).toString());

		processed.performItemClick(null, 1, 0);
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(OrderDetailsActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("9003", next.getStringExtra("orderID"));
	}
}
