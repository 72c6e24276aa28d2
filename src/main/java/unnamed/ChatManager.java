/*
 * Keeps a private-message inbox grouped by sender. Incoming message commands are parsed into
 * FriendEntry objects held in friends, kept sorted by latest time, trimmed to 22 senders and
 * written to the "imkop" record store. handleCommand dispatches the script-style chat commands and
 * switches mode between closed (0), the sender list (1), a conversation (2) and reply input (3).
 * openChat rebuilds the sender list through buildMenu, and buildFriendMessages renders one
 * sender's messages and marks them read. unreadCount is a running total that addMessage, buildMenu
 * and buildFriendMessages each adjust, and a reply is stored on selectedFriend, which
 * buildFriendMessages sets when a conversation opens.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

import multime.MultiME;

public final class ChatManager implements Paintable 
{

static
{
	MultiME.classLoaded("O0OOOO");
}

/**
 * Friends are read back from the record store at construction, so stored messages are present
 * before any command arrives.
 */
public ChatManager() 
{
	loadRecords();
}

/**
 * Conversation view of the selected sender; when it is null, an empty reply returns without
 * showing anything.
 */
private MenuList currentSession;

/**
 * Sender list menu created by openChat; the old one is removed from visibleMenus before it is
 * replaced.
 */
private MenuList privateSession;

public Vector friends;

/**
 * Total unread messages across all senders; buildMenu recomputes it from the entries, and the
 * other methods adjust it by increments.
 */
public int unreadCount;

public long latestTime;

public FriendEntry selectedFriend;

/**
 * Lowest negative message id seen; each reply the user sends takes the next id below it, so
 * starting from 0 the first reply is stored as "-1".
 */
public long oldestId;

/**
 * The Paintable methods do nothing here; what the user sees is the menus handed to GameEngine.ui.
 */
public final void paint(Graphics g) 
{
}

public final int handleKey(int keyCode) 
{
	return 0;
}

public final byte handleItems(Vector actions) 
{
	return 0;
}

public byte mode;

/**
 * Returns 1 for every chat command it recognises, matched by prefix, and 0 for anything else.
 */
