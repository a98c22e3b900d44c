/*
 * Logs in the seeded user and opens the user info screen from MainActivity's My tab. It checks the
 * name, company and phone shown, then edits the real name through the dialog. A blank name is
 * refused. A new name is saved on the screen and in the stub store, and shows on the My tab once
 * that activity is paused and resumed.
 */
package com.raldebex.papersource.my;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Dialog;
import android.widget.EditText;

import com.raldebex.papersource.MainActivity;
import com.raldebex.papersource.R;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

public class UserInfoTest extends AccountTestBase {

	@Test
	public void showsTheUserAndChangesTheRealName() throws Exception {
		loginSeededUser();
		ActivityController<MainActivity> tab = myTab();
		click(tab.get(), R.id.my_page_userinfo);
		UserInfoActivity userInfo = follow(tab.get(), UserInfoActivity.class);
		assertEquals("张三", text(userInfo, R.id.user_info_name_tv));
		assertEquals("上海鸿图印务有限公司", text(userInfo, R.id.user_info_company_tv));
		assertEquals(SEEDED_PHONE, text(userInfo, R.id.user_info_cellphone_tv));

		click(userInfo, R.id.user_info_name);
		Dialog dialog = ShadowDialog.getLatestDialog();
		EditText name = (EditText) dialog.findViewById(R.id.dialog_myinfo_content);
		// A lone space is refused as an empty name.
		name.setText(" ");
		dialog.findViewById(R.id.dialog_myinfo_submit).performClick();
		waitToast("姓名不能为空");
		name.setText("王五");
		dialog.findViewById(R.id.dialog_myinfo_submit).performClick();
		waitToast("修改姓名成功");
		// A successful change closes the dialog.
		assertFalse(dialog.isShowing());
		assertEquals("王五", text(userInfo, R.id.user_info_name_tv));
		assertEquals("王五", server.store.find("users", "cellphone", SEEDED_PHONE).optString("realName"));
		// The My tab shows the new name only after this pause and resume.
		tab.pause().resume();
		assertEquals("王五", text(tab.get(), R.id.my_page_login));
	}
}
