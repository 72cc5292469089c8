/*
 * Drives the friend and chat screens under Robolectric against the inherited server store. It
 * seeds users, friendships, friend requests and messages straight into store tables, then checks
 * both what the screens show and which rows their actions leave behind. Each test signs in a
 * seeded user, opens an activity with the extras that screen reads, and waits for its list adapter
 * to reach an expected count. It then clicks views inside adapter rows and asserts on started
 * intents, result intents, dialogs and the store. The tests poll with await instead of asserting
 * at once, because the screens fill their lists only after setup returns.
 */
package cy.brirovex.gloriajeanscoffeesnc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;


import cy.brirovex.gloriajeanscoffeesnc.app.Main;
import cy.brirovex.gloriajeanscoffeesnc.app.friend.FriendBlocked;
import cy.brirovex.gloriajeanscoffeesnc.app.friend.FriendChat;
import cy.brirovex.gloriajeanscoffeesnc.app.friend.FriendChatNew;
import cy.brirovex.gloriajeanscoffeesnc.app.friend.FriendFindListSub;
import cy.brirovex.gloriajeanscoffeesnc.app.friend.FriendFindSub;
import cy.brirovex.gloriajeanscoffeesnc.app.friend.FriendMenu;
import cy.brirovex.gloriajeanscoffeesnc.app.friend.FriendRequests;
import cy.brirovex.gloriajeanscoffeesnc.app.friend.Friends;
import cy.brirovex.gloriajeanscoffeesnc.app.friend.FriendsFind;
import cy.brirovex.gloriajeanscoffeesnc.app.friend.FriendsFindList;
import cy.brirovex.gloriajeanscoffeesnc.app.friend.FriendsFindList2;
import cy.brirovex.gloriajeanscoffeesnc.app.friend.FriendsSub;
import cy.brirovex.gloriajeanscoffeesnc.app.friend.Messaging;

import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import tr.brirovex.classes.FriendItem;
import tr.brirovex.classes.FriendListItem;
import tr.brirovex.classes.FriendSearchItem;
import tr.brirovex.extras.ImageLoaderCircle;

/** Friends and chat: finding people, friend requests, the friend list, blocking, settings and messaging. */
public class FriendTest extends TestBase {

	/**
	 * Runs before every test. The activities here are opened directly, so the static image loader
	 * and city array would otherwise hold whatever an earlier test left.
	 */
	@Before
	public void host() {
		// What Main sets up before it opens these screens.
		Main.imageLoadeCircler = new ImageLoaderCircle(RuntimeEnvironment.getApplication());
		Main.part_cities = new String[] {"Nicosia", "Kyrenia", "Famagusta"};
	}

	/**
	 * Inserts a users row and returns the id the store assigns. The surname is always "Test", so
	 * the display name becomes "<name> Test", for example "Bora Test". The profile flag starts at
	 * "0"; tests set it to "1" to model a closed profile.
	 */
	private static String person(String name, String gender, String city) {
		return server.store.add("users", "name", name, "surname", "Test", "email", "", "image", "", "mobile", "",
				"city", city, "birth", "", "pass", "1234", "gender", gender, "profile", "0", "chat", "0").get("id");
	}

	/**
	 * A friendship is two directed rows, one per side, each with its own blocked flag. Tests block
	 * from one side only by changing just one of the two rows.
	 */
	private static void befriend(String a, String b) {
		server.store.add("friends", "user", a, "friend", b, "blocked", "0");
		server.store.add("friends", "user", b, "friend", a, "blocked", "0");
	}

	/**
	 * Returns the row where user is a and friend is b, or null when there is none. Tests assert
	 * null after a remove or decline to show the row is gone.
	 */
	private static Map<String, String> side(String a, String b) {
		return server.store.where("friends", m -> a.equals(m.get("user")) && b.equals(m.get("friend"))).stream().findFirst().orElse(null);
	}

	/**
	 * setup() runs the activity through create, start and resume, and the given intent becomes the
	 * activity's intent, so the extras are what the screen reads.
	 */
	private static <T extends Activity> T open(Class<T> c, Intent extras) {
		return Robolectric.buildActivity(c, extras).setup().get();
	}

	/**
	 * Blocks until the list has an adapter with exactly count items. To wait for a list to empty
	 * after an action, pass 0. If the adapter already has that count, the call returns at once.
	 */
	private static BaseAdapter loaded(Activity a, int count) {
		ListView list = a.findViewById(R.id.list);
		await(() -> list.getAdapter() != null && list.getAdapter().getCount() == count);
		return (BaseAdapter) list.getAdapter();
	}

