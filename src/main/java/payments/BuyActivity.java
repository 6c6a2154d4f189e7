/*
 * Callbacks a market uses to report a purchase's outcome.
 */
package payments;

/**
 * A screen that a market tells how a purchase went.
 */
public interface BuyActivity {
    void buyResult(int result);

    void purchaseFailed();

    void unlock();
}
