/* Stand-in for the SmartFox client library's ExtensionRequest: a command for the zone's extension. */
package sfs2x.client.requests;

import com.smartfoxserver.v2.entities.data.ISFSObject;

public class ExtensionRequest extends BaseRequest {

    public ExtensionRequest(String cmd, ISFSObject params) {
        super("EXT");
        content.putUtfString("c", cmd);
        content.putSFSObject("p", params);
    }
}
