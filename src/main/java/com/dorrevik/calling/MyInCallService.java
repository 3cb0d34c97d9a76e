/*
 * Holds no state and does nothing; its only member is an empty no-argument constructor.
 */
package com.dorrevik.calling;

public class MyInCallService {
    public MyInCallService() {

    }
}
