// Part of the cloud replacement server (see CloudServer): the paths of J8 stores, products, cart, orders and coupons.
package com.leaf.cloud;

class StoreApi {
    static void register(CloudServer s) {
    }
}
