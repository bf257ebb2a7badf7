import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// The static world: clock, progress, map and objects, camera, HUD, place and character menus, actions and events.
public class Archive {
	// Packs: /16 the map, /17 tile types, /18 objects (e6 the starting progress), /19 actions, /20 menus, /22 object sprite.
	static final int TILE = 16;
	// Object kinds (record column 0).
	static final short DOOR = 170, PLACE = 171, PERSON = 172, PROP = 173, POINT = 174, TRIGGER = 175;

	// Clock: game time in ms, one game minute is 1000 (a day 1440000); timeSpeed is in percent.
	static long gameTime = 540000L;
	static int timeSpeed = 100;
	static long sleepUntil;
	static int currentMusic = -1;
	static boolean demoMode, continueGame, running, dirty, freshStart, darkScreen;
	static boolean questsEnabled = true, variantsEnabled, slotsLocked, touchDown;
	static int dialogStep, transitionStep, hudLocation = -1, menuScroll, forcedCamera = -1, eventValue;
	static int spawnCell = -1, focusActorIndex = -1, touchIndex = -1, scrollY, cursorX, cursorY;
	static int[] cachedPath;

	// Progress bytes (24/25 trade place and partner, 26, 28 timer, 30, 31 travel lock, 19..22 an int).
	static byte[] progress;
	// Result scene: up to four shown stat changes, and the old/new value of every stat.
	static short[][] slots = new short[4][];
	static int[] valueBuffer;

	// Map: tile types, blocking and colours per type, the map buffer.
	static byte[][] tiles;
	static byte[] blocking;
	static int[] tileColors;
	static int mapCols, mapRows, originX, originY, mapWidth, mapHeight;
	static Image mapBuffer;
	static Graphics mapGraphics;
	static boolean mapDirty = true;
	static int bufferX = -1, bufferY = -1, mapLocation = -1, playerLocation = -1;
	static Sprite objectSprite;

	// Objects of the current location: [0] kind, [1] key, [2],[3] map pixel, [4] location (-1 all), [5] destination or unit.
	static short[][] allObjects;
	static short[][] objects;
	static int objectCount;
	static AnimNode[] objectAnims;

	// Camera: top left of the view in map pixels.
	static int viewX, viewY;
	static int currentCharacter = -1, targetPlace = -1, targetObject = -1;

	// Menus and actions: actions[id] = {text, icon, 0, 0, 0, kind}; kinds[k] = {k, state it opens once paid (19 restyle) or 0, minutes, 0, cooldown, cost offset}.
	static byte[] menuData;
	static short[][] actions, kinds;
	static byte[][] placeMenus;
	static int[] actionIds = new int[16];
	static int[] actionCosts;
	static byte[] costTable;
	static long[] lastActionTime;

	// Events: the running event's keys, length and delay, state.
	static int eventAction, eventCharacter, eventDelay, eventDuration;
	static byte[] eventFlags = new byte[16];
	static boolean arrived, animDone;
	static int sceneTime;

	// ---- clock ----

	static String formatTime(long seconds, boolean clock) {
		StringBuffer sb = new StringBuffer();
		if (clock) {
			long m = seconds / 60L % 1440L;
			appendTwoDigits(sb, (int) (m / 60L)).append(':');
			return appendTwoDigits(sb, (int) (m % 60L)).toString();
		}
		sb.append(seconds / 3600L).append(':');
		appendTwoDigits(sb, (int) (seconds / 60L % 60L)).append(':');
		return appendTwoDigits(sb, (int) (seconds % 60L)).toString();
	}

	private static StringBuffer appendTwoDigits(StringBuffer sb, int v) {
		if (v < 10) {
			sb.append('0');
		}
		return sb.append(v);
	}

	static String formatCost(int value) {
		String s = String.valueOf(value < 0 ? -value : value);
		StringBuffer sb = new StringBuffer(value < 0 ? "-$" : "$");
		for (int i = 0; i < s.length(); i++) {
			if (i > 0 && (s.length() - i) % 3 == 0) {
				sb.append(',');
			}
			sb.append(s.charAt(i));
		}
		return sb.toString();
	}

	// Map variants of the region map by hour: A morning, C evening, B night, else day.
	static int hour() {
		return (int) (gameTime / 60000L % 24L);
	}

	static boolean isMorning() {
		return hour() >= 6 && hour() < 11;
	}

	static boolean isNight() {
		return hour() >= 20 || hour() < 6;
	}

	static boolean isEvening() {
		return hour() >= 17 && hour() < 20;
	}

