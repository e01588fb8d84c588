package jalvelix;

public abstract class AddGroupRequest extends ApiResultRequest<Group> {
  public AddGroupRequest(String body) {
    addPostBody(body);
    // The reply is parsed as the created group.
    addPath("group/add?key=default");
  }

  @Override
  public void onResult(String result) {
    deliverResult(new GsonHelper().fromJson(result, Group.class));
  }
}
