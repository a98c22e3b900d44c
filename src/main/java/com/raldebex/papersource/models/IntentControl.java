/*
 * Shared integer request codes for camera and image-pick intents, plus result codes for the done,
 * submit and search outcomes.
 */
package com.raldebex.papersource.models;

public class IntentControl {

    public static final int INTENT_IMAGE_CAPTURE = 1001;
    public static final int INTENT_ACTION_PICK = 1002;

    public static final int INTENT_RESULT_DONE = 101;
    public static final int INTENT_SUBMIT_FINISH = 10004;
    public static final int INTENT_SEARCH_FINISH = 10002;

}
