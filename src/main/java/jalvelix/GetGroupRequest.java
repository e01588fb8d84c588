/*
 * Fetches one group by putting its uuid in the path and parses the JSON reply into a Group.
 */
package jalvelix;

import com.google.gson.Gson;

public abstract class GetGroupRequest extends ApiResultRequest<Group> {

  public GetGroupRequest(String uuid) {
    addPath(String.format("group/get/%s?key=default", uuid));
  }

  @Override
  public void onResult(String s) {
    deliverResult(new Gson().fromJson(s, Group.class));
  }
}
