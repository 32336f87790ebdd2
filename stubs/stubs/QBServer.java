// Stands in for the QuickBlox server, in this process: users, chat dialogs and messages, system
// messages, call signalling, custom objects, content files, push subscriptions and presence.
package stubs;

import com.quickblox.chat.model.QBChatMessage;
import com.quickblox.chat.model.QBDialog;
import com.quickblox.content.model.QBFile;
import com.quickblox.customobjects.model.QBCustomObject;
import com.quickblox.customobjects.model.QBCustomObjectFileField;
import com.quickblox.messages.model.QBSubscription;
import com.quickblox.users.model.QBUser;
import com.quickblox.videochat.webrtc.QBRTCConfig;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Holds every record in memory in this one process, so data lasts only until reset or the process
 * ends. Pushes reach only the user logged in to chat here, through the registered endpoints. The
 * QuickBlox server, by contrast, keeps its data and delivers to every connected device.
 */
public class QBServer {

    public static final String NOT_FOUND = "Entity you are looking for was not found";

    /** What the server pushes to this process's chat connection (QBChatService). */
    public interface ChatEndpoint {
        void systemMessage(QBChatMessage message);

        void privateMessage(QBChatMessage message);

        void callOffer(Call call);

        void reset();
    }

    /** What the server pushes to this process's QBRTCClient about its sessions. */
    public interface RtcEndpoint {
        void connected(String sessionId, int userId);

        void rejected(String sessionId, int userId);

        void hungUp(String sessionId, int userId);

        void notAnswered(String sessionId, int userId);

        void closed(String sessionId);

        void reset();
    }

    /** Receives the call offers that a QBWebRTCSignaling carries. */
    public interface OfferListener {
        void onOffer(Call call);
    }

    public static class Call {
        public final String sessionId;
        public final int callerId;
        public final List<Integer> opponents;
        public final Map<String, String> userInfo;
        /** The user of this process taking part in the call, or null. */
        public Integer localUser;
        String state = "offered";

        Call(String sessionId, int callerId, List<Integer> opponents, Map<String, String> userInfo) {
            this.sessionId = sessionId;
            this.callerId = callerId;
            this.opponents = opponents;
            this.userInfo = userInfo;
        }
    }

    private static class Dialog {
        String id;
        ArrayList<Integer> occupants = new ArrayList<Integer>();
        List<QBChatMessage> messages = new ArrayList<QBChatMessage>();
        Map<Integer, Integer> unread = new HashMap<Integer, Integer>();
        String lastMessage;
        long order;
    }

    private static class ContentFile {
        int id;
        String uid;
        byte[] bytes;
    }

    private static final QBServer INSTANCE = new QBServer();

    private final Map<Integer, QBUser> users = new LinkedHashMap<Integer, QBUser>();
    private final Map<String, Dialog> dialogs = new LinkedHashMap<String, Dialog>();
    private final Map<Integer, List<QBChatMessage>> systemMessages = new HashMap<Integer, List<QBChatMessage>>();
    private final Map<String, Call> calls = new LinkedHashMap<String, Call>();
    private final Map<String, List<Map<String, Object>>> customObjects = new HashMap<String, List<Map<String, Object>>>();
    private final Map<Integer, ContentFile> content = new LinkedHashMap<Integer, ContentFile>();
    private final List<String[]> subscriptions = new ArrayList<String[]>();
    private int nextUserId = 1;
    private int nextFileId = 1;
    private long nextRecordId = 1;
    private long activity;
    private Integer sessionUser;
    private Integer chatUser;
    private ChatEndpoint chatEndpoint;
    private RtcEndpoint rtcEndpoint;

    public static QBServer get() {
        return INSTANCE;
    }

    /** Clears all data and the login state; the client singletons stay registered, with no listeners. */
    public static void reset() {
        INSTANCE.clear();
    }

