/*
 * Draws a block level inside a 240 by 320 area, either as a fixed isometric view or as a view
 * turned by an angle, and can also turn all the level data by a quarter turn. render first paints
 * a scrolling tiled background. In normal play, buildDrawList then turns every object that passes
 * the overlapsBox cull into one entry per 2048-unit block, plus a cursor entry and four outline
 * entries; sortDrawList orders them and drawObjects paints them, with player.draw placed right
 * after the player's own block. When player.state is 5, 6 or 7 the list is not rebuilt: the list
 * from the last normal frame is re-sorted for -viewRotation and drawn by drawRotatedScene.
 * drawList, drawCount, the camera and the projection values are static, so all instances share
 * them, and drawing also advances per-tile timers in tileStates.
 */
package veldator.BlockRunner2D;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import z.veldator.j2me.graphics.SpriteSet;

final class SceneRenderer
{
    int renderMode;

    /**
     * Changed only by rotate; render passes its negation as the angle of the rotated view.
     */
    int viewRotation;

    int[] cameraOffset;

    /**
     * w and d hold 32768 per block (2048 world units times 16), so w/16 is the object's world
     * extent along x and w/32768 is its block count.
     */
    int[][] objects;       // [id][x,y,z,w,h,d]

    /**
     * Indexed by object, then by slot blockX + blockY * blocksPerRow. Bits 0-5 hold the type, bits
     * 6-7 a rotation 0-3, and bits 8-15, read as a signed byte, a level.
     */
    short[][] tiles;       // [id][index] -> tile/type/rotation/level packed
    /**
     * The draw methods read this as follows: 0 loops the idle effect, 1 draws nothing, and any
     * other value is the GameCanvas.startTime at which a one-shot effect began.
     */
    int[][] tileStates;    // per-tile dynamic state (0 normal, 1 collected, timestamp, etc.)

    int[] coinBlocks;

    /**
     * Each row holds x, y, z, then an object index or a marker (-99 cursor, -120 outline cell),
     * then the slot. Rows are reused, and only the first drawCount rows are valid.
     */
    static int[][] drawList = new int[100][5];

    static int drawCount;

    Player2 player;

    GameCanvas canvas;

    int scrollPhase;

    int rotation;

    /**
     * Projection steps in pixels per 2048 world units, read by screenX, screenY and
     * drawRotatedScene; both start at 0.
     */
    static int cosCamera = 0;

    static int sinCamera = 0;

    /**
     * Screen point onto which the camera cell's position is projected.
     */
    public static int originX = 24;

    public static int originY = 310;

    /**
     * Seven (x, y) offsets, relative to a projected point, that drawOutline joins into a box
     * shape.
     */
    public static final int[] outlineCoords = new int[]
    { -31, -15, -1, 0, 31, -16, -31, -47,
        -1, -32, 31, -47, 1, -63 };

    static SpriteSet spritesMain;

    static SpriteSet spritesAlt;

    static SpriteSet effectSprites;

    /**
     * World coordinates with 2048 units per cell; rotateLevel turns them together with the
     * objects.
     */
    public static int cameraX;

    public static int cameraY;

    public static int cameraZ;

    /**
     * Only layer 0 of this map is used, as the scrolling background.
     */
    static Level tileMap;

    /**
     * Indexed by a background tile value minus 1.
     */
    static Image[] images;

    static SpriteSet overlay;

    /**
     * Sets only the canvas and the view state. render reads player, objects, tiles, tileStates,
     * tileMap, images, overlay and the sprite sets, so these must all be assigned before the first
     * frame.
     */
    SceneRenderer( Cursor cursor, GameCanvas canvas )
    {
        viewRotation = 0;
        cameraOffset = new int[ 3 ];
        cameraOffset[ 2 ] = cameraOffset[ 1 ] = cameraOffset[ 0 ] = 0;
        this.canvas = canvas;

    }

    /**
     * Only the player advances here; the scene's animations are timed from GameCanvas.startTime
     * when they are drawn.
     */
    final void update( long elapsed )
    {
        player.update( elapsed );

    }