public final byte handleCommand( String message ) 
{
	int index;
	if ( message.startsWith( "<imshow" ) )
	{
		// Panel state goes to 2 before opening and back to 0 when there are no senders to show.
		GameEngine.ui.panelState = 2;
		if ( ! openChat() )
		{
			GameEngine.ui.panelState = 0;
		}
		GameEngine.selectedItem = -1;
		return 1;
	}
	else if ( message.startsWith("<imold"))
	{
		return parseMessage(message, false);
	}
	else if (message.startsWith("<imAcc ")) 
	{
		// Commands look like "<imAcc alice look": the sender runs from offset 7 to the next space
		// (index 12 here) and the action starts one past it; with no such space the chat closes.
		if ((index = message.indexOf(" ", 7)) < 0) 
		{
			mode = 0;
			GameEngine.ui.panelState = 0;
			return 1;
		}
		if (message.startsWith("look", index + 1))
		{
			currentSession = new MenuList( 7 );
			currentSession.state = -1; 
			// Mode 2 tells parseMessage to append new messages from selectedFriend to this view as
			// they arrive.
			mode = 2;
			// Also sets selectedFriend and removes that sender's unread messages from the total.
			String msgs = buildFriendMessages(message.substring(7, index));
			MultiME.out.println( "dictate " + msgs );
			GameEngine.ui.setMenuText( currentSession , msgs , true );
		}
		else if (message.startsWith("info", index + 1))	
		{
			// info, photo and fnd forward the whole command, minus its leading '<', through
			// GameEngine.sendCommand.
			GameEngine.sendCommand( "~\u0016xx" + message.substring( 1 ) );
		}
		else if( message.startsWith( "photo" , index + 1 ) )
		{
			GameEngine.sendCommand( "~\u0016xx" + message.substring( 1 ) );
		}
		else if( message.startsWith( "fnd" , index + 1 ) )
		{
			GameEngine.sendCommand( "~\u0016xx" + message.substring( 1 ) );
		}
		else if (message.startsWith("dsel", index + 1))
		{
			// The sender is taken up to the last space, so "<imAcc alice dsel" gives "alice". Its
			// unread count leaves the total before its record and entry are dropped and the list
			// is reopened.
			String sender = message.substring(7, message.lastIndexOf( ' ' ) );
			for (int i = 0; i < friends.size(); ++i) 
			{
				FriendEntry entry = (FriendEntry) friends.elementAt(i);
				if (sender.equals(entry.senderId)) 
				{
					unreadCount -= entry.unreadCount;
					deleteStoredRecord(entry);
					friends.removeElement( entry );
					openChat();
					return 1;
				}
			}
			
		}
		else if (message.startsWith("dall", index + 1))
		{
			// Deleting everything first queues a confirmation dialog whose choice comes back
			// through the "<imSure" branch as the digit at offset 7.
			GameEngine.scriptQueue.addElement("<pmg(x:" + ((char) 27)
			+ "<imSure)(g:X)(c:[1]确定|[0]取消)>你确实要删除"
			+ ((char) 27) + "1全部" + ((char) 27) + "a的信息吗？");
		}
		else if (message.startsWith("flist", index + 1))
		{
			mode = 0;
			GameEngine.sendCommand("\u001cxy_flist");
		}
		return 1;
	}
	else if (message.startsWith("<imSure"))
	{
		if (message.charAt(7) == '1') 
		{
			// A null entry wipes the whole store, matching the cleared friends list.
			deleteStoredRecord(null);
			friends.removeAllElements();
			GameEngine.ui.panelState = 0;
			mode = 0;
			unreadCount = 0;
			GameEngine.scriptQueue.addElement("<pmg>删除成功!");
		}
		else 
		{
			openChat();
		}
		return 1;
	}
	else if (message.startsWith("<imMsg ")) 
	{
		// The last character is the reply or back choice. For "<imMsg alice1" the sender is
		// "alice", and the queued input prompt returns as "<im alice say <text>".
		if (message.charAt(message.length() - 1) == '0') 
		{
			openChat();
		}
		else 
		{
			String sender = message.substring(7, message.length() - 1);
			String script = "<input(@)(64)"
					+ "(x:"
					+ (char) 27
					+ "<im "
					+ sender
					+ " say "
					+ ")>你要说什么？(空输入返回)";
			GameEngine.scriptQueue.addElement(script);
			mode = 3;
		}
		return 1;
	}
	else if (message.startsWith("<im ")) 
	{
		int spaceIndex;
		// Text exists only when " say " ends before the last character; empty input instead shows
		// the conversation menu again.
		if ((spaceIndex = message.indexOf(" say ")) > 0) 
		{
			if (spaceIndex < message.length() - 5) 
			{
				GameEngine.sendCommand("\u0016xx" + message.substring(1));
				// The reply gets a fresh id one below oldestId and is stored as read ("0") on
				// selectedFriend, then saved and appended to the open view.
				oldestId--;
				String[] messageBody = new String[3];
				messageBody[0] = oldestId + "";
				messageBody[1] = "你回复道：" + message.substring(spaceIndex + 5);
				messageBody[2] = "0";
				selectedFriend.messages.addElement(messageBody);
				saveRecords();
				GameEngine.ui.setMenuText(currentSession,"<qmsg>" + messageBody[1], true);
			}
			else 
			{
				if (currentSession == null)
					return 1;
				if (!(GameEngine.ui.visibleMenus.contains(currentSession))) 
				{
					GameEngine.ui.visibleMenus.addElement(currentSession);
				}
			}
			mode = 2;
		}
		return 1;
	}
	return 0;
}

/**
 * Clears every visible menu, then shows the sender list. It returns false and queues a warning
 * when there are no senders.
 */
