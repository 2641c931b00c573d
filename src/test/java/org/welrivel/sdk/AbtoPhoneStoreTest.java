/*
 * Robolectric tests of the phone's stored text messages, its call log and its buddy presence
 * reports. Each test starts from the base class's initialized phone with account "100" registered
 * and the event record emptied. Listener callbacks run only when the main looper is idled, so
 * every assertion on `events` comes after an idle call.
 */
package org.welrivel.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.welrivel.api.SipManager;
import org.welrivel.api.SipMessage;
import org.welrivel.utils.CallLog;

@RunWith(RobolectricTestRunner.class)
@Config(application = AbtoApplication.class)
public class AbtoPhoneStoreTest extends SipTestBase {
    /**
     * Contacts in the angle-bracketed form that listeners and the message store report, so plain
     * string comparison works.
     */
    private static final String ME = "<sip:100@" + DOMAIN + ">";
    private static final String BOB = "<sip:200@" + DOMAIN + ">";
    private long acc;

    @Before
    public void registerMe() throws Exception {
        acc = register("100");
        // Drops the init and registration events, so each test asserts only its own.
        events.clear();
    }

    /**
     * Keeps the messages' order, so assertions check the store's ordering as well as its contents.
     */
    private static List<String> bodies(List<SipMessage> messages) {
        List<String> bodies = new ArrayList<>();
        for (SipMessage m : messages) {
            bodies.add(m.getBody());
        }
        return bodies;
    }

    @Test
    public void messagesAreSentReceivedAndStored() throws Exception {
        phone.setInMessageListener((body, contact, from) -> events.add("in " + body + " from " + from));
        phone.setTextMessageStatusListener(m -> events.add("status " + m.getStatus() + " " + m.getBody()));
        // Sending to our own contact also delivers the message back as an incoming one, which
        // gives the "status" and "in" pair expected below.
        phone.sendTextMessage(acc, ME, "note to self");
        phone.sendTextMessage(acc, "200", "hi bob");
        // The display name "Bob" is dropped: the sender is reported as bare BOB.
        service.peerMessage("\"Bob\" " + BOB, acc, "hi back");
        idle(0);
        assertEquals(List.of("status 200 note to self", "in note to self from " + ME, "status 200 hi bob",
                "in hi back from " + BOB), events);

        // Both queries give only the conversation with Bob, so the note to self is left out.
        assertEquals(List.of("hi bob", "hi back"), bodies(phone.getAllMessages(ME, BOB)));
        assertEquals(List.of("hi bob", "hi back"), bodies(phone.getAllMessages(BOB)));
        // Only received messages count as unread, so the sent "hi bob" is absent, and a contact
        // without brackets finds the same list.
        List<SipMessage> unread = phone.getUnreadedMessages(ME);
        assertEquals(List.of("note to self", "hi back"), bodies(unread));
        assertEquals(List.of("note to self", "hi back"), bodies(phone.getUnreadedMessages("sip:100@" + DOMAIN)));
        phone.setMessageRead(unread.get(1), true);
        assertEquals(List.of("note to self"), bodies(phone.getUnreadedMessages(ME)));

        long id = unread.get(0).getId();
        assertEquals("note to self", phone.getMessage(id).getBody());
        phone.removeMessage(id);
        assertNull(phone.getMessage(id));
    }

    @Test
    public void callLogListsTheAccountsCalls() throws Exception {
        phone.setCallLogAddedListener(id -> events.add("log " + id));
        // Idling 5000 ms while connected gives the 5-second duration, and hangUp marks a local
        // hangup.
        connectedCall(acc, "200");
        idle(5000);
        phone.hangUp();
        idle(0);
        // The peer hangs up before anyone answers, so this entry's duration is 0.
        int missed = service.peerCall("<sip:300@far.example>", acc);
        idle(0);
        service.peerHangup(missed);
        idle(0);

        // Entries come newest first, so index 0 is the missed call.
        List<CallLog> logs = phone.getCallLog(0);
        assertEquals(2, logs.size());
        CallLog last = logs.get(0);
        CallLog first = logs.get(1);
        assertEquals("<sip:300@far.example> 3 0", last.getRemoteContact() + " " + last.getType() + " " + last.getDuration());
        assertEquals(BOB + " 2 5 true", first.getRemoteContact() + " " + first.getType() + " " + first.getDuration()
                + " " + first.isLocalHangup());
        assertEquals(List.of("log " + first.getId(), "log " + last.getId()), events);
        // With argument 1, only one of the two entries is returned.
        assertEquals(1, phone.getCallLog(1).size());

        assertEquals(BOB, phone.getCallLogById(first.getId()).getRemoteContact());
        phone.removeCallLog(first.getId());
        assertNull(phone.getCallLogById(first.getId()));
        phone.removeAllCallLogs();
        assertTrue(phone.getCallLog(0).isEmpty());
    }

    @Test
    public void buddiesFollowPresence() {
        phone.setPresenceListener((contact, status, text) -> events.add(contact + " " + status + " " + text));
        // Adding a buddy reports it at once: ME as ONLINE and the far contact as UNKNOWN, each
        // with empty text.
        phone.addBuddy(ME);
        phone.addBuddy("<sip:900@far.example>");
        phone.setPresence(acc, SipManager.PresenceStatus.BUSY, "in a meeting");
        phone.removeBuddy(ME);
        // ME is no longer a buddy, so no AWAY event follows.
        phone.setPresence(acc, SipManager.PresenceStatus.AWAY, "out");
        idle(0);
        assertEquals(List.of(ME + " ONLINE ", "<sip:900@far.example> UNKNOWN ", ME + " BUSY in a meeting"), events);
    }
}
