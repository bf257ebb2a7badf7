import java.util.Vector;
import javax.microedition.lcdui.Graphics;

// A character (stats, look, position, movement), and the static dialogs, messages, places, friends, quests and items.
public class Unit {
	// Packs: /7 characters (e0 table, e1 hair and e2 part sheets of the creator), /8 places, /9 items, /10 events;
	// the body sheets (e8/e10) and their part types (e9/e11) are in /18 with the objects.
	static final String CHAR_PACK = "/7", BODY_PACK = "/18";
	static final int statCount = 43;
	// Fame ranks (stat 26): lower bounds of the eight ranks, and the text of rank 0.
	static final int[] RANKS = {0, 100, 300, 600, 1000, 1600, 2400, 3500, 5000};
	static final int RANK_TEXT = 800;
	// Needs that drift with game time (one step every 10 game minutes) and their direction.
	static final int[] NEEDS = {13, 19, 22, 23};
	static final int[] NEED_STEP = {-1, 1, 1, 1};
	static final int countdownDefault = 112;

	// ---- a character ----
	// stats: 0 gender, 1 name text id, 3 body colour, 4..12 looks (6/7 top style/colour, 8/9 bottom style/colour),
	// 26 fame, 27 money, 34 friendship, 38 portrait icon, 41 duet track.
	int[] stats = new int[statCount];
	// props: 0 character id (-1 player), 2 action, 3 action step, 4 queued action, 5 AnimNode slot in GameCanvas.sprites,
	// 6 trade partner, 7 stored facing (-1 none), 13 script id, 15 palette, 16 saved anim, 17 reward item, 18 target object (-2 none), 20 script byte.
	byte[] props = new byte[21];
	byte[] traits = new byte[40];
	byte[] links;
	byte[] place;
	int[] position = new int[2];
	int[] target;
	boolean busy, moving, visible;
	int group = -1, direction;

	// ---- dialogs and messages ----
	static String dialogText;
	static Vector messageQueue = new Vector();
	static int stateFlags;
	static int pendingCount, repeatCount, maxVisible = 10, lastTalker = -1;
	static short[] pendingStrings = new short[4];
	static short lastStringId = -1;
	static long tipTimer, idleTime, needsTime = -1L;
	static String[] cachedLines, cachedNames, cachedTexts;
	static boolean briefingActive, returnToMap;
	static int indicator = -1;
	static long indicatorStart;

	// ---- places, people, progress ----
	static byte[] unlocked, routeData, routeCosts, placeRegion, travelTimes, placeOrder;
	static byte[] placeOpen = new byte[10];
	static byte[] tradeAvailable = new byte[6];
	static int[] tradeTarget = new int[2];
	static int[] friendList = new int[50];
	static byte[] outfitFlags = new byte[2];
	static short[][] characters, items;
	static byte[] eventData;
	static int activeEvent = -1, heldItem, rewardItem, rewardValue, goalIcon = -1, unitAdvance;
	static Unit currentTarget;
	static String goalText = "";
	// Saved as they are (save bytes 119..138, 139..224, 827..994, 995, 999, 1199).
	static byte[] inventoryIds = new byte[10], inventoryCounts = new byte[10], mapStates = new byte[168];
	static int[] baseValues = new int[statCount];
	static int progressValue, areaId;
	static String zone = "";

