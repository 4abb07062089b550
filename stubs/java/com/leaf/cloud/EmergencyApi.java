// Part of the cloud replacement server (see CloudServer): the paths of J9 emergency events and the panic button.
package com.leaf.cloud;

class EmergencyApi {
    static void register(CloudServer s) {
    }
}
