import java.util.Hashtable;

public final class RoomSlots {
	public static final Integer DEFAULT_LIMIT = new Integer(15);
	
	// slot state ids
	public static final int STATE_NOT_READY = 0;
	public static final int STATE_READY = 1;	
	public static final int STATE_IN_GAME = 2;
	public static final int STATE_KICKED = 3;
	
	public String[] usernames;
	public int[] slotSkills;
	public int[] slotStates;
	public int slotCount;
	public int currentSlot;
	public int roomState = 1;
	public String playerName;
	private GameClient context;
	
	public RoomSlots(Request request, GameClient context) {
		playerName = (String) request.get(Globals.KEY_PLAYER_NAME);
		this.context = context;
		// the slot limit is read but not used
		((Integer) request.get(Globals.KEY_SLOT_LIMIT)).intValue();
		slotCount = ((Integer) request.get(Globals.KEY_SLOT_COUNT)).intValue();
		
		usernames = new String[slotCount+1];
		slotStates = new int[slotCount+1];
		slotSkills = new int[slotCount+1];
		// get the current player's slot on creation
		currentSlot = ((Integer) request.get(Globals.KEY_CURRENT_SLOT)).intValue();
		
		// slot data comes in groups of four: id, username, state, skill
		String[] slotData = (String[]) request.get(Globals.KEY_SLOT_DATA);
		for (int i = 0; i < slotData.length; i += 4) {
			setSlot(
			  Integer.valueOf(slotData[i]).intValue(),
			  slotData[i+1],
			  Integer.valueOf(slotData[i+2]).intValue(),
			  Integer.valueOf(slotData[i+3]).intValue());
		}
		
		// make sure the poll frequency reverts to its default
		Globals.pollFreq = Globals.defaultPollFreq;
	}
	
	public void setSlot(int id, String username, int slotState, int skill) {
		if (id < 0) return;
		if (id >= usernames.length) {
			String[] temp = new String[id+1];
			System.arraycopy(usernames, 0, temp, 0, usernames.length);
			usernames = temp;
			int[] slotStateTemp = new int[id+1];
			System.arraycopy(slotStates, 0, slotStateTemp, 0, slotStates.length);
			slotStates = slotStateTemp;
			int[] slotSkillsTemp = new int[id+1];
			System.arraycopy(slotSkills, 0, slotSkillsTemp, 0, slotSkills.length);
			slotSkills = slotSkillsTemp;
		}
		
		usernames[id] = username;
		slotStates[id] = slotState;
		slotSkills[id] = skill;
	}
	
	public String getUsername(int slotId) {
		// slot id could be larger than the number of slots
		if (slotId >= 0 && slotId < slotStates.length) {
			return usernames[slotId];
		}
		
		return null;
	}
	
	public int nextSlot() {
		return findNextSlot(currentSlot);
	}
	
	public int findNextSlot(int slot) {
		int nextSlot = slot;
		
		while (true) {
			nextSlot++;
			if (nextSlot >= slotStates.length) nextSlot = 1;
			if (nextSlot == slot) return -1;
			
			if (slotStates[nextSlot] != STATE_NOT_READY &&
				slotStates[nextSlot] != STATE_KICKED)
				return nextSlot;
		}
	}
	
	public int findFirstReady() {
		for (int i = 1; i < slotStates.length; ++i) {
			if (slotStates[i] == STATE_READY)
				return i;
		}
		
		return -1;
	}
	
	public void handleMessage(int code, Hashtable table) {
		switch (code) {
			case 5:
			  setSlot(
				((Integer) table.get("ActorNr")).intValue(),
				(String) table.get("Username"), 1, 
				((Integer) table.get("Skill")).intValue());
			break;
						
			case 0:
			{
				int actorNr = ((Integer) table.get("ActorNr")).intValue();
				if (actorNr >= 0 && actorNr < slotStates.length) {
				  slotStates[actorNr] = STATE_READY;
				}
			}
			break;

			case 1:
			{
				int actorNr = ((Integer) table.get("ActorNr")).intValue();
				if (actorNr >= 0 && actorNr < slotStates.length) {
				  slotStates[actorNr] = STATE_IN_GAME;
				}
			}
			break;
			
			case 2:
			{
				int actorNr = ((Integer) table.get("ActorNr")).intValue();
				if (actorNr >= 0 && actorNr < slotStates.length) {
				  slotStates[actorNr] = STATE_KICKED;
				}
			}
			break;

			case 3:
				roomState = 3;
			break;

			case 4:
				roomState = 2;
			break;
			
			case 53:
			{
				// poll settings; negative values are ignored
				int freq = ((Integer) table.get("PollFreq")).intValue();
				if (freq >= 0) Globals.defaultPollFreq = freq;
				
				int pollIdle = ((Integer) table.get("PollIdle")).intValue();
				if (pollIdle >= 0) Globals.pollIdle = pollIdle;
				
				int pollMult = ((Integer) table.get("PollMult")).intValue();
				if (pollMult >= 0) Globals.pollMult = pollMult;
			}
			break;
		}
	}
	
	public void sendCode30() {
		Request request = new Request(context.routerUrl, context.sessionToken, (byte) 30);
		request.put(Globals.KEY_PLAYER_NAME, playerName);
		Globals.requestQueue.addElement(request);
	}

	public void sendCode27() {
		Request request = new Request(context.routerUrl, context.sessionToken, (byte) 27);
		request.put(Globals.KEY_PLAYER_NAME, playerName);
		Globals.requestQueue.addElement(request);
	}
	
	public void sendCode31() {
		Request request = new Request(context.routerUrl, context.sessionToken, (byte) 31);
		request.put(Globals.KEY_PLAYER_NAME, playerName);
		Globals.requestQueue.addElement(request);
	}
	
	public void sendCode29(Object data) {
		Request request = new Request(context.routerUrl, context.sessionToken, (byte) 29);
		request.put(Globals.KEY_PLAYER_NAME, playerName);
		request.put(Globals.KEY_DATA, data);
		Globals.requestQueue.addElement(request);
	}
}