	static void updateSleep() {
		GameCanvas.dirtyFlags |= 2;
		if (gameTime >= sleepUntil) {
			timeSpeed = 100;
			GameCanvas.nextMode = 0;
			refreshHud(true, true);
		}
	}

	// ---- progress and result slots ----

	// Sets result slot i to a change of stat by value and applies it to the player; refresh first copies all stats.
	static void initSlot(int i, int stat, int value, boolean refresh) {
		Unit p = GameCanvas.actors[0];
		if (valueBuffer == null) {
			valueBuffer = new int[p.stats.length << 1];
		}
		if (refresh) {
			for (int k = 0; k < p.stats.length; k++) {
				valueBuffer[k << 1] = valueBuffer[(k << 1) + 1] = p.stats[k];
			}
		}
		slots[i] = new short[]{(short) stat, (short) value};
		p.addStat(stat, value);
		valueBuffer[(stat << 1) + 1] = p.stats[stat];
		sceneTime = 0;
	}

	static void reset() {
		currentCharacter = targetPlace = targetObject = -1;
		menuScroll = 0;
		darkScreen = false;
		mapDirty = true;
	}

	// ---- map ----

	// true: loads the tables, the tile types and the map of the current location; false: drops the map.
	static void loadMap(boolean load) {
		if (!load) {
			tiles = null;
			mapLocation = -1;
			mapDirty = true;
			return;
		}
		if (menuData == null) {
			GloftPSID.openPack("/17");
			blocking = GloftPSID.readByteArray(0);
			tileColors = GloftPSID.readIntArray(1);
			GloftPSID.openPack("/19");
			actions = GloftPSID.readShortArrays(0);
			kinds = GloftPSID.readShortArrays(1);
			placeMenus = GloftPSID.readByteArrays(2);
			costTable = GloftPSID.readEntry(3);
			GloftPSID.openPack("/20");
			menuData = GloftPSID.readEntry(0);
			GloftPSID.openPack("/22");
			objectSprite = loadSprite(0);
			GloftPSID.closePack();
			actionCosts = new int[kinds.length];
			for (int k = 0; k < kinds.length; k++) {
				actionCosts[k] = kinds[k][5];
			}
			lastActionTime = new long[kinds.length];
		}
		int loc = GameCanvas.currentPlace;
		if (tiles == null || mapLocation != loc) {
			GloftPSID.openPack("/16");
			byte[][] map = GloftPSID.readByteArrays(0);
			GloftPSID.closePack();
			mapCols = map[0][0];
			mapRows = map[0][1];
			originX = map[0][2] * TILE;
			originY = map[0][3] * TILE;
			tiles = new byte[mapRows][];
			System.arraycopy(map, 1, tiles, 0, mapRows);
			mapLocation = loc;
			mapDirty = true;
		}
	}

	// Clears the drawn view so the next paint redraws the whole buffer.
	static void prepareMap() {
		bufferX = bufferY = -1;
		mapDirty = true;
	}

	static void buildMap() {
		if (mapBuffer == null) {
			mapBuffer = Image.createImage(mapWidth, mapHeight);
			mapGraphics = mapBuffer.getGraphics();
		}
		prepareMap();
	}

	static void releaseMap() {
		loadMap(false);
		mapBuffer = null;
		mapGraphics = null;
		objects = null;
		objectAnims = null;
		objectCount = 0;
	}

	static Sprite loadSprite(int entry) {
		byte[] data = GloftPSID.readEntry(entry);
		Sprite s = new Sprite();
		s.load(data, 0, data.length, true);
		s.prepare(0, 0, -1, -1, 0);
		s.buildCache();
		return s;
	}

	// Gives a sheet the colours of palette pal.
	static void recolorSprite(int pal, Sprite sheet, boolean rebuild) {
		if (sheet.palettes != null && pal < sheet.palettes.length) {
			sheet.palettes[0] = sheet.palettes[pal];
		}
		sheet.imageCache = null;
		if (rebuild) {
			sheet.buildCache();
		}
	}

	static int tileAt(int px, int py) {
		if (tiles == null || px < 0 || py < 0 || px >= mapCols * TILE || py >= mapRows * TILE) {
			return -1;
		}
		return tiles[py / TILE][px / TILE];
	}

	static void beginFrame() {
		GameCanvas.graphics.setClip(0, 24, 320, 195);
	}

	static void endFrame() {
		GameCanvas.graphics.setClip(0, 0, 320, 240);
	}

	static void repaintArea(Graphics g, int flags) {
		mapDirty = true;
		paintMap(g);
	}

