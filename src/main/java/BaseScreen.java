/*
 * Drives the game's scene flow. A table of 66 scene slots is filled lazily, one resource group at
 * a time. Each screen change made here goes through a short-lived transition scene: openScene and
 * navigate build a kind-2 BaseScreen, and its withEffect runs the exit and enter hooks and loads
 * the target group. update then steps pendingAction, the effect animation or the overlay widget's
 * input, and hands back the next scene as a Pair tagged with sceneTag. onInput holds the per-scene
 * navigation rules, keyed on sceneId and on the list item id that the overlay substitutes for the
 * key code; the static statusWidget is painted over whichever scene renders. Startup order is
 * fixed: createInitialScene, then scene 0's first input builds the scene table, and leaving scene
 * 2 builds the fonts and game tables that later groups need.
 */
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * An instance is one of three kinds: a plain scene (kind 0), a scene that draws another slot
 * behind its overlay (kind 1, set by withSubScene), or a transition (kind 2, set by withEffect).
 * Subclasses plug in through the public hooks onInput, onEnter, onExit, drawOverlay and
 * drawExtras. Runnable lets handleAction run the target load of effect 1 on its own thread.
 */
public class BaseScreen implements Runnable
{
	/**
	 * Marks a Pair whose second element is the scene to show next. openScene, resume and a
	 * finished transition all return Pairs tagged with it.
	 */
	public static Object		sceneTag;
	public static Object		reserveTag;
	public static Object		clearTag;
	/**
	 * handleAction wraps its result in a Pair tagged with exitTag, so update returns the wrapped
	 * value at once, even when that value is null.
	 */
	public static Object		exitTag;
	private static int[]		sceneFlags;																						// resource group bits of each scene
	private static int			activeFlags;																						// resource group currently loaded
	/**
	 * Indexed by scene id. loadScene empties every slot when the active resource group changes, so
	 * a reference taken from here before a group switch may no longer match the slot afterwards.
	 */
	public static BaseScreen	scenes[];
	public static Font			smallFont		= Font.getFont( Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL );
	public static BitmapFont	textStyle		= new BitmapFont( smallFont, 0xFFFFFF, 0x000000 );
	public static BitmapFont	highlightStyle;
	public static BitmapFont	titleStyle;
	/**
	 * The two ids, 42 and 43, used as the yes/no pair in scenes 2, 11, 13 and 31 and the demo
	 * screens. They serve both as list items and, after the overlay substitutes them, as key codes
	 * in onInput.
	 */
	public static int[]			okKeys;
	public static int			mode;
	public static int			holdTime;			// how long the held key has been down, in ms
	public static Image			buttonImage;
	public static Image			cursorImage;
	/**
	 * Null when there is neither a message nor a progress range. Each setStatusText call rebuilds
	 * it completely.
	 */
	private static Widget		statusWidget;
	/**
	 * A progress bar reused by setStatusText and advanceCounter. Its maximum and value carry over
	 * between calls.
	 */
	private static Widget		hudWidget;
	/**
	 * 0 is a plain scene, 1 draws slot subSceneIndex behind the overlay, and 2 is a transition
	 * driven by effectType.
	 */
	public int					kind;
	public Widget				overlay;
	public Widget				backdrop;
	/**
	 * Set by the factory methods to the widget that onInput and the item callbacks read back. It
	 * is the list for the toggle, upgrade and composite scenes, and the info label for the image
	 * scene. For text and list scenes it is the bottom label.
	 */
	public Widget				detail;
	public Widget				infoLabel;
	public Widget				itemPreview;
	public int					sceneId;
	public int					leftSoftKey;
	public int					rightSoftKey;
	public boolean				keepAlive;
	public boolean				persistent;
	/**
	 * Return path read by resume(): [0] is the effect, [1] the direction and [2] the scene id to
	 * go back to. A transition built with rememberCurrent fills it, and handleAction moves it to
	 * the target scene when the transition ends.
	 */
	public int					pendingData[];
	/**
	 * Work queued for the next update: -1 finishes a transition, -2 starts the target's load, and
	 * -3 skips input for one frame. 0 means nothing is pending.
	 */
	public int					pendingAction;
	private int					effectType;
	/**
	 * Created only for effects 3 to 9. Its offset relative to segmentLength drives the positions
	 * in drawEffect, and its rate reaching 0 ends the transition.
	 */
	private Scroller			effectAnim;
	/**
	 * The scene ids drawn by drawEffect. withEffect swaps them when direction is not 1, so a
	 * reversed transition draws the pair the other way round.
	 */
	private int					subSceneA;
	private int					subSceneB;
	/**
	 * The scenes being left and entered. run() reads them for the threaded load, and handleAction
	 * uses toId to fetch the target.
	 */
	private int					fromId;
	private int					toId;
	/**
	 * For kind 1 only: the slot drawn behind this scene, copied from subSceneTarget when the scene
	 * is entered.
	 */
	private int					subSceneIndex;
	private int					subSceneTarget;
	// indices into a stats row
	public static int			statLevel;
	public static int			statRank;
	public static int			statKind;
	public static int			statCost;
	public static int			statGroup;
	public static int			statSubgroup;
	public static int			statMax;
	/**
	 * Shared backdrop images. loadScene loads them while the active group has a bit in 0xDC8 and
	 * releases them otherwise.
	 */
	public static Image			skyImage;
	public static Image			groundImage;
	public static Image			bannerImage;
	
	/**
	 * Sets statLevel to statSubgroup as column positions 0 to 5 of the stats rows read by
	 * formatStats and createListScene. statMax is set to 6.
	 */
	static
	{
		new BitmapFont( smallFont, 0x000000, 0x000000 );
		highlightStyle = new BitmapFont( smallFont, 0xFFA000, 0x000000 );
		mode = 0;
		statLevel = 0;
		statRank = 1;
		statKind = 2;
		statCost = 3;
		statGroup = 4;
		statSubgroup = 5;
		statMax = 6;
	}
	
	/**
	 * Builds a throwaway transition scene (id -1, no overlay) and lets withEffect do the exit,
	 * load and enter work; for effects other than 1 and 2 that work happens here, before the Pair
	 * is returned. The backdrop colour is 0 for effects 1 and 2 and -1 otherwise. Direction is
	 * passed as 1 here; only resume passes a stored direction.
	 */
	public static final Pair openScene( int currentSceneId,
										int targetSceneId,
										int presentationKind,
										boolean rememberCurrent )
	{
		BaseScreen scene = new BaseScreen( -1,
											null,
											( presentationKind == 1 || presentationKind == 2 ) ? 0
													: -1,
											-1,
											-1 );
		return new Pair( BaseScreen.sceneTag, //
		        scene.withEffect( presentationKind, currentSceneId, targetSceneId, 1, rememberCurrent ) );
	}
	
	/**
	 * Uses this scene's id as the scene being left, so it has to be called on the scene that is
	 * currently shown.
	 */
	public final Pair navigate( int targetSceneId, int presentationKind, boolean rememberCurrent )
	{
		return openScene( this.sceneId, targetSceneId, presentationKind, rememberCurrent );
	}
	
	/**
	 * Puts title and a progress bar of progressMax steps in the status overlay, then uses effect
	 * 1, whose target load runs on a separate thread while the overlay is drawn. With a null title
	 * and 0 steps nothing is shown.
	 */
	public final Pair navigateWithTitle( int targetSceneId,
											String title,
											int progressMax,
											boolean rememberCurrent )
	{
		setStatusText( title, progressMax );
		return navigate( targetSceneId, 1, rememberCurrent );
	}
	
	/**
	 * Effect 3 keeps the scene being left on screen for 1200 ms with message in the status
	 * overlay. handleAction clears the overlay when the effect ends.
	 */
	public final Pair navigateWithMessage( int targetSceneId,
											String message,
											boolean rememberCurrent )
	{
		setStatusText( message, 0 );
		return navigate( targetSceneId, 3, rememberCurrent );
	}
	
	/**
	 * Builds the reverse of the move recorded in pendingData. For example, pendingData {0, -1, 10}
	 * on scene 20 gives withEffect(0, 20, 10, -1, false): an instant switch back to scene 10 that
	 * records no new return path. Returns null when there is no return path.
	 */
	public final Pair resume()
	{
		if( this.pendingData == null )
		{
			return null;
		}
		BaseScreen scene = new BaseScreen( -1, null, -1, -1, -1 );
		return new Pair( BaseScreen.sceneTag, //
		        scene.withEffect( this.pendingData[0], this.sceneId, this.pendingData[2], this.pendingData[1], false ) );
	}
	
	/**
	 * The four tags are compared by identity (==) in update() and GameEngine's loop, so each must
	 * be a distinct object.
	 */
	private static final void initSceneSlots()
	{
		BaseScreen.scenes = new BaseScreen[66];
		BaseScreen.sceneTag = new java.lang.Object();
		BaseScreen.reserveTag = new java.lang.Object();
		BaseScreen.clearTag = new java.lang.Object();
		BaseScreen.exitTag = new java.lang.Object();
	}
	
	/**
	 * Gives each slot a bit mask of the resource groups it belongs to. 384 (128|256) and 576
	 * (64|512) put scenes 50 to 57 in two groups each, so they are built alongside either group
	 * and do not switch the group by themselves. Slots left at 0 share no bit with any group and
	 * are skipped by loadScene's build loop.
	 */
	private static final void initSceneTable()
	{
		BaseScreen.sceneFlags = new int[66];
		BaseScreen.sceneFlags[0] = 1;
		BaseScreen.sceneFlags[1] = 2;
		BaseScreen.sceneFlags[2] = 4;
		BaseScreen.sceneFlags[3] = 8;
		BaseScreen.sceneFlags[4] = 8;
		BaseScreen.sceneFlags[5] = 8;
		BaseScreen.sceneFlags[10] = 64;
		BaseScreen.sceneFlags[11] = 64;
		BaseScreen.sceneFlags[12] = 64;
		BaseScreen.sceneFlags[13] = 64;
		BaseScreen.sceneFlags[20] = 128;
		BaseScreen.sceneFlags[21] = 128;
		BaseScreen.sceneFlags[22] = 128;
		BaseScreen.sceneFlags[23] = 128;
		BaseScreen.sceneFlags[24] = 128;
		BaseScreen.sceneFlags[25] = 128;
		BaseScreen.sceneFlags[26] = 128;
		BaseScreen.sceneFlags[27] = 128;
		BaseScreen.sceneFlags[28] = 128;
		BaseScreen.sceneFlags[30] = 512;
		BaseScreen.sceneFlags[31] = 512;
		BaseScreen.sceneFlags[32] = 512;
		BaseScreen.sceneFlags[33] = 512;
		BaseScreen.sceneFlags[40] = 256;
		BaseScreen.sceneFlags[41] = 256;
		BaseScreen.sceneFlags[42] = 256;
		BaseScreen.sceneFlags[50] = 384;
		BaseScreen.sceneFlags[51] = 576;
		BaseScreen.sceneFlags[52] = 576;
		BaseScreen.sceneFlags[53] = 576;
		BaseScreen.sceneFlags[54] = 576;
		BaseScreen.sceneFlags[55] = 576;
		BaseScreen.sceneFlags[56] = 576;
		BaseScreen.sceneFlags[57] = 576;
		// The demo-only scenes 63 to 65 get a group mask only in demo mode. Outside demo mode
		// loadScene's loop never builds them.
		if( GameEngine.demoMode )
		{
			BaseScreen.sceneFlags[63] = 64;
			BaseScreen.sceneFlags[64] = 256;
			BaseScreen.sceneFlags[65] = 256;
		}
		BaseScreen.buttonImage = DrawUtil.loadPng( 7 );
		BaseScreen.cursorImage = DrawUtil.loadPng( 8 );
		BaseScreen.okKeys = new int[]{ 42, 43 };
		BaseScreen.hudWidget = new Widget().initProgress( 0,
															GameEngine.screenWidth,
															16,
															0,
															0,
															8,
															4,
															0xF4B901,
															0xF4B901,
															0xFFFF00,
															0 );
		BaseScreen.hudWidget.fillColor = 0;
		// Starts with no status overlay now that hudWidget exists for setStatusText to use.
		BaseScreen.setStatusText( null, 0 );
		Widget.initKeys();
		GameEngine.loadResources();
	}
	
