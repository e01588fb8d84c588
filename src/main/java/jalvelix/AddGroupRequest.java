/*
 * Posts a caller-built group body and parses the JSON reply with Gson into a Group that is handed
 * to deliverResult.
 */
package jalvelix;

import com.google.gson.Gson;

public abstract class AddGroupRequest extends ApiResultRequest<Group> {
  public AddGroupRequest(String body) {
    addPostBody(body);
    addPath("group/add?key=default");
  }

  @Override
  public void onResult(String result) {
    deliverResult(new Gson().fromJson(result, Group.class));
  }
}
