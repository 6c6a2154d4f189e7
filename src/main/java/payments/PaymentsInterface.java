/*
 * Store-neutral billing contract: connect, disconnect, buy and restoreTransactions.
 */
package payments;

public interface PaymentsInterface {
    void connect(boolean getPrice);
    void disconnect();
    void buy(String sku);
    void restoreTransactions(String mContinuationToken);

}
