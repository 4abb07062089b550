// Part of the cloud replacement server (see CloudServer): the paths of J2 news, notices, feedback and the wall.
package com.leaf.cloud;

class NewsApi {
    static void register(CloudServer s) {
    }
}
