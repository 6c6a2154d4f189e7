// Stand-in for Samsung IAP's ErrorVO: the error code of a failed store call.
package com.sec.android.iap.lib.vo;

public class ErrorVO {

    private final int errorCode;

    public ErrorVO(int errorCode) {
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