    /**
     * Rebuilds drawList from scratch: block entries for the visible objects, then one cursor
     * entry, then, if the player is on an object, four outline entries.
     */
    private void buildDrawList()
    {
        drawCount = 0;


        for ( int index = 0; index < objects.length; index++ )
        {
            // The object's x span starts at x + 2048 - w/16 and is w/16 wide. Together with z and
            // d/16 it is tested against a 36864 by 40960 window that starts 16384 before cameraX
            // and 24576 before cameraZ. Objects for which overlapsBox returns false add no
            // entries.
            if ( !MathUtil.overlapsBox( objects[ index ][ 0 ] + 2048 - objects[ index ][ 3 ] / 16,
                objects[ index ][ 2 ], objects[ index ][ 3 ] / 16, objects[ index ][ 5 ] / 16,
                cameraX - 16384, cameraZ - 24576, 36864, 40960 ) )
            {
                continue;
            }

            // For example, w 98304 gives three blocks across; any remainder below 32768 is
            // dropped.
            int blockCountX = objects[ index ][ 3 ] / 32768;
            int blockCountY = objects[ index ][ 5 ] / 32768;
            for ( int blockX = 0; blockX < blockCountX; blockX++ )
            {
                for ( int blockY = 0; blockY < blockCountY; blockY++ )
                {

                    int n = drawCount;

                    // Blocks run toward lower x and higher z in 2048-unit cells. The slot counts
                    // rows of blockCountX, so blockX 2, blockY 1 with blockCountX 3 gives slot 5,
                    // the same index that tiles uses.
                    drawList[ n ][ 0 ] = objects[ index ][ 0 ] - blockX * 2048;
                    drawList[ n ][ 1 ] = objects[ index ][ 1 ];
                    drawList[ n ][ 2 ] = objects[ index ][ 2 ] + blockY * 2048;
                    drawList[ n ][ 3 ] = index;
                    drawList[ n ][ 4 ] = blockX + blockY * blockCountX;

                    byte tileType;
                    short state;
                    // A type 63 block is placed one unit lower, so the last sort pass puts it
                    // before any other entry that shares its x and z.
                    if ( ( tileType = (byte)( ( state = tiles[ drawList[ n ][ 3 ] ][ drawList[ n ][ 4 ] ] )
                        & 0x3f ) ) == 63 )
                    {
                        drawList[ n ][ 1 ]--;
                    }

                    drawCount++;
                }
            }
        }

        int n = drawCount;

        // Cursor cell snapped to the 2048 grid. The shift by 11 divides by 2048 rounding down, e.g.
        // cameraY -100 gives -2048, not 0, and -2048 stays -2048.
        drawList[ n ][ 0 ] = cameraX - 2048 + 1024;
        // The +1 puts the cursor one unit above the snapped height, because the final sort pass
        // orders entries that share x and z by ascending y.
        drawList[ n ][ 1 ] = 2048 * ( cameraY >> 11 ) + 1;
        drawList[ n ][ 2 ] = 2048 * ( cameraZ >> 11 );
        // drawObjects uses this entry to draw the player when the player has no current object;
        // drawRotatedScene skips it.
        drawList[ n ][ 3 ] = -99;
        drawList[ n ][ 4 ] = 0;
        drawCount++;

        int playerIndex;
        // Outline cells are added only while getCurrentObject returns an index of 0 or more.
        if ( ( playerIndex = player.getCurrentObject() ) >= 0 )
        {
            int[] playerPos = player.getGridPosition( playerIndex );

            // This is the x of the player's block with its column mirrored. With cols = w/32768 it
            // equals x - (cols - 1 - playerPos[0]) * 2048. For example, w 98304 and playerPos[0] 0
            // give x - 6144 + 2048 = x - 4096, which is block column 2.
            int drawX = objects[ playerIndex ][ 0 ] - ( objects[ playerIndex ][ 3 ] / 16
                - playerPos[ 0 ] * 2048 - 2048 );
            int drawY = objects[ playerIndex ][ 1 ];
            // The four cells run along z from 8192 below the object's z up to 2048 below it. They
            // are stored two units under y, and drawObjects raises each one by one unit before
            // projecting it.
            int drawZ = objects[ playerIndex ][ 2 ] - 8192;

            for ( int step = 0; step < 4; step++ )
            {

                n = drawCount;

                drawList[ n ][ 0 ] = drawX;
                drawList[ n ][ 1 ] = drawY - 2;
                drawList[ n ][ 2 ] = drawZ;
                drawList[ n ][ 3 ] = -120;
                drawList[ n ][ 4 ] = 0;
                drawCount++;

                drawZ += 2048;
            }
        }

    }


    /**
     * Orders the first drawCount entries in three exchange-sort passes, each O(n squared), so that
     * later entries paint over earlier ones. Pass one sorts by x, descending when angle is under
     * 30 or over 127 and ascending otherwise. Pass two sorts entries with equal x by z, descending
     * when angle is below -53 and ascending otherwise. Pass three sorts entries with equal x and z
     * by ascending y. Later passes swap only entries that share the earlier keys, so the earlier
     * order holds; with angle 0 the result is x descending, z ascending, y ascending.
     */
    private static void sortDrawList( int angle )
    {
        int i = 0;
        int other = 0;
        int[] tmp = new int[ 5 ];

        for ( i = 0; i < drawCount; i++ )
        {
            for ( other = i + 1; other < drawCount; other++ )
            {
                // For example, at angle 0 an entry with x 2048 ahead of one with x 4096 is
                // swapped, leaving 4096 first.
                if ( ( drawList[ i ][ 0 ] < drawList[ other ][ 0 ] && ( angle < 30 || angle > 127 ) )
                    || ( drawList[ i ][ 0 ] > drawList[ other ][ 0 ] && angle >= 30 && angle <= 127 ) )
                {
                    System.arraycopy( drawList[ i ], 0, tmp, 0, tmp.length );
                    System.arraycopy( drawList[ other ], 0, drawList[ i ], 0, tmp.length );
                    System.arraycopy( tmp, 0, drawList[ other ], 0, tmp.length );
                }
            }
        }

        for ( i = 0; i < drawCount; i++ )
        {
            for ( other = i + 1; other < drawCount; other++ )
            {
                if ( ( ( drawList[ i ][ 2 ] < drawList[ other ][ 2 ] && angle < -53 ) || ( drawList[ i ][ 2 ] > drawList[ other ][ 2 ] && angle >= -53 ) )
                    && drawList[ i ][ 0 ] == drawList[ other ][ 0 ] )
                {

                    System.arraycopy( drawList[ i ], 0, tmp, 0, tmp.length );
                    System.arraycopy( drawList[ other ], 0, drawList[ i ], 0, tmp.length );
                    System.arraycopy( tmp, 0, drawList[ other ], 0, tmp.length );
                }
            }
        }

        for ( i = 0; i < drawCount; i++ )
        {
            for ( other = i + 1; other < drawCount; other++ )
            {
                if ( drawList[ i ][ 1 ] > drawList[ other ][ 1 ] && drawList[ i ][ 2 ] == drawList[ other ][ 2 ]
                    && drawList[ i ][ 0 ] == drawList[ other ][ 0 ] )
                {

                    System.arraycopy( drawList[ i ], 0, tmp, 0, tmp.length );
                    System.arraycopy( drawList[ other ], 0, drawList[ i ], 0, tmp.length );
                    System.arraycopy( tmp, 0, drawList[ other ], 0, tmp.length );

                }
            }
        }

    }

