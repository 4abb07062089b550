// Part of the cloud replacement server (see CloudServer): the paths of J11 SIP calls, CCTV, the speech assistant and the SDK mode.
package com.leaf.cloud;

class CallApi {
    static void register(CloudServer s) {
    }
}