	// Character id (-1 the player) at a world position; restore reads the saved record of the character, keep marks it for saving.
	Unit(int id, int x, int y, boolean restore, boolean keep) {
		props[0] = (byte) id;
		props[7] = -1;
		props[18] = -2;
		position[0] = x;
		position[1] = y;
		short[] row = characters != null && id + 1 < characters.length && id >= -1 ? characters[id + 1] : null;
		for (int i = 0; row != null && i + 1 < row.length; i += 2) {
			if (row[i] >= 100) {
				props[row[i] - 100] = (byte) row[i + 1];
			} else {
				stats[row[i]] = row[i + 1];
			}
		}
		int slot = 0;
		if (id >= 0) {
			for (slot = 1; slot < GameCanvas.sprites.length - 1 && GameCanvas.sprites[slot] != null; slot++) {
			}
			if (keep) {
				place = new byte[]{(byte) id, 0};
			}
		} else if (Archive.continueGame && GameCanvas.dataBuffer != null) {
			byte[] d = GameCanvas.dataBuffer;
			for (int i = 0; i < statCount; i++) {
				stats[i] = d[2 + i];
			}
			stats[1] = stats[0] == 1 ? 381 : 366;
			position[0] = GameCanvas.readInt(d, 46);
			position[1] = GameCanvas.readInt(d, 50);
			stats[27] = GameCanvas.readInt(d, 54);
			stats[26] = GameCanvas.readInt(d, 58);
			System.arraycopy(d, 225, traits, 0, traits.length);
			StringBuffer name = new StringBuffer();
			for (int i = 0; i < 10 && d[1244 + i] != -127; i++) {
				name.append((char) (d[1244 + i] & 255));
			}
			GameCanvas.playerName = name.toString();
		}
		props[5] = (byte) slot;
		props[15] = (byte) stats[3];
		GameCanvas.sprites[slot] = new AnimNode(GameCanvas.bodySprites[stats[0] & 1], 0, 0, null);
		GameCanvas.sprites[slot].setSequence(0);
		if (restore) {
			restoreRecord(id + 1);
		}
		visible = id < 0;
	}

	// Copies the saved 80-byte record of actor index i (save bytes 1254..5253) into this character.
	void restoreRecord(int i) {
		byte[] d = GameCanvas.dataBuffer;
		for (int r = 0; d != null && r < 50; r++) {
			int o = 1254 + r * 80;
			if (d[o] == i) {
				links = new byte[]{d[o + 1], d[o + 2], d[o + 3]};
				for (int j = 0; j < statCount; j++) {
					stats[j] = j == 1 ? (d[o + 4 + j] & 255) + 366 : d[o + 4 + j];
				}
				byte slot = props[5];
				System.arraycopy(d, o + 47, props, 0, 21);
				props[5] = slot;
				place = new byte[]{d[o + 68], d[o + 69]};
				position[0] = GameCanvas.readInt(d, o + 70);
				position[1] = GameCanvas.readInt(d, o + 74);
				direction = d[o + 78];
				GameCanvas.sprites[slot & 255].flags = d[o + 79];
				return;
			}
		}
	}

	// Loads the body sheet of this character's gender from /18 entry (8 + 2 * gender) and its part types from the next
	// entry, the creator's part sheets (/7 e1 hair, e2 the other parts) when missing, and recolours the character:
	// its palette is base + body colour (stats[3]). The pack is left open.
	void setOutfit(int entry, int base, boolean recolour) {
		int g = (entry - 8) >> 1;
		GloftPSID.openPack(BODY_PACK);
		GameCanvas.loadSprite(entry, GameCanvas.bodySprites, g, true, true, -1, true, true);
		if (GameCanvas.partTypes == null) {
			GameCanvas.partTypes = new byte[2][];
			GameCanvas.partTypeCounts = new byte[2][];
		}
		GameCanvas.partTypes[g] = GloftPSID.readEntry(entry + 1);
		GameCanvas.partTypeCounts[g] = new byte[6];
		for (int i = 0; i < GameCanvas.partTypes[g].length; i++) {
			if (GameCanvas.partTypes[g][i] >= 0) {
				GameCanvas.partTypeCounts[g][GameCanvas.partTypes[g][i]]++;
			}
		}
		if (GameCanvas.spriteGrid == null) {
			Sprite[] parts = new Sprite[3];
			GloftPSID.openPack(CHAR_PACK);
			GameCanvas.loadSprite(1, parts, 1, true, true, -1, true, true);
			GameCanvas.loadSprite(2, parts, 2, true, true, -1, true, true);
			GameCanvas.spriteGrid = new Sprite[2][6];
			for (int k = 0; k < 12; k++) {
				GameCanvas.spriteGrid[k / 6][k % 6] = parts[k % 6 == 2 ? 1 : 2];
			}
		}
		AnimNode a = GameCanvas.sprites[props[5] & 255];
		if (a != null) {
			a.owner = GameCanvas.bodySprites[g];
		}
		if (recolour) {
			props[15] = (byte) (base + stats[3]);
			GameCanvas.bodySprites[g].palette = props[15];
		}
	}

