// Stand-in for the Millennial Media SDK's MMAd: only a callback parameter type in this SDK.
package com.millennialmedia.android;

public interface MMAd {
}
