/* Stand-in for the SmartFox client library's user manager: the users this client knows of. */
package sfs2x.client.entities.managers;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import sfs2x.client.entities.SFSUser;

public class SFSUserManager {

    private final Map<String, SFSUser> users = new ConcurrentHashMap<>();

    public int getUserCount() {
        return users.size();
    }

    public boolean containsUserName(String name) {
        return name != null && users.containsKey(name);
    }

    public void addUser(SFSUser user) {
        users.put(user.getName(), user);
    }

    public void clearAll() {
        users.clear();
    }
}