    private synchronized void clear() {
        users.clear();
        dialogs.clear();
        systemMessages.clear();
        calls.clear();
        customObjects.clear();
        content.clear();
        subscriptions.clear();
        nextUserId = 1;
        nextFileId = 1;
        nextRecordId = 1;
        activity = 0;
        sessionUser = null;
        chatUser = null;
        if (chatEndpoint != null) {
            chatEndpoint.reset();
        }
        if (rtcEndpoint != null) {
            rtcEndpoint.reset();
        }
    }

    // ---------------------------------------------------------------- users and sessions

    public synchronized QBUser signInWithFacebook(FacebookAccount account) {
        // Finds or creates the user straight from the account, with no token to check with
        // Facebook as the real server does.
        String facebookId = String.valueOf(account.getId());
        QBUser found = null;
        for (QBUser u : users.values()) {
            if (facebookId.equals(u.getFacebookId())) {
                found = u;
                break;
            }
        }
        if (found == null) {
            found = users.get(createUser(account.getName(), facebookId, null).getId());
        }
        found.setLastRequestAt(new Date());
        return copy(found);
    }

    public synchronized QBUser createUser(String fullName, String facebookId, String customData) {
        QBUser u = new QBUser();
        u.setId(nextUserId++);
        u.setFullName(fullName);
        u.setFacebookId(facebookId);
        u.setCustomData(customData);
        users.put(u.getId(), u);
        return copy(u);
    }

    public synchronized QBUser user(int id) {
        return copy(users.get(id));
    }

    public synchronized void deleteUser(int id) {
        users.remove(id);
    }

    /** Sets the fields of u that are not null; null if no such user. */
    public synchronized QBUser updateUser(QBUser u) {
        QBUser stored = u.getId() == null ? null : users.get(u.getId());
        if (stored == null) {
            return null;
        }
        if (u.getFullName() != null) {
            stored.setFullName(u.getFullName());
        }
        if (u.getFacebookId() != null) {
            stored.setFacebookId(u.getFacebookId());
        }
        if (u.getCustomData() != null) {
            stored.setCustomData(u.getCustomData());
        }
        return copy(stored);
    }

    /** The users among ids that exist, in the order asked, each once. */
    public synchronized ArrayList<QBUser> users(Collection<Integer> ids) {
        ArrayList<QBUser> result = new ArrayList<QBUser>();
        List<Integer> seen = new ArrayList<Integer>();
        for (Integer id : ids) {
            if (id != null && !seen.contains(id) && users.containsKey(id)) {
                seen.add(id);
                result.add(copy(users.get(id)));
            }
        }
        return result;
    }

    public synchronized void touch(int userId) {
        QBUser u = users.get(userId);
        if (u != null) {
            u.setLastRequestAt(new Date());
        }
    }

    public synchronized void setSessionUser(Integer userId) {
        sessionUser = userId;
    }

    /** Who last signed in through QBUsers in this process, or null. */
    public synchronized Integer sessionUser() {
        return sessionUser;
    }

    /** False when there is no such user. */
    public synchronized boolean chatLogin(int userId) {
        if (!users.containsKey(userId)) {
            return false;
        }
        chatUser = userId;
        touch(userId);
        return true;
    }

    public synchronized void chatLogout() {
        chatUser = null;
    }

    /** The user logged in to chat in this process, or null. */
    public synchronized Integer chatUser() {
        return chatUser;
    }

    /** The user this process acts as: the chat user, else the session user. */
    public synchronized Integer localUser() {
        return chatUser != null ? chatUser : sessionUser;
    }

    public synchronized void setChatEndpoint(ChatEndpoint endpoint) {
        chatEndpoint = endpoint;
    }

    public synchronized void setRtcEndpoint(RtcEndpoint endpoint) {
        rtcEndpoint = endpoint;
    }

