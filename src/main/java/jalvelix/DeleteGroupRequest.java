/*
 * Builds a one-field JSON body holding the group uuid and posts it to the group delete path.
 */
package jalvelix;

import rogo.iot.module.cloudapi.http.IoTApiRequest;

/**
 * Removes a group.
 */
public abstract class DeleteGroupRequest extends IoTApiRequest {

  public DeleteGroupRequest(String uuid) {
    addPostBody(String.format("{\"uuid\":\"%s\"}", uuid));
    addPath("group/delete?key=default");
  }
}
