/* Stand-in for the SmartFox client library's SFSUser: the user the server logged in. */
package sfs2x.client.entities;

import java.util.Map;

public class SFSUser {

    private final String name;
    private final Map<String, Object> properties;

    public SFSUser(String name, Map<String, Object> properties) {
        this.name = name;
        this.properties = properties;
    }

    public String getName() {
        return name;
    }

    public Map<String, Object> getProperties() {
        return properties;
    }
}
