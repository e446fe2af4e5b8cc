/*
 * Builds the server URLs from one host-and-port string, read once from the domain_base system
 * property, with a built-in default when that property is unset.
 */
package com.multiplatform.helper;

public class Constant {
    //====================================================================================================================================
    // host:port of the server, from the system property domain_base
    public static String domain_base = System.getProperty("domain_base", "127.0.0.1:8080");
    /**
     * The payment URLs are fixed when the class loads, so a later change to domain_base doesn't
     * reach them, while get_webservice rebuilds its URL from domain_base on every call.
     */
    public static String payment_product_webservice = "http://" + domain_base + "/payment/product";
    public static String payment_insurance_webservice = "http://" + domain_base + "/payment/insurance";

    //====================================================================================================================================
    public static String get_webservice() {
        return "http://" + domain_base + "/api/";
    }
    //====================================================================================================================================
}
