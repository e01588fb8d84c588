package jalvelix;

import rogo.iot.module.cloudapi.http.IoTApiRequest;

public abstract class UpdateGroupRequest extends IoTApiRequest {
  public UpdateGroupRequest(String body) {
    addPostBody(body);
    // The body is posted as given and must be valid JSON.
    addPath("group/update?key=default");
  }
}