    /**
     * Entries at the end of the list are painted last, on top. In states 5, 6 and 7 buildDrawList
     * is skipped, so the rotated view re-sorts the entries left by the last frame drawn in another
     * state.
     */
    final void render( Graphics graphics )
    {
        drawBackground( graphics );

        if ( player.state != 5 && player.state != 6 && player.state != 7 )
        {
            buildDrawList();
            sortDrawList( 0 );
            drawObjects( graphics );
        } else
        {
            sortDrawList( -viewRotation );
            drawRotatedScene( graphics, -viewRotation );
        }

        // Painted after the scene so it covers it: animation 35 of the menu sprites, placed
        // toScreenWidth(15) in from the right and bottom edges, less half its width.
        canvas.menuSprites.drawAnimation( graphics, 35, 240
                - MathUtil.toScreenWidth( 15 )
                - canvas.menuSprites.getAnimationWidth( 35 ) / 2, 320 - MathUtil.toScreenWidth( 15 ),
            (int)GameCanvas.startTime, true );
    }

    /**
     * Paints background layer 0 shifted by a scroll amount taken from scrollPhase and cameraZ,
     * then draws the overlay animation for the current world.
     */
    private void drawBackground( Graphics graphics )
    {
        int tileSpan;
        // tileSpan is the map's width in pixels. The offset is 490 for world 0 and 536 otherwise,
        // and the * 320 / 320 leaves the value unchanged.
        int baseY = ( ( tileSpan = tileMap.getWidth() * tileMap.getTileWidth() ) - ( canvas.currentWorld == 0 ? 490
            : 536 ) )
            * 320 / 320;
        int shift;
        // Adding three spans before taking the remainder keeps the result non-negative while the
        // scroll term is above -3 * (tileSpan - 240), because Java's % keeps the sign of the
        // dividend. For example, tileSpan 480 and scroll term -100 give (-100 + 720) % 240 = 140
        // and halfShift 70. tileSpan must not be 240, or the remainder divides by zero.
        int halfShift = ( shift = ( ( ( scrollPhase - cameraZ ) >> 9 ) + ( tileSpan - 240 ) * 3 )
            % ( tileSpan - 240 ) ) >> 1;

        for ( int col = 0; col < tileMap.getWidth(); col++ )
        {
            for ( int row = 0; row < tileMap.getHeight(); row++ )
            {
                // Tile values count from 1, so a 0 cell gives -1 and is skipped below.
                int tileIndex = tileMap.tiles[ 0 ][ col + row * tileMap.getWidth() ] - 1;
                // The map moves left by shift and down by half of shift, so a change in cameraZ
                // scrolls it diagonally.
                int drawX = 0 - shift + col * tileMap.getTileWidth();
                int drawY = baseY + halfShift + row * tileMap.getTileHeight();
                // Tiles that lie wholly outside the 240 by 320 area are not drawn.
                if ( tileIndex < 0 || drawX > 240 || drawY > 320
                    || drawX + tileMap.getTileWidth() < 0 || drawY + tileMap.getTileHeight() < 0 )
                {
                    continue;
                }

                try
                {
                    // Any exception here, including an index past the end of images, drops only
                    // this one tile.
                    graphics.drawImage( images[ tileIndex ], drawX, drawY, 0 );
                } catch ( Exception ignored )
                {
                }
            }
        }

        // One overlay animation per world, indexed by currentWorld and timed by startTime.
        overlay.drawAnimation( graphics, canvas.currentWorld, 120, MathUtil.scaleY( 256 ),
            (int)GameCanvas.startTime, true );

    }

    /**
     * Walks the sorted list once. The player is painted right after its own block, so blocks later
     * in the list cover it; when the player has no current object, it is painted at the cursor
     * entry instead.
     */
    private void drawObjects( Graphics graphics )
    {
        int playerIndex = this.player.getCurrentObject();
        for ( int row = 0; row < drawCount; row++ )
        {
            // The cursor entry draws nothing itself. It falls through to player.draw only when the
            // player is not on an object.
            if ( drawList[ row ][ 3 ] == -99 )
            {
                if ( playerIndex >= 0 )
                {
                    continue;
                }

            } else if ( drawList[ row ][ 3 ] == -120 )
            {
                // This changes the stored entry. Each normal frame rebuilds the list, so the extra
                // unit does not build up.
                drawList[ row ][ 1 ]++;
                drawOutline( graphics, screenX( drawList[ row ] ), screenY( drawList[ row ] ) );
                continue;

            } else
            {

                drawTile( graphics, row, playerIndex );
                if ( playerIndex < 0 )
                {
                    continue;

                }
                int[] playerPos = player.getGridPosition( playerIndex );

                // Uses the same block count as buildDrawList, and mirrors the column because
                // blocks run toward lower x. For example, cols 3 and playerPos (0, _, 1) give
                // column 2 and slot 2 + 1 * 3 = 5.
                int cols = objects[ playerIndex ][ 3 ] / 2048 / 16;
                playerPos[ 0 ] = cols - 1 - playerPos[ 0 ];

                int playerSlot = playerPos[ 0 ] + playerPos[ 2 ] * cols;
                // Only the block matching both object and slot falls through to player.draw; every
                // other block moves on.
                if ( playerIndex == drawList[ row ][ 3 ] && playerSlot == drawList[ row ][ 4 ] )
                {

                } else
                {
                    continue;
                }
            }
            player.draw( graphics );
        }

    }

