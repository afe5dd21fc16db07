// Stand-in for the Facebook SDK's com.facebook.share.Sharer: its Result is a finished share.
package com.facebook.share;

public interface Sharer {
    class Result {
    }
}
