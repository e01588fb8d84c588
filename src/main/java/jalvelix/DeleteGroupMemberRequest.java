/*
 * Wraps the uid argument as the uuid field of a one-field JSON body and posts it to the group
 * member delete path.
 */
package jalvelix;

import rogo.iot.module.cloudapi.http.IoTApiRequest;

public abstract class DeleteGroupMemberRequest extends IoTApiRequest {
    public DeleteGroupMemberRequest(String uid) {
        addPostBody(String.format("{\"uuid\":\"%s\"}", uid));
        addPath("groupmember/delete?key=default");
    }
}