	// Draws the tiles around the view into the buffer, then the buffer, the objects and the characters.
	static void paintMap(Graphics g) {
		if (mapBuffer == null || tiles == null) {
			g.setColor(0);
			g.fillRect(0, 24, 320, 195);
			return;
		}
		int tx = viewX >> 4, ty = viewY >> 4;
		if (mapDirty || tx != bufferX || ty != bufferY) {
			for (int r = 0; r * TILE < mapHeight; r++) {
				for (int c = 0; c * TILE < mapWidth; c++) {
					int t = tileAt((tx + c) * TILE, (ty + r) * TILE);
					mapGraphics.setColor(t < 0 ? 0 : tileColors[t]);
					mapGraphics.fillRect(c * TILE, r * TILE, TILE, TILE);
					if (t >= 0 && blocking[t] == 0) {
						mapGraphics.setColor(t < 0 ? 0 : (tileColors[t] >> 1) & 0x7f7f7f);
						mapGraphics.drawLine(c * TILE, r * TILE, c * TILE + TILE - 1, r * TILE);
					}
				}
			}
			bufferX = tx;
			bufferY = ty;
			mapDirty = false;
		}
		g.drawImage(mapBuffer, -(viewX & 15), 24 - (viewY & 15), 20);
		// Objects and the characters of this place, drawn from the top of the map down.
		AnimNode[] nodes = new AnimNode[objectCount + GameCanvas.actors.length];
		int n = 0;
		for (int i = 0; i < objectCount; i++) {
			if (objectAnims[i] != null && objects[i][0] < POINT) {
				nodes[n++] = objectAnims[i];
			}
		}
		int[] p = new int[2];
		for (int i = 0; i < GameCanvas.actors.length; i++) {
			Unit u = GameCanvas.actors[i];
			if (u != null && (i == 0 || u.visible) && GameCanvas.sprites[u.props[5] & 255] != null) {
				AnimNode a = GameCanvas.sprites[u.props[5] & 255];
				worldToScreen(u.position[0], u.position[1], p);
				a.x = p[0] << 8;
				a.y = p[1] << 8;
				nodes[n++] = a;
			}
		}
		for (int i = 1; i < n; i++) {
			for (int j = i; j > 0 && nodes[j - 1].y > nodes[j].y; j--) {
				AnimNode a = nodes[j];
				nodes[j] = nodes[j - 1];
				nodes[j - 1] = a;
			}
		}
		g.translate(-viewX, 24 - viewY);
		for (int i = 0; i < n; i++) {
			nodes[i].drawWithParents(g);
		}
		// The player's effect (Unit.setIndicator) hangs on the player's node.
		if (GameCanvas.extraAnims != null && GameCanvas.extraAnims[0] != null) {
			GameCanvas.extraAnims[0].drawWithParents(g);
			GameCanvas.extraAnims[0].advance();
		}
		g.translate(viewX, viewY - 24);
	}

	// ---- coordinates: world units are 1/256, in the isometric axes the walk uses; map pixels are x - y and (x + y) / 2 ----

	static void worldToScreen(int x, int y, int[] out) {
		out[0] = ((x - y) >> 8) + originX;
		out[1] = ((x + y) >> 9) + originY;
	}

	static void tileToWorld(short px, short py, int[] out) {
		int a = px - originX, b = py - originY;
		out[0] = (a + 2 * b) << 7;
		out[1] = (2 * b - a) << 7;
	}

	static void toCell(int x, int y, int[] cell) {
		worldToScreen(x, y, cell);
	}

	// Blocking of the tile under a map pixel: -1 outside the map, 0 free, else blocked.
	static int cellContent(int[] cell) {
		int t = tileAt(cell[0], cell[1]);
		return t < 0 ? -1 : blocking[t];
	}

	static int cellIndex(int[] cell) {
		return cell[1] / TILE * mapCols + cell[0] / TILE;
	}

	static int cellOf(Unit u) {
		int[] c = new int[2];
		toCell(u.position[0], u.position[1], c);
		return cellIndex(c);
	}

	static int clamp(int v, int lo, int hi) {
		return v < lo ? lo : v > hi ? hi : v;
	}

	// Screen position of an object, or null.
	static int[] screenPosition(short slot) {
		if (slot < 0 || slot >= objectCount) {
			return null;
		}
		return new int[]{objects[slot][2] - viewX, objects[slot][3] - viewY + 24};
	}

	// ---- camera ----

	static void resetCamera() {
		viewX = viewY = 0;
		forcedCamera = -1;
	}