	/**
	 * Inflates a fresh row view with no convertView. Clicks on it reach the listeners the adapter
	 * attaches, even though the view is not the one on screen.
	 */
	private static View row(Activity a, int position) {
		ListView list = a.findViewById(R.id.list);
		return list.getAdapter().getView(position, null, list);
	}

	/**
	 * Clicks the positive button of the most recently shown dialog, so call it only after the
	 * action that opens the confirmation.
	 */
	private static void confirm() {
		ShadowDialog.getLatestDialog().findViewById(R.id.positive).performClick();
	}

	/**
	 * The one-element array lets the lambda keep the intent it pops. getNextStartedActivity
	 * removes the intent from the queue, so each started activity can be read only once.
	 */
	private static Intent next(Activity a) {
		Intent[] out = new Intent[1];
		await(() -> (out[0] = shadowOf(a).getNextStartedActivity()) != null);
		return out[0];
	}

	@Test
	public void friendListShowsFriendsWaitingRequestsAndFilters() {
		// Two friends of different genders, so the gender filter below has exactly one match.
		String me = person("Ayse", "F", "Nicosia"), bora = person("Bora", "M", "Nicosia"), cemre = person("Cemre", "F", "Kyrenia");
		befriend(me, bora);
		befriend(me, cemre);
		// A pending request from someone who is not a friend. It must raise the badge to "1"
		// without appearing in the friend list of two.
		server.store.add("friend_requests", "sender", person("Deniz", "F", "Nicosia"), "receiver", me, "date", "2024-05-01 10:00:00");
		signIn(me);
		Friends a = open(Friends.class, new Intent().putExtra("title", "Friends"));
		assertEquals(2, loaded(a, 2).getCount());
		assertEquals("1", ((TextView) a.findViewById(R.id.badge)).getText().toString());
		// radio2 narrows the list to the single male friend, so the count drops from 2 to 1.
		a.findViewById(R.id.radio2).performClick();
		BaseAdapter men = loaded(a, 1);
		assertEquals("Bora Test", ((FriendItem) men.getItem(0)).getName());
	}

	@Test
	public void findingPeopleByNameOpensTheirCard() {
		String me = person("Ece", "F", "Nicosia");
		String target = person("Findable", "M", "Kyrenia");
		signIn(me);
		FriendsFind a = open(FriendsFind.class, new Intent().putExtra("title", "Find"));
		((EditText) a.findViewById(R.id.et_search)).setText("findable");
		// The query is lower case while the stored name is capitalised, so the single expected hit
		// depends on case-insensitive matching. The signed-in user is not among the results.
		BaseAdapter found = loaded(a, 1);
		assertEquals(target, ((FriendSearchItem) found.getItem(0)).getId());
		// img_more on the result row, not the row itself, is what opens the person's card.
		row(a, 0).findViewById(R.id.img_more).performClick();
		Intent card = next(a);
		assertEquals(FriendFindSub.class.getName(), card.getComponent().getClassName());
	}

	@Test
	public void friendRequestWaitsUntilAccepted() {
		String me = person("Filiz", "F", "Nicosia"), other = person("Gokhan", "M", "Nicosia");
		signIn(me);
		FriendFindSub card = open(FriendFindSub.class, new Intent().putExtra("item", new FriendSearchItem(other, "Gokhan Test", "Nicosia", "")));
		card.findViewById(R.id.send).performClick();
		await(card::isFinishing);
		// The card reports "OK", yet no friends row exists: sending only records a request.
		assertEquals("OK", shadowOf(card).getResultIntent().getStringExtra("result"));
		assertNull(side(me, other));

		signIn(other);
		// call_type "1" makes the screen list incoming requests for the signed-in receiver.
		FriendRequests requests = open(FriendRequests.class, new Intent().putExtra("call_type", "1"));
		loaded(requests, 1);
		// lay2 accepts. The list then empties, both directed friendship rows appear and the
		// request row is deleted.
		row(requests, 0).findViewById(R.id.lay2).performClick();
		loaded(requests, 0);
		assertTrue(side(me, other) != null && side(other, me) != null);
		assertTrue(server.store.where("friend_requests", "receiver", other).isEmpty());
	}

