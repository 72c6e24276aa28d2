/*
 * Keeps private chat conversations in memory and in the "imkop" record store, builds menu and
 * message-view markup for ChatScreen, and reacts to commands that begin with "<im". Incoming
 * messages go through receiveMessage. It parses their fields, files them under a Conversation by
 * sender name via storeMessage, then reorders and trims the list and rewrites the store. The state
 * field tracks the view: 0 none, 1 the conversation menu, 2 one conversation's contents, 3 waiting
 * for typed reply text. handleCommand and openNextChat move between these states. unreadCount,
 * minId and maxId are totals shared across storing, viewing and deleting.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

import multime.MultiME;

public final class PrivateChat implements Paintable
{

	public byte state;
	
	/**
	 * Holds Conversation objects; after each received message they are ordered by maxStamp, oldest
	 * first, and capped at 22.
	 */
	public Vector conversations;

	/**
	 * Set by buildConversationView and cleared by buildMenu; the reply path appends to it, so a
	 * conversation must have been opened first.
	 */
	public Conversation currentConversation;
	
	private MenuPanel menuPanel;
	
	private MenuPanel chatPanel;
	
	/**
	 * Sum of unread counts, recomputed in buildMenu and adjusted by storing, viewing and deleting.
	 */
	public int unreadCount;
	
	/**
	 * Starts at 0 and only moves lower, so replies created here get ids -1, -2, ... that never
	 * collide with positive ids.
	 */
	public long minId;
	
	public long maxId;

	static
	{
		MultiME.classLoaded("bw");
	}

	/**
	 * 载入已保存的私聊记录。
	 */
	public PrivateChat()
	{
		loadConversations();
	}

	public final void paint(Graphics g)
	{
	}
	
	public final int handleKey(int key)
	{
		return 0;
	}

	public final byte handleItems(Vector items)
	{
		return 0;
	}
	
	/**
	 * Returns 1 when the command was handled and 0 for any command without a recognised prefix.
	 */
	public final byte handleCommand(String command)
	{
		if(command.startsWith("<imshow"))
		{
			// Mode is switched on before trying, then dropped back to 0 when there is no
			// conversation to list.
			ChatScreen.app.mode = 2;
			if(!openNextChat())
				ChatScreen.app.mode = 0;
			ChatScreen.selectedIndex = -1;
			return 1;
		}
		else if(command.startsWith("<imold"))
		{
			return receiveMessage(command, false);
		}
		else if(command.startsWith("<imAcc "))
		{
			// The conversation name runs from index 7 to the next space; for "<imAcc bob look", ai
			// is 10, the name is "bob" and the action word starts at 11.
			int ai = command.indexOf(" ", 7);
			if(ai < 0)
			{
				state = 0;
				ChatScreen.app.mode = 0;
				return 1;
			}
			else if(command.startsWith("look", ai + 1)) // view contents of a conversation
			{
				chatPanel = new MenuPanel(7);
				chatPanel.backgroundType = -1;
				
				state = 2;
				// This also clears the conversation's unread flags and makes it
				// currentConversation.
				String cmd = buildConversationView(command.substring(7, ai));
				MultiME.out.println("dictate " + cmd);
				ChatScreen.app.postMessage(chatPanel, cmd, true);
			}
			else if(command.startsWith("info", ai + 1)) // view information about a player
			{
				// Forwarded with the leading '<' removed.
				ChatScreen.sendCommand("~\u0016xx" + command.substring(1));
			}
			else if(command.startsWith("photo", ai + 1)) // view a player's photo album
			{
				ChatScreen.sendCommand("~\u0016xx" + command.substring(1));
			}
			else if(command.startsWith("fnd", ai + 1)) // add a conversation player as friend
			{
				ChatScreen.sendCommand("~\u0016xx" + command.substring(1));
			}
			else if(command.startsWith("dsel", ai + 1)) // delete a conversation
			{
				// Here the name is taken up to the last space, not up to ai.
				String name = command.substring(7, command.lastIndexOf(' '));
				for(int i = 0; i < this.conversations.size(); i++)
				{
					Conversation c = (Conversation)conversations.elementAt(i);
					if(name.equals(c.name))
					{
						// The unread count is taken out of the total before the stored record,
						// found by its recordId, and the list entry are removed.
						unreadCount -= c.unread;
						deleteStoredConversation(c);
						conversations.removeElement(c);
						// Rebuilds the menu, or shows the empty notice if this was the last
						// conversation.
						openNextChat();
						return 1;
					}
				}
				return 1;
			}
			else if(command.startsWith("dall", ai + 1)) // ask before deleting all conversations
			{
				// The answer comes back as "<imSure" followed by '1' or '0'.
				ChatScreen.messages.addElement("<pmg(x:\u001b<imSure)(g:X)(c:[1]\u786e\u5b9a|[0]\u53d6\u6d88)>你确实要删除\u001b1全部\u001ba的信息吗？");
			}
			else if(command.startsWith("flist", ai + 1)) // view the friend list
			{
				state = 0;
				ChatScreen.sendCommand("\u001cxy_flist");
			}
			return 1;
		}
		else if(command.startsWith("<imSure"))
		{
			// Index 7 is the character right after "<imSure"; any value other than '1' returns to
			// the menu.
			if(command.charAt(7) == '1')
			{
				deleteStoredConversation(null);
				conversations.removeAllElements();
				ChatScreen.app.mode = 0;
				state = 0;
				unreadCount = 0;
				ChatScreen.messages.addElement("<pmg>删除成功!");
			}
			else
			{
				openNextChat();
			}
			return 1;
		}
		else if(command.startsWith("<imMsg "))
		{
			// The final character is the chosen option; for "<imMsg bob1" the name is "bob".
			if(command.charAt(command.length() - 1) == '0')
			{
				openNextChat();
			}
			else
			{
				String name = command.substring(7, command.length() - 1);
				// The prompt's x: part is "<im name say ", which the "<im " branch parses.
				String cmd = "<input(@)(64)(x:\u001b<im " + name + " say )>你要说什么？(空输入返回)";
				ChatScreen.messages.addElement(cmd);
				state = 3;
			}
			return 1;
		}
		else if(command.startsWith("<im "))
		{
			int sayAt = command.indexOf(" say ");
			if(sayAt > 0)
			{
				// At least one character must follow " say "; for "<im bob say hi", sayAt is 7,
				// the length is 14 and 7 < 9, so the text is "hi".
				if(sayAt < command.length() - 5)
				{
					ChatScreen.sendCommand("\u0016xx" + command.substring(1));
					
					// The reply is stored with a fresh negative id and read flag "0", then saved
					// and shown in the open chat panel.
					minId -= 1;
					String[] reply = {minId + "", "你回复道：" + command.substring(sayAt + 5), "0"};
					currentConversation.entries.addElement(reply);
					this.saveConversations();
					ChatScreen.app.postMessage(chatPanel, "<qmsg>" + reply[1], true);
				}
				else
				{
					// An empty reply reopens the chat panel, unless openNextChat has already
					// discarded it.
					if(chatPanel == null)
						return 1;
					if(!ChatScreen.app.panels.contains(chatPanel))
						ChatScreen.app.panels.addElement(chatPanel);
				}
				state = 2;
			}
			return 1;
		}
		return 0;
	}
	
	public final boolean openNextChat()
	{
		if(chatPanel != null)
		{
			ChatScreen.app.panels.removeElement(chatPanel);
			chatPanel = null;
		}
		// Removes every panel on the app, not only this class's.
		ChatScreen.app.panels.removeAllElements();

		String menu = buildMenu();
		if(menu != null)
		{
			state = 1;
			if(menuPanel != null)
				ChatScreen.app.panels.removeElement(menuPanel);
			// The panel is inset 5 pixels at the left and top and ends 25 pixels above the bottom
			// of the display.
			menuPanel = ChatScreen.app.createMenuPanel(menu, true);
			menuPanel.left = 5;
			menuPanel.top = 5;
			menuPanel.width = ChatScreen.displayWidth - 10;
			menuPanel.bottom = ChatScreen.displayHeight - 25;
			menuPanel.softKeyState = 2;
			return true;
		}

		state = 0;
		ChatScreen.messages.addElement("<smg>{warn}目前没有私聊消息。");
		ChatScreen.app.panels.removeAllElements();
		ChatScreen.app.mode = 0;
		return false;
	}

	/**
	 * Detaches both panels but keeps the references, so "sellback"-style re-adding remains
	 * possible.
	 */
	public final void clearPanels()
	{
		if(menuPanel != null)
			ChatScreen.app.panels.removeElement(menuPanel);
		if(chatPanel != null)
			ChatScreen.app.panels.removeElement(chatPanel);
		state = 0;
	}
	
	public final byte receiveMessage(String command, boolean stored)
	{
		String[] info = new String[7];
		// fetch data
		int imStart = command.indexOf("(im:");
		int index1 = command.indexOf("\u001d", imStart);
		info[1] = command.substring(imStart + 4, index1);
		int index2 = command.indexOf("\u001d", index1 + 1);
		info[2] = command.substring(index1 + 1, index2);
		int index3 = command.indexOf("\u001d", index2 + 1);
		info[3] = command.substring(index2 + 1, index3);
		int index4 = command.indexOf(")", index3 + 1);
		info[4] = command.substring(index3 + 1, index4);
		int index5 = command.indexOf(">", index4 + 1);
		info[5] = command.substring(index5 + 1);
		
		// set unread flag
		boolean shownNow;
		// A message counts as read only if the open conversation belongs to the same sender.
		shownNow = (state == 2)
			&& info[2].equals(this.currentConversation.name);
		info[6] = shownNow ? "0" : "1";
		// When stored is true the entry is always marked read and never shown.
		if(stored)
		{
			shownNow = false;
			info[6] = "0";
		}
		
		// storeMessage returns null for an id already in that conversation, but the list is still
		// sorted and saved.
		storeMessage(info);
		sortAndTrim(conversations);
		this.saveConversations();
		
		if(state == 1)
		{
			openNextChat();	
		}
		else if(shownNow)
		{
			ChatScreen.app.postMessage(chatPanel, "<qmsg>" + info[5], true);
		}
		
		return 1;
	}
	
	/**
	 * Returns null when there are no conversations. Each row is keyed by name, which handleCommand
	 * reads back after "<imAcc ", and shows a marker that depends on unread, the title, the note
	 * and the entry count.
	 */
	private String buildMenu()
	{
		if(this.conversations.size() == 0)
			return null;
		currentConversation = null;
		// The total is recounted from each conversation's unread count on every rebuild.
		unreadCount = 0;
		StringBuffer sb = new StringBuffer("<menu(x:\u001b<imAcc )(g:X)(c:[ look]查看消息|[ info]交友信息|[ photo]\u001b3交友相册|[ fnd]加为好友|[ dsel]删除消息)>{p}私聊记录|[ flist]好友列表|[ dall]全部删除");
		for(int i = 0; i < conversations.size(); i++)
		{
			Conversation c = (Conversation)conversations.elementAt(i);
			unreadCount += c.unread;
			sb.append("|[");
			sb.append(c.name);
			sb.append("]");
			if(c.unread > 0)
				sb.append("{nb} ");
			else
				sb.append("{b} ");
			sb.append(c.title);
			sb.append("[").append(c.note).append("](");
			sb.append(c.entries.size());
			sb.append(")").append("\u0018z");
		}
		MultiME.out.println(sb.toString());
		return sb.toString();
	}
	
	private String buildConversationView(String name)
	{
		StringBuffer sb = new StringBuffer("<qmsg(x:\u001b<imMsg " + name + ")(c:[1]\u56de复|[0]返回)>");
		String[] entry = null;
		for(int i = 0; i < conversations.size(); i++)
		{
			Conversation c = (Conversation)conversations.elementAt(i);
			if(name.equals(c.name))
			{
				// The unread count leaves the total here and is reset below; entry flags are only
				// saved when the count was above zero.
				unreadCount -= c.unread;
				for(int j = 0; j < c.entries.size(); j++)
				{
					entry = (String[])c.entries.elementAt(j);
					sb.append(entry[1]);
					sb.append("\u001a");
					if("1".equals(entry[2]))
						entry[2] = "0";
				}
				if(c.unread > 0)
				{
					c.unread = 0;
					this.saveConversations();
				}
				this.currentConversation = c;
				break;
			}
		}
		return sb.toString();
	}
	
	private Conversation storeMessage(String[] message)
	{
		if(this.conversations == null)
			this.conversations = new Vector();
		// A non-numeric id throws here before anything is stored.
		long id = Long.parseLong(message[1]);
		if(id > maxId)
			maxId = id;
		if(id < 0 && minId > id)
			minId = id;
		Conversation c = null;
		for(int i = 0; i < this.conversations.size(); i++)
		{	
			c = (Conversation)conversations.elementAt(i);
			boolean direct = false;
			boolean old = false;
			String[] oldInfo = null;
			if(message[2].equals(c.name))
			{
				direct = true;
				for(int j = 0; j < c.entries.size(); j++)
				{
					oldInfo = (String[])c.entries.elementAt(j);
					if(message[1].equals(oldInfo[0]))
					{
						old = true;
						break;
					}
				}
			}
			// Only the first conversation with a matching name is used.
			if(direct)
			{
				if(old)
					return null;
				String[] entry = new String[3];
				entry[0] = message[1];
				entry[1] = message[5];
				entry[2] = message[6];
				c.entries.addElement(entry);
				if(id > c.maxStamp)
					c.maxStamp = id;
				if("1".equals(message[6]))
				{
					c.unread ++;
					unreadCount++;
				}
				return c;
			}
		}
		
		// No conversation matched, so a new one is created with this message as its first entry.
		c = new Conversation();
		c.name = message[2];
		c.entries = new Vector();
		c.title = message[3];
		c.note = message[4];
		String[] entry = new String[3];
		entry[0] = message[1];
		entry[1] = message[5];
		entry[2] = message[6];
		c.entries.addElement(entry);
		c.maxStamp = id;
		conversations.addElement(c);
		if("1".equals(message[6]))
		{
			c.unread = 1;
			unreadCount++;
		}
		return c;
	}
		
	/**
	 * Each record becomes one Conversation that remembers its record id. On an exception the
	 * conversations read so far are kept.
	 */
	private void loadConversations()
	{
		RecordStore rs = null;
		RecordEnumeration re = null;
		conversations = new Vector();
		try
		{
			rs = MultiME.openRecordStore("imkop", true, "bw");
			re = rs.enumerateRecords(null, null, false);
			while(re.hasNextElement())
			{
				int i = re.nextRecordId();
				byte[] bs = rs.getRecord(i);
				Conversation c = new Conversation();
				c.parse(bs, i);
				// minId starts at 0, so only negative stamps lower it.
				if(maxId < c.maxStamp)
					maxId = c.maxStamp;
				if(minId > c.minStamp)
					minId = c.minStamp;
				conversations.addElement(c);
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		finally
		{
			if(rs != null)	
				try{rs.closeRecordStore();}catch(Exception ex){}
			if(re != null)
				try{re.destroy();}catch(Exception ex){}
		}
	}
	
	/**
	 * Returns false if any store operation throws, true otherwise.
	 */
	private boolean saveConversations()
	{
		RecordStore rs = null;
		try
		{
			// The store is deleted and rewritten in full, so record ids change; each new id is
			// kept in recordId for later single deletes.
			MultiME.deleteRecordStore("imkop", "bw");
			rs = MultiME.openRecordStore("imkop", true, "bw");
			byte[] b = null;
			for(int i = 0; i < conversations.size(); i++)
			{
				Conversation c = (Conversation)this.conversations.elementAt(i);
				b = c.toBytes();
				c.recordId = rs.addRecord(b, 0, b.length);
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
			return false;
		}
		finally
		{
			if(rs != null)
				try{rs.closeRecordStore();}catch(Exception ex){}
		}
		return true;
	}
	
	/**
	 * A null argument deletes the whole store; otherwise only that record goes. The in-memory list
	 * is not touched.
	 */
	public static boolean deleteStoredConversation(Conversation c)
	{
		RecordStore rs = null;
		try
		{
			if(c == null)
				MultiME.deleteRecordStore("imkop", "bw");
			else
			{
				rs = MultiME.openRecordStore("imkop", true, "bw");
				rs.deleteRecord(c.recordId);
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
			return false;
		}
		finally
		{
			if(rs != null)
				try{rs.closeRecordStore();}catch(Exception ex){}
		}
		return true;
	}
	
	// sorts by latest message stamp, oldest first, and keeps only the newest 22
	private static void sortAndTrim(Vector v)
	{		
		// Selection sort: stamps [5, 2, 9] become [2, 5, 9] after the first pass swaps indexes 0
		// and 1.
		for(int i = 0; i < v.size(); i++)
		{
			int ii = i;
			Conversation c1 = (Conversation)v.elementAt(ii);
			for(int j = i + 1; j < v.size(); j++)
			{
				Conversation c = (Conversation)v.elementAt(j);
				if(c.maxStamp < c1.maxStamp)
				{
					ii = j;
					c1 = c;
				}
			}
			if(ii != i)
			{
				Conversation c2 = (Conversation)v.elementAt(i);
				v.setElementAt(c1, i);
				v.setElementAt(c2, ii);
			}
		}
		
		// With 25 conversations, the 3 at the front, which have the lowest maxStamp, are removed.
		while(v.size() > 22)
		{
			v.removeElementAt(0);
		}
	}

	/**
	 * Repeats the static initializer's call.
	 */
	public static void staticClinitSuperClone()
	{
		MultiME.classLoaded("bw");
	}

	public static void staticSuperCleaningRoutine()
	{
	}

}