	// Follows a world point (or the forced object) smoothly.
	static void updateCamera(int x, int y) {
		int[] p = new int[2];
		if (forcedCamera >= 0 && forcedCamera < objectCount) {
			p[0] = objects[forcedCamera][2];
			p[1] = objects[forcedCamera][3];
		} else {
			worldToScreen(x, y, p);
		}
		int dx = clamp(p[0] - 160, 0, mapCols * TILE - 320) - viewX;
		int dy = clamp(p[1] - 122, 0, mapRows * TILE - 195) - viewY;
		viewX += dx == 0 ? 0 : dx / 4 != 0 ? dx / 4 : dx > 0 ? 1 : -1;
		viewY += dy == 0 ? 0 : dy / 4 != 0 ? dy / 4 : dy > 0 ? 1 : -1;
	}

	static boolean isVisible(int x, int y) {
		int[] p = new int[2];
		worldToScreen(x, y, p);
		return p[0] >= viewX + 16 && p[0] < viewX + 304 && p[1] >= viewY + 48 && p[1] < viewY + 190;
	}

	static void scrollTo(int x, int y) {
		int[] p = new int[2];
		worldToScreen(x, y, p);
		viewX = clamp(p[0] - 160, 0, mapCols * TILE - 320);
		viewY = clamp(p[1] - 122, 0, mapRows * TILE - 195);
	}

	// ---- objects ----

	static void resetObjects() {
		playerLocation = -1;
		objects = null;
		objectAnims = null;
		objectCount = 0;
		currentCharacter = targetPlace = targetObject = -1;
	}

	// Reads every object record; the pack stays open for the progress entry the caller reads next.
	static void loadObjects(boolean close) {
		GloftPSID.openPack("/18");
		allObjects = GloftPSID.readShortArrays(0);
		if (close) {
			GloftPSID.closePack();
		}
	}

	// Takes the records of a location into the object table.
	static void placeObjects(int loc) {
		int n = 0;
		for (int i = 0; i < allObjects.length; i++) {
			if (allObjects[i][4] < 0 || allObjects[i][4] == loc) {
				n++;
			}
		}
		objects = new short[n][];
		objectAnims = new AnimNode[n];
		objectCount = 0;
		for (int i = 0; i < allObjects.length; i++) {
			short[] o = allObjects[i];
			if (o[4] < 0 || o[4] == loc) {
				objects[objectCount] = o;
				if (o[0] != PERSON && objectSprite != null) {
					AnimNode a = new AnimNode(objectSprite, o[2], o[3], null);
					a.setSequence(o[0] < POINT ? o[0] - DOOR : 4);
					objectAnims[objectCount] = a;
				}
				objectCount++;
			}
		}
	}

	static int findObject(int kind, byte key) {
		for (int i = 0; i < objectCount; i++) {
			if (objects[i][0] == kind && objects[i][1] == key) {
				return i;
			}
		}
		return -1;
	}

	static int findPointIndex(int id) {
		return findObject(POINT, (byte) id);
	}

	static int findIndex(short key, int lo, int hi) {
		for (int i = lo; i <= hi; i++) {
			if (objects[i][1] == key) {
				return i;
			}
		}
		return -1;
	}

	static boolean isStatic(short kind) {
		return kind != PERSON;
	}

	static boolean isNodeSlot(short kind) {
		return kind == PLACE;
	}

	static boolean isUnitSlot(short kind) {
		return kind == PERSON;
	}

	static int unitIndexOf(short id) {
		return id;
	}

	// The character with an object key (a person record) or a character index.
	static Unit findUnit(short id) {
		int i = objectCount > 0 ? findIndex(id, 0, objectCount - 1) : -1;
		if (i >= 0 && objects[i][0] == PERSON) {
			return GameCanvas.actors[objects[i][5]];
		}
		return id >= 0 && id < GameCanvas.actors.length ? GameCanvas.actors[id] : null;
	}

	static void getObjectPosition(int index, int[] out) {
		tileToWorld(objects[index][2], objects[index][3], out);
	}

	// Trigger cells near a map pixel (within 24) and under it (within 12); stepping on one runs its script.
	static int findNearest(int[] cell) {
		return nearestObject(cell[0], cell[1], 24 * 24, TRIGGER);
	}

	static int pickCell(int[] cell) {
		return nearestObject(cell[0], cell[1], 12 * 12, TRIGGER);
	}

	static int nearestObject(int px, int py, int limit, short kind) {
		int best = -1;
		for (int i = 0; i < objectCount; i++) {
			int dx = objects[i][2] - px, dy = objects[i][3] - py;
			if (objects[i][0] == kind && dx * dx + dy * dy < limit) {
				limit = dx * dx + dy * dy;
				best = i;
			}
		}
		return best;
	}

