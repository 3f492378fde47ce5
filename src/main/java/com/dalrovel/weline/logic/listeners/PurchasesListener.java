/*
 * Callback that passes a purchases type as an int to the implementing class.
 */
package com.dalrovel.weline.logic.listeners;

public interface PurchasesListener {
    void onPurchases(int type);
}
