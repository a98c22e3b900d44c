/*
 * Adds an attachment's id and file URL to ChecksheetModel as plain strings, with a fixed
 * serialVersionUID so the serialized form stays stable while the fields stay compatible.
 */
package com.raldebex.papersource.models;

public class ChecksheetPicModel extends ChecksheetModel {

    private static final long serialVersionUID = 1L;
    private String attachmentID;
    private String fileUrl;

    public String getAttachmentID() {
        return attachmentID;
    }

    public void setAttachmentID(String attachmentID) {
        this.attachmentID = attachmentID;
    }

    public String getFileUrl() {
        return fileUrl;
    }

    public void setFileUrl(String fileUrl) {
        this.fileUrl = fileUrl;
    }

}
