/* Stand-in for the Facebook SDK's Sharer: the result of the share and message dialogs. */
package com.facebook.share;

public interface Sharer {
    class Result {
    }
}
