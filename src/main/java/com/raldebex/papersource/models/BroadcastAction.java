/*
 * Names the broadcast action strings that senders and receivers must match for refreshes, date and
 * position updates, and new messages.
 */
package com.raldebex.papersource.models;

public class BroadcastAction {

    public static final String ACTION_SERVICE_REFRESH = "action_service_refresh";
    public static final String ACTION_AREA_REFRESH = "action_area_refresh";
    public static final String ACTION_SHOP_REFRESH = "action_shop_refresh";
    public static final String ACTION_DATE_SET = "action_date_set";
    public static final String ACTION_POSITION = "action_position";
    public static final String ACTION_NEW_MESSAGE = "action_new_message";

}
