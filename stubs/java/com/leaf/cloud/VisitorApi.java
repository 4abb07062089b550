// Part of the cloud replacement server (see CloudServer): the paths of J4 visitors, appointments, access cards and doors.
package com.leaf.cloud;

class VisitorApi {
    static void register(CloudServer s) {
    }
}
