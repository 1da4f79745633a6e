package com.torvizo.android;

/**
 * Hears each response of ProcessTransaction and CollectCardData.
 */
public interface ProcessTransactionResponseListener {
    void OnProcessTransactionResponseChanged(String response);
}