	/**
	 * Runs from scene 2's onExit. titleStyle has to exist before loadScene builds any later scene,
	 * and initTables has to fill the GameScreen tables before scene 20's group reads them.
	 * prepareTransition calls onExit ahead of loadScene, which gives this order.
	 */
	public static final void initStyles()
	{
		GameEngine.startGame();
		BaseScreen.titleStyle = new BitmapFont( DrawUtil.takeImage( 2 ),
												ResourceLoader.getDataStream( 5, 2 ) );
		GameEngine.updateLayout();
		BaseScreen.initTables();
	}
	
	/**
	 * A message adds a text row, and a positive timeslices resets hudWidget to 0 of timeslices and
	 * adds it below. Integer entries in the vector sit between the widgets handed to layoutFlow.
	 * Example: (null, 4) gives a layout holding only the bar at 0/4, which advanceCounter then
	 * raises one step at a time.
	 */
	public static final void setStatusText( String message, int timeslices )
	{
		Vector children = new Vector();
		if( message != null )
		{
			children.addElement( new Integer( 1 ) );
			Widget label;
			label = new Widget().initText( message, BaseScreen.textStyle, GameEngine.screenWidth, 0 );
			label.fillColor = 0;
			children.addElement( label );
		}
		if( timeslices > 0 )
		{
			if( message == null )
			{
				children.addElement( new Integer( 1 ) );
			}
			BaseScreen.hudWidget.setProgressRange( timeslices, 0 );
			children.addElement( BaseScreen.hudWidget );
		}
		// A null statusWidget means render() paints nothing over the scene. This is the state when
		// there is neither a message nor a positive progress range.
		BaseScreen.statusWidget = children.size() == 0 ? null
				: new Widget().layoutFlow( 1,
											children,
											GameEngine.screenWidth,
											GameEngine.screenHeight );
	}
	
	/**
	 * Adds one step to hudWidget and keeps its maximum. Called once per record store in scene 12's
	 * onEnter, and once on entering scene 27 or 42.
	 */
	public static final void advanceCounter()
	{
		BaseScreen.hudWidget.setProgressRange( BaseScreen.hudWidget.progressMax,
												BaseScreen.hudWidget.progressValue + 1 );
	}
	
	/**
	 * Returns n unchanged; i does not affect the result.
	 */
	private static final int passValue( int i, int n )
	{
		return ( n );
	}
	
	/**
	 * A slot can be empty during a transition because loadScene cleared the table for a new group.
	 * Slot 5 has a fallback that paints the same backdrop scene 5 uses (it is built with colour
	 * -3). This keeps the 5-to-10 hold showing scene 5 after the switch into group 64 has emptied
	 * the slot.
	 */
	private static final void drawScene( int i, Graphics g )
	{
		if( BaseScreen.scenes[i] != null )
		{
			BaseScreen.scenes[i].renderScene( g );
		}
		else if( i == 5 )
		{
			BaseScreen.drawBackdrop( g, i );
		}
	}
	
	/**
	 * Action -3 yields exitTag with no scene, so update returns null for that frame. For a
	 * transition, -2 starts the target load (on a new thread for effect 1, inline otherwise). -1
	 * ends the transition: it clears the status overlay, moves pendingData to the target and
	 * returns the target tagged with sceneTag inside an exitTag pair. Other actions and kinds
	 * return null.
	 */
	public final Pair handleAction( int action, int sceneKind )
	{
		Pair result = null;
		if( action == -3 )
		{
			result = new Pair( BaseScreen.exitTag, null );
		}
		else if( sceneKind == 2 )
		{
			switch( action )
			{
				case -2:
					if( this.effectType == 1 )
					{
						// run() sets pendingAction to -1 when it finishes, and a later update
						// picks that up. Until then updateEffect sleeps 200 ms per call.
						new Thread( this ).start();
					}
					else
					{
						run();
					}
					break;
					
				case -1:
				{
					BaseScreen.setStatusText( null, 0 );
					// The slot is read only now, after prepareTransition has created it. Reading
					// it earlier could give null, or an instance that a group switch has since
					// discarded.
					BaseScreen target = BaseScreen.scenes[this.toId];
					// A transition that recorded a return path overwrites whatever the target's
					// onEnter set, such as the {0, 0, 10} default of scenes 20 and 40.
					if( this.pendingData != null )
					{
						target.pendingData = this.pendingData;
						this.pendingData = null;
					}
					result = new Pair( BaseScreen.exitTag, new Pair( BaseScreen.sceneTag, target ) );
					break;
				}
			}
		}
		return ( result );
	}
	
	/**
	 * The backdrop widget covers the full screen and receives bgColor. onDrawItem recognises it by
	 * identity and treats a fillColor of -2 or -3 as a request to paint the sky image or the
	 * shared backdrop.
	 */
	public BaseScreen( int sceneId, Widget overlay, int bgColor, int leftSoftKey, int rightSoftKey )
	{
		this.sceneId = sceneId;
		this.backdrop = new Widget().setSize( GameEngine.screenWidth,
												GameEngine.screenHeight,
												bgColor );
		this.backdrop.ownerScene = sceneId;
		this.overlay = overlay;
		this.leftSoftKey = leftSoftKey;
		this.rightSoftKey = rightSoftKey;
	}
	
	/**
	 * Sets this instance up as a transition from sceneA to sceneB. Effects 0 and 3 to 9 run the
	 * exit, load and enter steps right away; effects 1 and 2 leave them to handleAction's -2. The
	 * Scroller gets the durations in ms, with two entries for effects 5, 7 and 8. Forward moves
	 * pass direction 1; resume passes the stored value, for example -1.
	 */
	public final BaseScreen withEffect( int effect,
										int sceneA,
										int sceneB,
										int direction,
										boolean rememberCurrent )
	{
		this.kind = 2;
		this.effectType = effect;
		this.fromId = sceneA;
		this.toId = sceneB;
		int[] durations = null;
		switch( effect )
		{
			case 3:
				durations = new int[]{ 1200 };
				break;
				
			case 4:
				durations = new int[]{ 1500 };
				break;
				
			case 5:
				durations = new int[]{ 800, 800 };
				break;
				
			case 6:
				durations = new int[]{ 1200 };
				break;
				
			case 7:
				durations = new int[]{ 1000, 1000 };
				break;
				
			case 8:
				durations = new int[]{ 1000, 1000 };
				break;
				
			case 9:
				durations = new int[]{ 1300 };
				break;
		}
		if( durations != null )
		{
			this.effectAnim = new Scroller( durations, direction, false, null );
			this.effectAnim.setSpeed( direction );
		}
		// Records how to come back: the same effect for effects 3 and up, an instant switch for 0
		// to 2, the opposite direction, and the scene being left. Example: navigate(20, 0, true)
		// from scene 10 stores {0, -1, 10}.
		if( rememberCurrent )
		{
			int pendingKind = effect >= 3 ? effect : 0;
			this.pendingData = new int[3];
			this.pendingData[0] = pendingKind;
			this.pendingData[1] = -direction;
			this.pendingData[2] = sceneA;
		}
		switch( effect )
		{
			case 0:
				prepareTransition( sceneA, sceneB );
				// The switch is already done, so the next update finishes the transition.
				this.pendingAction = -1;
				break;
				
			case 1:
			case 2:
				this.pendingAction = -2;
				break;
				
			default:
				prepareTransition( sceneA, sceneB );
				boolean needsSubScenes = false;
				switch( effect )
				{
					case 3:
					case 4:
					case 6:
					case 9:
						needsSubScenes = true;
						break;
				}
				// Effects 3, 4, 6 and 9 draw two scenes. With direction 1, subSceneA is the scene
				// being left and subSceneB the scene being entered.
				if( needsSubScenes )
				{
					this.subSceneA = BaseScreen.passValue( 0, direction == 1 ? sceneA : sceneB );
					this.subSceneB = BaseScreen.passValue( 1, direction == 1 ? sceneB : sceneA );
				}
				// The first update only consumes this and returns null. The animation starts
				// advancing on the following update.
				this.pendingAction = -3;
				break;
		}
		return ( this );
	}
	
	/**
	 * Effects 5, 7 and 8 draw nothing here. The others turn the Scroller's offset, relative to
	 * segmentLength, into a pixel position. Each translate is undone before returning, so later
	 * painting in renderScene starts from the origin.
	 */
	private void drawEffect( Graphics g )
	{
		int w = GameEngine.screenWidth;
		int h = GameEngine.screenHeight;
		switch( this.effectType )
		{
			// A still hold of subSceneA, which with direction 1 is the scene being left.
			case 3:
				BaseScreen.drawScene( this.subSceneA, g );
				return;
				
			// Slides subSceneB in from the right: shift runs from w at offset 0 down to 0 at
			// offset segmentLength. Example: w 240, segmentLength 1500 and offset 750 give a shift
			// of 120.
			case 4: {
				int shift =
						( ( this.effectAnim.segmentLength - this.effectAnim.offset )
								* w )
								/ this.effectAnim.segmentLength;
				g.translate( shift, 0 );
				BaseScreen.drawScene( this.subSceneB, g );
				g.translate( -shift, 0 );
				return;
			}
				
			case 5:
				return;
				
			// Scrolls both scenes up together, with subSceneA at shift and subSceneB one screen
			// height below it. With h 320 and offset at half of segmentLength, shift is -160 and
			// each scene shows half. The last translate removes the combined shift + h.
			case 6: {
				int shift =
						-( ( this.effectAnim.offset * h )
								/ this.effectAnim.segmentLength );
				g.translate( 0, shift );
				BaseScreen.drawScene( this.subSceneA, g );
				g.translate( 0, h );
				BaseScreen.drawScene( this.subSceneB, g );
				g.translate( 0, -( shift + h ) );
				return;
			}
				
			case 7:
				return;
				
			case 8:
				return;
				
			// Wipes subSceneB down over subSceneA. contentVisibleHeight runs from -30 at offset 0
			// to the screen height at segmentLength, so the 30-row edge starts fully above the
			// screen and ends below it. edgeCount shrinks from 30 to 0 over the same range.
			case 9: {
				int height = 30;
				BaseScreen.drawScene( this.subSceneA, g );
				int contentVisibleHeight =
						( ( this.effectAnim.offset * ( GameEngine.screenHeight + height ) )
								/ this.effectAnim.segmentLength )
								- height;
				g.setClip( 0, 0, w, contentVisibleHeight );
				BaseScreen.drawScene( this.subSceneB, g );
				DrawUtil.resetClip( g );
				int edgeCount =
						height
								- ( ( this.effectAnim.offset * height )
										/ this.effectAnim.segmentLength );
				// Starts one row above the edge so that the first translate inside the loop lands
				// on row 0. Each pass then clips to a single row.
				g.translate( 0, contentVisibleHeight - 1 );
				for( int row = 0; row < edgeCount; row++ )
				{
					g.translate( 0, 1 );
					g.setClip( 0, 0, w, 1 );
					if( row >= 2 && row < edgeCount - 1 )
					{
						// mirrored rows of the incoming scene form the edge
						int targetY =
								contentVisibleHeight
										+ edgeCount
										+ ( ( edgeCount - 1 ) - row );
						g.translate( 0, -targetY );
						BaseScreen.drawScene( this.subSceneB, g );
						g.translate( 0, targetY );
					}
					else
					{
						g.setColor( 0 );
						g.fillRect( 0, 0, w, 1 );
					}
				}
				// Undoes the starting offset plus the one-row step of each loop pass.
				g.translate( 0, -( contentVisibleHeight - 1 + edgeCount ) );
				DrawUtil.resetClip( g );
				break;
			}
		}
	}
	
