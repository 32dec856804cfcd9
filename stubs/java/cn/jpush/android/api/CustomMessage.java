// Stand-in for the JPush client SDK's CustomMessage (a pushed custom message).
package cn.jpush.android.api;

public class CustomMessage {
    public String message;
    /** JSON text of the message's extras. */
    public String extra;
}
