/*
 * Holds a seller enterprise's id and name as strings; because it is Serializable with a fixed
 * serialVersionUID, it can be put into an Intent extra or a Bundle and read back.
 */
package com.raldebex.papersource.models;

import java.io.Serializable;

public class EnterpriseModel implements Serializable {

    private static final long serialVersionUID = 1L;
    private String sellerEnterpriseID;
    private String sellerEnterpriseName;

    public String getSellerEnterpriseName() {
        return sellerEnterpriseName;
    }

    public void setSellerEnterpriseName(String sellerEnterpriseName) {
        this.sellerEnterpriseName = sellerEnterpriseName;
    }

    public String getSellerEnterpriseID() {
        return sellerEnterpriseID;
    }

    public void setSellerEnterpriseID(String sellerEnterpriseID) {
        this.sellerEnterpriseID = sellerEnterpriseID;
    }

}