	void setPosition(int x, int y) {
		position[0] = x;
		position[1] = y;
	}

	// Plays an action anim with a facing; the third value is the action step to start at.
	void setAction(int action, int flip, int step) {
		props[2] = (byte) action;
		props[3] = (byte) step;
		AnimNode a = GameCanvas.sprites[props[5] & 255];
		a.sequence = -1;
		a.setSequence(action);
		a.flags = flip;
	}

	void setStat(int i, int value) {
		stats[i] = value;
	}

	// Changes a stat, kept between 0 and its top limit.
	void addStat(int i, int delta) {
		int v = stats[i] + delta;
		int max = statLimit(i, 3);
		stats[i] = v < 0 ? 0 : v > max ? max : v;
	}

	// One step of free walking: plays the walk anim with its facing and moves unless the map blocks the new spot.
	void walk(int dx, int dy, int anim, int flip) {
		AnimNode a = GameCanvas.sprites[props[5] & 255];
		a.setSequence(anim);
		a.flags = flip;
		direction = anim;
		idleTime = 0L;
		target = null;
		int[] c = new int[2];
		Archive.toCell(position[0] + dx, position[1] + dy, c);
		moving = Archive.cellContent(c) == 0;
		if (moving) {
			position[0] += dx;
			position[1] += dy;
		}
	}

	// Needs drift with the game clock: one step of each need every 10 game minutes; the boost gauge recharges a step.
	void updateNeeds() {
		if (needsTime < 0L || Archive.gameTime < needsTime) {
			needsTime = Archive.gameTime;
		}
		while (Archive.gameTime - needsTime >= 10000L) {
			needsTime += 10000L;
			for (int i = 0; i < NEEDS.length; i++) {
				addStat(NEEDS[i], NEED_STEP[i]);
			}
			GameCanvas.countdown();
		}
	}

	// Back to the idle anim and the facing stored before a talk.
	void resetPose() {
		AnimNode a = GameCanvas.sprites[props[5] & 255];
		if (props[7] != -1) {
			a.flags = props[7];
			props[7] = -1;
		}
		a.setSequence(isFacingAway(a.sequence) ? 1 : 0);
		moving = false;
	}

	// ---- statics: characters ----

	// Facing away from the viewer: the back idle (1, 9 holding) and walk (6, 7) anims.
	static boolean isFacingAway(int anim) {
		return anim == 1 || anim == 6 || anim == 7 || anim == 9;
	}

	// Actor index of the character with an id, or -1.
	static int findByType(int id) {
		for (int i = 1; i < GameCanvas.actors.length; i++) {
			if (GameCanvas.actors[i] != null && GameCanvas.actors[i].props[0] == id) {
				return i;
			}
		}
		return -1;
	}

	static int slotForId(byte id) {
		return findByType(id);
	}

	// Portrait icon (a hudSprite frame) of the character with an id, -1 for none.
	static int resolvePortrait(byte id) {
		int i = id < 0 ? -1 : findByType(id);
		return i < 0 ? -1 : GameCanvas.actors[i].stats[38];
	}

	static int portraitOf(int i) {
		return GameCanvas.actors[i] == null ? 0 : GameCanvas.actors[i].stats[38];
	}

	static void drawUnitIcon(Graphics g, Unit u, int x, int y) {
		if (GameCanvas.hudSprite != null) {
			GameCanvas.hudSprite.paintFrame(g, u.stats[38], x, y, 0, 0, 0);
		}
	}

