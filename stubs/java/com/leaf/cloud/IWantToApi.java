// Part of the cloud replacement server (see CloudServer): the paths of J7 the I-want-to hub, season passes, fees, wallet, files, contacts and check-in.
package com.leaf.cloud;

class IWantToApi {
    static void register(CloudServer s) {
    }
}
