/*
 * Holds app-wide session and configuration values in one shared instance reached through
 * getInstance, so every caller reads and writes the same fields. The customer, the service strings
 * and the travel-time JSON start out null and stay null until their setters store a value, so
 * readers must handle null until then.
 */
package com.bellevik.passenger.utils.config;

import com.alibaba.fastjson.JSONObject;
import com.bellevik.passenger.model.Customer;

public class Settings
{

    /**
     * Shared instance returned by getInstance, created once when the class is first initialized.
     */
    private static Settings ourInstance = new Settings();

    /**
     * Null until setCustomer stores one; a later call replaces it for every caller of getInstance.
     */
    private Customer customer;

    private String serviceTel = null;

    private String customerServiceUrl = null;

    private String protocolUrl = null;

    private String pricingRulesUrl = null;

    private String registerProtocol = null;

    /**
     * Kept as a parsed fastjson object; the getter returns the stored reference itself, so changes
     * made through it are seen by every later caller.
     */
    private JSONObject travelTimeDefine = null;

    public static Settings getInstance()
    {
        return ourInstance;
    }

    public Customer getCustomer()
    {
        return customer;
    }

    public void setCustomer(Customer customer)
    {
        this.customer = customer;
    }

    public String getServiceTel()
    {
        return serviceTel;
    }

    public void setServiceTel(String serviceTel)
    {
        this.serviceTel = serviceTel;
    }

    public String getCustomerServiceUrl()
    {
        return customerServiceUrl;
    }

    public void setCustomerServiceUrl(String customerServiceUrl)
    {
        this.customerServiceUrl = customerServiceUrl;
    }

    public String getProtocolUrl()
    {
        return protocolUrl;
    }

    public void setProtocolUrl(String protocolUrl)
    {
        this.protocolUrl = protocolUrl;
    }

    public String getPricingRulesUrl()
    {
        return pricingRulesUrl;
    }

    public void setPricingRulesUrl(String pricingRulesUrl)
    {
        this.pricingRulesUrl = pricingRulesUrl;
    }

    public String getRegisterProtocol()
    {
        return registerProtocol;
    }

    public void setRegisterProtocol(String registerProtocol)
    {
        this.registerProtocol = registerProtocol;
    }

    public JSONObject getTravelTimeDefine() { return travelTimeDefine; }

    public void setTravelTimeDefine(JSONObject travelTimeDefine) { this.travelTimeDefine = travelTimeDefine; }
}
