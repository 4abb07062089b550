// Part of the cloud replacement server (see CloudServer): the paths of J6 houses, members, tenants, property info, home service and forms.
package com.leaf.cloud;

class PropertyApi {
    static void register(CloudServer s) {
    }
}
