/*
 * Keeps a lobby's slot table (username, state and skill per slot id), filled first from a
 * Request's responses and then changed by numbered server messages through handleMessage. Slot ids
 * index three parallel arrays directly, and setSlot grows all three together, so they always share
 * one length. findNextSlot and getHostActorNr scan from id 1, so index 0 is never picked as
 * opponent or host. ready, leave, end and send only build a Request tagged with the player name
 * and add it to Globals.requestQueue. Building an instance and message 53 also change the shared
 * poll settings in Globals.
 */
import java.util.Hashtable;

public final class RoomSlots {
	public static final Integer DEFAULT_LIMIT = new Integer(15);
	
	// slot state ids
	public static final int STATE_NOT_READY = 0;
	public static final int STATE_READY = 1;	
	public static final int STATE_IN_GAME = 2;
	public static final int STATE_KICKED = 3;
	
	/**
	 * Parallel to slotSkills and slotStates; a null entry is a slot that was never set.
	 */
	public String[] usernames;
	public int[] slotSkills;
	public int[] slotStates;
	public int slotCount;
	public int currentSlot;
	/**
	 * Starts at 1; messages 3 and 4 set it to 3 and 2.
	 */
	public int roomState = 1;
	public String playerName;
	private GameClient context;
	
	public RoomSlots(Request request, GameClient context) {
		playerName = (String) request.getResponse(Globals.PLAYER_NAME_KEY);
		this.context = context;
		// the slot limit is read but not used
		((Integer) request.getResponse(Globals.LIVES_KEY)).intValue();
		slotCount = ((Integer) request.getResponse(Globals.LEVEL_KEY)).intValue();
		
		// Sized slotCount+1 so ids 1..slotCount can index directly; for example, slotCount 4 gives
		// length 5.
		usernames = new String[slotCount+1];
		slotStates = new int[slotCount+1];
		slotSkills = new int[slotCount+1];
		// get the current player's slot on creation
		currentSlot = ((Integer) request.getResponse(Globals.PLAYER_KEY)).intValue();
		
		// slot data comes in groups of four: id, username, state, skill
		String[] slotData = (String[]) request.getResponse(Globals.VALUES_KEY);
		// A trailing group with fewer than four strings throws ArrayIndexOutOfBoundsException, and
		// a non-numeric id, state or skill throws NumberFormatException.
		for (int i = 0; i < slotData.length; i += 4) {
			setSlot(
			  Integer.valueOf(slotData[i]).intValue(),
			  slotData[i+1],
			  Integer.valueOf(slotData[i+2]).intValue(),
			  Integer.valueOf(slotData[i+3]).intValue());
		}
		
		// make sure the poll frequency reverts to its default
		Globals.timeout = Globals.normalTimeout;
	}
	
	/**
	 * Negative ids are ignored. An id past the end grows all three arrays to id+1 and keeps the
	 * old entries. For example, at length 5, id 7 gives length 8, and ids 5 and 6 are left null
	 * with state 0 (STATE_NOT_READY).
	 */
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
	
	public String getUserName(int slotId) {
		// slot id could be larger than the number of slots
		if (slotId >= 0 && slotId < slotStates.length) {
			return usernames[slotId];
		}
		
		return null;
	}
	
	public int getOpponentActorNr() {
		return findNextSlot(currentSlot);
	}
	
	/**
	 * Walks upward from slot, wrapping to 1, and returns the first slot that is ready or in game,
	 * or -1 after a full circle. For example, with states [_,1,0,2] and slot 1, slot 2 is skipped
	 * and 3 is returned.
	 */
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
	
	/**
	 * Returns the lowest id in STATE_READY; an in-game slot does not count.
	 */
	public int getHostActorNr() {
		for (int i = 1; i < slotStates.length; ++i) {
			if (slotStates[i] == STATE_READY)
				return i;
		}
		
		return -1;
	}
	
	/**
	 * Code 5 adds or replaces a slot, growing the arrays if needed; codes 0 to 2 only change the
	 * state of an existing slot and ignore out-of-range ids; unknown codes do nothing. A missing
	 * key makes intValue throw NullPointerException.
	 */
	public void handleMessage(int code, Hashtable table) {
		switch (code) {
			case 5:
			  // The literal 1 matches STATE_READY, so a joining player starts as ready.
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
				// Zero is accepted; only values below zero leave the old setting.
				if (freq >= 0) Globals.normalTimeout = freq;
				
				int pollIdle = ((Integer) table.get("PollIdle")).intValue();
				if (pollIdle >= 0) Globals.backoffThreshold = pollIdle;
				
				int pollMult = ((Integer) table.get("PollMult")).intValue();
				if (pollMult >= 0) Globals.maxBackoff = pollMult;
			}
			break;
		}
	}
	
	public void ready() {
		Request request = new Request(context.routerUrl, context.sessionToken, (byte) 30);
		request.set(Globals.PLAYER_NAME_KEY, playerName);
		Globals.requestQueue.addElement(request);
	}

	public void leave() {
		Request request = new Request(context.routerUrl, context.sessionToken, (byte) 27);
		request.set(Globals.PLAYER_NAME_KEY, playerName);
		Globals.requestQueue.addElement(request);
	}
	
	public void end() {
		Request request = new Request(context.routerUrl, context.sessionToken, (byte) 31);
		request.set(Globals.PLAYER_NAME_KEY, playerName);
		Globals.requestQueue.addElement(request);
	}
	
	public void send(Object data) {
		// Op code 29 carries the payload under TIME_KEY, unlike the other three requests.
		Request request = new Request(context.routerUrl, context.sessionToken, (byte) 29);
		request.set(Globals.PLAYER_NAME_KEY, playerName);
		request.set(Globals.TIME_KEY, data);
		Globals.requestQueue.addElement(request);
	}
}
