/*
 * Keeps a local database copy of chat polls in step with the poll server and answers questions
 * about them for the UI. Every server call goes through the poll facade, and each success funnels
 * the returned model into createOrUpdatePoll, which replaces the stored poll, answers and voters,
 * then posts update events on the core event bus. Most user actions (stop, vote, add answer,
 * create) also send a system message into the poll's bubble after saving. The facade and manager
 * references are filled only in allManagersCreated, so no server-facing method may run before that
 * call; the DAOs are ready from the constructor on.
 */
package com.brivirio.messenger.core.manager;

import com.brivirio.messenger.common.db.Bubble;
import com.brivirio.messenger.common.db.BubbleType;
import com.brivirio.messenger.common.db.Contact;
import com.brivirio.messenger.common.db.Poll;
import com.brivirio.messenger.common.db.PollAnswer;
import com.brivirio.messenger.common.db.PollStatus;
import com.brivirio.messenger.common.db.PollVoter;
import com.brivirio.messenger.common.db.dao.DaoSession;
import com.brivirio.messenger.common.db.dao.PollAnswerDao;
import com.brivirio.messenger.common.db.dao.PollDao;
import com.brivirio.messenger.common.db.dao.PollVoterDao;
import com.brivirio.messenger.common.server.facade.FacadeCallback;
import com.brivirio.messenger.common.server.facade.FacadeException;
import com.brivirio.messenger.common.server.facade.impl.poll.ApiPollAnswer;
import com.brivirio.messenger.common.server.facade.impl.poll.ApiPollModel;
import com.brivirio.messenger.common.server.facade.impl.poll.PollByBubbleUpdatedEvent;
import com.brivirio.messenger.common.server.facade.impl.poll.PollFacade;
import com.brivirio.messenger.common.server.facade.impl.poll.PollList;
import com.brivirio.messenger.common.server.facade.impl.poll.PollUpdatedEvent;
import com.brivirio.messenger.core.CoreService;
import com.brivirio.messenger.core.LogRunnable;
import com.brivirio.messenger.utils.JidUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class PollManager extends BaseManager {

    /**
     * Shared parser for the server's date strings, used by transform; the pattern ends in Z, so it
     * expects a numeric zone offset such as +0000 after the milliseconds.
     */
    public final static SimpleDateFormat SDF = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
    private Object mPollSync = new Object();
    private PollFacade mPollFacade;
    private PollDao mPollDao;
    private BubbleManager mBubbleManager;
    private PollAnswerDao mPollAnswerDao;
    private PollVoterDao mPollVoterDao;
    private ProfileManager mProfileManager;
    private SystemAttachmentManager mSystemAttachmentManager;
    private MessageManager mMessageManager;

    /**
     * Only the DAOs are taken here; the other managers may not exist yet while CoreService is
     * still building them.
     */
    public PollManager(CoreService service) {
        super(service);
        DaoSession daoSession = service.getDaoSession();
        mPollDao = daoSession.getPollDao();
        mPollAnswerDao = daoSession.getPollAnswerDao();
        mPollVoterDao = daoSession.getPollVoterDao();
    }

    /**
     * Called once all managers exist, which resolves the cross-manager references without ordering
     * problems in the constructors.
     */
    @Override
    public void allManagersCreated() {
        mPollFacade = mCoreService.getPollFacade();
        mBubbleManager = mCoreService.getBubbleManager();
        mProfileManager = mCoreService.getProfileManager();
        mSystemAttachmentManager = mCoreService.getSystemAttachmentManager();
        mMessageManager = mCoreService.getMessageManager();
    }

    /**
     * Asks the server to set the poll to STOPPED, passing the inverse of isHidden as the flag,
     * then stores the returned model, announces the change in the bubble and hands the freshly
     * saved Poll to the callback.
     */
    public void stopPoll(final Poll poll, final boolean isHidden, final FacadeCallback<Poll> callback) {
        mPollFacade.updatePollStatus(poll.getPollId(), PollStatus.STOPPED, !isHidden, new FacadeCallback<ApiPollModel>() {
            @Override
            public void onSuccess(ApiPollModel apiPollModel) {
                // The bubble is looked up from the group jid in the server's reply rather than
                // from the passed poll, so the saved copy and the message follow the server's
                // view.
                Bubble bubble = findBubbleByPollJid(apiPollModel.getGroupJid());
                Poll savedPoll = createOrUpdatePoll(bubble, apiPollModel);
                mSystemAttachmentManager.sendSystemMessagePollUpdate(bubble, savedPoll);
                if (callback != null) {
                    callback.onSuccess(savedPoll);
                }
            }

            @Override
            public void onError(Throwable throwable) {
                logger.error("stopPoll error", throwable);
                if (callback != null) {
                    callback.onError(throwable);
                }
            }
        });
    }


    /**
     * Refetches one poll by its server id and overwrites the local copy; runs fully asynchronously
     * and reports nothing back to the caller.
     */
    public void updateById(final long pollId) {
        mPollFacade.getById(pollId, new FacadeCallback<ApiPollModel>() {
            @Override
            public void onSuccess(ApiPollModel apiPollModel) {
                Bubble bubble = findBubbleByPollJid(apiPollModel.getGroupJid());
                createOrUpdatePoll(bubble, apiPollModel);
                logger.debug("Poll updated by server id {}", pollId);
            }

            @Override
            public void onError(Throwable throwable) {
                // A 404 means the server no longer has the poll, so the local row (if any) is
                // removed to match; any other error leaves the local data untouched.
                if (throwable instanceof FacadeException && ((FacadeException) throwable).getCode() == 404) {
                    Poll pollByServerId = getPollByServerId(pollId);
                    if (pollByServerId == null) {
                        return;
                    }
                    Bubble bubble = findBubbleByPollJid(pollByServerId.getGroupJid());
                    deletePollFromDatabase(bubble, pollByServerId);
                    logger.debug("updateById not found in api, removing {}", pollId);
                } else {
                    logger.error("updateById error {}", throwable);
                }
            }
        });
    }

    /**
     * Creates a poll in the bubble, identified to the server by the bubble's uid, then saves it
     * locally and posts the system message; the participant hashes collected below are not passed
     * on to the facade call.
     */
    public void createVote(final Bubble bubble, String question,
                           boolean canAddVariant, boolean isAnonymous,
                           boolean multichoice,

                           List<String> options, Date expiration, String note,
                           List<Contact> participantList,
                           final FacadeCallback<Poll> callback) {

        List<String> userHashList = new ArrayList<>();
        for (Contact contact : participantList) {
            userHashList.add(contact.getUserHash());
        }


        mPollFacade.createPoll(JidUtils.getUid(bubble), question, canAddVariant,
                isAnonymous, multichoice, expiration, options, note, new FacadeCallback<ApiPollModel>() {
                    @Override
                    public void onSuccess(ApiPollModel apiPollModel) {
                        Poll poll = createOrUpdatePoll(bubble, apiPollModel);
                        mSystemAttachmentManager.sendSystemMessagePollUpdate(bubble, poll);
                        if (callback != null) {
                            callback.onSuccess(poll);
                        }
                    }

                    @Override
                    public void onError(Throwable throwable) {
                        logger.error("addNewAnswer error", throwable);
                        if (callback != null) {
                            callback.onError(throwable);
                        }
                    }
                });
    }

    /**
     * Sends a free-text answer to the poll; the server replies with the full poll model, which
     * then replaces the local copy.
     */
    public void addNewAnswer(final Poll poll, String answer, final FacadeCallback<Poll> callback) {
        mPollFacade.poll(poll.getPollId(), answer, new FacadeCallback<ApiPollModel>() {
            @Override
            public void onSuccess(ApiPollModel apiPollModel) {
                Bubble bubble = findBubbleByPollJid(apiPollModel.getGroupJid());
                Poll savedPoll = createOrUpdatePoll(bubble, apiPollModel);
                mSystemAttachmentManager.sendSystemMessagePollUpdate(bubble, savedPoll);
                if (callback != null) {
                    callback.onSuccess(savedPoll);
                }
            }

            @Override
            public void onError(Throwable throwable) {
                logger.error("addNewAnswer error", throwable);
                if (callback != null) {
                    callback.onError(throwable);
                }
            }
        });
    }

    /**
     * The delete reply carries no poll, so the local copy is refreshed through a separate
     * updateById call; the callback and the system message get the caller's Poll object as passed
     * in, and the refreshed copy arrives later via PollUpdatedEvent.
     */
    public void deleteAnswer(final Poll poll, long answerId, final FacadeCallback<Poll> callback) {
        mPollFacade.deleteAnswer(poll.getPollId(), answerId, new FacadeCallback<Object>() {
            @Override
            public void onSuccess(Object o) {
                Bubble bubble = findBubbleByPollJid(poll.getGroupJid());
                updateById(poll.getPollId());
                mSystemAttachmentManager.sendSystemMessagePollUpdate(bubble, poll);
                if (callback != null) {
                    callback.onSuccess(poll);
                }
            }

            @Override
            public void onError(Throwable throwable) {
                logger.error("deleteAnswer error", throwable);
                if (callback != null) {
                    callback.onError(throwable);
                }
            }
        });
    }

    /**
     * Votes for an existing answer by its server answer id; the local result comes from the
     * server's returned model, not from changing counts here.
     */
    public void selectAnswer(final Poll poll, PollAnswer pollAnswer, final FacadeCallback<Poll> callback) {
        mPollFacade.poll(poll.getPollId(), pollAnswer.getAnswerId(), new FacadeCallback<ApiPollModel>() {
            @Override
            public void onSuccess(ApiPollModel apiPollModel) {
                Bubble bubble = findBubbleByPollJid(apiPollModel.getGroupJid());
                Poll savedPoll = createOrUpdatePoll(bubble, apiPollModel);
                mSystemAttachmentManager.sendSystemMessagePollUpdate(bubble, savedPoll);
                if (callback != null) {
                    callback.onSuccess(savedPoll);
                }
            }

            @Override
            public void onError(Throwable throwable) {
                logger.error("selectAnswer error", throwable);
                if (callback != null) {
                    callback.onError(throwable);
                }
            }
        });
    }

    /**
     * Returns the single answer with the most votes, or null for no answers, a tie at the top, or
     * a top count of zero. Example: counts 5, 3, 5 make the first loop keep the first 5 (strict
     * less-than), and the second loop finds the other 5 and yields null; counts 2, 7, 1 yield the
     * 7.
     */
    public PollAnswer getWinner(Poll poll) {
        List<PollAnswer> answers = getAnswers(poll);
        PollAnswer winner = null;
        for (PollAnswer pollAnswer : answers) {
            if (winner == null || winner.getTotalVoteCount() < pollAnswer.getTotalVoteCount()) {
                winner = pollAnswer;
            }
        }
        // The tie check compares against every other answer by answer id, so any equal count means
        // there is no single winner.
        if (winner != null) {
            for (PollAnswer pollAnswer : answers) {
                if (!pollAnswer.getAnswerId().equals(winner.getAnswerId()) &&
                        winner.getTotalVoteCount().equals(pollAnswer.getTotalVoteCount())) {
                    winner = null;
                    break;
                }
            }
            if (winner != null && winner.getTotalVoteCount() == 0) {
                winner = null;
            }
        }
        return winner;
    }

    /**
     * Gives the answer's share of all votes in its poll as a percentage. Example: counts 2, 3 and
     * 5 sum to 10, so the answer with 3 gets 100 / 10 * 3 = 30.0; a null answer or a poll with no
     * votes gives 0 instead of dividing by zero.
     */
    public double getPercent(PollAnswer pollAnswer) {
        if (pollAnswer == null) {
            return 0;
        }
        int sum = 0;
        List<PollAnswer> answers = getAnswers(pollAnswer.getPoll());
        for (PollAnswer answer : answers) {
            sum += answer.getTotalVoteCount();
        }
        if (sum == 0) {
            return 0;
        } else {
            // The division runs in float and is widened to double on return, so results carry
            // float precision.
            return 100.f / sum * pollAnswer.getTotalVoteCount();
        }
    }

    /**
     * Hidden polls are excluded here and in getVisiblePollsByMainBubble, but not in
     * findPollsByBubble.
     */
    public List<Poll> getAllVisiblePolls() {
        return mPollDao.queryBuilder()
                .where(PollDao.Properties.Hidden.eq(false))
                .list();
    }

    /**
     * Collects polls of the bubble and of each direct child bubble in one query, matched on the
     * uid stored as the poll's group jid.
     */
    public List<Poll> getVisiblePollsByMainBubble(Bubble bubble) {
        List<String> mainAndChild = new ArrayList<>();
        mainAndChild.add(JidUtils.getUid(bubble));
        for (Bubble child : bubble.getChildren()) {
            mainAndChild.add(JidUtils.getUid(child));
        }

        return mPollDao.queryBuilder()
                .where(PollDao.Properties.GroupJid.in(mainAndChild), PollDao.Properties.Hidden.eq(false))
                .list();
    }

    public List<Poll> findPollsByBubble(Bubble bubble) {
        return mPollDao.queryBuilder().where(PollDao.Properties.GroupJid.eq(JidUtils.getUid(bubble))).list();
    }

    /**
     * Looks up by server id; if several rows share that id, the first row returned by the query is
     * used.
     */
    public Poll getPollByServerId(long pollId) {
        List<Poll> list = mPollDao.queryBuilder()
                .where(PollDao.Properties.PollId.eq(pollId)).list();
        if (list.isEmpty()) {
            return null;
        } else {
            return list.get(0);
        }
    }

    /**
     * Loads by the local database key, which is different from the server poll id.
     */
    public Poll getPollByInnerId(long innerId) {
        return mPollDao.load(innerId);
    }

    public Bubble findBubbleForPoll(Poll poll) {
        return findBubbleByPollJid(poll.getGroupJid());
    }

    /**
     * Polls store only the bare group id, so a fixed pubsub domain is appended to form the full
     * bubble jid before the lookup; returns whatever BubbleManager finds, possibly null.
     */
    public Bubble findBubbleByPollJid(String groupJid) {
        return mBubbleManager.findByJid(groupJid + "@pubsub.messenger.example");
    }

    /**
     * Only group bubbles have polls to fetch, so null and other types return at once without
     * scheduling work.
     */
    public void updatePollsByMainBubble(final Bubble bubble) {
        if (bubble == null) {
            return;
        }
        if (!BubbleType.GROUP.equals(bubble.getType())) {
            return;
        }
        // The requests are queued on the connection thread at MIDDLE priority, one for the main
        // bubble and one per child, each with its own callback so every poll is saved against the
        // bubble it was fetched for.
        mCoreService.runOnConnectionThread(new LogRunnable() {
            @Override
            public void run() {
                mPollFacade.getByGroupJid(JidUtils.getUid(bubble), createCallback(bubble));
                for (Bubble child : bubble.getChildren()) {
                    mPollFacade.getByGroupJid(JidUtils.getUid(child), createCallback(child));
                }
            }

            @Override
            public String getLogString() {
                return "updatePollsByMainBubble";
            }
        }, JobPriority.MIDDLE);
    }

    /**
     * Builds a list callback bound to one bubble; each poll in the list is saved separately, so
     * each posts its own events.
     */
    private FacadeCallback<PollList> createCallback(final Bubble bubble) {
        return new FacadeCallback<PollList>() {
            @Override
            public void onSuccess(PollList apiPollModel) {
                for (ApiPollModel model : apiPollModel.getItems()) {
                    createOrUpdatePoll(bubble, model);
                }
            }

            @Override
            public void onError(Throwable throwable) {
                logger.error("error while update polls, bubble ", throwable);
            }
        };
    }

    public Date getDueDate(Poll poll) {
        return poll.getDueDate();
    }

    /**
     * Any status other than RUNNING counts as finished, including a null status.
     */
    public boolean isFinished(Poll poll) {
        return !PollStatus.RUNNING.equals(poll.getStatus());
    }

    /**
     * The current user is the poll's admin when the profile hash matches the poll's stored
     * username.
     */
    public boolean isAdmin(Poll poll) {
        return mProfileManager.getMyHash().equals(poll.getUsername());
    }

    /**
     * Voters are stored by jid and compared against the current user's profile hash; a null answer
     * counts as not answered.
     */
    public boolean hasMyAnswer(PollAnswer pollAnswer) {
        if (pollAnswer == null) {
            return false;
        }
        String myUid = mProfileManager.getMyHash();
        boolean hasAnswer = false;
        for (PollVoter voter : pollAnswer.getPollVoterList()) {
            if (myUid.equals(voter.getJid())) {
                hasAnswer = true;
                break;
            }
        }
        return hasAnswer;
    }

    public boolean isStoppedManually(Poll poll) {
        return poll.getStoppedManually();
    }

    /**
     * Members of the poll's bubble minus the poll's total votes. Example: 10 members and 7 votes
     * give 3.
     */
    public int getNoVotedCount(Poll poll) {
        return findBubbleForPoll(poll).getBubbleMemberList().size()
                - poll.getTotalVoteCount();
    }

    /**
     * Counts RUNNING polls in the bubble and its children; uids that come back null are skipped,
     * and status is matched by its enum name because that is how it is stored.
     */
    public long getRunningPollsCount(Bubble bubble) {
        List<String> list = new ArrayList<>();
        String bubbleJid = JidUtils.getUid(bubble);
        if (bubbleJid != null) {
            list.add(bubbleJid);
        }
        for (Bubble child : bubble.getChildren()) {
            String childBubbleJid = JidUtils.getUid(child);
            if (childBubbleJid != null) {
                list.add(childBubbleJid);
            }
        }
        return mPollDao.queryBuilder()
                .where(PollDao.Properties.Status.eq(PollStatus.RUNNING.name()),
                        PollDao.Properties.GroupJid.in(list))
                .count();
    }

    private long insert(Poll poll) {
        return mPollDao.insert(poll);
    }

    private void update(Poll poll) {
        mPollDao.update(poll);
    }

    /**
     * Finds the local poll by server id, or makes one, then copies the server model into it and
     * saves it. If more than one row shares the server id, the first is kept and the rest are
     * deleted in one transaction.
     */
    private Poll createOrUpdatePoll(Bubble bubble, ApiPollModel apiPollModel) {
        List<Poll> pollList = mPollDao.queryBuilder()
                .where(PollDao.Properties.PollId.eq(apiPollModel.getId())).list();
        Poll poll = null;
        if (pollList.size() == 1) {
            poll = pollList.get(0);
        } else if (pollList.size() > 1) {
            // keep the first stored copy and drop the duplicates
            poll = pollList.get(0);
            List<Poll> duplicates = new ArrayList<>(pollList);
            duplicates.remove(poll);
            mPollDao.deleteInTx(duplicates);
        }
        // A new poll is inserted empty first so it gets a local row id; the answer lookup in
        // transformApiPollAnswer filters by that id, so it must exist before transform runs.
        if (poll == null) {
            poll = new Poll();
            poll.setId(insert(poll));
        }
        transform(apiPollModel, poll);
        update(poll);
        // The per-bubble event needs the bubble's id, so it is skipped when no bubble was found;
        // PollUpdatedEvent is posted in every case.
        if (bubble != null) {
            mCoreService.getEventBus().post(new PollByBubbleUpdatedEvent(bubble.getId()));
        }
        mCoreService.getEventBus().post(new PollUpdatedEvent(poll));
        return poll;
    }

    /**
     * Matches answers on the poll's local row id, not its server id.
     */
    public List<PollAnswer> getAnswers(Poll poll) {
        return mPollAnswerDao.queryBuilder()
                .where(PollAnswerDao.Properties.PollId.eq(poll.getId()))
                .list();
    }

    /**
     * Copies every server field onto the entity, replacing all stored values; the caller must
     * still call update to persist them.
     */
    private void transform(ApiPollModel apiPollModel, Poll poll) {

        poll.setPollId(apiPollModel.getId());
        poll.setUsername(apiPollModel.getUsername());
        poll.setGroupJid(apiPollModel.getGroupJid());
        poll.setTitle(apiPollModel.getTitle());
        poll.setDetails(apiPollModel.getDetails());
        poll.setStatus(apiPollModel.getStatus());
        // A date that does not match SDF is logged and replaced with the current time, so one bad
        // date does not block saving the rest of the poll.
        try {
            poll.setDueDate(SDF.parse(apiPollModel.getDueDate()));
        } catch (ParseException e) {
            logger.error("transform poll due date error", e);
            poll.setDueDate(new Date());
        }
        try {
            poll.setCreatedAt(SDF.parse(apiPollModel.getCreatedAt()));
        } catch (ParseException e) {
            logger.error("transform poll created at error", e);
            poll.setCreatedAt(new Date());
        }
        poll.setTotalVoteCount(apiPollModel.getTotalVoteCount());
        poll.setMultiAnswers(apiPollModel.isMultiAnswers());
        poll.setCustomAnswer(apiPollModel.isCustomAnswer());
        poll.setAnonymous(apiPollModel.isAnonymous());
        poll.setPublishResults(apiPollModel.isPublishResults());
        // The cached answer list is cleared and refilled so the in-memory entity matches the rows
        // just rewritten in the database.
        poll.getPollAnswerList().clear();
        poll.getPollAnswerList().addAll(transformApiPollAnswer(apiPollModel, poll));
        poll.setStoppedManually(apiPollModel.isStoppedManually());
        poll.setHidden(apiPollModel.isHidden());
    }

    /**
     * Replaces all stored answers for the poll with those from the server: existing voters and
     * answers are deleted in transactions, then each answer is inserted, and only after that its
     * voters, which need the answer's row id.
     */
    private List<PollAnswer> transformApiPollAnswer(ApiPollModel apiPollModel, Poll poll) {
        List<PollAnswer> pollAnswers = mPollAnswerDao.queryBuilder()
                .where(PollAnswerDao.Properties.PollId.eq(poll.getId()))
                .list();
        for (PollAnswer pollAnswer : pollAnswers) {
            mPollVoterDao.deleteInTx(pollAnswer.getPollVoterList());
        }
        mPollAnswerDao.deleteInTx(pollAnswers);

        List<PollAnswer> answerList = new ArrayList<>();
        for (ApiPollAnswer apiPollAnswer : apiPollModel.getAnswers()) {
            PollAnswer pollAnswer = new PollAnswer();
            pollAnswer.setAnswerId(apiPollAnswer.getId());
            pollAnswer.setAnswer(apiPollAnswer.getAnswer());
            pollAnswer.setTotalVoteCount(apiPollAnswer.getTotalVoteCount());
            pollAnswer.setPollId(apiPollModel.getId());
            pollAnswer.setPoll(poll);
            // Inserting here yields the row id that the voters below are linked to through
            // setPollAnswer.
            pollAnswer.setId(mPollAnswerDao.insert(pollAnswer));
            pollAnswer.getPollVoterList().clear();
            for (String voterJid : apiPollAnswer.getVoters()) {
                PollVoter pollVoter = new PollVoter();
                pollVoter.setJid(voterJid);
                pollVoter.setPollAnswer(pollAnswer);
                pollVoter.setId(mPollVoterDao.insert(pollVoter));
                pollAnswer.getPollVoterList().add(pollVoter);
            }
            answerList.add(pollAnswer);
        }
        return answerList;
    }

    /**
     * Deletes the poll's answer rows, then the poll row, and posts the per-bubble event when a
     * bubble is given; no PollUpdatedEvent is posted.
     */
    public void deletePollFromDatabase(Bubble bubble, Poll poll) {
        Long pollId = poll.getId();
        List<PollAnswer> pollAnswerList = mPollAnswerDao.queryBuilder()
                .where(PollAnswerDao.Properties.PollId.eq(pollId))
                .list();
        mPollAnswerDao.deleteInTx(pollAnswerList);
        mPollDao.delete(poll);
        if (bubble != null) {
            mCoreService.getEventBus().post(new PollByBubbleUpdatedEvent(bubble.getId()));
        }
    }

    /**
     * Asks the server to hide all given polls in one call; on success each local poll is marked
     * hidden and updated, and the callback receives the same list that was passed in, not the
     * server's reply.
     */
    public void hidePolls(final List<Poll> polls, final FacadeCallback<List<Poll>> callback) {
        mPollFacade.hidePoll(polls, true, new FacadeCallback<PollList>() {
            @Override
            public void onSuccess(PollList pollList) {
                for (Poll poll : polls) {
                    Bubble bubble = findBubbleByPollJid(poll.getGroupJid());
                    poll.setHidden(true);
                    update(poll);
                }
                if (callback != null) {
                    callback.onSuccess(polls);
                }
            }

            @Override
            public void onError(Throwable throwable) {
                logger.error("deletePoll {}", throwable);
                if (callback != null) {
                    callback.onError(throwable);
                }
            }
        });
    }

    /**
     * The system message is sent before the local delete, using the poll object still held in
     * memory.
     */
    public void deletePoll(final Poll poll, final FacadeCallback<Object> callback) {
        mPollFacade.deletePoll(poll.getPollId(), new FacadeCallback<Object>() {
            @Override
            public void onSuccess(Object o) {
                Bubble bubble = findBubbleByPollJid(poll.getGroupJid());
                mSystemAttachmentManager.sendSystemMessagePollUpdate(bubble, poll);
                deletePollFromDatabase(bubble, poll);
                if (callback != null) {
                    callback.onSuccess(o);
                }
            }

            @Override
            public void onError(Throwable throwable) {
                logger.error("deletePoll {}", throwable);
                if (callback != null) {
                    callback.onError(throwable);
                }
            }
        });

    }

    /**
     * Returns true for every poll and answer; neither argument is read.
     */
    public boolean allowToAnswer(Poll poll, PollAnswer pollAnswer) {
        return true;
    }
}
