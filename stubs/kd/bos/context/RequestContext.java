// Stand-in for the host platform's request context: the current user id comes from the system
// property "sfc.user.id" (default 1).
package kd.bos.context;

public class RequestContext {

    private static final RequestContext CONTEXT = new RequestContext();

    public static RequestContext get() {
        return CONTEXT;
    }

    public long getCurrUserId() {
        return Long.parseLong(System.getProperty("sfc.user.id", "1"));
    }
}