	/**
	 * Effect 1 only throttles the loop while the worker thread loads. For effects 3 and up, bit
	 * 0x4000 (which update sets for keys 11, 16 and 17) moves the Scroller to its last position so
	 * the transition ends early. When the Scroller's rate reaches 0, the transition is marked to
	 * finish on the next update.
	 */
	private void updateEffect( int deltaTime, int keyCode )
	{
		if( this.effectType == 1 )
		{
			try
			{
				Thread.sleep( 200L );
			}
			catch( InterruptedException ie )
			{
				;
			}
			return;
		}
		if( this.effectType >= 3 )
		{
			if( ( keyCode & 0x4000 ) != 0 )
			{
				this.effectAnim.position = this.effectAnim.total - 1;
			}
			this.effectAnim.advance( deltaTime );
			if( this.effectAnim.rate == 0 )
			{
				this.pendingAction = -1;
			}
		}
	}
	
	/**
	 * Runs on the worker thread for effect 1, or inline for effect 2. pendingAction is written
	 * only after prepareTransition returns, so update cannot finish the transition while the
	 * target is still loading.
	 */
	public final void run()
	{
		try
		{
			prepareTransition( this.fromId, this.toId );
			this.pendingAction = -1;
		}
		catch( Throwable t )
		{
			;
		}
	}
	
	/**
	 * Order matters. The scene being left gets onExit before loadScene, which may empty the whole
	 * table for a new group and relies on state built in onExit (scene 2's exit creates
	 * titleStyle). The target is then read from the table again, because loadScene is what creates
	 * it. Slot sceneA has to hold a scene before the load, and slot sceneB after it.
	 */
	private void prepareTransition( int sceneA, int sceneB )
	{
		BaseScreen scene = BaseScreen.scenes[sceneA];
		scene.onExit( sceneB, null );
		BaseScreen.loadScene( sceneB );
		scene = BaseScreen.scenes[sceneB];
		scene.onEnter( sceneA, null );
		// A kind-1 scene is told which slot to draw behind it only when it is entered.
		if( scene.kind == 1 )
		{
			scene.subSceneIndex = BaseScreen.passValue( 0, scene.subSceneTarget );
		}
	}
	
	/**
	 * Makes this a kind-1 scene that draws slot sceneId behind its own overlay. Scene 12 uses it
	 * to keep scene 11 visible while its onEnter works.
	 */
	public final BaseScreen withSubScene( int sceneId )
	{
		this.kind = 1;
		this.subSceneTarget = sceneId;
		return ( this );
	}
	
	/**
	 * The status overlay is painted last, so it sits over the scene and over any transition.
	 */
	public final void render( Graphics g )
	{
		renderScene( g );
		if( BaseScreen.statusWidget != null )
		{
			BaseScreen.statusWidget.paint( g );
		}
	}
	
	/**
	 * Painting order, back to front: backdrop, the sub-scene or transition, the drawOverlay hook,
	 * the overlay widget, then the drawExtras hook. drawScene calls this on other slots, which is
	 * why the status overlay is added by render instead.
	 */
	private void renderScene( Graphics g )
	{
		if( this.backdrop != null )
		{
			this.backdrop.paint( g );
		}
		switch( this.kind )
		{
			case 1:
				BaseScreen.drawScene( this.subSceneIndex, g );
				break;
				
			case 2:
				drawEffect( g );
				break;
		}
		drawOverlay( g );
		if( this.overlay != null )
		{
			this.overlay.paint( g );
		}
		drawExtras( g );
	}
	
	/**
	 * Callback from widgets while they paint, told apart by identity, layoutType, layer and pass.
	 * It returns false in every branch shown. Anchor 0x14 is top-left and 0x11 is top with
	 * horizontal centring.
	 */
	public boolean onDrawItem( Widget list, Graphics g, int layer, int pass )
	{
		if( list == this.backdrop && layer == 2 && pass == 0 )
		{
			// -2 paints the sky image, or a solid 0x7D1400 fill while that image is not loaded. -3
			// paints the shared backdrop for this scene id.
			if( this.backdrop.fillColor == -2 )
			{
				if( BaseScreen.skyImage != null )
				{
					g.drawImage( BaseScreen.skyImage, 0, 0, 0x14 );
				}
				else
				{
					g.setColor( 0x7D1400 );
					g.fillRect( 0, 0, GameEngine.screenWidth, GameEngine.screenHeight );
				}
			}
			else if( this.backdrop.fillColor == -3 )
			{
				BaseScreen.drawBackdrop( g, sceneId );
			}
		}
		// Scene 22 labels its points widget with string 113 and the points left. The label is
		// centred horizontally, and vertically within the widget's inner height.
		if( sceneId == 22 && list.layoutType == 5 && layer == 3 && pass == 1 )
		{
			BaseScreen.titleStyle.drawString( g,
												StringTable.getString( 113 )
														+ " : "
														+ GameScreen.pointsBase[0],
												list.innerWidth / 2,
												( list.innerHeight - BaseScreen.titleStyle.lineHeight ) / 2,
												0x11 );
		}
		else if( sceneId == 25 && list.layoutType == 2 && layer == 3 && pass == 0 )
		{
			g.drawImage( ResourceLoader.getImage( 23 ), 0, 0, 0x14 );
		}
		else if( sceneId == 26 && list.layoutType == 2 && layer == 3 && pass == 0 )
		{
			g.drawImage( ResourceLoader.getImage( 29 ), 0, 0, 0x14 );
		}
		return ( false );
	}
	
	/**
	 * Falls back to a solid fill when groundImage is null, for example in a group outside the
	 * 0xDC8 mask. The banner is centred at the top.
	 */
	private static final void drawBackdrop( Graphics g, int i )
	{
		if( BaseScreen.groundImage != null )
		{
			g.drawImage( BaseScreen.groundImage, 0, 0, 0x14 );
		}
		else
		{
			g.setColor( 0x7D1400 );
			g.fillRect( 0, 0, GameEngine.screenWidth, GameEngine.screenHeight );
		}
		if( BaseScreen.bannerImage != null )
		{
			if( i == 5 )
			{
				g.drawImage( BaseScreen.bannerImage, GameEngine.screenWidth / 2, 0, 0x11 );
			}
			else
			{
				g.drawImage( BaseScreen.bannerImage, GameEngine.screenWidth / 2, 0, 0x11 );
			}
		}
	}
	
	/**
	 * y is the row index. Scenes 25 and 26 read the state array at cellData[3], which is the
	 * GameScreen array handed to createToggleScene, so the check follows the current setting.
	 */
	public final boolean isItemChecked( Widget list, int x, int y )
	{
		switch( sceneId )
		{
			case 21:
				// A row shows as checked when it matches the stored lane, the enabled flag or the
				// location.
				return ( GameScreen.laneIndex == y );
				
			case 25:
			case 26:
				return ( ( (boolean[])list.cellData[3] )[y] );
				
			case 50:
				return ( GameScreen.location == y );
		}
		return ( false );
	}
	
	/**
	 * Scene 50 paints the preview image of row y. Scene 22 paints the pending-total bar first and
	 * the saved-value bar over it, so points added this visit show past the end of the saved bar.
	 * On the selected row, the left and right markers appear under the same conditions onItemKey
	 * uses to allow a decrease or an increase.
	 */
	public final boolean drawItemImages( Widget list,
											Graphics g,
											int x,
											int y,
											boolean current,
											int cellWidth,
											int cellHeight )
	{
		if( sceneId == 50 )
		{
			g.drawImage( ( (Image[])list.cellData[1] )[y],
							0,
							0,
							0x14 );
		}
		if( sceneId == 22 )
		{
			Object listData[] = list.cellData;
			( (Widget[])listData[3] )[y].paint( g );
			( (Widget[])listData[2] )[y].paint( g );
			if( current )
			{
				int pending[] = (int[])listData[1];
				if( pending[y] > 0 )
				{
					RandomUtil.fillGradient( g,
										false,
										7,
										( cellHeight - 7 ) / 2,
										4,
										7,
										0,
										0,
										1,
										-1,
										0 );
				}
				if( GameScreen.statValues[y] + pending[y] < 10
						&& GameScreen.pointsBase[0] > 0 )
				{
					RandomUtil.fillGradient( g,
										false,
										3 + ( cellWidth - 10 ),
										( cellHeight - 7 ) / 2,
										4,
										7,
										0,
										0,
										1,
										1,
										0 );
				}
			}
		}
		return ( false );
	}
	
	/**
	 * Hook painted between the transition layer and the overlay widget. Scene 3 uses it for the
	 * progress banner.
	 */
	public void drawOverlay( Graphics g )
	{
		if( sceneId == 3 )
		{
			ProgressBanner.paint( g );
		}
	}
	
	/**
	 * Hook painted last in renderScene, above the overlay widget. It is empty here.
	 */
	public void drawExtras( Graphics g )
	{
	}
	
	/**
	 * Starts the scene machine. The -3 action makes the first update return null without reading
	 * input. activeFlags 1 matches scene 0's group, so nothing is cleared until a scene from
	 * another group loads. Scene 0's next update then calls initSceneTable and moves on to scene
	 * 2.
	 */
	public static final BaseScreen createInitialScene()
	{
		BaseScreen.initSceneSlots();
		BaseScreen scene = new BaseScreen( 0,
											null,
											0,
											-1,
											-1 );
		scene.pendingAction = -3;
		BaseScreen.activeFlags = 1;
		BaseScreen.scenes[0] = scene;
		return ( scene );
	}
	