	@Test
	public void aSecondRequestIsRefusedWhileOneWaits() {
		String me = person("Hale", "F", "Nicosia"), other = person("Ilker", "M", "Nicosia");
		signIn(me);
		// The same card is sent twice. The first send must return "OK", the second "FAIL", and
		// exactly one request row must remain.
		for (String expected : new String[] {"OK", "FAIL"}) {
			FriendFindSub card = open(FriendFindSub.class, new Intent().putExtra("item", new FriendSearchItem(other, "Ilker Test", "", "")));
			card.findViewById(R.id.send).performClick();
			await(card::isFinishing);
			assertEquals(expected, shadowOf(card).getResultIntent().getStringExtra("result"));
		}
		assertEquals(1, server.store.where("friend_requests", "receiver", other).size());
	}

	@Test
	public void requestsCanBeDeclinedAndWithdrawn() {
		String me = person("Jale", "F", "Nicosia"), asker = person("Kaan", "M", "Nicosia"), asked = person("Lale", "F", "Nicosia");
		// One incoming and one outgoing request, so each tab starts with one row.
		server.store.add("friend_requests", "sender", asker, "receiver", me, "date", "2024-05-01 10:00:00");
		server.store.add("friend_requests", "sender", me, "receiver", asked, "date", "2024-05-01 10:00:00");
		signIn(me);
		FriendRequests a = open(FriendRequests.class, new Intent().putExtra("call_type", "1"));
		loaded(a, 1);
		// lay1 on an incoming row declines it. No friendship row is created.
		row(a, 0).findViewById(R.id.lay1).performClick();
		loaded(a, 0);
		assertNull(side(me, asker));
		// radio2 switches to outgoing requests. lay1 there withdraws the request, leaving none
		// sent by the user.
		a.findViewById(R.id.radio2).performClick();
		loaded(a, 1);
		row(a, 0).findViewById(R.id.lay1).performClick();
		loaded(a, 0);
		assertTrue(server.store.where("friend_requests", "sender", me).isEmpty());
	}

	@Test
	public void peopleListOffersStrangersWithOpenProfilesOnly() {
		String me = person("Mine", "F", "Nicosia"), friend = person("Nazli", "F", "Nicosia");
		String stranger = person("Okan", "M", "Nicosia"), closed = person("Pelin", "F", "Nicosia");
		befriend(me, friend);
		// Closing this person's profile must keep them out of the list even though they are a
		// stranger.
		server.store.find("users", "id", closed).put("profile", "1");
		signIn(me);
		FriendsFindList a = open(FriendsFindList.class, new Intent().putExtra("title", "People"));
		ListView list = a.findViewById(R.id.list);
		await(() -> list.getAdapter() != null);
		// Each list item holds up to three people, read with getId(1..3). Wrapping every id in
		// commas makes contains(",7,") match whole ids only, so id "1" never matches inside "12".
		StringBuilder ids = new StringBuilder(",");
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			for (int p = 1; p <= 3; p++) ids.append(((FriendListItem) list.getAdapter().getItem(i)).getId(p)).append(',');
		assertTrue(ids.toString().contains("," + stranger + ","));
		assertFalse(ids.toString().contains("," + friend + ","));
		assertFalse(ids.toString().contains("," + closed + ","));
		assertFalse(ids.toString().contains("," + me + ","));
	}

	@Test
	public void peopleInThreesCanBeAskedFromTheirCard() {
		String me = person("Rana", "F", "Nicosia"), other = person("Sinan", "M", "Nicosia");
		signIn(me);
		// The grid screen is opened only to wait until it has rows. The card is then opened
		// directly with an item built in the test.
		ListView rows = open(FriendsFindList2.class, new Intent().putExtra("title", "People")).findViewById(R.id.list);
		await(() -> rows.getAdapter() != null && rows.getAdapter().getCount() > 0);
		FriendListItem item = new FriendListItem("", "", "", "", other, "Sinan Test", "Nicosia", "", "", "", "", "");
		FriendFindListSub card = open(FriendFindListSub.class, new Intent().putExtra("item", item).putExtra("type", 2));
		assertEquals("Sinan Test", ((TextView) card.findViewById(R.id.name)).getText().toString());
		card.findViewById(R.id.send).performClick();
		await(card::isFinishing);
		// Exactly one request from the user to the other person must exist after sending from the
		// card.
		assertEquals(1, server.store.where("friend_requests", m -> me.equals(m.get("sender")) && other.equals(m.get("receiver"))).size());
	}

