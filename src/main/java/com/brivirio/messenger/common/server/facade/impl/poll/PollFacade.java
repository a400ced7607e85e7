/*
 * Wraps the server's poll REST endpoints: fetching one poll or a group's polls, hiding, status
 * changes, deleting, creating, voting and removing an answer. Each method builds its path, and for
 * PUT and POST also a ParamsBuilder map. It then hands the request to BaseFacade with a callback
 * typed to the expected response. Write calls pass a Moshi type for Map<String, Object> that
 * describes the request body.
 */
package com.brivirio.messenger.common.server.facade.impl.poll;

import android.content.Context;
import android.text.TextUtils;

import com.brivirio.messenger.common.db.Poll;
import com.brivirio.messenger.common.db.PollStatus;
import com.brivirio.messenger.common.server.facade.BaseFacade;
import com.brivirio.messenger.common.server.facade.FacadeCallback;
import com.brivirio.messenger.common.server.facade.TokenKeeper;
import com.brivirio.messenger.core.manager.PollManager;
import com.squareup.moshi.Types;

import java.lang.reflect.ParameterizedType;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import okhttp3.OkHttpClient;

public class PollFacade extends BaseFacade {

    public PollFacade(String url, TokenKeeper tokenKeeper, Context context, OkHttpClient client, OkHttpClient uploadClient) {
        super(url, tokenKeeper, context, client, uploadClient);
    }

    public void getById(long pollId, final FacadeCallback<ApiPollModel> callback) {
        // No query params are passed; the poll id goes straight into the path.
        apiGet("api-v3/poll/" + pollId, null, ApiPollModel.class, callback, true, false);
    }

    public void getByGroupJid(String jid, final FacadeCallback<PollList> callback) {
        apiGet("api-v3/poll/group/" + jid, null, PollList.class, callback, true, false);
    }

    public void hidePoll(List<Poll> polls, boolean hidden, final FacadeCallback<PollList> callback) {
        List<Long> ids = new ArrayList<>();
        for (Poll poll : polls) {
            ids.add(poll.getPollId());
        }
        // All ids go into one path segment, so one PUT covers every poll: ids 3 and 7 give
        // api-v3/poll/3,7. An empty list gives api-v3/poll/ with no id.
        String joinedIds = TextUtils.join(",", ids);
        ParamsBuilder builder = new ParamsBuilder("hidden", hidden);

        // Describes the body as Map<String, Object> for Moshi; each PUT and POST method here
        // builds the same type.
        ParameterizedType type = Types.newParameterizedType(Map.class, String.class, Object.class);
        apiPut("api-v3/poll/" + joinedIds, builder.build(), PollList.class, type, callback, true);
    }

    public void updatePollStatus(long pollId, PollStatus status, boolean showResult, final FacadeCallback<ApiPollModel> callback) {
        // The enum is sent as its constant name, so renaming a PollStatus constant changes what
        // goes to the server.
        ParamsBuilder builder = new ParamsBuilder("status", status.name());
        builder.addValue("publishResults", showResult);

        ParameterizedType type = Types.newParameterizedType(Map.class, String.class, Object.class);
        apiPut("api-v3/poll/" + pollId, builder.build(), ApiPollModel.class, type, callback, true);
    }

    public void deletePoll(long pollId, FacadeCallback<Object> callback) {
        apiDelete("api-v3/poll/" + pollId, null, Object.class, callback, true, true);
    }

    public void createPoll(String username, String title, boolean multiAnswers, boolean customAnswer, boolean anonymous,
                           Date dueDate, List<String> answers, String details, final FacadeCallback<ApiPollModel> callback) {
        // The username is sent under the jid key, and dueDate is formatted with PollManager.SDF.
        ParamsBuilder builder = new ParamsBuilder("jid", username)
                .addValue("title", title)
                .addValue("details", details)
                .addValue("multiAnswers", multiAnswers)
                .addValue("customAnswer", customAnswer)
                .addValue("anonymous", anonymous)
                .addValue("dueDate", PollManager.SDF.format(dueDate));

        // Each answer becomes its own single-entry map {"answer": text}, kept in input order; an
        // empty answers list sends an empty array.
        List<Map<String, String>> variants = new ArrayList<>();
        for (String item : answers) {
            Map<String, String> map = new LinkedHashMap<>();
            map.put("answer", item);
            variants.add(map);
        }
        builder.addValue("answers", variants);

        ParameterizedType type = Types.newParameterizedType(Map.class, String.class, Object.class);
        apiPost("api-v3/poll", builder.build(), ApiPollModel.class, type, callback, true);
    }

    /**
     * Casts one vote with free text, as the body {"votes": [{"custom": text}]}.
     */
    public void poll(long pollId, String customAnswer, final FacadeCallback<ApiPollModel> callback) {
        Map<String, String> map = new LinkedHashMap<>();
        map.put("custom", customAnswer);

        ParamsBuilder builder = new ParamsBuilder("votes", Collections.singletonList(map));

        ParameterizedType type = Types.newParameterizedType(Map.class, String.class, Object.class);
        apiPost("api-v3/poll/" + pollId + "/vote", builder.build(), ApiPollModel.class, type, callback, true);
    }

    /**
     * Casts one vote for an existing answer by its id, as {"votes": [{"answerId": id}]}.
     */
    public void poll(long pollId, long variantId, final FacadeCallback<ApiPollModel> callback) {
        Map<String, Long> map = new LinkedHashMap<>();
        map.put("answerId", variantId);

        ParamsBuilder builder = new ParamsBuilder("votes", Collections.singletonList(map));

        ParameterizedType type = Types.newParameterizedType(Map.class, String.class, Object.class);
        apiPost("api-v3/poll/" + pollId + "/vote", builder.build(), ApiPollModel.class, type, callback, true);
    }

    public void deleteAnswer(long pollId, long answerId, FacadeCallback<Object> callback) {
        apiDelete("api-v3/poll/" + pollId + "/answer/" + answerId, null, Object.class, callback, true, true);
    }
}
