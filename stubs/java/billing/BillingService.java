/*
 * Stand-in for a payment service. The app names no payment SDK: its pay screens (PalyAct,
 * BuyCourseAct) hand their order to this class. No payment can be made here, so every order
 * stays unpaid: nothing in the app, its settings or its start can mark one paid. Only a test's
 * own call to markPaid does (the test tells the stub server separately).
 */
package billing;

import java.util.HashSet;
import java.util.Set;

public final class BillingService {

    private static final int STATE_UNPAID = 0;
    public static final int STATE_PAID = 1;

    private static final Set<String> paidOrders = new HashSet<>();

    private BillingService() {
    }

    /**
     * Hands an order over to be paid and answers its state: {@link #STATE_UNPAID}, unless a test
     * has marked the order paid.
     */
    public static synchronized int pay(String orderId, String orderGuid, String amount) {
        if (orderId == null || orderId.isEmpty()) {
            throw new IllegalArgumentException("no order id");
        }
        return getState(orderId);
    }

    /**
     * @return {@link #STATE_PAID} if a test marked the order paid, else {@link #STATE_UNPAID}
     */
    public static synchronized int getState(String orderId) {
        return paidOrders.contains(orderId) ? STATE_PAID : STATE_UNPAID;
    }

    /** For tests only: marks the order paid. */
    public static synchronized void markPaid(String orderId) {
        paidOrders.add(orderId);
    }

    /** For tests only: forgets every order and payment. */
    public static synchronized void reset() {
        paidOrders.clear();
    }
}
