// Part of the cloud replacement server (see CloudServer): the paths of J1 home screen, map, calendar, browser, settings and profile.
package com.leaf.cloud;

class HomeApi {
    static void register(CloudServer s) {
    }
}