    /**
     * Carries over only id, full name, Facebook id, custom data and last request time, so login,
     * email and the other fields a real QuickBlox user has do not come back from these methods.
     */
    private static QBUser copy(QBUser u) {
        if (u == null) {
            return null;
        }
        QBUser c = new QBUser();
        c.setId(u.getId());
        c.setFullName(u.getFullName());
        c.setFacebookId(u.getFacebookId());
        c.setCustomData(u.getCustomData());
        c.setLastRequestAt(u.getLastRequestAt() == null ? null : new Date(u.getLastRequestAt().getTime()));
        return c;
    }

    // ---------------------------------------------------------------- chat dialogs and messages

    private String newRecordId() {
        // One counter serves both dialogs and custom objects and is written as 24 hex digits. The
        // first id is 23 zeros then 1, and numbering restarts after reset, whereas the real
        // server's 24-hex ids are not sequential.
        return String.format("%024x", nextRecordId++);
    }

    private Dialog privateDialog(int a, int b, boolean create) {
        for (Dialog d : dialogs.values()) {
            if (d.occupants.size() == 2 && d.occupants.contains(a) && d.occupants.contains(b)) {
                return d;
            }
        }
        if (!create) {
            return null;
        }
        Dialog d = new Dialog();
        d.id = newRecordId();
        d.occupants.add(a);
        d.occupants.add(b);
        d.order = ++activity;
        dialogs.put(d.id, d);
        return d;
    }

    private static QBDialog view(Dialog d, int viewer) {
        QBDialog v = new QBDialog();
        v.setDialogId(d.id);
        v.setOccupantsIds(new ArrayList<Integer>(d.occupants));
        v.setLastMessage(d.lastMessage);
        Integer unread = d.unread.get(viewer);
        v.setUnreadMessageCount(unread == null ? 0 : unread);
        return v;
    }

    /** The private dialog of a and b as a sees it, or null. */
    public synchronized QBDialog findPrivateDialog(int a, int b) {
        Dialog d = privateDialog(a, b, false);
        return d == null ? null : view(d, a);
    }

    public synchronized QBDialog createPrivateDialog(int userId, int opponentId) {
        return view(privateDialog(userId, opponentId, true), userId);
    }

    /** The dialogs userId occupies, most recently active first. */
    public synchronized ArrayList<QBDialog> dialogsFor(int userId) {
        List<Dialog> mine = new ArrayList<Dialog>();
        for (Dialog d : dialogs.values()) {
            if (d.occupants.contains(userId)) {
                mine.add(d);
            }
        }
        Collections.sort(mine, new Comparator<Dialog>() {
            @Override
            public int compare(Dialog x, Dialog y) {
                return Long.compare(y.order, x.order);
            }
        });
        ArrayList<QBDialog> result = new ArrayList<QBDialog>();
        for (Dialog d : mine) {
            result.add(view(d, userId));
        }
        return result;
    }

    /** The dialog's history, oldest first, now read by reader; null if there is no such dialog. */
    public synchronized ArrayList<QBChatMessage> readMessages(String dialogId, int reader) {
        Dialog d = dialogs.get(dialogId);
        if (d == null) {
            return null;
        }
        d.unread.put(reader, 0);
        ArrayList<QBChatMessage> result = new ArrayList<QBChatMessage>();
        for (QBChatMessage m : d.messages) {
            result.add(copy(m));
        }
        return result;
    }

    public synchronized List<QBChatMessage> messages(String dialogId) {
        Dialog d = dialogs.get(dialogId);
        List<QBChatMessage> result = new ArrayList<QBChatMessage>();
        if (d != null) {
            for (QBChatMessage m : d.messages) {
                result.add(copy(m));
            }
        }
        return result;
    }

    public synchronized boolean deleteDialog(String dialogId) {
        return dialogs.remove(dialogId) != null;
    }

    public void sendPrivateMessage(int fromId, int toId, String body) {
        QBChatMessage m = new QBChatMessage();
        m.setBody(body);
        m.setSaveToHistory(true);
        sendPrivateMessage(fromId, toId, m);
    }

