/*
 * Checked exception carrying a numeric result code next to its message, read back through
 * getResult.
 */
package com.evvemex.notify;

public class PushException  extends Exception{
    private int _result = 0;
    private String _message = "";

    public PushException(int result,String message) {
        super(message);
        _result = result;
        _message = message;
    }

    public int getResult() {
        return _result;
    }
}