	// Top value of a stat; level 0..3 gives a quarter to all of it.
	static int statLimit(int stat, int level) {
		int max = stat == 26 || stat == 27 ? 9999999 : 100;
		return max * (level + 1) / 4;
	}

	static int rank(int score) {
		int r = 0;
		while (r < 7 && score >= RANKS[r + 1]) {
			r++;
		}
		return r;
	}

	static int rankTextId(int stat, int score) {
		return RANK_TEXT + rank(score);
	}

	// out = {rank low bound, next rank bound, rank}.
	static void rankBounds(int stat, int score, int[] out) {
		int r = rank(score);
		out[0] = RANKS[r];
		out[1] = RANKS[r + 1];
		out[2] = r;
	}

	// Conditions: 0..42 a stat of the character over 0, 50 a friend, 100.. a progress byte set.
	static boolean checkCondition(int id, Unit u, boolean any) {
		if (id < statCount) {
			return u.stats[id] > 0;
		}
		if (id == 50) {
			for (int i = 0; i < friendList.length; i++) {
				if (friendList[i] > 0 && GameCanvas.actors[friendList[i]] == u) {
					return true;
				}
			}
			return false;
		}
		return id >= 100 && Archive.progress != null && id - 100 < Archive.progress.length && Archive.progress[id - 100] != 0;
	}

	// Records clothing the player owns (GameCanvas.slotStates: 22 tops, then bottoms) and marks the outfit for reloading.
	static void applyOutfit(int top, int bottom, int colour) {
		if (top >= 0) {
			GameCanvas.slotStates[top] = (byte) colour;
		}
		if (bottom >= 0) {
			GameCanvas.slotStates[22 + bottom] = (byte) colour;
		}
		outfitFlags[GameCanvas.actors[0].stats[0] & 1] = 1;
	}

	// The player stands idle again, with the idle timer restarted.
	static void setIdle(boolean idle) {
		idleTime = 0L;
		if (idle && GameCanvas.sprites != null && GameCanvas.sprites[0] != null) {
			GameCanvas.sprites[0].setSequence(0);
		}
	}

	// false: makes the characters of the table (actor index = row) and gives every character its body sheet,
	// restoring saved state on a continued game; true: reloads an outfit marked by outfitFlags and closes the pack.
	static void loadPlayerSprites(boolean finish) {
		Unit[] lv = GameCanvas.actors;
		if (!finish) {
			boolean restore = Archive.continueGame && GameCanvas.dataBuffer != null;
			for (int i = 1; characters != null && i < characters.length && i < lv.length; i++) {
				if (lv[i] == null && characters[i] != null) {
					lv[i] = new Unit(i - 1, 0, 0, restore, true);
				}
			}
			if (restore) {
				byte[] d = GameCanvas.dataBuffer;
				for (int i = 0; i < 50; i++) {
					friendList[i] = d[777 + i];
				}
				System.arraycopy(d, 119, inventoryIds, 0, 10);
				System.arraycopy(d, 129, inventoryCounts, 0, 10);
				System.arraycopy(d, 827, mapStates, 0, 168);
				for (int i = 0; i < statCount; i++) {
					baseValues[i] = GameCanvas.readShort(d, 139 + (i << 1));
				}
				progressValue = GameCanvas.readInt(d, 995);
				areaId = GameCanvas.readShort(d, 1199);
			}
		} else if (lv[0] != null && outfitFlags[lv[0].stats[0] & 1] != 0) {
			lv[0].setOutfit(8 + (lv[0].stats[0] & 1) * 2, 0, true);
			outfitFlags[lv[0].stats[0] & 1] = 0;
		}
		for (int i = 0; i < lv.length; i++) {
			if (lv[i] != null && GameCanvas.sprites[lv[i].props[5] & 255] != null) {
				GameCanvas.sprites[lv[i].props[5] & 255].owner = GameCanvas.bodySprites[lv[i].stats[0] & 1];
			}
		}
		if (finish) {
			GloftPSID.closePack();
		}
	}