public final boolean openChat() 
{
	if ( currentSession != null )
	{
		GameEngine.ui.visibleMenus.removeElement( currentSession );
		currentSession = null;
	}
	GameEngine.ui.visibleMenus.removeAllElements();
	String str;
	if ( ( str = buildMenu() ) != null ) 
	{
		mode = 1;
		if ( privateSession != null )
		{
			GameEngine.ui.visibleMenus.removeElement( privateSession );
		}
		privateSession = GameEngine.ui.createMenu( str , true );
		privateSession.x = 5;
		privateSession.top = 5;
		// The list leaves a 5-pixel margin on the sides and top and 25 pixels below.
		privateSession.width = GameEngine.screenWidth - 10;
		privateSession.bottom = GameEngine.screenHeight - 25;
		privateSession.scrollMode = 2;
		return true;
	}
	else 
	{
		mode = 0;
		GameEngine.scriptQueue.addElement("<smg>{warn}目前没有私聊消息。");
		GameEngine.ui.visibleMenus.removeAllElements();
		GameEngine.ui.panelState = 0;
		return false;
	}
}

/**
 * Hides both menus but leaves the references and the stored data untouched.
 */
public final void closeChat() 
{
	if (privateSession != null) 
	{
		GameEngine.ui.visibleMenus.removeElement(privateSession);
	}
	if (currentSession != null) 
	{
		GameEngine.ui.visibleMenus.removeElement(currentSession);
	}
	mode = 0;
}

/**
 * Reads id, sender, nickname and extra info from "(im:", separated by 0x1D and closed by ')', then
 * the text after the next '>'. With separators shown as |, "(im:5|bob|Bob|lv3)>hi" yields "5",
 * "bob", "Bob", "lv3" and "hi". These are the p[1]..p[5] fields that addMessage expects, with p[6]
 * as the unread flag.
 */
public final byte parseMessage(String command, boolean ignoreErrors) 
{
	int b;
	String[] sent = new String[7];
	// the fields inside "(im:...)" are separated by 0x1D
	int start = command.indexOf("(im:");
	int end = command.indexOf("\u001d", start);
	sent[1] = command.substring(start + 4, end);
	start = end + 1;
	end = command.indexOf("\u001d", start);
	sent[2] = command.substring(start, end);
	start = end + 1;
	end = command.indexOf("\u001d", start);
	sent[3] = command.substring(start, end);
	start = end + 1;
	end = command.indexOf(")", start);
	sent[4] = command.substring(start, end);
	sent[5] = command.substring(command.indexOf(">", end + 1) + 1);
	// A message from the sender whose conversation is open is stored as read and appended live;
	// any other is unread. ignoreErrors true forces read and suppresses the append.
	b = mode == 2
			&& ((String) sent[2]).equals(selectedFriend.senderId) ? 1 : 0;
	sent[6] = (b != 0) ? "0" : "1";
	if (ignoreErrors) {
		sent[6] = "0";
		b = 0;
	}
	addMessage(sent);
	sortAndTrim(friends);
	saveRecords();
	if (mode == 1) {
		openChat();
	} else if (b != 0) {
		GameEngine.ui.setMenuText(currentSession, "<qmsg>" + sent[5], true);
	}
	return 1;
}

/**
 * Returns null when there are no senders. Otherwise it builds the action header plus one item per
 * sender with nickname, extra info and message count, resets selectedFriend and recomputes
 * unreadCount.
 */
