/* Stand-in for the storage server's API, written from the library's callers. */
package com.bridelin.storageServer.api.events;

import com.bridelin.security.api.Context;

/** Receives the custom events of the classes it registered for. */
public interface CustomEventListener {
    void handleCustomEvent(Context p_ctx, CustomEvent p_event);
}
