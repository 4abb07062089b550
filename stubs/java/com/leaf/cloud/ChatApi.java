// Part of the cloud replacement server (see CloudServer): the paths of J3 chat, friends, search and the XMPP channel.
package com.leaf.cloud;

class ChatApi {
    static void register(CloudServer s) {
    }
}
