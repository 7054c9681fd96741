/*
 * Prints prefixed messages to standard output or standard error only while ALLOWLOGGING is true;
 * it starts false, so nothing prints until a caller sets it.
 */
package com.branotor.cloud.logging

class MXTLogging {
    companion object {
        //EXTERNAL USE
        var ALLOWLOGGING = false
        @JvmStatic
        fun WrappedLogPrintln(msg: String) {
            if (ALLOWLOGGING) {
                println("MESSAGE **** $msg")
            }

        }

        @JvmStatic
        fun WrappedErrorLogPrintln(msg: String) {
            if (ALLOWLOGGING) {
                System.err.println("MESSAGE **** $msg")

            }
        }
    }

}