	// Steps every character that has a walk target (Archive moves it), except those in a talk.
	static void updateAll() {
		for (int i = 0; i < GameCanvas.actors.length; i++) {
			Unit u = GameCanvas.actors[i];
			if (u != null && u.target != null && (i == 0 || !u.busy)) {
				u.moving = !Archive.stepUnit(u);
			}
		}
	}

	// ---- statics: talks, quests, events ----

	// Starts a talk with actor index i: it stops, turns to the player and becomes a friend.
	static void startTalk(int i) {
		Unit u = GameCanvas.actors[i];
		currentTarget = u;
		u.busy = true;
		u.target = null;
		returnToMap = false;
		Archive.currentCharacter = i;
		Archive.alignUnits(GameCanvas.actors[0], u, true);
		if (lastTalker != i) {
			repeatCount = 0;
		}
		int k = 0;
		while (k < friendList.length && friendList[k] >= 1 && friendList[k] != i) {
			k++;
		}
		if (k < friendList.length && friendList[k] < 1) {
			friendList[k] = i;
		}
	}

	// Ends a talk: the character is free again and a finished event is cleared.
	static void finishTalk(Unit u) {
		u.busy = false;
		currentTarget = null;
		activeEvent = -1;
		pendingCount = 0;
	}

	// Event records in eventData: [0] action key, [1] character key (255 = any), [2..3] text id (LE, 0 none), [4] record length, [5] anim,
	// [6] duration, [7] delay, [8] effect and reward, [9] unused, [10..] cost data. Returns the record offset and
	// queues its text in pendingStrings; -1 when no record has these keys.
	static int findEvent(int action, int character) {
		for (int o = 0; eventData != null && o + 10 <= eventData.length; o += eventData[o + 4] & 255) {
			int actionKey = eventData[o] & 255, characterKey = eventData[o + 1] & 255;
			if ((actionKey == 255 || actionKey == action) && (characterKey == 255 || characterKey == character)) {
				short text = (short) ((eventData[o + 2] & 255) | (eventData[o + 3] & 255) << 8);
				activeEvent = o;
				if (text != 0) {
					pendingStrings[0] = text;
					pendingCount = 1;
				}
				return o;
			}
			if ((eventData[o + 4] & 255) == 0) {
				break;
			}
		}
		return -1;
	}

	// Whether an action kind has a cooldown (its cooldown minutes, Archive column 4, above 0).
	static boolean hasCooldown(int kind) {
		return kind >= 0 && kind < Archive.kinds.length && Archive.getActionValue(kind, 4) > 0;
	}

	// Item table rows: [0] name text id, [1] flags (bit 0: not in the item list), [2] type (text 409 + type), [3] icon.
	static int getItemInfo(int item, int field) {
		return items != null && item >= 0 && item < items.length && items[item] != null && field < items[item].length ? items[item][field] : -1;
	}

	// Type of the item drawn with an icon, -1 when no item has it.
	static int itemType(int icon) {
		for (int i = 0; items != null && i < items.length; i++) {
			if (items[i] != null && items[i][3] == icon) {
				return items[i][2];
			}
		}
		return -1;
	}

	// ---- statics: setup ----

	// Clears the talk, message and place state of a new or loaded game and reads the places (/8) and routes (/30).
	static void resetAll() {
		dialogText = null;
		currentTarget = null;
		messageQueue.removeAllElements();
		pendingCount = repeatCount = heldItem = rewardItem = rewardValue = 0;
		lastTalker = indicator = -1;
		lastStringId = -1;
		idleTime = 0L;
		needsTime = -1L;
		returnToMap = briefingActive = false;
		placeRegion = routeData;
		travelTimes = routeCosts;
		GloftPSID.openPack("/8");
		placeOpen = GloftPSID.readByteArray(0);
		placeOrder = GloftPSID.readByteArray(1);
		byte[] trade = GloftPSID.readByteArray(2);
		GloftPSID.closePack();
		if (!Archive.continueGame) {
			tradeAvailable = trade;
		}
	}

