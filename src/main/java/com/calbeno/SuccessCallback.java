package com.calbeno;

/**
 * Answer of AppConfig.checkPurchase: onSuccess() runs on the main thread when the account's
 * remove-ads purchase is confirmed, and not at all otherwise.
 */
public interface SuccessCallback {
    void onSuccess();
}