    /**
     * Fills in sender, recipient, dialog and date on m; a message saved to history becomes the
     * dialog's last message and unread for the recipient. The recipient gets it if logged in to
     * chat in this process.
     */
    public synchronized void sendPrivateMessage(int fromId, int toId, QBChatMessage m) {
        Dialog d = privateDialog(fromId, toId, true);
        m.setSenderId(fromId);
        m.setRecipientId(toId);
        m.setDialogId(d.id);
        m.setDateSent(System.currentTimeMillis() / 1000);
        if (m.isSaveToHistory()) {
            d.messages.add(copy(m));
            d.lastMessage = m.getBody();
            Integer unread = d.unread.get(toId);
            d.unread.put(toId, unread == null ? 1 : unread + 1);
            d.order = ++activity;
        }
        if (chatUser != null && chatUser == toId && fromId != toId && chatEndpoint != null) {
            final ChatEndpoint endpoint = chatEndpoint;
            final QBChatMessage delivered = copy(m);
            QBReply.post(new Runnable() {
                @Override
                public void run() {
                    endpoint.privateMessage(delivered);
                }
            });
        }
    }

    public synchronized void sendSystemMessage(int fromId, int toId, Map<String, String> properties) {
        QBChatMessage m = new QBChatMessage();
        m.setSenderId(fromId);
        m.setRecipientId(toId);
        m.setDateSent(System.currentTimeMillis() / 1000);
        if (properties != null) {
            m.getProperties().putAll(properties);
        }
        List<QBChatMessage> list = systemMessages.get(toId);
        if (list == null) {
            list = new ArrayList<QBChatMessage>();
            systemMessages.put(toId, list);
        }
        list.add(m);
        if (chatUser != null && chatUser == toId && chatEndpoint != null) {
            final ChatEndpoint endpoint = chatEndpoint;
            final QBChatMessage delivered = copy(m);
            QBReply.post(new Runnable() {
                @Override
                public void run() {
                    endpoint.systemMessage(delivered);
                }
            });
        }
    }

    public synchronized List<QBChatMessage> systemMessagesFor(int userId) {
        List<QBChatMessage> result = new ArrayList<QBChatMessage>();
        List<QBChatMessage> list = systemMessages.get(userId);
        if (list != null) {
            for (QBChatMessage m : list) {
                result.add(copy(m));
            }
        }
        return result;
    }

    private static QBChatMessage copy(QBChatMessage m) {
        QBChatMessage c = new QBChatMessage();
        c.setDialogId(m.getDialogId());
        if (m.getSenderId() != null) {
            c.setSenderId(m.getSenderId());
        }
        if (m.getRecipientId() != null) {
            c.setRecipientId(m.getRecipientId());
        }
        c.setBody(m.getBody());
        c.setDateSent(m.getDateSent());
        c.setSaveToHistory(m.isSaveToHistory());
        c.getProperties().putAll(m.getProperties());
        return c;
    }

    // ---------------------------------------------------------------- calls

    /** The other user calls: offers a call from callerId to the opponents. */
    public String startCall(int callerId, List<Integer> opponents) {
        return offer(callerId, opponents, new HashMap<String, String>(), null);
    }

    /** This process's user calls (QBRTCSession.startCall). */
    public String startLocalCall(int callerId, List<Integer> opponents, Map<String, String> userInfo) {
        return offer(callerId, opponents, userInfo, callerId);
    }

