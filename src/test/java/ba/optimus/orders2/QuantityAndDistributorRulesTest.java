package ba.optimus.orders2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

import ba.optimus.R;
import ba.optimus.activities.orders.quantity_and_distributors.OrderActivity;

/**
 * The quantity-and-distributor model's rule: the model has no payment method field, so an account without a preferred payment method
 * gets orders that the preview refuses to save, with the code's message.
 */
public class QuantityAndDistributorRulesTest extends Orders2TestBase {

    @Test
    public void orderWithoutPaymentMethodIsRefused() throws Exception {
        OrderActivity order = QuantityAndDistributorOrderTest.previewOfThreeWaters("qd2");
        click(shown(order, "ORDERVIEW"), R.id.btn_submit);
        assertEquals(string(R.string.msg_must_payment_method), notification());
        assertFalse(order.isFinishing());
    }
}
