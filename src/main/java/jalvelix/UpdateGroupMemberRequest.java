package jalvelix;

import com.google.gson.Gson;

public abstract class UpdateGroupMemberRequest extends ApiResultRequest<GroupMember> {
    public UpdateGroupMemberRequest(String body) {
        addPostBody(body);
        // The body is posted as given. The reply is parsed as the updated member.
        addPath("groupmember/update?key=default");
    }

    @Override
    public void onResult(String result) {
        deliverResult(new Gson().fromJson(result, GroupMember.class));
    }
}