    private synchronized String offer(int callerId, List<Integer> opponents, Map<String, String> userInfo,
                                      Integer localUser) {
        final Call call = new Call(UUID.randomUUID().toString(), callerId, new ArrayList<Integer>(opponents),
                new HashMap<String, String>(userInfo));
        call.localUser = localUser;
        calls.put(call.sessionId, call);
        for (Integer opponent : call.opponents) {
            if (call.localUser == null && chatUser != null && chatUser.equals(opponent) && chatEndpoint != null) {
                call.localUser = opponent;
                final ChatEndpoint endpoint = chatEndpoint;
                QBReply.post(new Runnable() {
                    @Override
                    public void run() {
                        endpoint.callOffer(call);
                    }
                });
            }
        }
        QBReply.postDelayed(new Runnable() {
            @Override
            public void run() {
                notAnswered(call);
            }
        }, QBRTCConfig.getAnswerTimeInterval() * 1000);
        return call.sessionId;
    }

    private synchronized void notAnswered(Call call) {
        if (calls.get(call.sessionId) != call || !"offered".equals(call.state)) {
            return;
        }
        call.state = "closed";
        if (call.localUser == null) {
            return;
        }
        if (call.localUser == call.callerId) {
            for (Integer opponent : call.opponents) {
                toRtc(call.sessionId, "notAnswered", opponent);
            }
        }
        toRtc(call.sessionId, "closed", 0);
    }

    public synchronized void acceptCall(String sessionId, int userId) {
        Call call = calls.get(sessionId);
        if (call == null || !"offered".equals(call.state) || !call.opponents.contains(userId)) {
            return;
        }
        // The connection is reported as soon as the opponent accepts, since no media is negotiated
        // here. With the real SDK, the connected event follows only once the peer connection is
        // set up.
        call.state = "accepted";
        if (call.localUser != null && call.localUser == call.callerId) {
            toRtc(sessionId, "connected", userId);
        } else if (call.localUser != null && call.localUser == userId) {
            toRtc(sessionId, "connected", call.callerId);
        }
    }

    public synchronized void rejectCall(String sessionId, int userId) {
        Call call = calls.get(sessionId);
        if (call == null || !"offered".equals(call.state) || !call.opponents.contains(userId)) {
            return;
        }
        call.state = "rejected";
        if (call.localUser != null && call.localUser == call.callerId) {
            toRtc(sessionId, "rejected", userId);
            toRtc(sessionId, "closed", 0);
        } else if (call.localUser != null && call.localUser == userId) {
            toRtc(sessionId, "closed", 0);
        }
    }

    public synchronized void hangUp(String sessionId, int userId) {
        Call call = calls.get(sessionId);
        if (call == null || !("offered".equals(call.state) || "accepted".equals(call.state))
                || (call.callerId != userId && !call.opponents.contains(userId))) {
            return;
        }
        call.state = "closed";
        if (call.localUser != null && call.localUser != userId) {
            toRtc(sessionId, "hungUp", userId);
        }
        if (call.localUser != null) {
            toRtc(sessionId, "closed", 0);
        }
    }

    private void toRtc(final String sessionId, final String event, final int userId) {
        final RtcEndpoint endpoint = rtcEndpoint;
        if (endpoint == null) {
            return;
        }
        QBReply.post(new Runnable() {
            @Override
            public void run() {
                if ("connected".equals(event)) {
                    endpoint.connected(sessionId, userId);
                } else if ("rejected".equals(event)) {
                    endpoint.rejected(sessionId, userId);
                } else if ("hungUp".equals(event)) {
                    endpoint.hungUp(sessionId, userId);
                } else if ("notAnswered".equals(event)) {
                    endpoint.notAnswered(sessionId, userId);
                } else {
                    endpoint.closed(sessionId);
                }
            }
        });
    }

    /** Session ids offered to userId, newest last. */
    public synchronized List<String> callsFor(int userId) {
        List<String> result = new ArrayList<String>();
        for (Call call : calls.values()) {
            if (call.opponents.contains(userId)) {
                result.add(call.sessionId);
            }
        }
        return result;
    }

    /** "offered", "accepted", "rejected" or "closed"; null for an unknown session. */
    public synchronized String callState(String sessionId) {
        Call call = calls.get(sessionId);
        return call == null ? null : call.state;
    }

