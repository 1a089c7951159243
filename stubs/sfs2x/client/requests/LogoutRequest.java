/* Stand-in for the SmartFox client library's LogoutRequest. */
package sfs2x.client.requests;

public class LogoutRequest extends BaseRequest {

    public LogoutRequest() {
        super("LOGOUT");
    }
}