    /**
     * Paints one block entry: a base sprite, then either a type animation or a type group, then
     * the effect for its level, advancing that effect's timer in tileStates.
     */
    private void drawTile( Graphics graphics, int row, int playerIndex )
    {

        int activeIndex = playerIndex;

        byte tileType;
        short state;
        // Bits 6-7 give rotation 0-3. Bits 8-15, cast to byte, give the level, which is negative
        // when bit 15 is set.
        byte tileRot = (byte)( ( state = tiles[ drawList[ row ][ 3 ] ][ drawList[ row ][ 4 ] ] ) >> 6 & 3 );
        byte tileLevel = (byte)( state >> 8 );

        int sx = screenX( drawList[ row ] );
        int sy = screenY( drawList[ row ] );
        int[] playerPos = this.player.getGridPosition( activeIndex );

        int blockWidth = 0;

        if ( playerIndex >= 0 )
        {
            // blockWidth stays 0 when the player has no object; activeIndex is then negative,
            // never matches a block's index, and every block gets base group 1.
            blockWidth = objects[ playerIndex ][ 3 ] / 32768;
        }

        // While player.state is 3, a type 63 block draws nothing at all, not even its base.
        if ( ( tileType = (byte)( state & 0x3f ) ) == 63 && player.state == 3 )
        {
            return;
        }

        // The player's slot as the block slots are built: mirrored column, rows of blockWidth.
        if ( drawList[ row ][ 3 ] != activeIndex || drawList[ row ][ 4 ] != blockWidth - 1 - playerPos[ 0 ]
            + playerPos[ 2 ] * blockWidth )
        {
            spritesMain.drawGroup( graphics, 1, sx, sy );

        } else
        {
            spritesMain.drawGroup( graphics, 2, sx, sy );
            int dist;
            // The extra animation shows only while 0 < dist <= 2000, and its time falls linearly
            // with dist: dist 2000 gives 500, and dist 1000 gives 250.
            if ( ( dist = drawList[ row ][ 2 ] - cameraZ + 2048 ) <= 2000 && dist > 0 )
            {
                spritesAlt.drawAnimation( graphics, 14, sx, sy, dist * 500 / 2000, false );
            }
        }

        // Types 4 and 13 return after their own animations, so they get no type group and no level
        // effect.
        if ( tileType == 4 || tileType == 13 )
        {
            if ( tileType == 4 )
            {
                spritesAlt.drawAnimation( graphics, 20, sx, sy, (int)GameCanvas.startTime, false );

            } else
            {
                spritesAlt.drawAnimation( graphics, 19, sx, sy, player.effectTime, false );

            }
            spritesAlt.drawAnimation( graphics, 13, sx, sy, (int)GameCanvas.startTime, true );
            return;
        }

        // The + 1 group variant is chosen for every block of the object the player is on, not only
        // for the player's block. Types not listed here add nothing at this step.
        switch ( tileType )
        {
            case 0 :
            case 3 :
            case 9 :
            case 63 :
            {
                spritesMain.drawGroup( graphics, 3 + ( drawList[ row ][ 3 ]
                        == activeIndex ? 1 : 0 ), sx, sy );
            }
            break;
            case 1 :
            {
                spritesAlt.drawGroup( graphics, 11 + ( drawList[ row ][ 3 ]
                        == activeIndex ? 1 : 0 ), sx, sy );
            }
            break;
            case 2 :
            {
                // The rotation selects one of four group pairs; for example, tileRot 3 gives group
                // 19, or 20 on the player's object.
                spritesAlt.drawGroup( graphics, 13 + tileRot * 2
                    + ( drawList[ row ][ 3 ] == activeIndex ? 1 : 0 ), sx, sy );

            }
            break;
            case 5 :
            {
                spritesMain.drawGroup( graphics, 5 + ( drawList[ row ][ 3 ]
                        == activeIndex ? 1 : 0 ), sx, sy );

            }
            break;
            case 6 :
            {
                spritesMain.drawGroup( graphics, 7 + ( drawList[ row ][ 3 ]
                        == activeIndex ? 1 : 0 ), sx, sy );

            }
            break;
            case 7 :
            {
                spritesMain.drawGroup( graphics, 9 + ( drawList[ row ][ 3 ]
                        == activeIndex ? 1 : 0 ), sx, sy );

            }
            break;
            case 8 :
            {
                spritesMain.drawGroup( graphics, 11 + ( drawList[ row ][ 3 ]
                        == activeIndex ? 1 : 0 ), sx, sy );
            }
            break;

            case 10 :
            {
                spritesAlt.drawGroup( graphics, 21 + ( drawList[ row ][ 3 ]
                        == activeIndex ? 1 : 0 ), sx, sy );
            }
            break;
            case 11 :
            {
                spritesAlt.drawGroup( graphics, 23 + ( drawList[ row ][ 3 ]
                        == activeIndex ? 1 : 0 ), sx, sy );
            }
            break;
            case 12 :
            {
                spritesAlt.drawGroup( graphics, 25 + ( drawList[ row ][ 3 ]
                        == activeIndex ? 1 : 0 ), sx, sy );

            }
            break;
            case 14 :
            {
                spritesAlt.drawGroup( graphics, 5 + ( drawList[ row ][ 3 ]
                        == activeIndex ? 1 : 0 ), sx, sy );

            }
            break;
            case 15 :
            {
                spritesAlt.drawGroup( graphics, 0 + ( drawList[ row ][ 3 ]
                        == activeIndex ? 1 : 0 ), sx, sy );

            }
            break;
            case 16 :
            {
                spritesAlt.drawGroup( graphics, 9 + ( drawList[ row ][ 3 ]
                        == activeIndex ? 1 : 0 ), sx, sy );

            }
            break;

        }

        // Levels 0, 1 and 2 map to cases 19, 20 and 21. Any other level, including negative bytes,
        // shows no effect.
        switch ( 19 + tileLevel )
        {
            case 19 :
            {
                int timer;
                // State 0 loops animation 3. State 1 shows nothing. Any other value is the start
                // time of one-shot animation 5.
                if ( ( timer = tileStates[ drawList[ row ][ 3 ] ][ drawList[ row ][ 4 ] ] ) == 0 )
                {
                    effectSprites.drawAnimation( graphics, 3, sx, sy, (int)GameCanvas.startTime, true );

                } else if ( timer != 1 )
                {
                    int elapsed;
                    // Once elapsed exceeds animation 5's duration, the state becomes 1 and the
                    // listener is called. For example, start 1000, duration 600 and startTime 1700
                    // give 700, so the effect ends. Because only drawing advances this state, the
                    // effect ends only while the block is being drawn.
                    if ( ( elapsed = (int)GameCanvas.startTime - timer ) > effectSprites.getAnimationDuration( 5 ) )
                    {
                        tileStates[ drawList[ row ][ 3 ] ][ drawList[ row ][ 4 ] ] = 1;

                        player.listener.onEffectFinished();

                        return;
                    }
                    // Animation 5 is drawn at a fixed point relative to originX and originY, not
                    // at the block.
                    effectSprites.drawAnimation( graphics, 5, originX + 32, originY - 47, elapsed, false );

                }
            }
            break;
            case 20 :
            {

                int timer;
                if ( ( timer = tileStates[ drawList[ row ][ 3 ] ][ drawList[ row ][ 4 ] ] ) == 0 )
                {
                    effectSprites.drawAnimation( graphics, 0, sx, sy, (int)GameCanvas.startTime, true );

                } else if ( timer != 1 )
                {
                    int elapsed;
                    // The same sequence as level 0, but with animations 0 and 2, drawn at the
                    // block, and with no listener call.
                    if ( ( elapsed = (int)GameCanvas.startTime - timer ) > effectSprites.getAnimationDuration( 2 ) )
                    {
                        tileStates[ drawList[ row ][ 3 ] ][ drawList[ row ][ 4 ] ] = 1;

                        return;
                    }
                    effectSprites.drawAnimation( graphics, 2, sx, sy, elapsed, false );

                }
            }
            break;
            case 21 :
            {
                // Animation 4 shows only with hints on and state 0, and not when the pair (object
                // index, slot) is listed for canvas.level in LevelScreen2.blockedCollisions. A
                // level past the end of that table lists no pairs.
                if ( canvas.gameState.hintsEnabled )
                {
                    int column = drawList[ row ][ 4 ];

                    int timer;
                    if ( ( timer = tileStates[ drawList[ row ][ 3 ] ][ column ] ) == 0 )
                    {

                        int visible = 1;
                        if ( canvas.level < LevelScreen2.blockedCollisions.length )
                        {
                            for ( int k = 0; k < LevelScreen2.blockedCollisions[ canvas.level ].length; k++ )
                            {
                                if ( LevelScreen2.blockedCollisions[ canvas.level ][ k ][ 0 ] == drawList[ row ][ 3 ]
                                    && LevelScreen2.blockedCollisions[ canvas.level ][ k ][ 1 ] == column )
                                {
                                    visible = 0;
                                }
                            }
                        }
                        if ( visible != 0 )
                        {
                            effectSprites.drawAnimation( graphics, 4, sx, sy, (int)GameCanvas.startTime, true );

                        }
                    }
                }
            }
            break;
        }
    }