	@Test
	public void friendCardBlocksAndRemoves() {
		String me = person("Tuba", "F", "Nicosia"), f = person("Umut", "M", "Nicosia");
		befriend(me, f);
		signIn(me);
		FriendItem item = new FriendItem(f, "Umut Test", "Nicosia", "", "0", "0", "0", "0", "0", "M", "Nicosia", "1");
		FriendsSub card = open(FriendsSub.class, new Intent().putExtra("item", item));
		// Blocking writes "1" to the user's own side only; the screen stays open for the next
		// action.
		card.findViewById(R.id.block).performClick();
		await(() -> "1".equals(side(me, f).get("blocked")));
		// Remove asks for confirmation first. After confirming, the card finishes with "OK" and
		// both directed rows are gone.
		card.findViewById(R.id.remove).performClick();
		confirm();
		await(card::isFinishing);
		assertEquals("OK", shadowOf(card).getResultIntent().getStringExtra("result"));
		assertNull(side(me, f));
		assertNull(side(f, me));
	}

	@Test
	public void blockedListUnblocks() {
		String me = person("Vedat", "M", "Nicosia"), f = person("Yasemin", "F", "Nicosia");
		befriend(me, f);
		// Only the user's own side is blocked, which is what puts the friend on the user's blocked
		// list.
		side(me, f).put("blocked", "1");
		signIn(me);
		FriendBlocked a = open(FriendBlocked.class, new Intent());
		loaded(a, 1);
		// The row's toggle unblocks. The list drops to 0 and the flag returns to "0".
		row(a, 0).findViewById(R.id.toggle).performClick();
		loaded(a, 0);
		assertEquals("0", side(me, f).get("blocked"));
	}

	@Test
	public void settingsCloseTheProfileAndOpenRequests() {
		String me = person("Zafer", "M", "Nicosia");
		signIn(me);
		FriendMenu a = open(FriendMenu.class, new Intent());
		// The menu has four rows. Row 2's toggle closes the profile, and row 0 opens the request
		// screen.
		loaded(a, 4);
		row(a, 2).findViewById(R.id.toggle).performClick();
		await(() -> "1".equals(server.store.find("users", "id", me).get("profile")));
		// Both the store row and the signed-in user held in memory must show the closed profile.
		await(() -> APP.main_user.getProfile().equals("1"));
		row(a, 0).performClick();
		assertEquals(FriendRequests.class.getName(), next(a).getComponent().getClassName());

		// With the profile closed, the friend list offers the settings instead of the find screen.
		Friends friends = open(Friends.class, new Intent().putExtra("title", "Friends"));
		loaded(friends, 0);
		// With the profile closed, lay_find starts nothing and shows a dialog instead; only
		// confirming it opens the menu.
		friends.findViewById(R.id.lay_find).performClick();
		assertNull(shadowOf(friends).getNextStartedActivity());
		confirm();
		assertEquals(FriendMenu.class.getName(), next(friends).getComponent().getClassName());
	}

	@Test
	public void chatListShowsConversationsAndDeletesOne() {
		String me = person("Aylin", "F", "Nicosia"), f = person("Baran", "M", "Nicosia");
		befriend(me, f);
		// One unread message (read "0"), which the chat row must count in its badge.
		server.store.add("messages", "sender", f, "receiver", me, "text", "Hi there", "date", "2024-05-02 09:30:00", "read", "0");
		signIn(me);
		FriendChat a = open(FriendChat.class, new Intent().putExtra("title", "Chats"));
		loaded(a, 1);
		View r = row(a, 0);
		// The row's city view holds the last message text.
		assertEquals("Hi there", ((TextView) r.findViewById(R.id.city)).getText().toString());
		assertEquals("1", ((TextView) r.findViewById(R.id.badge)).getText().toString());
		// img_action deletes the conversation after confirmation, removing every message to the
		// user.
		r.findViewById(R.id.img_action).performClick();
		confirm();
		loaded(a, 0);
		assertTrue(server.store.where("messages", "receiver", me).isEmpty());
	}

