/*
 * Groups, in nested classes, the string codes the server uses for order statuses and
 * validation-code types; each value equals its constant's name and is sent and compared as raw
 * text.
 */
package com.raldebex.papersource.models;

public class ServerModels {


    // 订单 集合
    public static class OrderStatusType {

        public static final String NEW = "NEW";
        public static final String CANCELED = "CANCELED";
        public static final String TO_CONFIRMED = "TO_CONFIRMED";
        public static final String BREAK = "BREAK";
        public static final String PENDING = "PENDING";
        public static final String PROCESSING = "PROCESSING";
        public static final String PROCESSED = "PROCESSED";
        public static final String ARCHIVED = "ARCHIVED";
        public static final String INVALID = "INVALID";
        public static final String VIEWED = "VIEWED";

    }


    // 验证码 集合
    public static class ValidateCodeType {

        /**
         * Picks what a validation code is for: registration, verifying the old or the new phone,
         * or getting a password back.
         */
        public static final String REG = "REG";
        public static final String VERIFY_OLD_CELL_PHONES = "VERIFY_OLD_CELL_PHONES";
        public static final String VERIFY_NEW_CELL_PHONES = "VERIFY_NEW_CELL_PHONES";
        public static final String PASSWORD_BACK = "PASSWORD_BACK";

    }
}