	// Reads the character table (/7 e0) and the events (/10 e0).
	static void initQuests() {
		GloftPSID.openPack(CHAR_PACK);
		characters = GloftPSID.readShortArrays(0);
		GloftPSID.openPack("/10");
		eventData = GloftPSID.readEntry(0);
		GloftPSID.closePack();
		activeEvent = -1;
	}

	static void initItems() {
		GloftPSID.openPack("/9");
		items = GloftPSID.readShortArrays(0);
		GloftPSID.closePack();
		heldItem = 0;
		goalIcon = -1;
	}

	// Empties the message queue; leaves /18 open for the body sheets that the next loading step reads.
	static void initMessages() {
		messageQueue.removeAllElements();
		cachedLines = cachedNames = cachedTexts = null;
		tipTimer = 0L;
		GloftPSID.openPack(BODY_PACK);
	}

	// ---- statics: dialogs and messages ----

	static void showQuestion(int textId) {
		dialogText = GloftPSID.getText(textId);
	}

	static void askQuestion(String text) {
		dialogText = text;
	}

	// Queues a message; a first character '!', '%' or '$' marks a letter or gift shown in the gift scene.
	static void showText(String text) {
		messageQueue.addElement(text);
	}

	static void showMessage(int textId) {
		showText(GloftPSID.getText(textId));
	}

	// A scripted line with a portrait in GameCanvas's dialog queue; an empty text clears the messages.
	static void showDialog(String text, int portrait, boolean wide) {
		if (text.length() == 0) {
			messageQueue.removeAllElements();
			dialogText = null;
			return;
		}
		GameCanvas.queueMessage(text, wide ? 102 : 151, portrait, true);
	}

	static boolean isMarked(String s) {
		char c = s.length() > 0 ? s.charAt(0) : ' ';
		return c == '!' || c == '%' || c == '$';
	}

	// Draws the first queued message in a box above the soft key bar; true when none is left or it was confirmed.
	// Outside free play (travel map) a confirm also removes it. GameCanvas's own message goes first (false meanwhile).
	static boolean paintMessage(Graphics g) {
		if (GameCanvas.messageBlocking) {
			// GameCanvas's own message (a queued line or the popup) shows first; mode 15 waits for it.
			GameCanvas.drawDialog(g);
			GameCanvas.drawMessage(g);
			return false;
		}
		if (messageQueue.size() == 0) {
			return true;
		}
		String s = (String) messageQueue.elementAt(0);
		String text = wrapText(isMarked(s) ? s.substring(1) : s, 280);
		int lines = 1;
		for (int i = text.indexOf('\n'); i >= 0; i = text.indexOf('\n', i + 1)) {
			lines++;
		}
		int h = lines * Sprite.textHeight + 12;
		int y = 216 - h;
		g.setClip(0, 0, 320, 240);
		drawBox(g, 10, y, 300, h, 0x2043a5, 0xffffff, 0);
		GameCanvas.textFont.drawPage(g, text, 160, y + 6, 17, 0);
		if (!GameCanvas.firePressed) {
			return false;
		}
		if (GameCanvas.state == 15) {
			messageQueue.removeElementAt(0);
		}
		return true;
	}

	// After a message: the next marked message opens the gift scene (19), another message mode 15.
	static void processMessages(Graphics g, boolean fromPlay) {
		if (messageQueue.size() > 0) {
			GameCanvas.nextMode = isMarked((String) messageQueue.elementAt(0)) ? 19 : 15;
		} else if (fromPlay && returnToMap) {
			returnToMap = false;
		}
	}

