// Part of the cloud replacement server (see CloudServer): the paths of J5 facilities and bookings.
package com.leaf.cloud;

class FacilityApi {
    static void register(CloudServer s) {
    }
}
