/*
 * Requests the group list with no body and parses the JSON array reply into a Group list. The
 * anonymous TypeToken keeps the element type through erasure.
 */
package jalvelix;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;

public abstract class GetGroupListRequest extends ApiResultRequest<ArrayList<Group>> {

  public GetGroupListRequest() {
    addPath("group/get?key=default");
  }

  @Override
  public void onResult(String s) {
    deliverResult(new Gson().fromJson(s, new TypeToken<ArrayList<Group>>() {
    }.getType()));
  }
}