	/**
	 * Does nothing when the slot is already built. A target whose mask is a single bit makes that
	 * group active. When the group changes, every slot is emptied, the shared images are kept or
	 * released by the 0xDC8 mask, and each slot whose mask shares a bit with the new group is
	 * rebuilt; when it does not change, nothing is built. Example: going from scene 5 (group 8) to
	 * scene 10 makes 64 active and builds slots 10 to 13 and 51 to 57, since 576 & 64 is non-zero.
	 */
	private static final void loadScene( int sceneId )
	{
		if( BaseScreen.scenes[sceneId] == null )
		{
			int flags_cur = BaseScreen.activeFlags;
			int flags_new = BaseScreen.sceneFlags[sceneId];
			if( DrawUtil.isPowerOfTwo( flags_new ) )
			{
				if( BaseScreen.activeFlags != flags_new )
				{
					BaseScreen.activeFlags = flags_new;
				}
			}
			if( flags_cur != BaseScreen.activeFlags )
			{
				for( int i = 0; i < BaseScreen.scenes.length; i++ )
				{
					BaseScreen.scenes[i] = null;
				}
				// 0xDC8 covers the bits 8, 64, 128, 256, 1024 and 2048. The images survive moves
				// among those groups and are dropped for groups 1, 2, 4 and 512.
				if( ( BaseScreen.activeFlags & 0xDC8 ) != 0 )
				{
					if( BaseScreen.skyImage == null )
					{
						BaseScreen.skyImage = DrawUtil.takeImage( 65542 );
					}
					if( BaseScreen.groundImage == null )
					{
						BaseScreen.groundImage = DrawUtil.takeImage( 6 );
					}
					if( BaseScreen.bannerImage == null )
					{
						BaseScreen.bannerImage = DrawUtil.takeImage( 5 );
					}
				}
				else
				{
					BaseScreen.skyImage = null;
					BaseScreen.groundImage = null;
					BaseScreen.bannerImage = null;
				}
				// Requested after the old scenes and images are released and before the new scenes
				// allocate their widgets.
				System.gc();
				for( int i = 0; i < BaseScreen.scenes.length; i++ )
				{
					if( BaseScreen.scenes[i] != null )
					{
						// A case below can fill several slots at once, so later indices of the
						// same group are skipped once they are built.
						continue;
					}
					if( ( BaseScreen.sceneFlags[i] & BaseScreen.activeFlags ) != 0 )
					{
						switch( i )
						{
							case 2:
							{
								Vector list_items = new Vector();
								Widget title;
								title = new Widget().initText( StringTable.getString( 9 ),
																textStyle,
																GameEngine.screenWidth,
																0x08 );
								title.fillColor = 0;
								Widget list = new Widget().initListDefault( okKeys,
																			GameEngine.screenHeight,
																			0x04,
																			textStyle );
								list_items.addElement( title );
								list_items.addElement( new Integer( 1 ) );
								list_items.addElement( list );
								list_items.addElement( new Integer( 0x03 ) );
								Widget layout = new Widget().layoutFlow( 1,
																			list_items,
																			GameEngine.screenWidth,
																			GameEngine.screenHeight );
								BaseScreen.scenes[sceneId] =
										new BaseScreen( 2, layout, 0x7D1400, -1, -1 );
								break;
							}
								
							case 3:
							{
								BaseScreen.scenes[3] = new BaseScreen( 3, null, 0, -1, -1 );
								break;
							}
								
							case 4:
							{
								BaseScreen.scenes[4] =
										new BaseScreen( 4,
														new Widget().setImage( DrawUtil.loadPng( 4 ),
																				0,
																				GameEngine.screenWidth,
																				GameEngine.screenHeight,
																				3 ),
														0xFFFFFF,
														-1,
														-1 );
								break;
							}
								
							case 5:
							{
								BaseScreen.scenes[5] = new BaseScreen( 5, null, -3, -1, -1 );
								break;
							}
								
							case 10:
							{
								// Builds the main menu ids, inserting 178 in demo mode, then trims
								// the array to idCount.
								int ids[] = new int[8];
								int idCount = 0;
								ids[idCount++] = 35;
								ids[idCount++] = 36;
								if( GameEngine.demoMode )
								{
									ids[idCount++] = 178;
								}
								ids[idCount++] = 37;
								ids[idCount++] = 38;
								ids[idCount++] = 39;
								ids[idCount++] = 40;
								
								int[] menuIds = new int[idCount];
								System.arraycopy( ids, 0, menuIds, 0, idCount );
								int listHeight = GameEngine.playHeight;
								int bannerHeight = 0;
								if( bannerImage != null )
								{
									bannerHeight = bannerImage.getHeight();
								}
								// The list height is reduced by the banner height, and the Integer
								// entry above it grows by the same amount. This matches the banner
								// that drawBackdrop paints at the top of this scene's -3 backdrop.
								Widget menuList = new Widget().initListDefault( menuIds,
																					listHeight
																							- bannerHeight,
																					1,
																					titleStyle );
								menuList.ownerScene = 10;
								Vector tagged_items = new Vector();
								tagged_items.addElement( new Integer( 2 + bannerHeight ) );
								tagged_items.addElement( menuList );
								tagged_items.addElement( new Integer( 2 ) );
								Widget layout = new Widget().layoutFlow( 1,
																			tagged_items,
																			GameEngine.screenWidth,
																			GameEngine.playHeight );
								BaseScreen.scenes[10] =
										new BaseScreen( 10,
														layout,
														-3,
														16,
														15 );
								BaseScreen.scenes[11] =
										createSceneFromIds( 11,
															-1,
															53,
															BaseScreen.okKeys,
															null,
															16,
															14,
															-2 );
								// Scene 12 has no overlay of its own. It shows scene 11 behind it
								// while its onEnter resets the stores.
								BaseScreen.scenes[12] =
										new BaseScreen( 12,
														null,
														-2,
														-1,
														-1 ).withSubScene( 11 );
								BaseScreen.scenes[13] =
										createSceneFromIds( 13,
															-1,
															54,
															BaseScreen.okKeys,
															null,
															16,
															14,
															-2 );
								if( GameEngine.demoMode )
								{
									BaseScreen.scenes[63] =
											createCompositeScene( 63,
																	null,
																	GameEngine.demoUpgradeMsg,
																	BaseScreen.okKeys,
																	null,
																	16,
																	14,
																	-2 );
								}
								break;
							}
								
							case 20:
							{
								// Has to run before createToggleScene, which sizes its preview
								// from ResourceLoader.getImage(17) and getImage(24). onDrawItem
								// also draws images 23 and 29 for scenes 25 and 26.
								ResourceLoader.loadImages( null,
															17,
															13,
															0,
															false );
								int[] toGame_list =
										new int[]{ 148, 149, 150, 151, 152, 153, 14 };
								if( GameEngine.demoMode )
								{
									BaseScreen.scenes[20] =
											createTextScene( 20,
																-1,
																GameEngine.demoDisabledMsg,
																null,
																18,
																14 );
								}
								else
								{
									BaseScreen.scenes[20] =
											createSceneFromIds( 20,
																63,
																-1,
																toGame_list,
																null,
																16,
																14,
																-2 );
								}
								// Each level's subtitle combines rows 6, 7 and 4 of levelData for
								// that column.
								String[] skillTitle = new String[6];
								for( int n = 0; n < 6; n++ )
								{
									skillTitle[n] = StringTable.getString( 56 ) + " : "
											+ GameScreen.levelData[6][n] + "     "
											+ StringTable.getString( 57 ) + " : "
											+ GameScreen.levelData[7][n] + "     "
											+ StringTable.getString( 58 ) + " : "
											+ GameScreen.levelData[4][n];
								}
								BaseScreen.scenes[25] =
										createToggleScene( 25,
															59,
															6,
															17,
															GameScreen.levelNameIds,
															skillTitle,
															GameScreen.defaultLevelEnabled,
															new int[]{ 1 },
															GameScreen.maxLevelsEnabled );
								String[] mapTitle = new String[5];
								for( int n = 0; n < 5; n++ )
								{
									mapTitle[n] =
											StringTable.getString( GameScreen.routeLevels[n] );
								}
								BaseScreen.scenes[26] =
										createToggleScene( 26,
															60,
															5,
															24,
															GameScreen.routeNameIds,
															mapTitle,
															GameScreen.routeAvailable,
															new int[]{ 0 },
															GameScreen.maxRoutesEnabled );
								// The empty extra string makes createCompositeScene add a label.
								// onInput fills that label with string 110 + index as the
								// selection moves.
								BaseScreen.scenes[21] =
										createSceneFromIds( 21,
															61,
															-1,
															new int[]{ 105, 106, 107 },
															"",
															16,
															19,
															-2 );
								// Scene 22 works directly on GameScreen.statValues and pointsBase,
								// with 10 as the cap on each stat.
								BaseScreen.scenes[22] =
										createUpgradeScene( 22,
															65,
															new int[]{ 114, 115, 116, 117 },
															GameScreen.statValues,
															GameScreen.pointsBase,
															10,
															titleStyle,
															-2 );
								// Lists the rows from table 4 of the record store, showing string
								// 103 when no row has a positive level.
								BaseScreen.scenes[24] =
										createListScene( 24,
															67,
															RecordStoreTable.readIntTable( 4 ),
															null,
															18,
															14,
															103 );
								RecordStoreTable.openStore( 5 );
								int trophies0 = RecordStoreTable.readInt( 5, 0, 0 );
								int trophies1 = RecordStoreTable.readInt( 5, 1, 0 );
								int trophies2 = RecordStoreTable.readInt( 5, 2, 0 );
								RecordStoreTable.closeStore( 5 );
								// The threshold line is left empty once currentLevel is 6 or more.
								// The three trophy counts read from store 5 just above fill the
								// last three lines.
								String statusBoxDescription =
										StringTable.getString( 79 )
												+ " : "
												+ StringTable.getString( 72 + GameScreen.currentLevel )
												+ "\n"
												+ StringTable.getString( 80 )
												+ " : "
												+ GameScreen.score
												+ "\n"
												+ ( GameScreen.currentLevel < 6 ? StringTable.getString( 81 )
														+ " : "
														+ GameScreen.levelThresholds[GameScreen.currentLevel]
														: "" )
												+ "\n" + "\n"
												+ StringTable.getString( 69 )
												+ " " + StringTable.getString( 82 )
												+ " : " + trophies0 + "\n"
												+ StringTable.getString( 70 )
												+ " " + StringTable.getString( 82 )
												+ " : " + trophies1 + "\n"
												+ StringTable.getString( 71 )
												+ " " + StringTable.getString( 82 )
												+ " : " + trophies2;
								BaseScreen.scenes[23] =
										createTextScene( 23,
															68,
															statusBoxDescription,
															null,
															18,
															14 );
								// Scene 27 is built only when GameScreen has delivered stats. The
								// references are then cleared, so a later rebuild of this group
								// does not show the same stats again.
								if( GameScreen.deliveredStats != null )
								{
									BaseScreen.scenes[27] = createListScene( 27,
																				66,
																				GameScreen.deliveredStats,
																				GameScreen.statusText,
																				11,
																				19,
																				104 );
									GameScreen.deliveredStats = null;
									GameScreen.statusText = null;
								}
								break;
							}
								
							case 32:
							{
								// This case runs inside the threaded load started by
								// navigateWithTitle, so the text appears in the status overlay
								// until handleAction clears it.
								BaseScreen.setStatusText( StringTable.getString( 2 ), 0 );
								BaseScreen.scenes[33] =
										createSceneFromIds( 33,
															12,
															-1,
															new int[]{ 44, 38, 37, 45 },
															null,
															16,
															14,
															0x7D1400 );
								// GameScreen and GameScene are BaseScreen subclasses, placed in
								// slots 30 and 32.
								BaseScreen gameScreen = new GameScreen();
								gameScreen.persistent = true;
								gameScreen.keepAlive = true;
								BaseScreen.scenes[30] = gameScreen;
								BaseScreen gameScene = new GameScene();
								BaseScreen.scenes[32] = gameScene;
								gameScene.persistent = true;
								gameScene.keepAlive = true;
								BaseScreen.scenes[31] =
										createSceneFromIds( 31,
															-1,
															55,
															BaseScreen.okKeys,
															null,
															16,
															14,
															-2 );
								break;
							}
								
							case 40:
							{
								BaseScreen.scenes[40] =
										createSceneFromIds( 40,
															64,
															-1,
															new int[]{ 148, 149, 155, 14 },
															null,
															16,
															14,
															-2 );
								String recordsText = "";
								// One record from store 6 per row, labelled with strings 142 to
								// 144.
								for( int r = 0; r < 3; r++ )
								{
									int value = RecordStoreTable.readInt( 6, r, 0 );
									recordsText = recordsText + StringTable.getString( 142 + r ) + " : " + value
											+ "\n\n";
								}
								BaseScreen.scenes[41] =
										createTextScene( 41,
															155,
															recordsText,
															null,
															18,
															14 );
								// Built from the last game's counters when the group loads. The
								// record line is added only when newRecord is set.
								String statsText = GameScreen.chainCount + " " + StringTable.getString( 95 )
										+ " / " + GameScreen.crashCount + " " + StringTable.getString( 94 )
										+ "\n" + StringTable.getString( 97 ) + " : " + GameScreen.rareCount
										+ "\n" + StringTable.getString( 98 ) + " : " + GameScreen.bigCount
										+ "\n" + StringTable.getString( 96 ) + " : " + GameScreen.finalScore
										+ ( GameScreen.newRecord ? "\n\n" + StringTable.getString( 156 ) : "" );
								BaseScreen.scenes[42] =
										createTextScene( 42,
															66,
															statsText,
															null,
															11,
															19 );
								if( GameEngine.demoMode )
								{
									BaseScreen.scenes[64] =
											createCompositeScene( 64,
																	null,
																	GameEngine.demoExpiredMsg,
																	BaseScreen.okKeys,
																	null,
																	16,
																	14,
																	-2 );
									BaseScreen.scenes[65] =
											createCompositeScene( 65,
																	null,
																	StringTable.substituteOne( GameEngine.demoRemainingMsg,
																						String.valueOf( GameEngine.demoPlaysLeft ) ),
																	BaseScreen.okKeys,
																	null,
																	16,
																	14,
																	-2 );
								}
								break;
							}
								
							case 50:
							{
								// One option is offered in every case, plus one for each unlocked
								// tier. Previews are still built for all three.
								int optionCount = 1 + ( GameScreen.tier2Unlocked ? 1 : 0 )
										+ ( GameScreen.tier3Unlocked ? 1 : 0 );
								int[] optionIds = new int[optionCount];
								for( int o = 0; o < optionCount; o++ )
								{
									optionIds[o] = 142 + o;
								}
								Image[] previews = new Image[3];
								BitmapFont style = BaseScreen.titleStyle;
								for( int o = 0; o < 3; o++ )
								{
									// Each preview is 65% of the screen width and 2.1 line heights
									// tall, cut from the centre of the source image and outlined.
									// Example: width 240 and line height 15 give a 156 by 31
									// image.
									int previewWidth = 65 * GameEngine.screenWidth / 100;
									int previewHeight = 210 * style.lineHeight / 100;
									Image preview = Image.createImage( previewWidth, previewHeight );
									Graphics pg = preview.getGraphics();
									Image source = DrawUtil.takeImage( 61 + o * 27 );
									DrawUtil.drawImageClipped( pg,
															source,
															0,
															0,
															previewWidth,
															previewHeight,
															( source.getWidth() - previewWidth ) / 2,
															( source.getHeight() - previewHeight ) / 2 );
									pg.setColor( 0x391D0B );
									pg.drawRect( 0, 0, previewWidth - 1, previewHeight - 1 );
									previews[o] = preview;
								}
								BaseScreen.scenes[50] =
										createImageScene( 50, 62, optionIds, previews, style, -2 );
								break;
							}
								
							case 51:
							{
								BaseScreen.scenes[51] =
										createSceneFromIds( 51,
															37,
															-1,
															GameEngine.optionLabels,
															null,
															17,
															14,
															-2 );
								break;
							}
								
							case 52:
							{
								BaseScreen.scenes[52] =
										createSceneFromIds( 52,
															38,
															-1,
															new int[]{ 21, 24, 27, 30, 33 },
															null,
															16,
															14,
															-2 );
								// Each option id 21, 24, 27, 30 and 33 has a detail scene, 53 to
								// 57, whose title is that string and whose text is the next one.
								// onInput uses the same mapping.
								BaseScreen.scenes[53] =
										createSceneFromIds( 53, 21, 22, null, null, 18, 14, -2 );
								BaseScreen.scenes[54] =
										createSceneFromIds( 54, 24, 25, null, null, 18, 14, -2 );
								BaseScreen.scenes[55] =
										createSceneFromIds( 55, 27, 28, null, null, 18, 14, -2 );
								BaseScreen.scenes[56] =
										createSceneFromIds( 56, 30, 31, null, null, 18, 14, -2 );
								BaseScreen.scenes[57] =
										createSceneFromIds( 57, 33, 34, null, null, 18, 14, -2 );
								break;
							}
						}
					}
				}
			}
		}
	}
	