	static void resetCells(boolean touch, boolean index) {
		if (touch) {
			touchDown = false;
		}
		if (index) {
			touchIndex = -1;
		}
	}

	// ---- moving characters ----

	static void setTarget(Unit u, int x, int y, boolean walk) {
		moveUnitTo(u, x, y, walk);
	}

	static void moveUnitTo(Unit u, int x, int y, boolean walk) {
		if (!walk) {
			u.setPosition(x, y);
			u.target = null;
			return;
		}
		u.target = new int[]{x, y};
	}

	// One step of at most 768 towards the unit's target; true once there.
	static boolean stepUnit(Unit u) {
		if (u.target == null) {
			return true;
		}
		int dx = u.target[0] - u.position[0], dy = u.target[1] - u.position[1];
		int d = GloftPSID.isqrt((long) dx * dx + (long) dy * dy);
		AnimNode a = GameCanvas.sprites[u.props[5] & 255];
		if (d <= 768) {
			u.setPosition(u.target[0], u.target[1]);
			u.target = null;
			if (a != null) {
				a.setSequence(0);
			}
			return true;
		}
		u.setPosition(u.position[0] + dx * 768 / d, u.position[1] + dy * 768 / d);
		if (a != null) {
			a.setSequence(1);
			a.flags = dx - dy < 0 ? 1 : 0;
		}
		return false;
	}

	// A free spot one tile beside another character, on the given side.
	static int[] approachTarget(Unit other, int cell, boolean right) {
		int[] t = {other.position[0] + (right ? 4096 : -4096), other.position[1] + (right ? -4096 : 4096)};
		int[] c = new int[2];
		toCell(t[0], t[1], c);
		return cellContent(c) == 0 ? t : null;
	}

	// Turns a character towards another, and the other back when both.
	static void alignUnits(Unit u, Unit other, boolean both) {
		int side = (u.position[0] - u.position[1]) - (other.position[0] - other.position[1]);
		GameCanvas.sprites[u.props[5] & 255].flags = side > 0 ? 1 : 0;
		if (both) {
			GameCanvas.sprites[other.props[5] & 255].flags = side > 0 ? 0 : 1;
		}
	}

	// ---- entering a place ----

	// Step 0 leaves the old place; then loads the map and objects, puts the characters, and hands over to mode 21.
	static void enterLocation(Graphics g, int loc) {
		Unit p = GameCanvas.actors[0];
		switch (transitionStep++) {
			case 0:
				currentCharacter = targetPlace = targetObject = -1;
				menuScroll = 0;
				return;
			case 1:
				loadMap(true);
				placeObjects(loc);
				return;
			case 2: {
				int[] c = new int[2];
				toCell(p.position[0], p.position[1], c);
				int door = -1;
				for (int i = 0; i < objectCount && door < 0; i++) {
					if (objects[i][0] == DOOR) {
						door = i;
					}
				}
				if ((cellContent(c) != 0 || loc != playerLocation) && door >= 0) {
					getObjectPosition(door, c);
					p.setPosition(c[0] + 4096, c[1] + 4096);
				}
				p.target = null;
				playerLocation = loc;
				for (int i = 1; i < GameCanvas.actors.length; i++) {
					Unit u = GameCanvas.actors[i];
					if (u != null) {
						u.visible = false;
					}
				}
				for (int i = 0; i < objectCount; i++) {
					Unit u;
					if (objects[i][0] == PERSON && (u = GameCanvas.actors[objects[i][5]]) != null) {
						getObjectPosition(i, c);
						u.setPosition(c[0], c[1]);
						u.visible = true;
					}
				}
				scrollTo(p.position[0], p.position[1]);
				return;
			}
			default:
				buildMap();
				hudLocation = -1;
				GameCanvas.dirtyFlags |= 0x7f;
				GameCanvas.nextMode = 21;
		}
	}

	// The character, place or door in front of the player in free play.
	static void resetSelection() {
		if (GameCanvas.mode != 0 || GameCanvas.actors == null || GameCanvas.actors[0] == null || objects == null) {
			return;
		}
		Unit p = GameCanvas.actors[0];
		int[] c = new int[2];
		worldToScreen(p.position[0], p.position[1], c);
		currentCharacter = targetPlace = targetObject = -1;
		int best = 40 * 40;
		int[] q = new int[2];
		for (int i = 1; i < GameCanvas.actors.length; i++) {
			Unit u = GameCanvas.actors[i];
			if (u != null && u.visible) {
				worldToScreen(u.position[0], u.position[1], q);
				int dx = q[0] - c[0], dy = q[1] - c[1];
				if (dx * dx + dy * dy < best) {
					best = dx * dx + dy * dy;
					currentCharacter = i;
				}
			}
		}
		if (currentCharacter < 0 && (targetPlace = nearestObject(c[0], c[1], 36 * 36, PLACE)) < 0) {
			targetObject = nearestObject(c[0], c[1], 24 * 24, DOOR);
		}
	}

