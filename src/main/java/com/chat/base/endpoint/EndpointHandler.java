/*
 * Callback that EndpointManager invokes by name with one untyped argument.
 */
package com.chat.base.endpoint;

public interface EndpointHandler {
    Object invoke(Object object);
}