	/**
	 * Stacks an optional title, a scrolling text block and an optional bottom label in a column of
	 * playHeight. The text block gets whatever height is left after the title and the label.
	 * titleKey -1 means no title. The scene's detail field holds the bottom label, or null when
	 * there is none.
	 */
	public static final BaseScreen createTextScene( int sceneId,
													int titleKey,
													String content,
													String extra,
													int leftSoftKey,
													int rightSoftKey )
	{
		int height = GameEngine.playHeight;
		Widget label = null;
		Widget detail = null;
		Widget title = null;
		Vector children = new Vector();
		if( titleKey != -1 )
		{
			title = new Widget().initText( StringTable.getString( titleKey ),
											titleStyle,
											GameEngine.screenWidth,
											0x08 );
			title.fillColor = 0;
			height -= title.height;
			children.addElement( title );
		}
		if( extra != null )
		{
			label = new Widget().initLabel( extra,
											titleStyle,
											GameEngine.screenWidth,
											0,
											null );
			height -= label.height;
		}
		detail = new Widget().initTextList( content,
											height,
											0x02,
											titleStyle,
											GameEngine.screenWidth,
											0 );
		detail.alignMode = Widget.defaultAlign;
		children.addElement( new Integer( 1 ) );
		children.addElement( detail );
		children.addElement( new Integer( 1 ) );
		if( label != null )
		{
			children.addElement( label );
		}
		Widget layout = new Widget().layoutFlow( 1,
													children,
													GameEngine.screenWidth,
													GameEngine.playHeight );
		BaseScreen scene =
				new BaseScreen( sceneId, layout, -2, leftSoftKey, rightSoftKey );
		scene.detail = label;
		return ( scene );
	}
	
	/**
	 * Example: the row {3, 2, 1, 40, 0, 1} gives strings 69 and 109 on the first line, cost 40,
	 * rank 2 followed by string 159, the string with id levelData[8][1] (127), and level 3.
	 */
	private static final String formatStats( int stats[] )
	{
		return ( "" + StringTable.getString( 69 + stats[BaseScreen.statGroup] )
						+ " "
						+ StringTable.getString( 108 + stats[BaseScreen.statSubgroup] )
						+ "\n" + StringTable.getString( 85 ) + " : "
						+ stats[BaseScreen.statCost] + "\n"
						+ StringTable.getString( 84 ) + " : "
						+ stats[BaseScreen.statRank] + " "
						+ StringTable.getString( 159 )
						+ "\n"
						+ StringTable.getString( GameScreen.levelData[8][stats[BaseScreen.statKind]] )
						+ "\n" + StringTable.getString( 83 ) + " : "
						+ stats[BaseScreen.statLevel] );
	}
	
	/**
	 * Shows one card per stats row with a positive level, side by side in a row widget, or the
	 * blankKey string when there are none. Cards are built from items[0] to items[count - 1],
	 * which matches the filter when the positive-level rows come first. Icons are loaded for the
	 * build and released again with unloadRange.
	 */
	private static final BaseScreen createListScene( int sceneId,
														int titleKey,
														int items[][],
														String extra,
														int leftSoftKey,
														int rightSoftKey,
														int blankKey )
	{
		Widget label = null;
		Widget detail = null;
		Vector children = new Vector();
		int avail = GameEngine.playHeight;
		Widget title =
				new Widget().initText( StringTable.getString( titleKey ),
										titleStyle,
										GameEngine.screenWidth,
										0x08 );
		title.fillColor = 0;
		int listHeight = avail - title.height;
		if( extra != null )
		{
			label = new Widget().initLabel( extra,
											titleStyle,
											GameEngine.screenWidth,
											0,
											null );
			label.fillColor = 0;
		}
		// Each card is 60% of the screen width, for example 144 pixels on a 240-wide screen.
		int itemWidth = 60 * GameEngine.screenWidth / 100;
		int count = 0;
		for( int n = 0; n < items.length; n++ )
		{
			if( items[n][BaseScreen.statLevel] > 0 )
			{
				count++;
			}
		}
		if( count > 0 )
		{
			ResourceLoader.loadImages( null,
										11,
										4,
										0,
										false );
			int iconHeight = ResourceLoader.getImage( 11 ).getHeight();
			Widget[] itemWidgets = new Widget[count];
			for( int n = 0; n < count; n++ )
			{
				int[] itemStats = items[n];
				Vector item_vector = new Vector();
				// subgroup 1 uses the shared icon, others use their group's icon
				Widget data_icon = new Widget().setImage( ResourceLoader.getImage( itemStats[BaseScreen.statSubgroup] == 1 ? 11
						: itemStats[BaseScreen.statGroup] + 12 ),
															0,
															itemWidth,
															iconHeight,
															3 );
				int text_height = listHeight - data_icon.height;
				String stats_text = formatStats( itemStats );
				Widget data_info_label = new Widget().initTextList( stats_text,
																	text_height,
																	0,
																	titleStyle,
																	itemWidth,
																	0 );
				data_info_label.alignMode = Widget.defaultAlign;
				
				item_vector.addElement( new Integer( 1 ) );
				if( data_icon != null )
				{
					item_vector.addElement( data_icon );
					item_vector.addElement( new Integer( 1 ) );
				}
				item_vector.addElement( data_info_label );
				item_vector.addElement( new Integer( 1 ) );
				itemWidgets[n] = new Widget().layoutFlow( 1,
																	item_vector,
																	itemWidth,
																	listHeight );
			}
			ResourceLoader.unloadRange( 1, 11, 4 );
			detail = new Widget().initRow( itemWidgets, GameEngine.screenWidth, 0 );
		}
		else
		{
			detail =
					new Widget().initText( StringTable.getString( blankKey ),
											titleStyle,
											GameEngine.screenWidth,
											0 );
		}
		children.addElement( title );
		children.addElement( new Integer( 1 ) );
		children.addElement( detail );
		children.addElement( new Integer( 1 ) );
		if( label != null )
		{
			children.addElement( label );
		}
		Widget layout = new Widget().layoutFlow( 1,
													children,
													GameEngine.screenWidth,
													GameEngine.playHeight );
		BaseScreen scene =
				new BaseScreen( sceneId, layout, -2, leftSoftKey, rightSoftKey );
		scene.detail = label;
		return ( scene );
	}
	