    // ---------------------------------------------------------------- custom objects and content

    public synchronized QBCustomObject createObject(QBCustomObject object) {
        Map<String, Object> record = new LinkedHashMap<String, Object>();
        String id = newRecordId();
        record.put("_id", id);
        record.put("user_id", sessionUser);
        if (object.getFields() != null) {
            record.putAll(object.getFields());
        }
        List<Map<String, Object>> records = customObjects.get(object.getClassName());
        if (records == null) {
            records = new ArrayList<Map<String, Object>>();
            customObjects.put(object.getClassName(), records);
        }
        records.add(record);
        // The answer holds only class name, id and the given fields. The real server also returns
        // the owner and the creation and update times; the stored record here does keep user_id
        // but never returns it.
        QBCustomObject created = new QBCustomObject();
        created.setClassName(object.getClassName());
        created.setCustomObjectId(id);
        created.setFields(new HashMap<String, Object>(object.getFields() == null
                ? new HashMap<String, Object>() : object.getFields()));
        return created;
    }

    /** Stores the file and sets the object's field to its uid; null if there is no such object. */
    public synchronized QBCustomObjectFileField uploadObjectFile(String className, String objectId, String field,
                                                                 byte[] bytes) {
        List<Map<String, Object>> records = customObjects.get(className);
        if (records == null) {
            return null;
        }
        for (Map<String, Object> record : records) {
            if (record.get("_id").equals(objectId)) {
                record.put(field, storeFile(bytes).getUid());
                // An empty file field comes back, naming no file id, file name or content type,
                // unlike the real server's answer.
                return new QBCustomObjectFileField();
            }
        }
        return null;
    }

    public synchronized List<Map<String, Object>> customObjects(String className) {
        List<Map<String, Object>> result = new ArrayList<Map<String, Object>>();
        List<Map<String, Object>> records = customObjects.get(className);
        if (records != null) {
            for (Map<String, Object> record : records) {
                result.add(new LinkedHashMap<String, Object>(record));
            }
        }
        return result;
    }

    public synchronized QBFile storeFile(byte[] bytes) {
        ContentFile f = new ContentFile();
        f.id = nextFileId++;
        f.uid = UUID.randomUUID().toString().replace("-", "");
        f.bytes = bytes;
        content.put(f.id, f);
        return new QBFile(f.id, f.uid);
    }

    public synchronized boolean deleteFile(int fileId) {
        return content.remove(fileId) != null;
    }

    public synchronized byte[] contentByUid(String uid) {
        for (ContentFile f : content.values()) {
            if (f.uid.equals(uid)) {
                return f.bytes;
            }
        }
        return null;
    }

    public synchronized boolean contentExists(int fileId) {
        return content.containsKey(fileId);
    }

    // ---------------------------------------------------------------- push

    /** Replaces userId's subscription for the device; returns all of userId's subscriptions. */
    public synchronized ArrayList<QBSubscription> subscribe(int userId, String registrationId, String deviceId) {
        String user = String.valueOf(userId);
        for (int i = subscriptions.size() - 1; i >= 0; i--) {
            String[] s = subscriptions.get(i);
            if (s[0].equals(user) && String.valueOf(deviceId).equals(s[2])) {
                subscriptions.remove(i);
            }
        }
        subscriptions.add(new String[]{user, registrationId, deviceId});
        ArrayList<QBSubscription> result = new ArrayList<QBSubscription>();
        for (String[] s : subscriptions) {
            if (s[0].equals(user)) {
                // Each entry is a blank QBSubscription, lacking the id, device and token details
                // the real server returns. Only the count, one per device of userId, carries
                // information.
                result.add(new QBSubscription());
            }
        }
        return result;
    }

    public synchronized List<String[]> subscriptions() {
        List<String[]> result = new ArrayList<String[]>();
        for (String[] s : subscriptions) {
            result.add(s.clone());
        }
        return result;
    }
}
