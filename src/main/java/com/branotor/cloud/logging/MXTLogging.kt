package com.branotor.cloud.logging

class MXTLogging {
    companion object {
        //EXTERNAL USE
        var ALLOWLOGGING = false
        @JvmStatic
        fun WrappedLogPrintln(msg: String) {
            if (ALLOWLOGGING) {
                var message = "MESSAGE **** $msg"
                println(message)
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