    /**
     * Draws the stored list projected through an angle, from -127 to 180, instead of screenX and
     * screenY. Only type 2 blocks draw the player here, and cursor and outline entries are left
     * out.
     */
    private void drawRotatedScene( Graphics graphics, int angle )
    {
        int playerIndex = this.player.getCurrentObject();
        int rotCos = 0;
        int rotSin = 0;
        // rotCos and rotSin rotate (-cosCamera, -sinCamera) by a remapped angle: 0..53 stretches
        // to 0..127, 53..180 shrinks to 127..180, and -127..0 shrinks to -53..0. For example,
        // angle 26 uses 26 * 127 / 53 = 62. Angle 53 takes this first branch, and outside
        // -127..180 both values stay 0. Each product is shifted right by 16, which treats
        // MathUtil's values as scaled by 65536.
        if ( angle >= 0 && angle <= 53 )
        {
            rotCos = ( -cosCamera * MathUtil.cos( angle * 127 / 53 ) >> 16 )
                - ( -sinCamera * MathUtil.sin( angle * 127 / 53 ) >> 16 );
            rotSin = ( -cosCamera * MathUtil.sin( angle * 127 / 53 ) >> 16 )
                + ( -sinCamera * MathUtil.cos( angle * 127 / 53 ) >> 16 );

        } else if ( angle >= 53 && angle <= 180 )
        {
            rotCos = ( -cosCamera * MathUtil.cos( 127 + ( angle - 53 ) * 53 / 127 ) >> 16 )
                - ( -sinCamera * MathUtil.sin( 127 + ( angle - 53 ) * 53 / 127 ) >> 16 );
            rotSin = ( -cosCamera * MathUtil.sin( 127 + ( angle - 53 ) * 53 / 127 ) >> 16 )
                + ( -sinCamera * MathUtil.cos( 127 + ( angle - 53 ) * 53 / 127 ) >> 16 );

        } else if ( angle < 0 && angle >= -127 )
        {
            rotCos = ( -cosCamera * MathUtil.cos( angle * 53 / 127 ) >> 16 )
                - ( -sinCamera * MathUtil.sin( angle * 53 / 127 ) >> 16 );
            rotSin = ( -cosCamera * MathUtil.sin( angle * 53 / 127 ) >> 16 )
                + ( -sinCamera * MathUtil.cos( angle * 53 / 127 ) >> 16 );
        }
        // depthX and depthY rotate (-cosCamera, sinCamera) by the angle without remapping. They
        // carry the z axis, while rotCos and rotSin carry the x axis.
        int depthX = ( -cosCamera * MathUtil.cos( angle ) >> 16 ) - ( sinCamera * MathUtil.sin( angle ) >> 16 );
        int depthY = ( -cosCamera * MathUtil.sin( angle ) >> 16 ) + ( sinCamera * MathUtil.cos( angle ) >> 16 );

        for ( int step = 0; step < drawCount; step++ )
        {
            int n;
            // Between -60 and 30 the list is drawn in its sorted order; at other angles it is
            // drawn from the end.
            if ( angle <= 30 && angle >= -60 )
            {
                n = step;
            } else
            {
                n = drawCount - 1 - step;
            }
            if ( drawList[ n ][ 3 ] == -99 || drawList[ n ][ 3 ] == -120 )
            {
                continue;
            }
            // The +1024 measures from cell centres. Each 2048 units of x move the point by rotCos
            // and rotSin, each 2048 of z by depthX and depthY, and each 2048 of height 32 pixels
            // up. For example, dx 1024, dz -1024, dy -1024 give offsets of exactly rotCos and
            // rotSin.
            int screenBaseX = originX
                + ( ( drawList[ n ][ 0 ] - cameraX + 1024 ) * rotCos + ( drawList[ n ][ 2 ] - cameraZ + 1024 ) * depthX ) / 2048
                + cosCamera;
            int screenBaseY = originY
                + ( ( drawList[ n ][ 0 ] - cameraX + 1024 ) * rotSin + ( drawList[ n ][ 2 ] - cameraZ + 1024 )
                    * depthY - ( drawList[ n ][ 1 ] - cameraY + 1024 ) * 32 ) / 2048;

            int sx = screenBaseX;
            int sy = screenBaseY;
            int[] playerPos = this.player.getGridPosition( playerIndex );

            // objects[playerIndex] is read without a check, so this view needs the player to be on
            // an object.
            int cols = objects[ playerIndex ][ 3 ] / 2048 / 16;
            playerPos[ 0 ] = cols - 1 - playerPos[ 0 ];

            int playerSlot = playerPos[ 0 ] + playerPos[ 2 ] * cols;
            byte tileType;
            short state;
            byte tileRot = (byte)( ( state = tiles[ drawList[ n ][ 3 ] ][ drawList[ n ][ 4 ] ] ) >> 6 & 3 );
            byte tileLevel = (byte)( state >> 8 );

            // Types 4 and 13 skip the rest of the entry, including any level effect.
            if ( ( tileType = (byte)( state & 0x3f ) ) == 4 || tileType == 13 )
            {
                if ( tileType == 4 )
                {
                    spritesAlt.drawAnimation( graphics, 20, sx, sy, (int)GameCanvas.startTime, false );

                } else if ( tileType == 13 )
                {
                    spritesAlt.drawAnimation( graphics, 19, sx, sy, player.effectTime, false );

                }
                spritesAlt.drawAnimation( graphics, 13, sx, sy, (int)GameCanvas.startTime, true );
                continue;
            } else if ( tileType != 4 && tileType != 3 && tileType != 9 && tileType != 5 && tileType != 6
                && tileType != 7 && tileType != 8 && tileType != 0 && tileType != 13 )
            {
                if ( tileType == 63 && player.state == 3 )
                {
                    return;
                }
                spritesMain.drawGroup( graphics, 1, sx, sy );

            }
            int frameOffset = 0;

            // Types 5 to 8 use animation pairs 3/4 to 9/10, and the others here use 1/2. Within
            // each angle range the time runs from 0 to 600: angle 26 gives 294, angle 53 gives
            // 600, and angle 54 gives 4. Negative angles use the second animation of the pair.
            switch ( tileType )
            {
                case 63 :
                case 13 :
                case 9 :
                case 8 :
                case 7 :
                case 6 :
                case 5 :
                case 4 :
                case 3 :
                case 0 :
                {
                    if ( tileType == 5 )
                    {
                        frameOffset = 2;

                    } else if ( tileType == 6 )
                    {
                        frameOffset = 4;

                    } else if ( tileType == 7 )
                    {
                        frameOffset = 6;

                    } else if ( tileType == 8 )
                    {
                        frameOffset = 8;

                    }
                    if ( angle >= 0 && angle <= 53 )
                    {
                        spritesMain.drawAnimation( graphics, frameOffset + 1, sx, sy, angle * 600 / 53, false );

                    } else if ( angle >= 53 && angle <= 180 )
                    {
                        spritesMain.drawAnimation( graphics, frameOffset + 1, sx, sy, ( angle - 53 ) * 600 / 127,
                            false );

                    } else if ( angle < 0 && angle >= -127 )
                    {
                        spritesMain.drawAnimation( graphics, frameOffset + 2, sx, sy, -angle * 600 / 127, false );

                    }
                }
                break;
                case 1 :
                {
                    spritesAlt.drawGroup( graphics, 11, sx, sy );

                }
                break;
                case 2 :
                {
                    spritesAlt.drawAnimation( graphics, 16, sx, sy, 0, false );

                    int offset = 0;

                    // offset scales the angle onto -90..180: 0..53 becomes 0..90, 53..180 becomes
                    // 90..180, and -127..0 becomes -90..0. Animation 15 then runs at (361 + offset
                    // - tileRot * 90) * 10, so offset 45 with tileRot 1 gives 3160.
                    if ( angle >= 0 && angle <= 53 )
                    {
                        offset = angle * 90 / 53;

                    } else if ( angle >= 53 && angle <= 180 )
                    {
                        offset = 90 + ( angle - 53 ) * 90 / 127;

                    } else if ( angle < 0 && angle >= -127 )
                    {
                        offset = angle * 90 / 127;

                    }
                    spritesAlt.drawAnimation( graphics, 15, sx, sy, ( 361 + offset - tileRot * 90 )
                        * 10, true );

                    // The player is painted after this block's sprites, only when it stands on
                    // this exact slot.
                    if ( playerIndex == drawList[ n ][ 3 ] && playerSlot == drawList[ n ][ 4 ] )
                    {
                        player.draw( graphics );

                    }
                }

                break;
                case 10 :
                {
                    spritesAlt.drawGroup( graphics, 21, sx, sy );

                }
                break;
                case 11 :
                {
                    spritesAlt.drawGroup( graphics, 23, sx, sy );

                }
                break;
                case 12 :
                {
                    spritesAlt.drawGroup( graphics, 25, sx, sy );

                }
                break;

                case 14 :
                {
                    spritesAlt.drawGroup( graphics, 0 + 5, sx, sy );

                }
                break;
                case 15 :
                {
                    spritesAlt.drawGroup( graphics, 0 + 0, sx, sy );

                }
                break;
                case 16 :
                {
                    spritesAlt.drawGroup( graphics, 0 + 9, sx, sy );

                }
                break;
            }

            // The same level effects as drawTile, except that an effect which has finished moves
            // on to the next entry instead of returning.
            switch ( 19 + tileLevel )
            {
                case 19 :
                {
                    int timer;
                    if ( ( timer = tileStates[ drawList[ n ][ 3 ] ][ drawList[ n ][ 4 ] ] ) == 0 )
                    {
                        effectSprites.drawAnimation( graphics, 3, sx, sy, (int)GameCanvas.startTime, true );

                    } else if ( timer != 1 )
                    {
                        int elapsed;
                        if ( ( elapsed = (int)GameCanvas.startTime - timer ) > effectSprites.getAnimationDuration( 5 ) )
                        {
                            tileStates[ drawList[ n ][ 3 ] ][ drawList[ n ][ 4 ] ] = 1;

                            player.listener.onEffectFinished();

                            continue;

                        }
                        effectSprites.drawAnimation( graphics, 5, originX + 32, originY - 47, elapsed, false );

                    }
                }
                break;
                case 20 :
                {

                    int timer;
                    if ( ( timer = tileStates[ drawList[ n ][ 3 ] ][ drawList[ n ][ 4 ] ] ) == 0 )
                    {
                        effectSprites.drawAnimation( graphics, 0, sx, sy, (int)GameCanvas.startTime, true );

                    } else if ( timer != 1 )
                    {
                        int elapsed;
                        if ( ( elapsed = (int)GameCanvas.startTime - timer ) > effectSprites.getAnimationDuration( 2 ) )
                        {
                            tileStates[ drawList[ n ][ 3 ] ][ drawList[ n ][ 4 ] ] = 1;

                            continue;

                        }
                        effectSprites.drawAnimation( graphics, 2, sx, sy, elapsed, false );

                    }
                }
                break;
                case 21 :
                {
                    int timer;
                    if ( canvas.gameState.hintsEnabled )
                    {

                        if ( ( timer = tileStates[ drawList[ n ][ 3 ] ][ drawList[ n ][ 4 ] ] ) == 0 )
                        {
                            int visible = 1;

                            if ( canvas.level < LevelScreen2.blockedCollisions.length )
                            {
                                for ( int k = 0; k < LevelScreen2.blockedCollisions[ canvas.level ].length; k++ )
                                {
                                    if ( LevelScreen2.blockedCollisions[ canvas.level ][ k ][ 0 ] == drawList[ n ][ 3 ]
                                        && LevelScreen2.blockedCollisions[ canvas.level ][ k ][ 1 ] == drawList[ n ][ 4 ] )
                                    {
                                        visible = 0;
                                    }
                                }
                            }

                            if ( visible != 0 )
                            {
                                effectSprites.drawAnimation( graphics, 4, sx, sy, (int)GameCanvas.startTime, true );

                            }
                        }
                    }
                }
                break;
            }

        }
    }

