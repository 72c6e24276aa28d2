package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import multime.MultiME;

public final class SellHandler implements Paintable
{	
	
	private MenuPanel menuPanel;
	
	public int[] itemIds;
	
	public int[] sellCounts;
	
	public String commandPrefix;
	
	public String sellSummary;

	static
	{
		MultiME.classLoaded("bx");
	}
	
	public final int handleKey(int key)
	{
		return key;
	}
	
	public final byte handleCommand(String command)
	{
		if(command.startsWith("sellsure"))
		{
			ChatScreen.sendCommand(sellSummary);
			ChatScreen.app.sellHandler = null;
			return 1;
		}
		else if(command.startsWith("sellback"))
		{
			if(!ChatScreen.app.panels.contains(menuPanel))
				ChatScreen.app.panels.addElement(menuPanel);
			return 1;
		}
		else if(command.startsWith("sells "))
		{
			if(command.equals("sells ?"))
			{
				ChatScreen.app.panels.removeElement(menuPanel);
				ChatScreen.app.sellHandler = null;
				return 1;
			}
			char action = command.charAt(command.length() - 1);
			int sp = command.lastIndexOf(' ');
			int id = Integer.parseInt(command.substring(6, sp));

			if(action == 'a')
			{
				// a negative count means the whole stack
				setSellCount(id, -1);
			}
			else if(action == 'n')
			{
				ChatScreen.messages.addElement("<input(num)(x:\u001bselln " + id + " )>请输入数量：");
			}
			else if(action == 'x')
			{
				setSellCount(id, 0);
			}
			else if(action == 'o')
			{
				confirmSale();
			}
			return 1;
		}
		else if(command.startsWith("selln "))
		{
			int sp = command.lastIndexOf(' ');
			int id = Integer.parseInt(command.substring(6, sp));
			int count = Integer.parseInt(command.substring(sp + 1));
			setSellCount(id, count);
			return 1;
		}
		else if(command.startsWith("sell"))
		{
			return 1;
		}
		return 0;
	}

	public final void setupSellMenu(String info)
	{
		int optionsEnd = info.indexOf(">");
		for(int i = 5; i > 0 && i < optionsEnd; i = info.indexOf(")", i) + 1)
		{
			if(info.startsWith("(x:", i))
			{
				commandPrefix = info.substring(i + 3, info.indexOf(')', i));
			}
		}
		
		String menu = "<menu(x:\u001bsells )(c:[ a]卖出全部|[ n]卖出若干|[ x]取消卖出|[ o]结束选择)>" + info.substring(optionsEnd + 1);
		menuPanel = ChatScreen.app.createMenuPanel(menu, true);
		int count = menuPanel.items.size() - menuPanel.pinnedCount;
		this.itemIds = new int[count];
		this.sellCounts = new int[count];
		MenuLine item = null;
		int labelStart;
		for(int i = 0; i < count; i++)
		{
			item = (MenuLine)menuPanel.items.elementAt(menuPanel.pinnedCount + i);
			labelStart = item.text.indexOf('.') + 1;
			item.text = item.text.substring(0, labelStart) + "\t\u000144\t" + item.text.substring(labelStart) + "\u0018z";
			item.textWidth += 16;
			this.itemIds[i] = Integer.parseInt(item.command);
		}
		if(commandPrefix == null)
			commandPrefix = "sell ";
	}

	private void setSellCount(int itemId, int amount)
	{
		for(int i = 0; i < itemIds.length; i++)
		{
			if(itemId == this.itemIds[i])
			{
				this.sellCounts[i] = amount;
				MenuLine item = (MenuLine)menuPanel.items.elementAt(menuPanel.pinnedCount + i);
				StringBuffer sb = new StringBuffer(item.text);
				sb.setCharAt(item.text.indexOf('.') + 3, amount == 0 ? '5' : '3');
				item.text = sb.toString();
				break;
			}
		}
		if(!ChatScreen.app.panels.contains(menuPanel))
			ChatScreen.app.panels.addElement(menuPanel);
	}
	
	private void confirmSale()
	{
		StringBuffer sb = new StringBuffer("<pmg(c:[\u001bsellsure]确定|[\u001bsellback]返回)>您要卖出以下物品:\u001a");
		MultiME.out.println("sb begin length -->" + sb.length());
		MultiME.out.println();
		StringBuffer command = new StringBuffer(this.commandPrefix);
		MenuLine item;
		int linkStart;
		for(int i = 0; i < itemIds.length; i++)
		{
			if(sellCounts[i] == 0)
				continue;
			item = (MenuLine)menuPanel.items.elementAt(this.menuPanel.pinnedCount + i);
			linkStart = item.text.indexOf('\u0018');
			if(linkStart > 0)
				sb.append(item.text.substring(0, linkStart));
			else
				sb.append(item.text);
			sb.append(" ");
			if(sellCounts[i] < 0)
				sb.append("全部");
			else
				sb.append(sellCounts[i]);
			sb.append("\u001a");
			command.append(itemIds[i]).append(",").append(sellCounts[i]).append(";");
		}
		// nothing was appended to the initial text: no item selected
		if(sb.length() == 46)
		{
			sb.delete(0, sb.length());
			sb.append("<pmg(c:[\u001bsellback]确定|[\u001bsellback]返回)>您选择物品的数量为0,请重新选择");
		}
		ChatScreen.messages.addElement(sb.toString());
		command.deleteCharAt(command.length() - 1);
		sellSummary = command.toString();
	}
	
	public final byte handleItems(Vector items)
	{
		return 0;
	}
	
	public final void paint(Graphics g)
	{
	}

	public static void staticClinitSuperClone()
	{
		MultiME.classLoaded("bx");
	}

	public static void staticSuperCleaningRoutine()
	{
	}

}
