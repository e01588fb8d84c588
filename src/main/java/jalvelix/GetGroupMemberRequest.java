/*
 * Fetches one group member, placing the uuid as a path segment before the query string, and parses
 * the reply into a GroupMember.
 */
package jalvelix;

import com.google.gson.Gson;

public abstract class GetGroupMemberRequest extends ApiResultRequest<GroupMember> {
    public GetGroupMemberRequest(String uuid) {
        addPath(String.format("groupmember/get/%s?key=default", uuid));
    }

    @Override
    public void onResult(String result) {
        deliverResult(new Gson().fromJson(result, GroupMember.class));
    }
}