    /**
     * x and z together move the point left by cosCamera pixels per 2048 units of their combined
     * distance from the camera. The division truncates toward zero.
     */
    private static int screenX( int[] point )
    {
        int centerX = -( ( point[ 0 ] - cameraX + point[ 2 ] - cameraZ ) * cosCamera / 2048 );

        return originX + centerX;
    }

    /**
     * x minus z moves the point up by sinCamera per 2048 units, and height moves it up 32 pixels
     * per 2048. For example, dx 2048, dz 0 and dy -1024 give originY - sinCamera.
     */
    private static int screenY( int[] point )
    {
        int centerY = ( -( point[ 0 ] - cameraX - point[ 2 ] + cameraZ ) * sinCamera - ( point[ 1 ] - cameraY + 1024 ) * 32 )
            / 2048;

        return originY + centerY;
    }

    /**
     * Joins the seven outlineCoords points with twelve white lines: two lower edges, the four
     * edges of the top, three uprights and three diagonals. The Graphics colour is left set to
     * white.
     */
    private static void drawOutline( Graphics graphics, int x, int y )
    {
        graphics.setColor( 0xffffff );
        graphics.drawLine( x + outlineCoords[ 0 ], y + outlineCoords[ 1 ], x + outlineCoords[ 2 ],
            y + outlineCoords[ 3 ] );
        graphics.drawLine( x + outlineCoords[ 2 ], y + outlineCoords[ 3 ], x + outlineCoords[ 4 ],
            y + outlineCoords[ 5 ] );

        graphics.drawLine( x + outlineCoords[ 6 ], y + outlineCoords[ 7 ], x + outlineCoords[ 8 ],
            y + outlineCoords[ 9 ] );
        graphics.drawLine( x + outlineCoords[ 8 ], y + outlineCoords[ 9 ], x + outlineCoords[ 10 ],
            y + outlineCoords[ 11 ] );

        graphics.drawLine( x + outlineCoords[ 6 ], y + outlineCoords[ 7 ], x + outlineCoords[ 12 ],
            y + outlineCoords[ 13 ] );
        graphics.drawLine( x + outlineCoords[ 10 ], y + outlineCoords[ 11 ], x + outlineCoords[ 12 ],
            y + outlineCoords[ 13 ] );

        graphics.drawLine( x + outlineCoords[ 6 ], y + outlineCoords[ 7 ], x + outlineCoords[ 0 ],
            y + outlineCoords[ 1 ] );
        graphics.drawLine( x + outlineCoords[ 8 ], y + outlineCoords[ 9 ], x + outlineCoords[ 2 ],
            y + outlineCoords[ 3 ] );
        graphics.drawLine( x + outlineCoords[ 10 ], y + outlineCoords[ 11 ], x + outlineCoords[ 4 ],
            y + outlineCoords[ 5 ] );

        graphics.drawLine( x + outlineCoords[ 10 ], y + outlineCoords[ 11 ], x + outlineCoords[ 6 ],
            y + outlineCoords[ 7 ] );
        graphics.drawLine( x + outlineCoords[ 10 ], y + outlineCoords[ 11 ], x + outlineCoords[ 2 ],
            y + outlineCoords[ 3 ] );
        graphics.drawLine( x + outlineCoords[ 8 ], y + outlineCoords[ 9 ], x + outlineCoords[ 4 ],
            y + outlineCoords[ 5 ] );

    }

