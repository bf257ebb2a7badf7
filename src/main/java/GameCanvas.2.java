import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
	static byte[][] resourceBlocks;
	static int[] intBuffer;
	static long startTime;
	static int[] optionValues = { 1, 0, 0 };
	byte[][] byteTables;
	static int bannerOffset;
	static int mapCursorY;
	static int scrollY;
	static int combo;
	static int distance;
	static int boardRow;
	static int currentMenu;
	static boolean clipEnabled;
	static int[] itemCounts = new int[16];
	static int colorIndex;
	static boolean exitFlag;
	static boolean clearScreen = false;
	static int[] itemCosts = new int[128];
	static int elapsedFrames;
	static Sprite textFont;
	static int actionResult;
	static int effectMode;
	static int currentItem = 0;
	static int flagTable [] = new int[128];
	static boolean bonusPending;
	static boolean hidden = false;
	static int bonusPoints;
	static int moneyBase;
	static Graphics graphics;
	static int cursorTimer;
	static int bestScore;
	static int dirtyFlags;
	static int cursorMode;
	static Sprite fontSet[];
	static int health;
	static int hoverId;
	static Image background2 = null;
	static int screenState;
	static Sprite currentBox;
	static Sprite boxes[];
	static int coins;
	static int ammo;
	static int bannerClock;
	static int choiceIndex;
	static int menuParams[] = new int[7];
	static AnimNode hudSprites[];
	static boolean actionPressed;
	static short counters2[];
	static int[] menuIds = new int[16];
	static String[] itemNames = new String[16];
	static Sprite[] bannerItems = { null };
	static final int[] healthColors = { 4231117, 4760022, 5289184, 6080494, 6080494, 6937597, 6937597, 6937597 };
	static String[] languageLabels = { "LANGUAGE", "IDIOMA", "L\u00b2NGUA", "LANGUE" };
	static String[] languageNames = { "ENGLISH", "ESPA\u00b3OL", "PORTUGU\u00b4S-BR", "FRAN\u00b5AIS" };
	static byte[] keyStates;

	static long frameCount;
	static long frameTime;

	static int frameCounter = 0;
	final static int keyMap[] = {
		7,
		16,
		20,
		19,
		27,
		4,
		24,
		22,
		5,
		6,
		15,
		13,
		17,
		25,
		26,
		18,
		12,
		14
	};
	static byte buffer[];
	static byte scratch[] = new byte[ 41 + 2 ];
	



	public static void drawHeader( Graphics g, int width, boolean fadeOut )
	{
		// The load repeats only if hidden is set again during it.
		do
		{
			hidden = false;
			
			if( bannerItems[ 0 ] == null && !fadeOut ) {
				GloftPSID.openResource( "/1" );
				loadSprite( 1 , bannerItems, 0, true, true, -1, false, true );
				GloftPSID.closeStream();
				
				// The banner slide starts just off the left edge.
				bannerOffset = -8;
			}
			
		} while( hidden );
		
		int banner_y = 173;
		
		g.setColor( 0x000000 );
		g.fillRect( 0, banner_y, 320, fadeOut ? 56 : 35 );
		
		g.setColor( 5836630 );
		g.fillRect( 0, banner_y + 7 , width, 28 );
		
		g.setColor( 12535106 );
		g.fillRect( 0, banner_y + 12, width, 17 );
		
		// Dropping the logo makes the next non-fading call reload it from "/1".
		if( fadeOut ) {
			// do not show logo image
			bannerItems[ 0 ] = null;
		}
		else {
			bannerItems[ 0 ].paintFrame( g, 0, width, banner_y + 7, 0, 0, 0 );
		}
		
		if( fadeOut ) {
			int lastState = hudSprites[ 19 ].state;
			// The banner slides right 4 px per frame until x 298, or until the sprite reaches
			// state 2.
			if( 2 != lastState && bannerOffset < 298 ) bannerOffset += 4;
			hudSprites[ 19 ].drawFrame(g, bannerOffset, banner_y + 17, 0);
			hudSprites[ 19 ].advance();
		}
		else {
			if( null != GloftPSID.textBytes ) {
				textFont.drawText( g, GloftPSID.decodeString( 530 ), 160, banner_y + 41, 17, 0);
			}
		}
	}

	private static void drawStripes( Graphics g )
	{
		// Uses the flash counter: stripes show only while it is below 14, and each step widens
		// them by 57 px. E.g. 10 gives 570, fully off a 320 px screen.
		if( itemCosts[0] >= 14 ) return;
		
		int wave_size_x = itemCosts[0] * 57;
		int start_x = 320 - wave_size_x;
		boolean flag = true;
		
		g.setClip( 0,0,320, 240);
		for( int i = 0; i < 240; i+= 25 ){
			drawProgressBar( g, flag ? wave_size_x : start_x, i, flag );
			flag = !flag;
		}
		
		if( itemCosts[0] < 7 ){
			textFont.drawText( g, GloftPSID.decodeString( 530 ), -173 + wave_size_x, 109, 17, 0);
		}
	}

	/*-------------------------------- FX RELATED */
	private static final int FADE_OUT = 1;
	private static final int FADE_IN = -1;
	private static void startFade( final int dir )
	{
		// Random start angle and start time for updateWave. The amplitude starts at 0 when fading
		// out and at 12 when fading in.
		coins = GloftPSID.randomRange( 0, 127 );
		mapCursorY = ( int )frameTime;
		health = ( ( dir == FADE_OUT ) ? 0 : 12 );
		effectMode = dir;
		cursorMode = 85;
		dirtyFlags |= 127;
	}
	
	/**
	 * Each call draws a 2 px strip of the background in two pieces that meet at x = 336 - hoverId
	 * + processed. The pieces are shifted by processed, which produces the wave.
	 */
	private static void drawWaveRow( final int n, final int processed )
	{
		final int center_x = 160;
		 graphics.setClip( 0, 24, center_x + center_x, 195 );

		if( n - 24 < 211 - scrollY ) { // up
			graphics.clipRect( 0, n, 336 - hoverId + processed, 2 );
			graphics.drawImage( Archive.backgroundImage, -hoverId + processed, 24 - scrollY, 20 );

			graphics.setClip( 0, 24, center_x + center_x, 195 );
			graphics.clipRect( 336 - hoverId + processed, n, hoverId + ( processed << 1 ), 2 );
			graphics.drawImage( Archive.backgroundImage, 336 - hoverId + processed, 24 - scrollY, 20 );
		}
		else { // down
			graphics.clipRect( 0, n - 1, 336 - hoverId + processed, 2 );
			graphics.drawImage( Archive.backgroundImage, -hoverId + processed, 24 + ( 195 - scrollY ) + 24 - 8, 20 );

			graphics.setClip( 0, 24, center_x + center_x, 195 );
			graphics.clipRect( 336 - hoverId + processed, n - 1, hoverId + ( processed << 1 ), 2 );
			graphics.drawImage( Archive.backgroundImage, 336 - hoverId + processed, 24 + ( 195 - scrollY ) + 24 - 8, 20 );
		}
	}

	private static boolean updateWave()
	{
		// Swing the strip's width value using lookup tables!
		int angle = coins;
		try {
			for( int i = 24; i <= 24 + 192 ; i+=2 ){
				// Each row is drawn with the offset computed on the previous pass, so the first
				// row uses the value left from the last frame.
				drawWaveRow( i, ammo );
				ammo = ( GloftPSID.lookupShifted( angle ) * health ) >> 8;
				angle = (angle+16) & 255;
			}
		} catch( Exception ex ) {;}
		graphics.setClip( 0, 0, 320, 240 );
		coins = ( coins + 30 ) & 255;


		if( effectMode == FADE_IN )
		{
			// The amplitude ramps over 1500 ms. E.g. 750 ms elapsed gives 12 - 6 = 6 when fading
			// in and 6 when fading out.
			health = 12 - ( 12 * ((int)frameTime - mapCursorY) / 1500 );
		}
		else
		{
			health = ( 12 * ((int)frameTime - mapCursorY) / 1500 );
		}
		
		// Completes once the amplitude leaves 0..12, i.e. from 1625 ms, where 12 * 1625 / 1500 =
		// 13.
		if( health > 12 || health < 0 )
		{
			clearScreen = ( effectMode == FADE_OUT );
			return true;
		}
		
		return false;
	}

	private static void startTransition( final int startX, final int startY,
												final int endX, final int endY,
												final int mode )
	{
		bannerClock = startX;
		combo = startY;
		// Per-step centre motion uses truncating division. E.g. a 190 px move gives 10 px per
		// step.
		moneyBase = ( endX - startX ) / 19;
		distance = ( endY - startY ) / 19;
		boardRow = 0;
		effectMode = mode;
		clearScreen = false;
		cursorMode = 86;
	}

	private static boolean stepTransition()
	{
		// Runs 0..20 when fading in and 20..0 otherwise. Size is p_val * 2 and rotation is p_val *
		// 8, so angles stay within 0..160.
		final int p_val = ( effectMode == FADE_IN ) ? boardRow : ( 20 - boardRow );
		
		if( p_val <= 0 ){
			graphics.setColor( 0x000000 );
			graphics.fillRect( 0,24,320,195 );
		}
		else {
			drawRotatedWedge( graphics, p_val * 2, ( p_val * 8 ) & 255, bannerClock, combo, 0 );
		}
		

		// The last frame is drawn before returning true. The counter and centre move only on
		// earlier frames.
		if( boardRow >= 20 ) { // full
			clearScreen = ( effectMode == FADE_OUT );
			bonusPoints = 0;
			return true;
		}
		else
		{
			boardRow++;
			bannerClock += moneyBase;
			combo += distance;
		}
	
		return false;
	}

	private static void drawRotatedWedge( Graphics g, final int scale, final int angle,
												final int x, final int y, final int i_color )
	{
		// Star outline in fixed point with 8 fractional bits: tips at even indices, inner corners
		// at odd ones. It is scaled by scale/256, then rotated with the 8-bit cos/sin tables.
		final int point_map[][] =
		{
			// x coords
			{
				0, 768, 2304,
				1024, 1280,
				0, -1280,
				-1024, -2304, -768
			},
			// y coords
			{
				-2048, -512, -256,
				768, 2048,
				1024, 2048,
				768, -256, -512
			}
		};

		int scale_x;
		int scale_y;

		int cos = GloftPSID.lookup( angle );
		int sin = GloftPSID.lookupShifted( angle );
		// The outline is written into itemCosts and flagTable as scratch, entries 0 to 10.
		// itemCosts[0] is also the flash and stripe counter, so a wedge draw must not overlap a
		// running flash.
		int array_x[] = itemCosts;
		int array_y[] = flagTable;
		for( int i = 0; i < 10; i++ ){
			scale_x = ( point_map[ 0 ][ i ] * scale ) >> 8;
			scale_y = ( point_map[ 1 ][ i ] * scale ) >> 8;
			
			array_x[ i ] = x + ( ( scale_x * cos - scale_y * sin ) >> 8 );
			array_y[ i ] = y + ( ( scale_x * sin + scale_y * cos ) >> 8 );
		}
		
		array_x[ 10 ] = array_x[ 0 ];
		array_y[ 10 ] = array_y[ 0 ];
		
		int p2[] = { 0,0,0,0,0 };
		
		// Only the tips can be extreme. p2[0..3] collect the indices of the leftmost, topmost,
		// rightmost and bottommost tip.
		for( int i = 2; i < 10; i+=2 ){
			if       ( array_x[ i ] < array_x[ p2[0] ] ) p2[0] = i;
			if       ( array_y[ i ] < array_y[ p2[1] ] ) p2[1] = i;
			if       ( array_x[ i ] > array_x[ p2[2] ] ) p2[2] = i;
			if       ( array_y[ i ] > array_y[ p2[3] ] ) p2[3] = i;
		}
		
		
		g.setClip( 0,24,320,195);
		g.setColor( i_color );


		// Bounding-box corners between consecutive extreme tips, in the same left, top, right,
		// bottom order as p2.
		int point[][] = { {p2[ 0 ],p2[ 1 ] }, {p2[ 2 ],p2[ 1 ] }, {p2[ 2 ],p2[ 3 ] }, {p2[ 0 ],p2[ 3 ] } };

		int prev;
		int next;
		
		p2[ 4 ] = p2[ 0 ];
		
		// Fills the part of each box quadrant outside the star. When the next extreme tip is the
		// neighbour tip, two triangles suffice. Otherwise one tip lies between them and four are
		// needed.
		for( int i = 0; i < 4; ++i ) { // quad
			prev = ( p2[ i ] + 2 ) % 10;
			next = p2[ i + 1 ];
			
			if( prev == next ) { // Triangle
				g.fillTriangle( array_x[ point[i][0] ], array_y[ point[i][1] ],
								array_x[ p2[i]     ], array_y[ p2[i] ],
								array_x[ next    ], array_y[ next ] );

				g.fillTriangle( array_x[ p2[i] + 1 ], array_y[ p2[i] + 1 ],
								array_x[ p2[i]     ], array_y[ p2[i] ],
								array_x[ next    ], array_y[ next ] );
			}
			else { // trapezoid
				g.fillTriangle( array_x[point[i][0]], array_y[point[i][1]],
								array_x[p2[i]], array_y[p2[i]],
								array_x[prev], array_y[prev] );

				g.fillTriangle( array_x[p2[i]+1], array_y[p2[i]+1],
								array_x[p2[i]], array_y[p2[i]],
								array_x[prev], array_y[prev] );

				g.fillTriangle( array_x[point[i][0]], array_y[point[i][1]],
								array_x[next], array_y[next],
								array_x[prev], array_y[prev] );

				g.fillTriangle( array_x[prev+1], array_y[prev+1],
								array_x[next], array_y[next],
								array_x[prev], array_y[prev] );
		
			}
		}
	
		// Fills everything outside the bounding box, so only the star stays unpainted. 219 is the
		// bottom of the play area, 24 + 195.
		g.fillRect( 0, 24, array_x[ p2[ 0 ] ], 195 ); // left
		g.fillRect( array_x[ p2[ 0 ] ], 24, array_x[ p2[ 2 ] ] - array_x[ p2[ 0 ] ], array_y[ p2[ 1 ] ] - 24 ); // top
		g.fillRect( array_x[ p2[ 2 ] ], 24, 320 - array_x[ p2[ 2 ] ], 195 ); // right
		g.fillRect( array_x[ p2[ 0 ] ], array_y[ p2[ 3 ] ], array_x[ p2[ 2 ] ] - array_x[ p2[ 0 ] ], 219 - array_y[ p2[ 3 ] ] ); // bottom
	
	}


	/*------- End FX */


	/*-------------------------------- FLASH RELATED */
	private static void startFlash( int color, int duration )
	{
		// The lower bound of 2 keeps the divisor below at least 1. E.g. duration 10 gives a
		// counter of 5 and alpha 255 / 2 = 127; duration 300 gives 255 and alpha 2.
		itemCosts[0] = Math.max( Math.min( duration - 5 , 255 ), 2 ); // ensure 2 <= value <= 255
		
		// One full-screen ARGB image is allocated per flash (76800 ints). The alpha sits in the
		// top byte, so color should be 24-bit RGB.
		int pixelBuffer[] = new int[320 * 240];
		int alpha = 255 / ( itemCosts[0] >> 1 );
		int pixel = color | ( alpha << 24 );
		
		for( int i = 0; i < pixelBuffer.length; i++ ){
			pixelBuffer[i] = pixel;
		}
		background2 = Image.createRGBImage( pixelBuffer, 320, 240, true );
		
		clearScreen = false;
		bonusPoints = color;
		cursorMode = 87;
	}

	private static boolean stepFlash()
	{
		if( null != background2 )graphics.drawImage( background2, 0, 0, 20 );
		
		// Below 15 frames left the overlay is drawn a second time, which stacks its alpha.
		if( itemCosts[0] < 15 && null != background2 ) graphics.drawImage( background2, 0, 0, 20 );
		
		// Returns true on the frame the counter reaches 0. It also releases the image and sets
		// clearScreen.
		if( --itemCosts[0] <= 0 ) {
			background2 = null;
			clearScreen = true;
			return true;
		}
		return false;
	}
	
	/*------- End FLASH */


	/*-------------------------------- MENU RELATED */
	private static void openMenu( int implementMenu)
	{
		currentItem = implementMenu;
		elapsedFrames = 0;
		currentMenu = 22;
		exitFlag = true;
		cursorMode = -1;
	}

	private static void setupMenu( int amount, final int selectedOption, boolean backOption )
	{
		// amount must stay at most 16, the size of the entry arrays. The back entry is appended
		// last with id 0 and icon 21.
		if( backOption ) amount++;
		menuParams[1] = amount;
		menuParams[0] = selectedOption;
		
		for( int i = 0; i < amount; i++ ) {
			menuIds[i] = 288;
			itemCounts[i] = -1;
			itemNames[i] = null;
		}
		
		if( backOption ) {
			int newIdx = amount - 1;
			menuIds[ newIdx ] = 0;
			itemCounts[ newIdx ] = 21;
		}
		
		if( Archive.slotsLocked ) {  
			if( currentMenu == 32 && cursorMode != 73 ) {
				itemCounts[ 1 ] = 117;

				itemCounts[ 0 ] = 117;
			}
		}
		
		try {
			if( Archive.gameData[28 + 3] != 0 ||
					bonusPending ||
					bestScore != -1 )
			{
				if( screenState != 6	&&
					screenState != 20	&&
					cursorMode  != 73	&&
					screenState != 21 )
				{
					itemCounts[ 0 ] = 117;
				}
			}
		}
		catch( Exception exx ){;}
		

		menuParams[4] = -1;
		menuParams[5] = -1;
		// menuParams: [0] selection, [1] count, [2] title id, [3] header id, [4]/[5] cancel check
		// and target, [6] saved icon of the selection.
		menuParams[6] = itemCounts[selectedOption];
		cursorTimer = 35;
	}

	
	private static void drawMenu(Graphics g, boolean noBorders, boolean lastOption,
										boolean animatedPointer )
	{
		g.setClip( 0, 0, 320, 240 );
		
		String line = null;
		int wordSize = 0;
		
		for( int i = 0; i < menuParams[1] ; ++i ) {
			if( menuIds[ i ] >= 0 ){
				line = GloftPSID.decodeString( menuIds[ i ] );
				
				// append the item's extra text
				if( itemNames[ i ] != null ) {
					line += itemNames[ i ];
				}
				textFont.measureText( line );
				
				if( Sprite.x > wordSize ) wordSize = Sprite.x;
			}
		}
		
		if( !noBorders ) {
			textFont.measureText( GloftPSID.decodeString( menuParams[ 3 ] ) );
			
			if( Sprite.x > wordSize ) wordSize = Sprite.x - 50;
		}
		
		textFont.measureText( GloftPSID.decodeString( menuParams[ 2 ] ) );
		if( Sprite.x > wordSize ) wordSize = Sprite.x;
		
		// Sprite.x and Sprite.y hold the last measured text size. Each entry is twice the text
		// height plus 1.
		final int itemHeight = (Sprite.y << 1 ) + 1;
		int menuHeight = ( menuParams[ 1 ] * itemHeight );
		int width1 = menuHeight + 26 + 1 ;
		int width2 = wordSize += 38;
		
		// Minus binds tighter than the shift, so this is (320 - width2) / 2 and centres the box.
		int borderWidth = 320 - width2 >> 1;
		int borderHeight = 240  - width1 - 10 >> 1;
		
		if( lastOption ) { // anchor the menu to a hit box of the HUD sprite
			AnimNode tempSys = hudSprites[ 7 ];
			int yPos[] = tempSys.getHitBox( screenState == 15 ? 11 : 10 );
			borderHeight = yPos[1] + 20;
			
			if( currentMenu == 30 || currentMenu == 31 ) {
				borderHeight -= 30;
			}
			
			borderWidth = yPos[0] - width2 + 2;
		}
		
		if( !noBorders ) Unit.drawBox( g, borderWidth, borderHeight, width2, width1 + 3 , 0x408fcd, 0xffffff, 0x000000 );
		
		width2 -= 2;
		
		if( noBorders ) {
			final int textSizeX = 0;
			final int textSizeY = 0;
			
			int dispStep = 65;
			int borderWidth2 = dispStep + borderWidth;
			Unit.drawBox( g, borderWidth2, borderHeight - 13, width2 + 1, 13, 0xffffff, 0xffffff, 0x00000 );
			textFont.drawText( g, GloftPSID.decodeString( menuParams[ 2 ] ), borderWidth2 + ( ( width2 >> 1 ) ), borderHeight - 13 + 1 + 3 , 17, 1 );
		}
		else {
			
			g.setColor( 0xffffff );
			g.fillRect( 1 + borderWidth, 1 + borderHeight, width2, 13 );
			textFont.drawText( g, GloftPSID.decodeString( menuParams[ 2 ] ), 1 + borderWidth + ( ( width2 >> 1 ) ), 1 + borderHeight + 3 , 17, 1 );
		}
		
		if( noBorders ) return;
		
		int borderHeight2 = borderHeight + 13;
		
		int indent = 18;
		String menuText = null;
		
		g.setColor( 2114469 );
		g.fillRect( 1 + borderWidth, borderHeight2, width2, 13 );
		textFont.drawPlainText( g,GloftPSID.decodeString( menuParams[3] ), borderWidth + indent + 1, borderHeight2 + 4 , 20, 0 );
		
		// Steps through the 8 highlight colours once every 4 ticks of colorIndex.
		int color2 = healthColors[(colorIndex >> 2) & 7 ];
		g.setColor( color2 );
		g.fillRect( 1 + borderWidth, borderHeight2 + 13 + (menuParams[0]*itemHeight), width2, itemHeight );
		
		int y_off = 0;
		int x_off = indent;
		int y2_off = borderHeight + 13 + 13;
		int size_x = 20;
		
		for( int i = 0; i < menuParams[1] ; ++i ) { // items
			y_off = y2_off + ( i * itemHeight );
			
			menuText = GloftPSID.decodeString( menuIds[ i ] );
			
			// append the item's extra text
			if( itemNames[ i ] != null ) {
				menuText += itemNames[ i ];
			}
			
			if( menuIds[i] == 6 ) {
				textFont.drawText( g, menuText, 1 + borderWidth + x_off, 1 + y_off + 2, size_x, 2 );
				textFont.measureText( menuText );
				
				// blinking icon after the text
				if( isMoreGamesEnabled() && actionResult == 0 ) {
					// The icon shows on 2 of every 4 frames.
					if ( ( GameCanvas.frameCount & 0x3 ) < 2 ) {
						int x_off2 = borderWidth - 2 + 2+ x_off + Sprite.x;
						
						fontSet[ 3 ].drawFrameEx( g, 26, 0, x_off2, y_off - 7 + 3, 0, 0, 0 );
					}
				}
			}
			else {
				textFont.drawText( g, menuText, 1 + borderWidth + x_off, 1 + y_off + 2, size_x, 1 );
			}
			
			if( itemCounts[ i ] != -1 ) {
				// draw the item's icon
				if( itemCounts[ i ] != 26 ) {
					fontSet[ 3 ].drawFrameEx( g, itemCounts[ i ], 0, borderWidth - 2 + 2, y_off - 7 + 3, 0, 0, 0 );
				}
			}

			if( currentMenu == 31 || currentMenu == 24 ) {
				if( counters2[3] >= 0 ) {
					if( 191 + counters2[3] == menuIds[ i ] ) { // mark the matching entry
						drawOverlay( g, borderWidth + indent - 8, y_off + 2 );
					}
				}
			}
		}
		
		if( animatedPointer ) {
			// The animated pointer appears only after cursorTimer, which setupMenu sets to 35
			// frames, has run out.
			if( cursorTimer <= 0 ) {
				int y_off2 =  borderHeight + width1;
		
				hudSprites[19].drawFrame( g, borderWidth + width2 - 16, y_off2 - 16, 0 );
				hudSprites[19].advance();
				
			}
			else {
				--cursorTimer;
			}
		}
	}

	/* language menu */
	private static void drawLanguageMenu(Graphics g)
	{
		final int itemHeight = 16;
		
		int size_y = 30 + ( languageNames.length * itemHeight ); // the sum of all alternatives
		// With 4 languages, size_y = 30 + 64 = 94, so the box starts at 24 + 50 = 74.
		int y_offset = 24 + ( ( 195 - size_y ) >> 1 );
		
		int borderWidth = 75;
		int size_x = 170;
		
		Unit.drawBox( g, borderWidth, y_offset, size_x, size_y, 0x408fcd, 0x000000, 0x000000 );
		
		g.setColor( 1585787 );
		g.fillRect( 1 + borderWidth, y_offset + 1, size_x - 2, 13 );
		
		g.setColor( 3172793 );
		clipEnabled = true;
		String title = languageLabels[ choiceIndex ];
		
		int limit = borderWidth + ( size_x >> 1 ); // the horizontal middle of the menu
		textFont.drawPlainText( g, title, limit, y_offset + 2 + 6 - 3, 17, 0);
		y_offset += 22;
		
		int width = 0;
	
		// highlighted field
		int mask = y_offset + ( itemHeight * choiceIndex );
		int iColor = healthColors[( colorIndex >> 2 ) & 7 ];
		g.setColor( iColor );
		g.fillRect( 1 + borderWidth, mask , size_x - 2, itemHeight );
		
		y_offset += 4;
		final String[] elements = languageNames;
		
		for( int i = 0; i < elements.length; ++i, y_offset += itemHeight )
		{
			textFont.drawText( g, elements[ i ], limit, y_offset, 17, 0 );
			if( Sprite.x > width ) {
				width = Sprite.x;
			}
		}
		
		// region arrow indicators
		fontSet[3].paintFrame( g, 19, 1 + borderWidth, mask - 3, 0, 0, 0 );
		
		AnimNode sprites = hudSprites[17];
		sprites.setSequence( 17 );
		
		int scrMidX = 240 >> 1;
		// Sprite positions use 8 fractional bits.
		sprites.x = ( scrMidX - ( width >> 1 )  ) << 8;
		sprites.y = ( mask - 3 ) << 8;
		
		if( cursorTimer <= 0 ) {
			hudSprites[19].drawFrame( g, 226, y_offset - 8, 0 );
			hudSprites[19].advance();
		}
		else {
			--cursorTimer;
		}
		// endregion of the arrows indicators
		
		if( keyStates[ 1 ] < 0 && choiceIndex > 0 ) { // up
			choiceIndex--;
			cursorTimer = 35;
			return;
		}
		
		if( keyStates[ 2 ] < 0 && choiceIndex < languageNames.length - 1 ) { // down
			choiceIndex++;
			cursorTimer = 35;
			return;
		}
		
		if( actionPressed == true ) {
			if( 6 != screenState ) { // do not activate for the main screen
				Unit.cachedData = null;
			}
		}
	}

	private static void moveMenuCursor( boolean checkCancel )
	{
		if ( checkCancel ) {
			if ( actionPressed && ( menuParams[4] == -1 ) ){
				cursorMode = menuParams[5];
			}
		}
		// Order matters: the old selection's saved icon is restored before moving. The new one's
		// icon is saved in menuParams[6] before being replaced by icon 17.
		itemCounts[ menuParams[0] ] = menuParams[6];
		
		// A negative key state counts as pressed. Movement wraps at both ends, unlike the language
		// menu, which stops.
		if( keyStates[ 1 ] < 0 ) { // up
			if( menuParams[0] > 0 ) {
				menuParams[0]--;
			}
			else {
				menuParams[0] = ( menuParams[1] - 1 );
			}
			cursorTimer = 35;
		}
		
		if( keyStates[ 2 ] < 0 ) { // down
			if( menuParams[0] < menuParams[1] - 1 ) {
				menuParams[0]++;
			}
			else {
				menuParams[0] = 0;
			}
			cursorTimer = 35;
		}
		
		menuParams[6] = itemCounts[ menuParams[0] ];
		itemCounts[ menuParams[0] ] = 17;
	}
	
	/**
	 * Big-endian; readShort is the matching reader. The short is widened with its sign, but the
	 * byte cast keeps only bits 8 to 15.
	 */
	private static void writeShort( short s, byte[] dest, int offset ) {
		dest[ offset ] = (byte) (s >>> 8  );
		dest[ offset + 1 ] = (byte) (s & 0xFF );	
	}

	static int readShort( byte[] src, int offset ) {
		// The cast applies to the high byte only, so the result is sign-extended: bytes 0xFF,0xFE
		// read back as -2, not 65534.
		return (short)( (src[ offset] & 0xFF ) << 8 ) | ( src[offset + 1] & 0xFF );
	}

	private static void writeInt( int n, byte[] dest, int offset ) {
		dest[ offset ] = (byte)( n >>> 24 );
		dest[ offset + 1 ] = (byte) ( n >>> 16 );
		dest[ offset + 2 ] = (byte) ( n >>> 8 );

		dest[ offset + 3 ] = (byte)( n & 0xFF );
	}

	static int readInt( byte[] src, int offset ) {
        return (src[ offset + 0 ] & 0xFF) << 24 |
				(src [ offset + 1 ] & 0xFF) << 16 |
				(src [ offset + 2 ] & 0xFF) << 8 |
				(src [ offset + 3 ] & 0xFF);
	}

	private static void writeLong( long l, byte[] dest, int offset ) {
		dest[ offset ] = (byte)( l >>> 56);
		dest[ offset + 1 ] = (byte)( l >>> 48);
		dest[ offset + 2 ] = (byte)( l >>> 40);
		dest[ offset + 3 ] = (byte)( l >>> 32);
		dest[ offset + 4 ] = (byte)( l >>> 24);
		dest[ offset + 5 ] = (byte)( l >>> 16);
		dest[ offset + 6 ] = (byte)( l >>> 8);
		dest[ offset + 7] = (byte)( l & 0xFF);
	}
		
	// allocation free
	static long readLong( byte[] src, int offset) {
		// Each byte is widened to long before shifting; an int shift by 56 would only shift by 24,
		// since int shift counts are taken modulo 32.
		return ( (long)(src[ offset + 0] & 0xFF ) << 56 ) |
			   ( (long)(src[ offset + 1] & 0xFF ) << 48 ) |
			   ( (long)(src[ offset + 2] & 0xFF ) << 40 ) |
			   ( (long)(src[ offset + 3] & 0xFF ) << 32 ) |
			   ( (long)(src[ offset + 4] & 0xFF ) << 24 ) |
			   ( (long)(src[ offset + 5] & 0xFF ) << 16 ) |
			   ( (long)(src[ offset + 6] & 0xFF ) << 8) |
			   ( (long)(src[ offset + 7] & 0xFF) );
	}

}
