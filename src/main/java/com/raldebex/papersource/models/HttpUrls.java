/*
 * Holds the app's HTTP API endpoint addresses as string constants, each made by appending a path
 * to one private base address. The paths are grouped by server area (user, common, product,
 * checksheet, entrust and message), and callers pass a constant as the target of a post, as the
 * message list does with XHttpClient.post.
 */
package com.raldebex.papersource.models;

public class HttpUrls {

	/**
	 * Ends in a slash so each path below can be appended directly. Every constant here is a
	 * compile-time constant, which Java copies into the calling classes, so a change to this base
	 * only reaches callers once they are recompiled.
	 */
	private static final String URL = "https://api.example/appinterface/";

    public static final String LOGIN = URL + "user/userLogin";

    public static final String REGISITER = URL + "user/userRegister";

    public static final String GET_VALIDATE_CODE = URL + "common/getValidateCode";

    public static final String MODIFY_USER_PWD = URL + "user/modifyUserPwd";

    public static final String VERIFY_OLD_CELLPHONE = URL + "user/verifyOldCellphone";

    public static final String VERIFY_NEW_CELLPHONE = URL + "user/verifyNewCellphone";

    public static final String MODIFY_REAL_NAME = URL + "user/modifyRealName";

    public static final String GET_AREA_LIST = URL + "user/getAreaListAsRelationShip";

    /**
     * GET_AREA_LIST_2 and GET_AREA_LIST_SELECT both resolve to user/getAreaList, while
     * GET_AREA_LIST uses the separate relationship endpoint.
     */
    public static final String GET_AREA_LIST_2 = URL + "user/getAreaList";

    public static final String GET_AREA_LIST_SELECT = URL + "user/getAreaList";

    public static final String GET_PRODUCT_BRAND = URL + "product/getProductBrand";

    public static final String GET_PRODUCT_CATEGROY = URL + "product/getProductCategory";

    public static final String GET_PRODUCT_LIST = URL + "product/getProductList";

    public static final String GET_PRODUCT_DETAILS = URL + "product/getProductDetail";

    public static final String GET_PRODUCT_GRAM = URL + "product/getProductGram";

    public static final String GET_USERINFO = URL + "user/getUserInfo";

    public static final String SELECT_CHECK_SHEET_SELLER_ENTERPRISE = URL + "checksheet/selectChecksheetSellerEnterprise";

    public static final String SHOW_UPLOAD_CHECK_SHEET_PAGE = URL + "checksheet/showUploadChecksheetPage";

    public static final String SUBMIT_CHECK_SHEET = URL + "checksheet/submitChecksheet";

    public static final String SHOW_VOICE_ENTRUST_PAGE = URL + "entrust/showVoiceEntrustPage";

    public static final String SUBMIT_VOICE_ENTRUST = URL + "entrust/submitVoiceEntrust";

    public static final String SHOW_TEXT_ENTRUST_PAGE = URL + "entrust/showTextEntrustPage";

    /**
     * Despite the PAGE suffix, this is the text-entrust submit path, not the path that shows the
     * page.
     */
    public static final String SUBMIT_TEXT_ENTRUST_PAGE = URL + "entrust/submitTextEntrust";

    public static final String ADD_TO_CART = URL + "product/addToCart";

    public static final String GET_ORDER_LIST = URL + "product/getOrderList";

    public static final String SHOW_SHIP_BY_SELLER_PAGE = URL + "product/showShipBySellerPage";

    public static final String SHOW_SHIP_BY_BUYER_PAGE = URL + "product/showShipByBuyerPage";

    public static final String GET_ORDER_DETAILS = URL + "product/getOrderDetail";

    public static final String ADD_SHIP_BY_SELLER_INFO = URL + "product/addShipBySellerInfo";

    public static final String ADD_SHIP_BY_BUYER_INFO = URL + "product/addShipByBuyerInfo";

    public static final String DELETE_SHIP_BY_SELLER_INFO = URL + "product/deleteShipBySellerInfo";

    public static final String DELETE_SHOW_SHIP_BY_BUYER_INFO = URL + "product/deleteShowShipByBuyerInfo";

    public static final String GET_BANNERS = URL + "common/getBanners";

    public static final String GET_FOLLOW_LIST = URL + "product/getFollowList";

    public static final String DELETE_FOLLOW_ITEM = URL + "product/deleteFollowItem";

    public static final String GET_UNSUBMIT_ORDER = URL + "product/getUnsubmitOrder";

    public static final String SUBMIT_CART = URL + "product/submitCart";

    public static final String SUBMIT_ORDER = URL + "product/submitOrder";

    public static final String GET_CART = URL + "product/getCart";

    public static final String DELETE_CART_ITEM = URL + "product/deleteCartItem";

    public static final String GET_ENTRUST_LIST = URL + "entrust/getEntrustList";

    public static final String GET_ENTRUST_DETAIL = URL + "entrust/getEntrustDetail";

    public static final String FEEDBACK = URL + "user/feedback";

    public static final String GET_ANDROID_VERSION = URL + "common/getAndroidVersion";

    /**
     * MessageListActivity posts userID, loginToken, businessType and pageIndex to this address.
     */
    public static final String GET_LATEST_INFO_MESSAGE_LIST = URL + "message/getLatestInfoMessageList";

    public static final String GET_INFO_MESSAGE_DETAIL = URL + "message/getInfoMessageDetail";

    /**
     * The server path here is common/disableFile.
     */
    public static final String DELETE_FILE = URL + "common/disableFile";

    public static final String GET_LATEST_INFO_MESSAGE = URL + "message/getLatestInfoMessage";

    public static final String ADD_NEW_PRODUCT_TO_CART = URL + "product/addNewProductToCart";

}
