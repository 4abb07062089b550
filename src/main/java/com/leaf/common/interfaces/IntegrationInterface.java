/*
 * Declares getters an implementing class must supply for a user's login state, identity, session
 * id, phone number and address fields.
 */
package com.leaf.common.interfaces;

public interface IntegrationInterface {

    String getMobilePhoneNumber();

    boolean isLoggedIn();

    String getName();

    String getAddress1();

    String getAddress2();

    String getPostCode();

    String getCity();

    String getState();

    String getCountry();

    int getUserId();

    String getSessionId();

}