    /**
     * Turns every object's tiles, tile states, position and size, and the camera, by a quarter
     * turn in place. Tiles and states are read from copies, so no cell is overwritten before it
     * has been moved.
     */
    final void rotateLevel()
    {
        for ( int index = 0; index < objects.length; index++ )
        {
            // Block counts along x and z, the same as w/32768 and d/32768 for non-negative sizes.
            int cols = objects[ index ][ 3 ] >> 15;
            int rows = objects[ index ][ 5 ] >> 15;

            short[] oldTiles = new short[ tiles[ index ].length ];

            System.arraycopy( tiles[ index ], 0, oldTiles, 0, oldTiles.length );

            for ( int col = 0; col < cols; col++ )
            {
                for ( int row = 0; row < rows; row++ )
                {
                    // With c = MathUtil.cos(90) >> 16 and s = MathUtil.sin(90) >> 16, a cell moves
                    // to (rows - 1 + col * c - row * s, col * s - row * c) in a grid that is rows
                    // wide. If c is 0 and s is 1, then with cols 3 and rows 2, cell (2, 0) moves
                    // to (1, 2), which is index 1 + 2 * 2 = 5.
                    int newX = rows - 1 + col * ( MathUtil.cos( 90 ) >> 16 ) - row * ( MathUtil.sin( 90 ) >> 16 );
                    int newY = col * ( MathUtil.sin( 90 ) >> 16 ) - row * ( MathUtil.cos( 90 ) >> 16 );

                    // rotation bits (6-7) step back by one quarter turn, wrapping 0 to 3
                    short oldState = oldTiles[ col + row * cols ];
                    int rotation = ( oldState & 0xc0 ) - 64;
                    // The mask 0xff3f keeps the type and level bits, and the stepped rotation goes
                    // back into bits 6-7. For example, rotation 2 (0x80) becomes 0x40, which is
                    // rotation 1.
                    tiles[ index ][ newX + newY * rows ] = (short)( ( oldState & 0xff3f ) | rotation & 0xc0 );
                }
            }
            int[] oldTileStates = new int[ tileStates[ index ].length ];
            System.arraycopy( tileStates[ index ], 0, oldTileStates, 0, oldTileStates.length );

            for ( int col = 0; col < cols; col++ )
            {
                for ( int row = 0; row < rows; row++ )
                {
                    int newX = rows - 1 + col * ( MathUtil.cos( 90 ) >> 16 ) - row * ( MathUtil.sin( 90 ) >> 16 );
                    int newY = col * ( MathUtil.sin( 90 ) >> 16 ) - row * ( MathUtil.cos( 90 ) >> 16 );
                    int oldStateValue = oldTileStates[ col + row * cols ];
                    // Each state moves with its tile, so a running effect stays on the same block.
                    tileStates[ index ][ newX + newY * rows ] = oldStateValue;
                }
            }
            int posX = objects[ index ][ 0 ];
            int posZ = objects[ index ][ 2 ];

            // The position turns by cos(-90) and sin(-90), each reduced to a whole number before
            // multiplying.
            objects[ index ][ 0 ] = posX * ( MathUtil.cos( -90 ) >> 16 ) - posZ * ( MathUtil.sin( -90 ) >> 16 );
            objects[ index ][ 2 ] = posX * ( MathUtil.sin( -90 ) >> 16 ) - posZ * ( MathUtil.cos( -90 ) >> 16 );

            // Width and depth swap because the block grid is now rows wide.
            int swap = objects[ index ][ 3 ];
            objects[ index ][ 3 ] = objects[ index ][ 5 ];
            objects[ index ][ 5 ] = swap;

            // Blocks run toward lower x from the object's x, so x is raised by the new extent
            // w/16.
            objects[ index ][ 0 ] += objects[ index ][ 3 ] / 16;
        }
        int oldCamX = cameraX;
        int oldCamZ = cameraZ;

        // The camera turns with the same whole-number factors as the objects.
        cameraX = oldCamX * ( MathUtil.cos( -90 ) >> 16 ) - oldCamZ * ( MathUtil.sin( -90 ) >> 16 );
        cameraZ = oldCamX * ( MathUtil.sin( -90 ) >> 16 ) - oldCamZ * ( MathUtil.cos( -90 ) >> 16 );

        // After the turn, the camera also moves one cell along both x and z.
        cameraX += 2048;
        cameraZ += 2048;

    }

    /**
     * Adds to viewRotation without wrapping, while drawRotatedScene handles -viewRotation only
     * from -127 to 180.
     */
    final void rotate( int delta )
    {
        viewRotation += delta;
    }

}