	/**
	 * Lays out a title, a list and an info label. The cell size comes from listImages[0], so the
	 * array needs at least one image. cellData is {listItems, listImages}, and drawItemImages
	 * reads index 1. The info label is stored as detail and gets its text from onInput and
	 * onListFocus.
	 */
	private static final BaseScreen createImageScene( int sceneId,
														int titleKey,
														int listItems[],
														Image listImages[],
														BitmapFont style,
														int bgColor )
	{
		int avail = GameEngine.playHeight;
		Vector listTagged = new Vector();
		Widget title = new Widget().initText( StringTable.getString( titleKey ),
												BaseScreen.titleStyle,
												GameEngine.screenWidth,
												0x08 );
		title.fillColor = 0;
		avail -= title.height;
		Widget infoLabel = new Widget().initLabel( "",
													BaseScreen.titleStyle,
													GameEngine.screenWidth,
													0,
													null );
		infoLabel.fillColor = 0;
		infoLabel.ownerScene = sceneId;
		avail -= infoLabel.height;
		Object listConfiguration[] = new Object[]{ listItems, listImages };
		Image firstImage = listImages[0];
		Widget itemList = new Widget().initList( listConfiguration,
													avail,
													0x03,
													style,
													firstImage.getWidth(),
													firstImage.getHeight() );
		itemList.ownerScene = sceneId;
		listTagged.addElement( title );
		listTagged.addElement( new Integer( 1 ) );
		listTagged.addElement( itemList );
		listTagged.addElement( new Integer( 1 ) );
		listTagged.addElement( infoLabel );
		Widget layout = new Widget().layoutFlow( 1,
													listTagged,
													GameEngine.screenWidth,
													GameEngine.playHeight );
		BaseScreen scene = new BaseScreen( sceneId,
											layout,
											bgColor,
											16,
											19 );
		scene.detail = infoLabel;
		return ( scene );
	}
	
	/**
	 * cellData is {listItems, pending, saved bars, pending-total bars, points bar}; onItemKey,
	 * drawItemImages, onListConfirm and onInput all index it this way. pending starts at zero, so
	 * each total bar starts equal to its saved value. Bars are 60% of the screen width and 1.4
	 * line heights tall; a line height of 15 gives 21.
	 */
	private static final BaseScreen createUpgradeScene( int sceneId,
														int titleKey,
														int listItems[],
														int statValues[],
														int points[],
														int maxValue,
														BitmapFont style,
														int bgColor )
	{
		int avail = GameEngine.playHeight;
		int barWidth = 0x06 * GameEngine.screenWidth / 10;
		int barHeight = 0x0E * style.lineHeight / 10;
		int itemCount = listItems.length;
		int[] pending = new int[itemCount];
		Vector listTagged = new Vector();
		Widget title =
				new Widget().initText( StringTable.getString( titleKey ),
										titleStyle,
										GameEngine.screenWidth,
										0x08 );
		title.fillColor = 0;
		avail -= title.height;
		Widget pointsBar =
				new Widget().initProgress( maxValue,
											barWidth,
											barHeight,
											points[0],
											-1,
											0,
											0,
											0x585858,
											0x585858,
											0x888888,
											-1 );
		pointsBar.ownerScene = sceneId;
		avail -= pointsBar.height;
		Widget infoLabel =
				new Widget().initLabel( "",
										titleStyle,
										GameEngine.screenWidth,
										0,
										null );
		infoLabel.fillColor = 0;
		infoLabel.ownerScene = sceneId;
		avail -= infoLabel.height;
		Widget[] upgradeList = new Widget[itemCount];
		Widget[] totalList = new Widget[itemCount];
		for( int n = 0; n < itemCount; n++ )
		{
			upgradeList[n] = new Widget().initProgress( maxValue,
												barWidth,
												barHeight,
												statValues[n],
												-1,
												0,
												0,
												0xF4B901,
												0xB8B800,
												0xD0D000,
												-1 );
			totalList[n] = new Widget().initProgress( maxValue,
												barWidth,
												barHeight,
												statValues[n] + pending[n],
												-1,
												0,
												0,
												0x585858,
												0x585858,
												0x888888,
												-1 );
		}
		Object listConfiguration[] = new Object[]{ listItems, pending, upgradeList, totalList, pointsBar };
		Widget itemList = new Widget().initList( listConfiguration,
													avail,
													0x03,
													style,
													barWidth,
													barHeight );
		itemList.ownerScene = sceneId;
		listTagged.addElement( title );
		listTagged.addElement( new Integer( 1 ) );
		listTagged.addElement( pointsBar );
		listTagged.addElement( new Integer( 1 ) );
		listTagged.addElement( itemList );
		listTagged.addElement( new Integer( 1 ) );
		listTagged.addElement( infoLabel );
		Widget layout = new Widget().layoutFlow( 1,
													listTagged,
													GameEngine.screenWidth,
													GameEngine.playHeight );
		BaseScreen scene = new BaseScreen( sceneId,
											layout,
											bgColor,
											18,
											13 );
		scene.detail = itemList;
		scene.infoLabel = infoLabel;
		return ( scene );
	}
	
	/**
	 * cellData is {name ids, image ids idBase + n, description lines, on/off states, minimum on,
	 * maximum on}. menuState and the limit arrays are stored as given, so handleToggle edits
	 * GameScreen's arrays directly. The preview widget takes its size from image idBase, which has
	 * to be loaded already.
	 */
	private static final BaseScreen createToggleScene( int sceneId,
														int titleId,
														int itemCount,
														int idBase,
														int menuData[],
														String menuText[],
														boolean menuState[],
														int minSelected[],
														int maxSelected[] )
	{
		int avail = GameEngine.playHeight;
		Vector listTagged = new Vector();
		Widget title =
				new Widget().initText( StringTable.getString( titleId ),
										BaseScreen.titleStyle,
										GameEngine.screenWidth,
										0x08 );
		title.fillColor = 0;
		avail -= title.height;
		Image firstImage = ResourceLoader.getImage( idBase );
		Widget itemPreview = new Widget().setImage( null, 0, firstImage.getWidth(), firstImage.getHeight(), 20 );
		itemPreview.ownerScene = sceneId;
		avail -= itemPreview.height;
		Widget infoLabel = new Widget().initLabel( "",
													BaseScreen.titleStyle,
													GameEngine.screenWidth,
													0x01,
													null );
		infoLabel.fillColor = 0;
		avail -= infoLabel.height;
		int[] imageTable = new int[itemCount];
		for( int s = 0; s < itemCount; s++ )
		{
			imageTable[s] = idBase + s;
		}
		Object listConfiguration[] =
				new Object[]{	menuData,
								imageTable,
								menuText,
								menuState,
								minSelected,
								maxSelected };
		Widget itemList = new Widget().initListData( listConfiguration,
														avail,
														0x03,
														titleStyle );
		itemList.ownerScene = sceneId;
		listTagged.addElement( title );
		listTagged.addElement( new Integer( 1 ) );
		listTagged.addElement( itemPreview );
		listTagged.addElement( new Integer( 1 ) );
		listTagged.addElement( itemList );
		listTagged.addElement( new Integer( 1 ) );
		listTagged.addElement( infoLabel );
		Widget layout = new Widget().layoutFlow( 1,
													listTagged,
													GameEngine.screenWidth,
													GameEngine.playHeight );
		BaseScreen scene =
				new BaseScreen( sceneId,
								layout,
								-2,
								16,
								13 );
		scene.detail = itemList;
		scene.infoLabel = infoLabel;
		scene.itemPreview = itemPreview;
		return ( scene );
	}
	
	/**
	 * For scene 22's list, bit 0x20000 moves a point from the selected row back to the pool and
	 * 0x40000 spends one on it. A row can be lowered only to its saved value, and raised to 10
	 * only while points remain. Example: saved 7, pending 2, points 1: an increase makes pending 3
	 * and points 0, and a further increase is refused. Neither change reaches GameScreen.setPoints
	 * or setStat until onListConfirm.
	 */
	public final boolean onItemKey( Widget list, int deltaTime, int keyCode )
	{
		if( sceneId == 22 && list.layoutType == 6 && ( keyCode & 0x60000 ) != 0 )
		{
			Object listData[] = list.cellData;
			int pending[] = (int[])listData[1];
			int index = list.selection.index;
			int delta = 0;
			if( ( keyCode & 0x20000 ) != 0 && pending[index] > 0 )
			{
				delta = -1;
			}
			else if( ( keyCode & 0x40000 ) != 0 && GameScreen.statValues[index] + pending[index] < 10
					&& GameScreen.pointsBase[0] > 0 )
			{
				delta = 1;
			}
			if( delta != 0 )
			{
				GameScreen.pointsBase[0] -= delta;
				pending[index] += delta;
				Widget pointsBar = (Widget)listData[4];
				pointsBar.setProgressRange( 10, GameScreen.pointsBase[0] );
				Widget totalBar = ( (Widget[])listData[3] )[index];
				totalBar.setProgressRange( 10, GameScreen.statValues[index] + pending[index] );
			}
		}
		return ( false );
	}
	
	/**
	 * Called once per frame. A pending action runs first; if it ends with exitTag, its wrapped
	 * value (possibly null) is returned without reading input. Plain and sub-scene kinds pass the
	 * key to the overlay widget. Transitions only advance their effect and return null.
	 */
	public final Pair update( int deltaTime, int keyCode )
	{
		// Keys 11, 16 and 17 become 16384 (bit 0x4000). That is the key that skips a transition
		// and the one scenes 27, 28 and 42 wait for.
		if( keyCode == 11 || keyCode == 16 || keyCode == 17 )
		{
			keyCode = 16384;
		}
		if( this.pendingAction != 0 )
		{
			int action = this.pendingAction;
			this.pendingAction = 0;
			Pair actionResult = handleAction( action, this.kind );
			if( actionResult != null && actionResult.first == BaseScreen.exitTag )
			{
				return ( (Pair)actionResult.second );
			}
		}
		Pair result = null;
		switch( this.kind )
		{
			case 0:
			case 1:
			{
				Pair listEvent = null;
				if( this.overlay != null )
				{
					listEvent = this.overlay.handleInput( deltaTime, keyCode );
					// A non-zero selectedId replaces the key, so onInput sees a list choice as an
					// item id such as 35 or 148 rather than as a key code.
					if( this.overlay.selectedId != 0 )
					{
						keyCode = this.overlay.selectedId;
					}
				}
				result = onInput( deltaTime, keyCode, listEvent );
				break;
			}
				
			case 2:
				updateEffect( deltaTime, keyCode );
				break;
		}
		return ( result );
	}
	