private String buildMenu() 
{
	StringBuffer buf;
	if (friends.size() == 0) 
	{
		return null;
	}
	selectedFriend = null;
	unreadCount = 0;
	buf = new StringBuffer("<menu(x:" + (char) 27 + "<imAcc )(g:X)(c:[ look]查看消息|[ info]交友信息|[ photo]"
			+ (char)27+ "3交友相册|[ fnd]加为好友|[ dsel]删除消息)>{p}私聊记录|[ flist]好友列表|[ dall]全部删除");
	for (int s = 0; s < friends.size(); s++) 
	{
		FriendEntry v = (FriendEntry) friends.elementAt(s);
		unreadCount += v.unreadCount;
		buf = buf.append( "|[" ).append( v.senderId).append( "]" );
		// Senders with unread messages get the {nb} marker instead of {b}.
		if( v.unreadCount > 0 )
		{
			buf = buf.append( "{nb} " );
		}
		else 
		{
			buf = buf.append( "{b} " );
		}
		buf = buf.append( v.nickname) .append( "[" ).append( v.extraInfo ).append( "](" ).append( v.messages.size() ).append(")" );
		buf = buf.append( (char)24 + "z" );
	}
	
	MultiME.out.println( buf.toString() );
	return buf.toString();
}

/**
 * Joins every message text of the matching sender with 0x1A separators and marks each message read
 * in place. It saves only if the sender had unread messages; with no match only the header is
 * returned and selectedFriend is left unchanged.
 */
private String buildFriendMessages( String sender ) 
{
	StringBuffer buf = new StringBuffer("<qmsg(x:"
			+ (char) 27 + "<imMsg " + sender + ")(c:[1]回复|[0]返回)>");
	String[] p = null;
	for (int i = 0; i < friends.size(); ++i) 
	{
		FriendEntry v = (FriendEntry) friends.elementAt(i);
		if (!sender.equals(v.senderId))
			continue;
		unreadCount -= v.unreadCount;
		for (int j = 0; j < v.messages.size(); ++j) 
		{
			p = (String[]) v.messages.elementAt(j);
			buf.append(p[1]);
			buf.append( (char)0x1A );
			if ("1".equals(p[2]) ) 
			{
				p[2] = "0";
			}
		}
		if ( v.unreadCount > 0 ) 
		{
			v.unreadCount = 0;
			saveRecords();
		}
		selectedFriend = v;
		break;
	}
	return buf.toString();
}

/**
 * p[1] must parse as a long. A second message with the same sender and id returns null and changes
 * nothing; an unknown sender gets a new entry appended.
 */
private FriendEntry addMessage(String[] p) 
{
	int i;
	if (friends == null) 
	{
		friends = new Vector();
	}
	long l = Long.parseLong(p[1]);
	if (l > latestTime) 
	{
		latestTime = l;
	}
	// Only negative ids can lower oldestId, so ids of incoming messages leave the reply counter
	// alone.
	if (l < 0 && oldestId > l) 
	{
		oldestId = l;
	}
	for (i = 0; i < friends.size(); ++i) 
	{
		FriendEntry v = (FriendEntry) friends.elementAt(i);
		int ia = 0, ib = 0;
	
		if (p[2].equals(v.senderId)) 
		{
			ia = 1;
			for (int j = 0; j < v.messages.size(); ++j) 
			{
				String[] u = (String[]) v.messages.elementAt(j);
				if (p[1].equals(u[0])) 
				{
					ib = 1;
					break;
				}
			}
		}
		if (ia != 0) 
		{
			if (ib != 0) 
			{
				return null;
			}
			String[] r = new String[3];
			r[0] = p[1];
			r[1] = p[5];
			r[2] = p[6];
			
			v.messages.addElement(r);
			if (l > v.latestTime) 
			{
				v.latestTime = l;
			}
			if ("1".equals(p[6])) 
			{
				v.unreadCount++;
				unreadCount++;
			}
			return v;
		}
	}
	
	FriendEntry v = new FriendEntry();
	v.senderId = p[2];
	v.messages = new Vector();
	v.nickname = p[3];
	v.extraInfo = p[4];

	String[] r = new String[3];
	r[0] = p[1];
	r[1] = p[5];
	r[2] = p[6];

	v.messages.addElement(r);
	v.latestTime = l;
	friends.addElement(v);
	if ("1".equals(p[6])) 
	{
		v.unreadCount = 1;
		unreadCount++;
	}
	return v;
}

public static void staticClinitSuperClone() 
{
	MultiME.classLoaded("O0OOOO");
}

