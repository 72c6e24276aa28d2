/*
 * Turns one comma-separated battle action line into public fields; parse starts reading at index 7
 * and uses ChatScreen's shared tokenizer, so no other tokenizing may run between its nextToken
 * calls.
 */
package unnamed;

/**
 * One queued battle action: "<r>act DELAY,TYPE,ACTOR,TARGET,ANIMATION,TEXT,ICON,PAYLOAD".
 */
public final class BattleAction
{

	public int startTick;

	/** '0' to '9'. */
	public char actionType;

	public int actorId;

	public int targetId;

	public String animation;

	public String text;

	public String icon;

	public String payload;

	public void parse(String line, int tick)
	{
		ChatScreen.app.setTokens(line, 7, ",");
		// The delay field is relative, so startTick is absolute: delay 3 read at tick 50 gives
		// startTick 53.
		startTick = tick + Integer.parseInt(ChatScreen.app.nextToken());
		actionType = ChatScreen.app.nextToken().charAt(0);
		actorId = Integer.parseInt(ChatScreen.app.nextToken());
		targetId = Integer.parseInt(ChatScreen.app.nextToken());
		animation = field();
		text = field();
		icon = field();
		payload = field();
	}

	/** The next field, null when empty. */
	private static String field()
	{
		String s = ChatScreen.app.nextToken();
		return s == null || s.length() == 0 ? null : s;
	}

}
