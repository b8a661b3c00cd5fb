/*
 * Report data for a failed purchase: the service, error and sub-error codes, product id and
 * description, all given to the constructor.
 */
package com.telvator.bfglib.bfgreporting;

public class bfgPurchaseErrorParams extends bfgStandardParams {
    public int service;
    public int errorCode;
    public int subErrorCode;
    public String productId;
    public String description;

    public bfgPurchaseErrorParams(int service, int errorCode, int subErrorCode, String productId, String description) {
        this.service = service;
        this.errorCode = errorCode;
        this.subErrorCode = subErrorCode;
        this.productId = productId;
        this.description = description;
    }
}