public static void staticSuperCleaningRoutine() 
{
}

/**
 * Each record becomes one FriendEntry; on an error the trace is printed and the entries read so
 * far stay in friends.
 */
private void loadRecords()
{
	RecordStore rs = null;
	RecordEnumeration re = null;

	friends = new Vector();
	try 
	{
		rs = MultiME.openRecordStore("imkop", true, "O0OOOO");
		re = rs.enumerateRecords(null, null, false);
		while (re.hasNextElement()) {
			int id = re.nextRecordId();
			byte[] data = rs.getRecord(id);
			FriendEntry v = new FriendEntry();
			v.loadRecord(data, id);
			if (latestTime < v.latestTime) {
				latestTime = v.latestTime;
			}
			if (oldestId > v.oldestId) {
				oldestId = v.oldestId;
			}
			friends.addElement(v);
		}
	} catch (Exception e) {
		e.printStackTrace();
	} finally {
		if (rs != null) {
			try {
				rs.closeRecordStore();
			} catch (Exception ex) {
			}
		}
		if (re != null) {
			try {
				re.destroy();
			} catch (Exception ex) {
			}
		}
	}
}

/**
 * Rewrites the whole store: it is deleted, then each entry is re-added in list order and takes the
 * new record id that deleteStoredRecord later uses. A failure part-way returns false with only the
 * earlier entries stored.
 */
private boolean saveRecords() 
{
	RecordStore rs = null;
	try {
		MultiME.deleteRecordStore("imkop", "O0OOOO");
		rs = MultiME.openRecordStore("imkop", true, "O0OOOO");
		FriendEntry v = null;
		byte[] data = null;
		for (int i = 0; i < friends.size(); ++i) 
		{
			v = (FriendEntry) friends.elementAt(i);
			data = v.toBytes();
			v.recordId = rs.addRecord(data, 0, data.length);
		}
	} catch (Exception e) {
		e.printStackTrace();
		return false;
	} finally {
		if (rs != null) {
			try {
				rs.closeRecordStore();
			} catch (Exception ex) {
			}
		}
	}
	return true;
}

/**
 * null deletes the whole store; otherwise the entry loses the record that saveRecords gave it.
 */
public static boolean deleteStoredRecord(FriendEntry friend) 
{
	RecordStore rs = null;
	try {
		if (friend == null) 
		{
			MultiME.deleteRecordStore("imkop", "O0OOOO");
		} 
		else 
		{
			rs = MultiME.openRecordStore("imkop", true, "O0OOOO");
			rs.deleteRecord(friend.recordId);
		}
	}
	catch ( Exception e ) 
	{
		e.printStackTrace();
		return false;
	}
	finally 
	{
		if ( rs != null ) 
		{
			try {
				rs.closeRecordStore();
			} catch ( Exception ex ) 
			{
			}
		}
	}
	return true;
}

// sorts by latest time, oldest first, and keeps only the last 22 entries
private static void sortAndTrim(Vector fv) 
{
	// Selection sort: each pass swaps the smallest remaining latestTime into position i, and on
	// ties the earlier entry stays first.
	for (int i = 0; i < fv.size(); ++i) 
	{
		int ix = i;
		FriendEntry mx = (FriendEntry) fv.elementAt(i);
		for (int j = i + 1; j < fv.size(); ++j) 
		{
			FriendEntry v = (FriendEntry) fv.elementAt(j);
			if (v.latestTime < mx.latestTime) 
			{
				mx = v;
				ix = j;
			}
		}
		if (ix != i) 
		{
			FriendEntry t = (FriendEntry) fv.elementAt(i);
			fv.setElementAt(mx, i);
			fv.setElementAt(t, ix);
		}
	}
	// Ascending order means index 0 is the sender with the oldest latest time; the saveRecords
	// that follows in parseMessage drops trimmed senders from the store.
	while (fv.size() > 22) 
	{
		fv.removeElementAt(0);
	}
}
}