	// ---- HUD ----

	// top: clock, place and rank rows; bottom: the bar.
	static void refreshHud(boolean top, boolean bottom) {
		GameCanvas.dirtyFlags |= (top ? 7 : 0) | (bottom ? 0x78 : 0);
	}

	// quick: only what changed (the place row when the place changed); else the whole HUD.
	static void paintHud(boolean quick) {
		if (!quick) {
			GameCanvas.dirtyFlags |= 0x7f;
		}
		if (hudLocation != GameCanvas.currentPlace) {
			hudLocation = GameCanvas.currentPlace;
			GameCanvas.dirtyFlags |= 1;
		}
	}

	static long shownMinute = -1;

	static void paintClock(Graphics g) {
		if (gameTime / 1000L != shownMinute) {
			shownMinute = gameTime / 1000L;
			GameCanvas.dirtyFlags |= 2;
		}
	}

	// ---- menus ----

	// Offset in menuData of the menu for a path (-1 = not chosen); a record: root, branch, 3 bytes, options,
	// items N, N x {text lo, text hi, action (255 = submenu), icon}, 3 bytes, default, conditions C, C x 4 bytes.
	static int getMenuOffset(int root, int branch) {
		int o = 0;
		while (o < menuData.length) {
			if ((menuData[o] & 255) == (root & 255) && (menuData[o + 1] & 255) == (branch & 255)) {
				return o;
			}
			int n = menuData[o + 6] & 255;
			o += 7 + n * 4;
			o += 5 + (menuData[o + 4] & 255) * 4;
		}
		return 0;
	}

	// 3: the actions of the target place; 4: the character menu at the current depth (a list of more than four: mode 14).
	static void openMenu(Graphics g, int kind) {
		GameCanvas.selection = 0;
		if (kind == 3) {
			byte[] list = placeMenus[objects[targetPlace][1]];
			for (int i = 0; i < list.length; i++) {
				actionIds[i] = list[i];
				GameCanvas.menuItems[i] = actions[list[i]][0];
			}
			GameCanvas.cursorCol = list.length;
			GameCanvas.nextMode = 3;
			return;
		}
		int d = GameCanvas.menuDepth;
		int o = getMenuOffset(d > 0 ? GameCanvas.menuPath[0] : -1, d > 1 ? GameCanvas.menuPath[1] : -1);
		if (d > 0) {
			// The item chosen one level up may be an action rather than a submenu.
			int up = getMenuOffset(d > 1 ? GameCanvas.menuPath[0] : -1, -1);
			int item = up + 7 + GameCanvas.menuPath[d - 1] * 4;
			if ((menuData[item + 2] & 255) != 255) {
				startEvent(menuData[item + 2] & 255);
				return;
			}
		}
		for (int i = d; i < 3; i++) {
			GameCanvas.menuPath[i] = -1;
		}
		int n = menuData[o + 6] & 255;
		for (int i = 0; i < n; i++) {
			GameCanvas.menuItems[i] = menuData[o + 7 + i * 4] & 255 | (menuData[o + 8 + i * 4] & 255) << 8;
			actionIds[i] = menuData[o + 9 + i * 4] & 255;
		}
		GameCanvas.cursorCol = n;
		GameCanvas.nextMode = n > 4 ? 14 : 4;
	}

	// first: the top character menu after a talk starts; else runs the list entry chosen in mode 14.
	static void openActionMenu(Graphics g, boolean first) {
		if (first) {
			GameCanvas.menuDepth = 0;
			GameCanvas.actors[currentCharacter].busy = true;
			openMenu(g, 4);
			return;
		}
		int a = actionIds[GameCanvas.selection];
		if (a != 255) {
			startEvent(a);
		} else {
			GameCanvas.menuDepth++;
			openMenu(g, 4);
		}
	}

	static void openNpcMenu(Unit target) {
		Unit.currentTarget = target;
		openActionMenu(null, true);
	}

	// The character event of an action: keys (action, character); mode 9 walks up, plays it, 10 waits, 12 pays.
	static void startEvent(int action) {
		eventAction = action;
		eventCharacter = currentCharacter;
		eventDuration = 0;
		eventDelay = 0;
		arrived = false;
		animDone = false;
		Unit p = GameCanvas.actors[0];
		Unit t = GameCanvas.actors[currentCharacter];
		int[] side = approachTarget(t, 0, p.position[0] - p.position[1] > t.position[0] - t.position[1]);
		if (side != null) {
			moveUnitTo(p, side[0], side[1], true);
		}
		initSlot(0, 27, 0, true);
		for (int i = 0; i < slots.length; i++) {
			slots[i] = null;
		}
		GameCanvas.nextMode = 9;
	}

