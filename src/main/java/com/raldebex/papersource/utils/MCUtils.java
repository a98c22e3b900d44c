/*
 * Opens a MeChat conversation routed to the agent and group named by a CustomerService. The
 * overload that takes a context first saves the record through DBManager and closes the database
 * before the chat starts. The other overload skips that saving step.
 */
package com.raldebex.papersource.utils;

import android.content.Context;

import com.mechat.mechatlibrary.MCClient;
import com.mechat.mechatlibrary.MCOnlineConfig;
import com.raldebex.papersource.db.CustomerService;
import com.raldebex.papersource.db.DBManager;

/**
 * description:mechat 工具类
 */
public class MCUtils {

	public void startService(Context context, CustomerService cs) {
		// A null context or record returns quietly, and no chat is opened.
		if (context == null || cs == null) {
			return;
		}

		// A new DBManager is opened for each call and closed straight after the add.
		DBManager dbManager = new DBManager(context);
		dbManager.add(cs);
		dbManager.closeDB();

		MCOnlineConfig onlineConfig = new MCOnlineConfig();
		onlineConfig.setSpecifyAgent(cs.getService_id(), true);
		onlineConfig.setSpecifyGroup(cs.getGroup_id());

		MCClient.getInstance().startMCConversationActivity(onlineConfig);
	}

	public void startService(CustomerService cs) {
		if (cs == null)
			return;

		MCOnlineConfig onlineConfig = new MCOnlineConfig();
		onlineConfig.setSpecifyAgent(cs.getService_id(), true);
		onlineConfig.setSpecifyGroup(cs.getGroup_id());

		MCClient.getInstance().startMCConversationActivity(onlineConfig);
	}
}
