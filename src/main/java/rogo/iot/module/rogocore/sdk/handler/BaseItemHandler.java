/*
 * Shared item lookup: one item by uuid, all items, and deletion answered asynchronously with a
 * Boolean. get returns Object rather than T, so callers cast the result.
 */
package rogo.iot.module.rogocore.sdk.handler;

import java.util.Collection;

import rogo.iot.module.platform.callback.RequestCallback;

public interface BaseItemHandler<T> {

    Object get(String uuid);

    Collection<T> getAll();

    void delete(String uuid, RequestCallback<Boolean> callback);
}
