/*
 * An empty BaseFragment subclass that adds no state or behaviour.
 */
package com.bellevik.passenger.moudle.small_express;

import com.jalvivik.aframework.base.fragment.BaseFragment;

public class SmallExpress extends BaseFragment {

    public SmallExpress(){

    }
}
