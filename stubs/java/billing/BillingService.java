/*
 * Stand-in for a payment service. The app names no payment SDK: its pay screens (PalyAct,
 * BuyCourseAct) hand their order to this class. No payment can be made here, so every order
 * stays unpaid: nothing in the app, its settings or its start can mark one paid. Only a test's
 * own call to markPaid does (the test tells the stub server separately).
 */
package billing;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public final class BillingService {

    public static final int STATE_UNPAID = 0;
    public static final int STATE_PAID = 1;

    /** An order handed over to be paid. */
    public static final class Order {
        public final String orderId;
        public final String orderGuid;
        /** the amount asked for, as the pay screen shows it */
        public final String amount;

        Order(String orderId, String orderGuid, String amount) {
            this.orderId = orderId;
            this.orderGuid = orderGuid;
            this.amount = amount;
        }
    }

    private static final Map<String, Order> orders = new HashMap<>();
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
        orders.put(orderId, new Order(orderId, orderGuid, amount));
        return getState(orderId);
    }

    /**
     * @return {@link #STATE_PAID} if a test marked the order paid, else {@link #STATE_UNPAID}
     */
    public static synchronized int getState(String orderId) {
        return paidOrders.contains(orderId) ? STATE_PAID : STATE_UNPAID;
    }

    /**
     * @return the order last handed over under the id, or null
     */
    public static synchronized Order getOrder(String orderId) {
        return orders.get(orderId);
    }

    /** For tests only: marks the order paid. */
    public static synchronized void markPaid(String orderId) {
        paidOrders.add(orderId);
    }

    /** For tests only: forgets every order and payment. */
    public static synchronized void reset() {
        orders.clear();
        paidOrders.clear();
    }
}
