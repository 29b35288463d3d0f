package com.talrilix.android.soap;

/**
 * One call of the shop API: the method name and its arguments, sent inside a multiCall.
 */
public class MageXmlRpc {
    private String method;
    private Object[] params;

    public MageXmlRpc(String method, Object... params) {
        this.method = method;
        this.params = params;
    }

    public String getMethod() {
        return method;
    }

    public Object[] getParams() {
        return params;
    }
}