	static void paintActionMenu(Graphics g, int mode) {
		// Menu modes keep the last frame as backdrop: a new menu clears the old one's boxes first.
		if (GameCanvas.frameCounter == 0 && GameCanvas.mode != 88) {
			g.setClip(0, 24, 320, 195);
			paintMap(g);
		}
		AnimNode a = GameCanvas.hudSprites[4];
		if (a != null && a.owner != null) {
			a.advance();
		}
		int n = GameCanvas.cursorCol;
		// Options 0 up, 1 left, 2 right, 3 down around the middle of the play area.
		for (int i = 0; i < n && i < 4; i++) {
			int x = i == 1 ? 70 : i == 2 ? 250 : 160;
			int y = i == 0 ? 60 : i == 3 ? 170 : 115;
			box(g, x - 56, y - 10, 112, 20, i == GameCanvas.selection);
			GameCanvas.textFont.drawString(g, GloftPSID.getText(GameCanvas.menuItems[i]), x, y - 6, 17, 0);
		}
	}

	static void paintSubMenu(Graphics g, boolean unused) {
		int n = GameCanvas.cursorCol;
		if (GameCanvas.selection < menuScroll) {
			menuScroll = GameCanvas.selection;
		} else if (GameCanvas.selection >= menuScroll + 6) {
			menuScroll = GameCanvas.selection - 5;
		}
		box(g, 60, 40, 200, 8 + 20 * (n < 6 ? n : 6), false);
		for (int i = menuScroll; i < n && i < menuScroll + 6; i++) {
			int y = 44 + (i - menuScroll) * 20;
			if (i == GameCanvas.selection) {
				box(g, 64, y, 192, 20, true);
			}
			GameCanvas.textFont.drawString(g, GloftPSID.getText(GameCanvas.menuItems[i]), 160, y + 4, 17, 0);
		}
	}

	static void box(Graphics g, int x, int y, int w, int h, boolean on) {
		g.setColor(on ? 0xffd700 : 0x18327b);
		g.fillRect(x, y, w, h);
		g.setColor(0xffffff);
		g.drawRect(x, y, w - 1, h - 1);
	}

	// The name of the door's destination over the door (under it at the top of the view).
	static void paintObjectInfo(Graphics g, String text, boolean a, boolean b, boolean c, String d) {
		short dest = objects[targetObject][5];
		int[] p = screenPosition((short) targetObject);
		String s = GloftPSID.getText(dest < 0 ? 540 : 191 + dest);
		int y = p[1] - 44 < 26 ? p[1] + 4 : p[1] - 44;
		g.setClip(0, 24, 320, 195);
		box(g, p[0] - 60, y, 120, 18, false);
		GameCanvas.textFont.drawString(g, s, p[0], y + 4, 17, 0);
	}

	// An item box with the item's number.
	static void paintItem(Graphics g, int item, int x, int y, int color) {
		g.setColor(color);
		g.fillRect(x, y, 56, 56);
		g.setColor(0);
		g.drawRect(x, y, 55, 55);
		GameCanvas.textFont.drawString(g, String.valueOf(item), x + 28, y + 22, 17, 0);
	}

	// ---- actions ----

	static int getAttribute(int actionId, int column) {
		return actions[actionId][column];
	}

	// Column -1 is the kind's row (its cost and cooldown slot); 2 its minutes, 4 its cooldown minutes.
	static int getActionValue(int kind, int column) {
		return column < 0 ? kind : kinds[kind][column];
	}

	// Cost records: count, then count x {stat, value s16 LE}. skip: the offset after the record.
	// preview: the money it takes; else applies it to the unit (the player's changes go to the result slots).
	static int computeCost(Unit u, byte[] data, int offset, boolean skip, boolean preview) {
		int n = data[offset] & 255;
		if (skip) {
			return offset + 1 + n * 3;
		}
		int money = 0;
		int slot = 0;
		for (int i = 0; i < n; i++) {
			int o = offset + 1 + i * 3;
			int stat = data[o] & 255;
			int value = (short) (data[o + 1] & 255 | (data[o + 2] & 255) << 8);
			if (stat == 27 && value < 0) {
				money -= value;
			}
			if (!preview) {
				if (u == GameCanvas.actors[0] && slot < slots.length) {
					if (valueBuffer == null) {
						initSlot(0, stat, 0, true);
					}
					slots[slot++] = new short[]{(short) stat, (short) value};
					u.addStat(stat, value);
					valueBuffer[(stat << 1) + 1] = u.stats[stat];
				} else {
					u.addStat(stat, value);
				}
			}
		}
		return money;
	}