	/**
	 * Keys 14 and 512 first try resume(). If the scene has a return path that move wins and the
	 * switch is skipped. Otherwise the switch acts on sceneId, with keyCode holding a key or a
	 * list item id and listEvent the overlay's event. Returns the next scene's Pair, or null to
	 * stay.
	 */
	public Pair onInput( int deltaTime, int keyCode, Pair listEvent )
	{
		Pair next = null;
		if( keyCode != 14 && keyCode != 512 || ( next = resume() ) == null )
		{
			switch( sceneId )
			{
				// Runs on scene 0's first input pass. It builds the table and shared widgets
				// before the first real scene.
				case 0:
					BaseScreen.initSceneTable();
					next = navigate( 2, 0, false );
					break;
					
				case 2:
					if( keyCode != 42 && keyCode != 43 )
					{
						break;
					}
					// Stores 1 in store 0 for id 42 and 0 for id 43, then loads scene 3 on the
					// worker thread with no status text.
					RecordStoreTable.writeInt( 0, 0, 0, keyCode == 42 ? 1 : 0 );
					next = navigateWithTitle( 3, null, 0, false );
					break;
					
				case 3:
					ProgressBanner.advance( deltaTime );
					if( ProgressBanner.elapsed >= 3250 )
					{
						ProgressBanner.finish();
						next = navigate( 4, 0, false );
					}
					break;
					
				// Scene 4 moves on at its first input pass after being entered. The 1200 ms hold
				// of effect 3 is what keeps it on screen.
				case 4:
					next = navigateWithMessage( 5, null, false );
					break;
					
				case 5:
					SoundPlayer.releaseSound( 131085 );
					SoundPlayer.playSoundOnce( 131085 );
					// This move enters group 64. Slot 5 is emptied by the switch, and drawScene's
					// fallback paints it during the hold.
					next = navigateWithMessage( 10, null, false );
					break;
					
				case 10:
					// A non-null listEvent means the menu list reported something, and keyCode
					// then carries the selected item id from the overlay.
					if( listEvent != null )
					{
						switch( keyCode )
						{
							case 35:
								next = navigate( 20, 0, true );
								break;
								
							case 36:
								next = navigate( 40, 0, true );
								break;
								
							case 37:
								next = navigate( 51, 0, true );
								break;
								
							case 38:
								next = navigate( 52, 0, true );
								break;
								
							case 39:
								next = navigate( 11, 0, true );
								break;
								
							case 40:
								next = navigate( 13, 0, true );
								break;
								
							case 177:
								if( GameEngine.extrasEnabled )
								{
								}
								break;
								
							case 178:
								if( GameEngine.demoMode )
								{
									next = navigate( 63, 0, true );
								}
								break;
						}
						break;
					}
					// Key 15 (scene 10's right soft key), and key 512 when resume() found no
					// return path, both open the exit prompt.
					if( keyCode != 15 && keyCode != 512 )
					{
						break;
					}
					next = navigate( 13, 0, true );
					break;
					
				case 11:
					switch( keyCode )
					{
						case 42:
							// The progress bar gets one step per record store, matching the
							// advanceCounter calls in scene 12's onEnter.
							next = navigateWithTitle( 12, StringTable.getString( 51 ), RecordStoreTable.storeCount, false );
							break;
							
						case 43:
							next = resume();
							break;
					}
					break;
					
				case 12:
					// Scene 12's work is done by the time it gets input, so it returns at once to
					// the menu, with string 52 shown during the hold.
					next = navigateWithMessage( 10, StringTable.getString( 52 ), false );
					break;
					
				case 13:
					switch( keyCode )
					{
						case 42:
							GameEngine.exit();
							break;
							
						case 43:
							next = resume();
							break;
					}
					break;
					
				case 20:
					switch( keyCode )
					{
						case 148:
							GameScreen.gameMode = 0;
							// Sets game mode 0 and starts a threaded load into game group 512.
							// Mode 1 is used from scenes 40 and 65.
							next = navigateWithTitle( 32, null, 0, false );
							break;
							
						case 149:
							next = navigate( 50, 0, false );
							break;
							
						case 150:
							next = navigate( 25, 0, false );
							break;
							
						case 151:
							next = navigate( 22, 0, false );
							break;
							
						case 152:
							next = navigate( 23, 0, true );
							break;
							
						case 153:
							next = navigate( 24, 0, true );
							break;
					}
					break;
					
				case 21:
					if( listEvent != null )
					{
						if( listEvent.first == Widget.confirmTag )
						{
							GameScreen.laneIndex = ( (int[])listEvent.second )[1];
							next = navigateWithMessage( 20, null, false );
							break;
						}
						if( listEvent.first == Widget.moveTag )
						{
							int index = ( (int[])listEvent.second )[1];
							this.infoLabel.setLabel( StringTable.getString( 110 + index ) );
						}
					}
					break;
					
				case 22:
					// Key 13 is this scene's right soft key. Any stat that reaches 10 adds its
					// string to a notice, and scene 28 is built here with that text.
					if( keyCode == 13 )
					{
						Object listData[] = this.detail.cellData;
						int pending[] = (int[])listData[1];
						boolean changed = false;
						String maxedText = "";
						for( int n = 0; n < 4; n++ )
						{
							if( pending[n] != 0 )
							{
								changed = true;
								if( pending[n] + GameScreen.statValues[n] == 10 )
								{
									maxedText = maxedText + StringTable.getString( 122 + n );
								}
							}
						}
						int target = 20;
						if( !maxedText.equals( "" ) )
						{
							target = 28;
							BaseScreen.scenes[28] = createTextScene( 28, -1, maxedText, null, 11, 19 );
						}
						// A changed stat uses effect 3 (the scene left held for 1200 ms); otherwise
						// the switch is instant.
						if( changed )
						{
							next = navigateWithMessage( target, null, false );
							break;
						}
						next = navigate( target, 0, false );
						break;
					}
					if( listEvent != null && listEvent.first == Widget.moveTag )
					{
						int index = ( (int[])listEvent.second )[1];
						this.infoLabel.setLabel( StringTable.getString( 118 + index ) );
					}
					break;
					
				case 25:
					if( keyCode == 13 )
					{
						next = navigate( 26, 0, false );
						break;
					}
					if( listEvent != null )
					{
						handleToggle( listEvent );
					}
					break;
					
				case 26:
					if( keyCode == 13 )
					{
						next = navigate( 20, 0, false );
						break;
					}
					if( listEvent != null )
					{
						handleToggle( listEvent );
					}
					break;
					
				case 27:
					if( keyCode == 16384 )
					{
						// Goes back to the upgrade screen if points remain, otherwise to scene 20.
						next = navigate( GameScreen.pointsBase[0] > 0 ? 22 : 20, 0, false );
					}
					break;
					
				case 28:
					if( keyCode == 16384 )
					{
						next = navigate( 20, 0, false );
					}
					break;
					
				case 31:
					switch( keyCode )
					{
						case 42:
							next = GameScreen.endTransition( 31 );
							break;
							
						case 43:
							next = resume();
							break;
					}
					break;
					
				case 33:
					switch( keyCode )
					{
						case 37:
							next = navigate( 51, 0, true );
							break;
							
						case 38:
							next = navigate( 52, 0, true );
							break;
							
						case 44:
							next = resume();
							break;
							
						case 45:
							next = navigate( 31, 0, true );
							break;
					}
					break;
					
				case 40:
					switch( keyCode )
					{
						case 148:
							// In demo mode with a positive play limit, play goes through scene 65
							// when plays are left or scene 64 when none are, instead of starting
							// directly.
							if( GameEngine.demoMode && GameEngine.maxDemoPlays > 0 )
							{
								if( GameEngine.demoPlaysLeft > 0 )
								{
									next = navigate( 65, 0, true );
									break;
								}
								next = navigate( 64, 0, true );
								break;
							}
							GameScreen.gameMode = 1;
							next = navigateWithTitle( 30, null, 0, false );
							break;
							
						case 149:
							next = navigate( 50, 0, true );
							break;
							
						case 155:
							next = navigate( 41, 0, true );
							break;
					}
					break;
					
				case 42:
					if( keyCode == 16384 )
					{
						return navigate( 40, 0, false );
					}
					// falls through
				case 52:
					if( listEvent != null )
					{
						switch( keyCode )
						{
							case 21:
								next = navigate( 53, 0, true );
								break;
								
							case 24:
								next = navigate( 54, 0, true );
								break;
								
							case 27:
								next = navigate( 55, 0, true );
								break;
								
							case 30:
								next = navigate( 56, 0, true );
								break;
								
							case 33:
								next = navigate( 57, 0, true );
								break;
						}
					}
					break;
					
				case 50:
					if( listEvent != null )
					{
						if( listEvent.first == Widget.confirmTag )
						{
							GameScreen.location = ( (int[])listEvent.second )[1];
							// Scene 50 can be built with group 128 or 256 (mask 384). Group 128 is
							// active when it was opened from scene 20, so the choice leads on to
							// lane selection (21); otherwise it returns to scene 40.
							if( BaseScreen.activeFlags == 128 )
							{
								next = navigateWithMessage( 21, null, false );
								break;
							}
							next = navigateWithMessage( 40, null, false );
							break;
						}
						if( listEvent.first == Widget.moveTag )
						{
							int index = ( (int[])listEvent.second )[1];
							this.detail.setLabel( StringTable.getString( 145 + index ) );
						}
					}
					break;
					
				case 51:
					if( listEvent != null && listEvent.first == Widget.confirmTag )
					{
						GameEngine.setKeyState( ( (int[])listEvent.second )[1], -1, false );
					}
					break;
					
				case 63:
				case 64:
					if( GameEngine.demoMode )
					{
						switch( keyCode )
						{
							case 42:
								GameMidlet.openUrl( GameEngine.demoUrl );
								break;
								
							case 43:
								next = resume();
								break;
						}
					}
					break;
					
				case 65:
					if( GameEngine.demoMode )
					{
						switch( keyCode )
						{
							case 42:
								GameMidlet.decrementDemoCount();
								GameScreen.gameMode = 1;
								next = navigateWithTitle( 30, null, 0, false );
								break;
								
							case 43:
								next = resume();
								break;
						}
					}
					break;
			}
			return ( next );
		}
		return ( next );
	}
	
	/**
	 * Runs inside prepareTransition after the target's group is loaded, on the worker thread for
	 * effect 1. Work done here happens while the status overlay is shown.
	 */
	public void onEnter( int previousScene, Pair event )
	{
		if( this.overlay != null )
		{
			this.overlay.enter( previousScene, event );
		}
		switch( sceneId )
		{
			case 3:
				SoundPlayer.releaseSound( 131073 );
				SoundPlayer.playSoundOnce( 131073 );
				ProgressBanner.reset();
				ProgressBanner.start( 5000 );
				break;
				
			case 12:
				// Every store except 0 is reset; store 0 holds the choice written in scene 2. The
				// counter steps once per store, including 0, so the bar reaches storeCount.
				for( int n = 0; n < RecordStoreTable.storeCount; n++ )
				{
					if( n != 0 )
					{
						RecordStoreTable.resetStore( n );
					}
					BaseScreen.advanceCounter();
				}
				// Reloads the GameScreen values from the stores that were just reset.
				BaseScreen.restoreState();
				break;
				
			case 20:
			case 40:
				// Default return path: an instant switch back to the main menu (10). A transition
				// made with rememberCurrent replaces it afterwards in handleAction.
				this.pendingData = new int[]{ 0, 0, 10 };
				break;
				
			case 27:
			case 42:
				SoundPlayer.releaseSound( 131080 );
				BaseScreen.advanceCounter();
				break;
		}
		System.gc();
	}
	
	/**
	 * Runs before loadScene in prepareTransition, while this scene's slot still holds it.
	 */
	public void onExit( int nextScene, Pair event )
	{
		if( this.overlay != null )
		{
			this.overlay.leave( nextScene, event );
		}
		if( sceneId == 31 )
		{
			GameScreen.instance.onExit( nextScene, event );
		}
		else if( sceneId == 2 )
		{
			// Leaving the start choice builds the fonts and tables that every later group needs.
			BaseScreen.initStyles();
		}
		System.gc();
	}
	
