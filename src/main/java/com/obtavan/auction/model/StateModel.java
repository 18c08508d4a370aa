/*
 * Answer to the upload call: a state code and an optional message.
 */
package com.obtavan.auction.model;

public class StateModel {
    // 0：成功
    public int state;
    public String msg;
}
