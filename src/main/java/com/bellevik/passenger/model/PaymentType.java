/*
 * Integer codes for which payment methods an order allows, plus getPaymentTypes, which turns a
 * code into the list of labels to offer.
 */
package com.bellevik.passenger.model;

public class PaymentType
{
    /** 默认值,暂无匹配 */
    public static final int PAYMENT_UNDEFINE = -1;
    public static final int PAYMENT_DO_NOTHING = -2;
    /** 当面付 */
    public static final int PAYMENT_ONLY_OFFLINE = 0;
    /** 混合支付(当面付、在线付) */
    public static final int PAYMENT_MIX = 1;
    /** 在线付 */
    public static final int PAYMENT_ONLY_ONLINE = 2;

    /**
     * PAYMENT_UNDEFINE, PAYMENT_DO_NOTHING and any other value yield an empty array.
     */
    public static String[] getPaymentTypes(int paymentType)
    {
        String[] paymentTypes = {};
        // Only the three allowed-method codes 0, 1 and 2 replace the empty default. For example,
        // PAYMENT_MIX (1) yields two labels: the offline one first, then the online one.
        switch (paymentType)
        {
            case PaymentType.PAYMENT_ONLY_OFFLINE:
            {
                paymentTypes = new String[]{"当面付"};
                break;
            }
            case PaymentType.PAYMENT_MIX:
            {
                paymentTypes = new String[]{"当面付", "微信支付"};
                break;
            }
            case PaymentType.PAYMENT_ONLY_ONLINE:
            {
                paymentTypes = new String[]{"微信支付"};
                break;
            }
        }

        return paymentTypes;
    }

}