	// The name of the character in front of the player, in a small box at y.
	static void paintTip(Graphics g, int y, boolean freePlay) {
		tipTimer += GameCanvas.frameDelta;
		Unit u = GameCanvas.actors[Archive.currentCharacter];
		String name = GloftPSID.getText(u.stats[1]);
		if (name == null || freePlay && tipTimer < 300L) {
			return;
		}
		GameCanvas.textFont.measure(name);
		int w = Sprite.textWidth + 16;
		g.setClip(0, 0, 320, 240);
		drawBox(g, 160 - (w >> 1), y, w, Sprite.textHeight + 6, 0x18327b, 0xffffff, 0);
		GameCanvas.textFont.drawString(g, name, 160, y + 3, 17, 0);
	}

	// While hints are on (key 0, 4 s), the names of the characters of this place above their heads.
	static void paintHints(Graphics g) {
		if (GameCanvas.hintUntil <= GameCanvas.frameTime) {
			return;
		}
		int[] p = new int[2];
		g.setClip(0, 24, 320, 195);
		for (int i = 1; i < GameCanvas.actors.length; i++) {
			Unit u = GameCanvas.actors[i];
			String name;
			if (u != null && u.visible && (name = GloftPSID.getText(u.stats[1])) != null) {
				Archive.worldToScreen(u.position[0], u.position[1], p);
				GameCanvas.textFont.drawString(g, name, p[0] - Archive.viewX, p[1] - Archive.viewY + 24 - 40, 33, 0);
			}
		}
	}

	// Switches an effect anim (76 event, 108 song, 112 countdown; others from scripts) on the player's extra anim node.
	static void setIndicator(boolean on, int id) {
		if (!on) {
			if (indicator == id) {
				indicator = -1;
				if (GameCanvas.extraAnims != null) {
					GameCanvas.extraAnims[0] = null;
				}
			}
			return;
		}
		indicator = id;
		indicatorStart = System.currentTimeMillis();
		if (GameCanvas.extraAnims != null && GameCanvas.sprites[0] != null) {
			// Callers switch it on every frame; the node is kept so that the anim runs on.
			if (GameCanvas.extraAnims[0] == null) {
				GameCanvas.extraAnims[0] = new AnimNode(GameCanvas.sprites[0].owner, 0, 0, GameCanvas.sprites[0]);
			}
			GameCanvas.extraAnims[0].setSequence(id);
		}
	}

	// Breaks text into lines (joined by '\n') no wider than width in the text font; existing line breaks are kept.
	static String wrapText(String text, int width) {
		StringBuffer out = new StringBuffer(text.length() + 8);
		int lineStart = 0;
		int lastSpace = -1;
		for (int i = 0; i <= text.length(); i++) {
			char c = i < text.length() ? text.charAt(i) : '\n';
			if (c == '\n') {
				out.append(text.substring(lineStart, i));
				if (i < text.length()) {
					out.append('\n');
				}
				lineStart = i + 1;
				lastSpace = -1;
			} else if (textWidth(text.substring(lineStart, i + 1)) > width) {
				int cut = lastSpace > lineStart ? lastSpace : (i > lineStart ? i : i + 1);
				out.append(text.substring(lineStart, cut)).append('\n');
				lineStart = cut < text.length() && text.charAt(cut) == ' ' ? cut + 1 : cut;
				lastSpace = -1;
				i = lineStart - 1;
			} else if (c == ' ') {
				lastSpace = i;
			}
		}
		return out.toString();
	}

	static int textWidth(String s) {
		if (GameCanvas.textFont == null) {
			return Sprite.FONT.stringWidth(s);
		}
		GameCanvas.textFont.measure(s);
		return Sprite.textWidth;
	}

	// A box: fill, a border inside its edge and a shadow line under and right of it.
	static void drawBox(Graphics g, int x, int y, int w, int h, int fill, int border, int shadow) {
		g.setColor(fill);
		g.fillRect(x, y, w, h);
		g.setColor(border);
		g.drawRect(x, y, w - 1, h - 1);
		g.setColor(shadow);
		g.drawLine(x + 1, y + h, x + w, y + h);
		g.drawLine(x + w, y + 1, x + w, y + h);
	}
}
