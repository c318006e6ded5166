/*
 * A service passes the raw response first, then the object parsed from it.
 */
package com.bellevik.passenger.model.service;

import com.jalvivik.aframework.vendor.network.ResponseResult;

public interface HttpServiceResponseListener {
    void onServiceResponse(ResponseResult responseResult);
    void onServiceResponseObject(Object obj);
}
