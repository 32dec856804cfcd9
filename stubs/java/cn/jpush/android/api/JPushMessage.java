// Stand-in for the JPush client SDK's JPushMessage (a tag or alias result; the app only passes it on).
package cn.jpush.android.api;

public class JPushMessage {
}