	@Test
	public void newChatListsWritableFriendsAndOpensTheChat() {
		String me = person("Cansu", "F", "Nicosia"), f = person("Doruk", "M", "Nicosia"), g = person("Esra", "F", "Nicosia");
		befriend(me, f);
		befriend(me, g);
		// The second friend blocked the user from their side, so only the first friend is offered
		// for a new chat.
		side(g, me).put("blocked", "1");
		signIn(me);
		FriendChatNew a = open(FriendChatNew.class, new Intent().putExtra("title", "New chat"));
		loaded(a, 1);
		row(a, 0).performClick();
		Intent chat = next(a);
		assertEquals(Messaging.class.getName(), chat.getComponent().getClassName());
		// The started chat receives the chosen friend's id in the receiver extra.
		assertEquals(f, chat.getStringExtra("receiver"));
	}

	private static Messaging chat(String me, String other) {
		// Messaging reads the peer from receiver and the sender from user_id.
		return open(Messaging.class, new Intent().putExtra("title", "Chat").putExtra("receiver", other).putExtra("user_id", me));
	}

	@Test
	public void aSentMessageAppearsInTheFriendsChatList() {
		String me = person("Fikret", "M", "Nicosia"), f = person("Gamze", "F", "Nicosia");
		befriend(me, f);
		signIn(me);
		Messaging m = chat(me, f);
		loaded(m, 0);
		((EditText) m.findViewById(R.id.et_message)).setText("Merhaba");
		m.findViewById(R.id.img_send).performClick();
		// One send makes the list grow from 0 to 2 rows, with the sent text at position 1; the
		// input field is cleared.
		loaded(m, 2);
		assertEquals("Merhaba", ((TextView) row(m, 1).findViewById(R.id.text)).getText().toString());
		assertEquals("", ((EditText) m.findViewById(R.id.et_message)).getText().toString());

		// Signing in as the recipient shows the message as the last text with an unread badge of
		// 1.
		signIn(f);
		FriendChat list = open(FriendChat.class, new Intent().putExtra("title", "Chats"));
		loaded(list, 1);
		assertEquals("Merhaba", ((TextView) row(list, 0).findViewById(R.id.city)).getText().toString());
		assertEquals("1", ((TextView) row(list, 0).findViewById(R.id.badge)).getText().toString());
	}

	@Test
	public void aBlockedPersonCannotBeWritten() {
		String me = person("Hakan", "M", "Nicosia"), f = person("Irem", "F", "Nicosia");
		befriend(me, f);
		// Only the friend's side is blocked, so the user still sees the chat but sending is
		// refused.
		side(f, me).put("blocked", "1");
		signIn(me);
		Messaging m = chat(me, f);
		loaded(m, 0);
		((EditText) m.findViewById(R.id.et_message)).setText("Hello?");
		m.findViewById(R.id.img_send).performClick();
		TextView banner = m.findViewById(R.id.tv_status_message);
		// The refusal shows as the status banner text, and no message row is stored.
		await(() -> banner.getText().length() > 0);
		assertEquals("You cannot write to this person.", banner.getText().toString());
		assertTrue(server.store.where("messages", "sender", me).isEmpty());
	}

	@Test
	public void aFriendWhoBlockedMeOpensNoChat() {
		String me = person("Kerem", "M", "Nicosia"), f = person("Leyla", "F", "Nicosia");
		befriend(me, f);
		side(f, me).put("blocked", "1");
		signIn(me);
		Friends a = open(Friends.class, new Intent().putExtra("title", "Friends"));
		loaded(a, 1);
		// Tapping a friend who blocked the user starts no chat activity.
		row(a, 0).performClick();
		assertNull(shadowOf(a).getNextStartedActivity());
	}

	@Test
	public void aFailedUnblockTurnsTheSwitchBackOn() {
		String me = person("Melis", "F", "Nicosia"), f = person("Nuri", "M", "Nicosia");
		befriend(me, f);
		side(me, f).put("blocked", "1");
		signIn(me);
		FriendBlocked a = open(FriendBlocked.class, new Intent());
		loaded(a, 1);
		// Deletes the friendship rows after the list has loaded, so the unblock request then finds
		// nothing to change.
		server.store.remove("friends", m -> f.equals(m.get("user")) || f.equals(m.get("friend")));
		CompoundButton toggle = row(a, 0).findViewById(R.id.toggle);
		toggle.performClick();
		TextView banner = a.findViewById(R.id.tv_status_message);
		await(() -> banner.getText().length() > 0);
		// After the error banner appears, the toggle must be checked again.
		assertTrue(toggle.isChecked());
	}
}
