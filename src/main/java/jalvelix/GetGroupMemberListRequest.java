/*
 * Requests the group member list with no body. Gson, guided by the TypeToken's full generic type,
 * turns the JSON array into GroupMember objects; an empty array yields an empty list.
 */
package jalvelix;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;

public abstract class GetGroupMemberListRequest extends ApiResultRequest<ArrayList<GroupMember>> {
    public GetGroupMemberListRequest() {
        addPath("groupmember/get?key=default");
    }

    @Override
    public void onResult(String result) {
        deliverResult(new Gson().fromJson(result, new TypeToken<ArrayList<GroupMember>>() {
        }.getType()));
    }
}
