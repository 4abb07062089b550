// Part of the cloud replacement server (see CloudServer): the paths of J10 NFC check-in and patrol, beacons and smart locks.
package com.leaf.cloud;

class AccessApi {
    static void register(CloudServer s) {
    }
}
