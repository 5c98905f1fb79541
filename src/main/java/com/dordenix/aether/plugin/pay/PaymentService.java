/*
 * Declares the payment contract: requests for store data, purchases and consumption return
 * nothing. Each outcome instead arrives at registered listeners as a success or failure callback
 * that also passes the service itself.
 */
package com.dordenix.aether.plugin.pay;

import com.dordenix.aether.core.AetherServicePlugin;

import java.util.List;

public interface PaymentService extends AetherServicePlugin {

    /**
     * Loads the stores and their items.
     */
    void loadStoreData();

    /**
     * Loads the unconsumed purchases, or every purchase with withHistory.
     */
    void loadTransactions(boolean withHistory);

    /**
     * Marks a purchase as delivered.
     */
    void consumeTransaction(String txid);

    void registerListener(Listener l);

    void removeListener(Listener l);

    interface Listener {

        void didInitializePaymentService(PaymentService service);

        void didLoadStoreData(PaymentService service, List<VirtualStore> stores);

        void didFailToLoadStoreData(PaymentService service, PaymentError error);

        void didLoadTransactions(PaymentService service, List<VirtualStoreTxn> transactions);

        void didFailToLoadTransactions(PaymentService service, PaymentError error);

        void didConsumeTransaction(PaymentService service, VirtualStoreTxn transaction);

        /**
         * Gets the txid that was given to consumeTransaction, so the caller can tell which request
         * failed.
         */
        void didFailToConsumeTransaction(PaymentService service, String txid, PaymentError error);
    }
}
