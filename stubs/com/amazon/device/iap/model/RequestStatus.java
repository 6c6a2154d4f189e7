/*
 * Stand-in for Amazon's in-app purchasing API: how a request ended.
 */
package com.amazon.device.iap.model;

public enum RequestStatus {
    SUCCESSFUL,
    FAILED
}