	/**
	 * Sets the first item's description when a list or label of these scenes gets focus, so the
	 * text matches the initial selection before any move event.
	 */
	public final boolean onListFocus( Widget list, int deltaTime, Pair event )
	{
		if( sceneId == 22 && list.layoutType == 4 )
		{
			list.setLabel( StringTable.getString( 118 ) );
		}
		else if( sceneId == 25 && list.layoutType == 6 )
		{
			setItemText( 0 );
		}
		else if( sceneId == 26 && list.layoutType == 6 )
		{
			setItemText( 0 );
		}
		else if( sceneId == 21 && list.layoutType == 4 )
		{
			list.setLabel( StringTable.getString( 110 ) );
		}
		else if( sceneId == 50 && list.layoutType == 4 )
		{
			list.setLabel( StringTable.getString( 145 ) );
		}
		return ( false );
	}
	
	/**
	 * Commits scene 22's pending points. The pool is passed to setPoints, each stat has its
	 * pending amount added and is passed to setStat, pending is cleared, and the saved bar is
	 * raised to the new value. The total bars already show these values.
	 */
	public final boolean onListConfirm( Widget list, int deltaTime, Pair event )
	{
		if( sceneId == 22 && list.layoutType == 6 )
		{
			Object listData[] = list.cellData;
			int pending[] = (int[])listData[1];
			GameScreen.setPoints( GameScreen.pointsBase[0], true );
			for( int n = 0; n < 4; n++ )
			{
				// The += updates statValues before setStat receives the new value.
				GameScreen.setStat( n, GameScreen.statValues[n] += pending[n], true );
				pending[n] = 0;
				Widget upgradeBar = ( (Widget[])listData[2] )[n];
				upgradeBar.setProgressRange( 10, GameScreen.statValues[n] + pending[n] );
			}
		}
		return ( false );
	}
	
	public void onSelectionChanged( Scroller scroller, int value )
	{
	}
	
	/**
	 * Looks up the title and text strings, then builds the scene the same way createCompositeScene
	 * does.
	 */
	public static final BaseScreen createSceneFromIds( int sceneId,
														int titleKey,
														int textKey,
														int[] listItems,
														String extra,
														int leftSoftKey,
														int rightSoftKey,
														int bgColor )
	{
		return ( createCompositeScene( sceneId,
										StringTable.getString( titleKey ),
										StringTable.getString( textKey ),
										listItems,
										extra,
										leftSoftKey,
										rightSoftKey,
										bgColor ) );
	}
	
	/**
	 * Builds a column of an optional title, optional text, optional list and optional bottom
	 * label. Heights are taken from playHeight in that order, so the list gets what is left after
	 * the label has been reserved, even though the label is placed below the list. detail holds
	 * the list and infoLabel the label when present. The text uses highlightStyle; everything else
	 * uses titleStyle.
	 */
	public static final BaseScreen createCompositeScene( int sceneId,
															String title,
															String text,
															int[] listItems,
															String extra,
															int leftSoftKey,
															int rightSoftKey,
															int bgColor )
	{
		int avail = GameEngine.playHeight;
		Vector children = new Vector();
		Widget label = null;
		Widget detail = null;
		if( title != null )
		{
			Widget titleWidget = new Widget().initText( title,
														titleStyle,
														GameEngine.screenWidth,
														0x08 );
			avail -= titleWidget.height;
			titleWidget.fillColor = 0;
			children.addElement( titleWidget );
		}
		if( text != null )
		{
			children.addElement( new Integer( 1 ) );
			Widget widget = new Widget().initTextList( text,
														avail,
														0x02,
														BaseScreen.highlightStyle,
														GameEngine.screenWidth,
														0x02 );
			avail -= widget.height;
			children.addElement( widget );
		}
		if( extra != null )
		{
			label = new Widget().initLabel( extra,
											titleStyle,
											GameEngine.screenWidth,
											0,
											null );
			avail -= label.height;
			label.fillColor = 0;
			label.ownerScene = sceneId;
		}
		if( listItems != null )
		{
			children.addElement( new Integer( 1 ) );
			detail = new Widget().initListDefault( listItems, avail, 0x03, titleStyle );
			detail.ownerScene = sceneId;
			children.addElement( detail );
			children.addElement( new Integer( 1 ) );
		}
		if( extra != null )
		{
			children.addElement( label );
		}
		Widget layout = new Widget().layoutFlow( 1,
													children,
													GameEngine.screenWidth,
													GameEngine.playHeight );
		BaseScreen scene = new BaseScreen( sceneId, layout, bgColor, leftSoftKey, rightSoftKey );
		if( listItems != null )
		{
			scene.detail = detail;
		}
		if( extra != null )
		{
			scene.infoLabel = label;
		}
		return ( scene );
	}
	
	/**
	 * Fills GameScreen's level table as 10 rows of 6 and its route table as 15 rows of 5, indexed
	 * [row][entry]. The last two rows of each hold the name string ids and the image ids (17 + n
	 * and 24 + n), matching the idBase values passed to createToggleScene. It then allocates the
	 * points and stat arrays and loads the saved values.
	 */
	private static final void initTables()
	{
		int i, j;
		int counts[];
		// level table
		{
			GameScreen.maxLevelsEnabled = new int[1];
			GameScreen.defaultLevelEnabled = new boolean[6];
			GameScreen.levelNameIds = new int[]{ 126, 127, 128, 129, 130, 131 };
			GameScreen.levelData = new int[10][];
			for( i = 0; i < 10; i++ )
			{
				counts = null;
				if( i < 8 )
				{
					switch( i )
					{
						case 0:
							counts = new int[]{ -1, -1, -1, 15, -1, 16 };
							break;
							
						case 1:
							counts = new int[]{ 37, 37, 37, 39, 39, 38 };
							break;
							
						case 2:
							counts = new int[]{ 1, 1, 1, 0, 1, 0 };
							break;
							
						case 3:
							counts = new int[]{ 0, 0, 0, 1, 1, 0 };
							break;
							
						case 4:
							counts = new int[]{ 18, 18, 18, 50, 39, 25 };
							break;
							
						case 5:
							counts = new int[]{ 0, 0, 0, 0, 0, 2 };
							break;
							
						case 6:
							counts = new int[]{ 1, 5, 5, 1, 1, 6 };
							break;
							
						case 7:
							counts = new int[]{ 550, 480, 435, 125, 175, 200 };
							break;
					}
				}
				else
				{
					counts = new int[6];
					for( j = 0; j < 6; j++ )
					{
						int value = 0;
						switch( i )
						{
							case 8:
								value = GameScreen.levelNameIds[j];
								break;
								
							case 9:
								value = 17 + j;
								break;
						}
						counts[j] = value;
					}
				}
				GameScreen.levelData[i] = counts;
			}
		}
		// map table
		{
			GameScreen.maxRoutesEnabled = new int[1];
			GameScreen.routeAvailable = new boolean[5];
			GameScreen.routeNameIds = new int[]{ 132, 133, 134, 135, 136 };
			GameScreen.routeLevels = new int[]{ 137, 138, 139, 140, 141 };
			GameScreen.routeStats = new int[15][];
			for( i = 0; i < 15; i++ )
			{
				counts = null;
				if( i < 13 )
				{
					switch( i )
					{
						case 0:
							counts = new int[]{ 20000, 20000, 12000, 12000, 20000 };
							break;
							
						case 1:
							counts = new int[]{ 0, 0, 1, 1, 0 };
							break;
							
						case 2:
							counts = new int[]{ 1024, 1024, 4096, 4096, 4096 };
							break;
							
						case 3:
							counts = new int[]{ 1, 0, 0, 0, 0 };
							break;
							
						case 4:
							counts = new int[]{ 0, 0, 0, 50, 0 };
							break;
							
						case 5:
							counts = new int[]{ 0, 0, 0, -5, 0 };
							break;
							
						case 6:
							counts = new int[]{ 100, 50, 35, 10, 30 };
							break;
							
						case 7:
							counts = new int[]{ 0, 0, 5, 5, 0 };
							break;
							
						case 8:
							counts = new int[]{ 100, 100, 35, 35, 5 };
							break;
							
						case 9:
							counts = new int[]{ 0, 0, 5, 5, 0 };
							break;
							
						case 10:
							counts = new int[]{ 100, 50, 35, 10, 60 };
							break;
							
						case 11:
							counts = new int[]{ 0, 0, 5, 5, 0 };
							break;
							
						case 12:
							counts = new int[]{ 0, 150, 150, 150, 100 };
							break;
					}
				}
				else
				{
					counts = new int[5];
					for( j = 0; j < 5; j++ )
					{
						int value = 0;
						switch( i )
						{
							case 13:
								value = GameScreen.routeNameIds[j];
								break;
								
							case 14:
								value = 24 + j;
								break;
						}
						counts[j] = value;
					}
				}
				GameScreen.routeStats[i] = counts;
			}
		}
		// out-of-game table
		{
			GameScreen.pointsBase = new int[1];
			GameScreen.statValues = new int[4];
		
			// player-saved data
			BaseScreen.restoreState();
		}
	}
	
	/**
	 * Reads the level score from store 3, the points from store 1 and the four stats from records
	 * 0 to 3 of store 2. It then resets the level and route choices and the location and lane
	 * selections.
	 */
	private static final void restoreState()
	{
		GameScreen.setLevelScore( RecordStoreTable.readInt( 3, 0, 0 ), false );
		GameScreen.setPoints( RecordStoreTable.readInt( 1, 0, 0 ), false );
		RecordStoreTable.openStore( 2 );
		for( int i = 0; i < 4; i++ )
		{
			GameScreen.setStat( i,
								RecordStoreTable.readInt( 2,
															i,
															0 ),
								false );
		}
		RecordStoreTable.closeStore( 2 );
		GameScreen.resetDefaultLevels();
		GameScreen.resetDefaultRoutes();
		GameScreen.location = 0;
		GameScreen.laneIndex = 0;
	}
	
	/**
	 * A confirm flips the chosen entry within limits. Turning an entry off needs more than the
	 * minimum to be on; turning one on at the maximum first clears the lowest-index entry that is
	 * on. Example: with a maximum of 2 and entries 0 and 3 on, choosing 4 leaves 3 and 4 on. A
	 * move event updates the description and preview instead.
	 */
	private void handleToggle( Pair event )
	{
		Object[] listData = this.detail.cellData;
		if( event.first == Widget.confirmTag )
		{
			int index = ( (int[])event.second )[1];
			boolean[] values = (boolean[])listData[3];
			boolean state = values[index];
			int enabled_count = DrawUtil.countTrue( values );
			// With the level scene's minimum of 1, the last enabled level cannot be turned off.
			if( state && enabled_count > ( (int[])listData[4] )[0] )
			{
				values[index] = false;
			}
			if( !state )
			{
				if( enabled_count >= ( (int[])listData[5] )[0] )
				{
					// at the limit: drop the first enabled entry
					for( int n = 0; n < values.length; n++ )
					{
						if( values[n] )
						{
							values[n] = false;
							break;
						}
					}
				}
				values[index] = true;
			}
			return;
		}
		if( event.first == Widget.moveTag )
		{
			setItemText( ( (int[])event.second )[1] );
		}
	}
	
	/**
	 * Shows the description line and preview image id of entry index, taken from cellData[2] and
	 * cellData[1].
	 */
	private void setItemText( int index )
	{
		Object[] listData = this.detail.cellData;
		this.infoLabel.setLabel( ( (String[])listData[2] )[index] );
		this.itemPreview.imageId = ( (int[])listData[1] )[index];
	}
}
