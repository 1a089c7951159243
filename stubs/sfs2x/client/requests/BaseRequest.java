/*
 * Stand-in for the SmartFox client library's request base: a request type and its content,
 * written to the server as one line, "type<TAB>content as JSON".
 */
package sfs2x.client.requests;

import com.smartfoxserver.v2.entities.data.ISFSObject;
import com.smartfoxserver.v2.entities.data.SFSObject;

public abstract class BaseRequest {

    private final String type;
    protected final ISFSObject content = new SFSObject();

    protected BaseRequest(String type) {
        this.type = type;
    }

    public String toLine() {
        return type + "\t" + content.toJson();
    }
}