	// start: walk to the target place, mode 2; else one step, true on arrival.
	static boolean updateAction(boolean start, boolean unused) {
		Unit p = GameCanvas.actors[0];
		if (start) {
			int[] c = new int[2];
			getObjectPosition(targetPlace, c);
			moveUnitTo(p, c[0] + 2048, c[1] + 2048, true);
			GameCanvas.nextMode = 2;
			return false;
		}
		return stepUnit(p);
	}

	// Runs a place action when its cooldown (from its end) is over: pays, takes its time; a kind with no minutes sleeps to 9:00.
	static void performAction(int actionId, boolean ready) {
		if (!ready) {
			Unit.showText(GloftPSID.getText(489));
			GameCanvas.nextMode = 0;
			return;
		}
		int kind = actions[actionId][5];
		for (int i = 0; i < slots.length; i++) {
			slots[i] = null;
		}
		initSlot(0, 27, 0, true);
		computeCost(GameCanvas.actors[0], costTable, actionCosts[kind] + 6, false, false);
		int minutes = kinds[kind][2];
		if (minutes == 0) {
			sleepUntil = gameTime / 1440000L * 1440000L + 540000L;
			if (sleepUntil <= gameTime) {
				sleepUntil += 1440000L;
			}
			timeSpeed = 6000;
			lastActionTime[kind] = sleepUntil;
			GameCanvas.nextMode = 5;
			return;
		}
		gameTime += minutes * 1000L;
		lastActionTime[kind] = gameTime;
		GameCanvas.nextMode = 7;
		if (kinds[kind][1] != 0) {
			GameCanvas.state = kinds[kind][1];
		}
	}

	// ---- events ----

	static void resetEvents() {
		clearEvents();
		eventFlags = new byte[16];
		if (lastActionTime != null) {
			lastActionTime = new long[lastActionTime.length];
		}
		gameTime = 540000L;
		timeSpeed = 100;
	}

	static void clearEvents() {
		eventAction = eventCharacter = -1;
		eventDuration = eventDelay = 0;
		arrived = animDone = false;
		for (int i = 0; i < slots.length; i++) {
			slots[i] = null;
		}
	}

	// Walks the player up, then counts the event's length down in frames; its delay (minutes) is then added to the clock.
	static void updateEvent() {
		Unit p = GameCanvas.actors[0];
		if (!arrived) {
			arrived = stepUnit(p);
			if (arrived && currentCharacter >= 0) {
				alignUnits(p, GameCanvas.actors[currentCharacter], true);
			}
			return;
		}
		if (eventDuration > 0) {
			eventDuration--;
			return;
		}
		if (!animDone) {
			gameTime += eventDelay * 1000L;
			eventDelay = 0;
			GameCanvas.dirtyFlags |= 2;
		}
		animDone = true;
	}

	// The result of an action: each changed stat from its old to its new value; fire or 3 s end it.
	static void paintEventScene(Graphics g) {
		int rows = 0;
		for (int i = 0; i < slots.length; i++) {
			if (slots[i] != null) {
				rows++;
			}
		}
		sceneTime++;
		box(g, 70, 60, 180, 30 + rows * 18, false);
		GameCanvas.textFont.drawString(g, GloftPSID.getText(191 + GameCanvas.currentPlace), 160, 66, 17, 0);
		int y = 84;
		for (int i = 0; i < slots.length; i++) {
			if (slots[i] != null) {
				int stat = slots[i][0];
				int from = valueBuffer[stat << 1], to = valueBuffer[(stat << 1) + 1];
				int now = sceneTime >= 15 ? to : from + (to - from) * sceneTime / 15;
				String v = stat == 27 ? formatCost(now) : String.valueOf(now);
				GameCanvas.textFont.drawString(g, GloftPSID.getText(206 + stat), 80, y, 20, 0);
				GameCanvas.textFont.drawString(g, v, 240, y, 24, 0);
				y += 18;
			}
		}
		if (sceneTime > 45 || sceneTime > 5 && GameCanvas.firePressed) {
			sceneTime = 0;
			GameCanvas.dirtyFlags |= 0x7f;
			GameCanvas.nextMode = GameCanvas.scriptRunning ? 16 : currentCharacter >= 0 ? 13 : 0;
		}
	}
}
