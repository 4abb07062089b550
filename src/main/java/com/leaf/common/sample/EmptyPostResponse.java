/*
 * Implements the LeafHttp.PostResponse callback by keeping a SampleFunctionActivity reference and
 * ignoring every response string it receives.
 */
package com.leaf.common.sample;

import com.leaf.common.LeafHttp;

class EmptyPostResponse implements LeafHttp.PostResponse {

    final SampleFunctionActivity activity;

    EmptyPostResponse(SampleFunctionActivity activity) {
        this.activity = activity;
    }

    @Override
    public void processResponse(String response) {

    }

}
