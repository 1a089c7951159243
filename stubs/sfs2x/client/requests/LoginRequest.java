/* Stand-in for the SmartFox client library's LoginRequest. */
package sfs2x.client.requests;

import com.smartfoxserver.v2.entities.data.ISFSObject;

public class LoginRequest extends BaseRequest {

    public LoginRequest(String userName, String password, String zoneName, ISFSObject params) {
        super("LOGIN");
        content.putUtfString("un", userName);
        // The password is sent as given in this stub, unlike the library's LoginRequest, which
        // hashes a non-empty password with the session token first.
        content.putUtfString("pw", password);
        content.putUtfString("zn", zoneName);
        content.putSFSObject("p", params);
    }
}
