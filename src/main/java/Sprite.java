/*
 * Gives map objects a pixel position mirrored in 24.8 fixed point, a velocity eased each tick
 * toward a desired velocity, tile collision with corner and slope sliding, travel to a target
 * point, direction-dependent animation, culling and drawing with an optional generated shadow, and
 * a small enemy state machine. update() is the per-tick driver: it runs both ScriptEngine markers,
 * calls planMove() while bit 0x80 of flags is set, eases velocity, probes tiles through
 * probeObstacle() and commits the move. updateBehavior() steers through setTarget(), setSpeed()
 * and setMode() and reads back the 0x100 and 0x4000 bits that update() leaves in flags.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Subclasses supply isSuspended(), which freezes both update() and advanceFrame(), and
 * playAction(), which the AI calls whenever it switches animation. They also supply the
 * script-event and idle hooks.
 */
public abstract class Sprite
{
    /** When set, sprites move and face in eight directions instead of four */
    public static boolean altRouting = false;
    public static short fixedScale = 1024;
    public static short cellShift = 12;
    public static short viewRange = 7;

    /**
     * Blocked directions found by update() this tick: 1 right, 2 left, 4 down, 8 up. Only these
     * low four bits are cleared at the start of each collision pass.
     */
    private byte hitFlags;
    /**
     * Axis lock used by planMove() when altRouting is off: 1 right, 2 left, 3 down, 4 up, 0 free
     * to pick the longer axis, 5 pick the shorter axis once.
     */
    private byte turnState;
    /** Collision box offsets relative to the position */
    public short boxLeft;
    public short boxRight;
    public short boxTop;
    public short boxBottom;

    public byte mode;
    public byte animSet;
    public byte spawnRow;
    public byte spawnEntry;

    public byte tag;
    /**
     * Added to the screen y of a screen-fixed sprite when its draw priority is computed in
     * updateVisibility().
     */
    public int screenOffsetY;

    /**
     * Set by linkIfOverlap(). update() reads its contactVelX/Y and position only while bit 0x200
     * of flags is set.
     */
    private Sprite partner;
    public Sprite leader;
    /**
     * Both markers are executed on every update() before any movement, anchorMarker first.
     * lockMarker.finished is also reused by saveTarget()/restoreTarget() to mark that a target is
     * saved.
     */
    public ScriptEngine anchorMarker;
    public ScriptEngine lockMarker;

    public boolean active;
    public boolean screenFixed;
    public boolean visible;

    /** Position in 24.8 fixed point */
    public int fixedPosX;
    public int fixedPosY;
    /** Pixel position */
    public int posX;
    public int posY;
    /** Current velocity */
    public int velX;
    public int velY;
    /** Velocity the current velocity approaches */
    public int desiredVelX;
    public int desiredVelY;

    /**
     * Direction 0..7 clockwise from up: 0 up, 2 right, 4 down, 6 left, odd values the diagonals
     * between. Change it through setFacing() so that the animation frame is reloaded.
     */
    private int facing;
    /** Behavior timer */
    public int stateTicks;
    /** Action change counter */
    public int actionCounter;
    public byte behaviorDelay;

    /** Flag bitmask */
    public short flags;
    public short objectIndex;
    /** Collision layer for terrain */
    public byte terrainLayer;
    /** Maximum movement per update (in pixels)*/
    public int maxStep;
    /** Current HP */
    public int hp;
    /** Max HP */
    public int maxHp;
    /** Velocity change per update */
    private int stepY;
    private int stepX;
    /** Obstacle avoidance data */
    private byte hitSide;
    private int hitDist;

    /**
     * Velocities snapshot at the moment of overlap. update() uses the partner's values to choose
     * the side to push it out to and which of this sprite's moves to cancel.
     */
    private int contactVelX;
    private int contactVelY;

    /** Rendering */
    private Image image;
    private boolean hasShadow;
    /**
     * Static, so setShadow(null, c) changes the generated shadow colour of every sprite. The value
     * includes the alpha byte that drawRGB uses.
     */
    private static int shadowColor = 0xff404048;

    /**
     * Two per-frame boxes copied from anim.frameBox by updateFrameBox(), in left, top, right,
     * bottom order and mirrored when flipped.
     */
    public short[] frameBoxAlt;
    public short[] frameBox;

    /** AI control */
    private int senseRange;
    private int alertRange;
    private int wanderMax;
    /** Line-of-sight raycast state */
    private static int lineStepX;
    private static int lineStepY;
    private static int lineLength;
    private static int lineFixedX;
    private static int lineFixedY;
    private static int lineFracX;
    private static int lineFracY;
    private static int lineCellX;
    private static int lineCellY;
    /**
     * Squared pixel distance left behind by the last isInRadius(), isInRange() or isInView() call.
     */
    private static int distSq;
    private static byte lineSignX;
    private static byte lineSignY;
    private static int lineDx;
    private static int lineDy;

    /**
     * Target stored by saveTarget() and put back by restoreTarget().
     */
    private int savedTargetX;
    private int savedTargetY;
    public int targetX;
    public int targetY;
    /** Shadow rendering buffers */
    private static Image shadowImage;
    private static Graphics shadowGraphics;
    private static int[] shadowPixels;
    private static int[] maskPixels;

    /**
     * When null, paintAt() draws nothing and setAction() marks the action done at once.
     */
    public SpriteAnimation anim;
    public int animGroup;

    public int actionId;
    public short[] boundsBox;

    /**AI */
    private byte aiPhase;
    private byte aiDir;
    private byte aiTimer;
    /**
     * Leaves active, flags, hp and the position at Java defaults. The spawn defaults, such as
     * facing down and maxStep 2, come from reset(), which the constructor does not call.
     */
    public Sprite()
    {
        anchorMarker = new ScriptEngine(ScriptEngine.idleState);
        lockMarker = new ScriptEngine(ScriptEngine.activeState);
        aiPhase = 0;
        aiTimer = 0;
        aiDir = 0;
        stateTicks = 0;
        actionCounter = 0;
        senseRange = 0;
        alertRange = 0;
        wanderMax = 0;
        frameBoxAlt = new short[4];
        frameBox = new short[4];
        boundsBox = new short[4];
        objectIndex = 0x0;
        terrainLayer = 0x0;
        stepY = 20 * 256;
        stepX = 20 * 256;
        turnState = 0;
        hitSide = -1;
        hitDist = 0;
        behaviorDelay = 0;
        hasShadow = false;
        resetBounds();
    }

    /**
     * Default box of 16 by 8 pixels centred on the position, with inclusive edges -8..7 and -4..3.
     */
    public final void resetBounds()
    {
        boxLeft = -8;
        boxRight = 7;
        boxTop = -4;
        boxBottom = 3;
    }

    /**
     * Offsets are relative to posX/posY and inclusive. The parameter order is left, top, right,
     * bottom, which is not the order of the assignments.
     */
    public final void setBounds(short left, short top, short right, short bottom)
    {
        boxLeft = left;
        boxRight = right;
        boxTop = top;
        boxBottom = bottom;
    }

    /**
     * Clamps the result into 0..maxHp, and an amount of zero changes nothing. For example, hp 8
     * with maxHp 10 gives 10 after +5 and 0 after -20.
     */
    public final void addHp(int amount)
    {
        if(amount != 0)
        {
            hp += amount;
            if(hp > 0 && hp > maxHp)
                hp = maxHp;
            if(hp < 0)
                hp = 0;
        }
    }

    /**
     * Sets only the desired velocity. approachTarget() in the next update() moves velX/velY toward
     * it by stepX/stepY.
     */
    public final void setVelocity(int x, int y)
    {
        desiredVelY = y;
        desiredVelX = x;
    }

    /**
     * Desired velocity of the given magnitude along the current facing. A speed of 0 stops the
     * sprite.
     */
    public final void setSpeed(int speed)
    {
        moveInDirection(facing, speed);
    }

    /**
     * A diagonal uses (speed >> 2) * 3, three quarters of speed per axis; speed 768 gives 576 on
     * each axis. Directions outside 0..7 leave the desired velocity unchanged.
     */
    private void moveInDirection(int dir, int speed)
    {
        short diagonal = (short)((speed >> 2) * 3);
        int vx, vy;
        switch(dir)
        {
        case 0:
            vx = 0;
            vy = -speed;
            break;

        case 1:
            vx = diagonal;
            vy = -diagonal;
            break;

        case 2:
            vx = speed;
            vy = 0;
            break;

        case 3:
            vx = diagonal;
            vy = diagonal;
            break;

        case 4:
            vx = 0;
            vy = speed;
            break;

        case 5:
            vx = -diagonal;
            vy = diagonal;
            break;

        case 6:
            vx = -speed;
            vy = 0;
            break;

        case 7:
            vx = -diagonal;
            vy = -diagonal;
            break;

        default:
            return;
        }
        setVelocity(vx, vy);
    }

    /**
     * (facing + 4) & 7 is the reverse direction, so facing 2 (right) backs away toward 6 (left).
     */
    public final void moveOpposite(int speed)
    {
        moveInDirection(facing + 4 & 7, speed);
    }

    public final void setStep(int x, int y)
    {
        stepX = x;
        stepY = y;
    }

    /**
     * Moves velX/velY one step toward desiredVelX/Y and clamps at the target so it never
     * overshoots. For example, velX 0, desired 768 and stepX 5120 give 768 in one call.
     */
    private void approachTarget()
    {
        if(velX > desiredVelX)
        {
            velX -= stepX;
            if(velX < desiredVelX)
                velX = desiredVelX;
        } else
        if(velX < desiredVelX)
        {
            velX += stepX;
            if(velX > desiredVelX)
                velX = desiredVelX;
        }
        if(velY > desiredVelY)
        {
            velY -= stepY;
            if(velY < desiredVelY)
                velY = desiredVelY;
        } else
        if(velY < desiredVelY)
        {
            velY += stepY;
            if(velY > desiredVelY)
                velY = desiredVelY;
        }
    }

    /**
     * Reloads the current action whenever the facing changes, because actionForDirection() picks a
     * different action offset and flip for each direction.
     */
    public final void setFacing(int dir)
    {
        if(facing != dir)
        {
            facing = dir;
            setAction(actionId, true);
        }
    }

    public final int getFacing()
    {
        return facing;
    }

    /**
     * Written by actionForDirection() and read by drawing, bounds and frame-box code to mirror the
     * frame horizontally.
     */
    public boolean flipped;

    /**
     * Maps a direction to four groups: up with its diagonals, right, down with its diagonals, and
     * left. It reads that group's byte from anim.frameHeader, where bits 0-1 are an offset added
     * to actionId and bit 2 is the mirror flag. Each call also rewrites the public flipped field.
     */
    private byte actionForDirection(int dir)
    {
        byte id = 0;
        flipped = false;
        switch(dir)
        {
        case 0:
        case 1:
        case 7:
            id = (byte)(anim.frameHeader[0] & 3);
            flipped = (anim.frameHeader[0] & 4) != 0;
            break;

        case 2:
            id = (byte)(anim.frameHeader[1] & 3);
            flipped = (anim.frameHeader[1] & 4) != 0;
            break;

        case 3:
        case 4:
        case 5:
            id = (byte)(anim.frameHeader[2] & 3);
            flipped = (anim.frameHeader[2] & 4) != 0;
            break;

        case 6:
            id = (byte)(anim.frameHeader[3] & 3);
            flipped = (anim.frameHeader[3] & 4) != 0;
            break;
        }
        return id;
    }

    /**
     * False when there is no animation, or when all four direction entries of its header are zero.
     */
    public final boolean hasAnimation()
    {
        if(anim == null)
            return false;
        if(anim.frameHeader[0] == 0 && anim.frameHeader[1] == 0 && anim.frameHeader[2] == 0 && anim.frameHeader[3] == 0)
            return false;
        return true;
    }

    /**
     * Setting the pixel position also rebuilds the fixed-point value, which drops any fraction.
     */
    public final void setPosX(int x)
    {
        posX = x;
        fixedPosX = posX << 8;
    }

    public final void setPosY(int z)
    {
        posY = z;
        fixedPosY = posY << 8;
    }

    public final void faceSprite(Sprite s)
    {
        faceToward(s.posX, s.posY);
    }

    /**
     * When one axis offset is more than twice the other, the cardinal direction wins. In between,
     * altRouting gives a diagonal; otherwise the larger axis wins, and ties go vertical. For
     * offset (5, -4): 4 > 10 fails and 8 < 5 fails, so altRouting gives 1, otherwise 2 because 5 >
     * 4. An X offset of 0 is handled as the left half.
     */
    public final void faceToward(int x, int z)
    {
        int xDist = x - posX;
        int zDist = z - posY;
        int direction;
        if(xDist > 0)
        {
            if(zDist < 0)
            {
                if(-zDist > xDist << 1)
                    direction = 0;
                else
                if(-(zDist << 1) < xDist)
                    direction = 2;
                else
                if(altRouting)
                    direction = 1;
                else
                if(xDist > -zDist)
                    direction = 2;
                else
                    direction = 0;
            } else
            if(zDist > xDist << 1)
                direction = 4;
            else
            if(zDist << 1 < xDist)
                direction = 2;
            else
            if(altRouting)
                direction = 3;
            else
            if(xDist > zDist)
                direction = 2;
            else
                direction = 4;
        } else
        if(zDist < 0)
        {
            if(-zDist > -(xDist << 1))
                direction = 0;
            else
            if(-(zDist << 1) < -xDist)
                direction = 6;
            else
            if(altRouting)
                direction = 7;
            else
            if(-xDist > -zDist)
                direction = 6;
            else
                direction = 0;
        } else
        if(zDist > -xDist << 1)
            direction = 4;
        else
        if(zDist << 1 < -xDist)
            direction = 6;
        else
        if(altRouting)
            direction = 5;
        else
        if(-xDist > zDist)
            direction = 6;
        else
            direction = 4;
        setFacing(direction);
    }

    /** Turns the facing and rotates both velocities by the given number of quarter turns */
    public final void rotate(byte steps)
    {
        // The new facing is (facing + steps*2) & 7, since one quarter turn is two direction steps.
        // setFacing() runs before the velocities turn, so the animation reloads first.
        setFacing(facing + steps * 2 & 7);
        int temp;
        // steps 1 maps (x, y) to (-y, x), which is clockwise on screen because y grows downward:
        // moving right (1, 0) becomes moving down (0, 1). Values other than 1, 2 and -1 turn only
        // the facing.
        if(steps == 1)
        {
            temp = desiredVelX;
            desiredVelX = -desiredVelY;
            desiredVelY = temp;
            temp = velX;
            velX = -velY;
            velY = temp;
        } else
        if(steps == 2)
        {
            desiredVelX = -desiredVelX;
            desiredVelY = -desiredVelY;
            velX = -velX;
            velY = -velY;
        } else
        if(steps == -1)
        {
            temp = desiredVelX;
            desiredVelX = desiredVelY;
            desiredVelY = -temp;
            temp = velX;
            velX = velY;
            velY = -temp;
        }
    }

    /**
     * Sets the desired velocity toward targetX/Y, capped at maxStep pixels per tick on each axis.
     * Within maxStep of the target, the current velocity is also set to the exact remainder, so
     * the next update() lands on the target; position 100 with target 101 gives velX 256, one
     * pixel. Farther away, velX is left for approachTarget() to ease.
     */
    private void planMove()
    {
        int newVelX = velX;
        int newVelY = velY;
        // distX and distY are only used to decide which axis is longer.
        int distX = posX - targetX;
        if(distX < 0)
            distX = -distX;
        int distY = posY - targetY;
        if(distY < 0)
            distY = -distY;
        int stepVelX;
        if(posX > targetX)
        {
            if(posX - targetX > maxStep)
                stepVelX = -maxStep * 256;
            else
                stepVelX = newVelX = (targetX - posX) * 256;
        } else
        if(posX < targetX)
        {
            if(targetX - posX > maxStep)
                stepVelX = maxStep * 256;
            else
                stepVelX = newVelX = (targetX - posX) * 256;
        } else
        {
            stepVelX = 0;
            newVelX = 0;
        }
        int stepVelY;
        if(posY > targetY)
        {
            if(posY - targetY > maxStep)
                stepVelY = -maxStep * 256;
            else
                stepVelY = newVelY = (targetY - posY) * 256;
        } else
        if(posY < targetY)
        {
            if(targetY - posY > maxStep)
                stepVelY = maxStep * 256;
            else
                stepVelY = newVelY = (targetY - posY) * 256;
        } else
        {
            stepVelY = 0;
            newVelY = 0;
        }
        // When both axes need movement, altRouting moves diagonally at 3/4 speed per axis.
        // Otherwise turnState keeps one axis locked until its motion in the locked sign runs out,
        // which gives L-shaped paths.
        if(stepVelX != 0 && stepVelY != 0)
        {
            if(altRouting)
            {
                stepVelX = (stepVelX >> 2) * 3;
                stepVelY = (stepVelY >> 2) * 3;
                newVelX = (newVelX >> 2) * 3;
                newVelY = (newVelY >> 2) * 3;
            } else
            {
                // A lock that no longer matches the sign of the remaining motion drops back to 0,
                // and a new axis is chosen below in the same call.
                if(turnState == 1)
                {
                    if(stepVelX > 0)
                    {
                        setFacing(2);
                        stepVelY = 0;
                        newVelY = 0;
                    } else
                    {
                        turnState = 0;
                    }
                } else
                if(turnState == 2)
                {
                    if(stepVelX < 0)
                    {
                        setFacing(6);
                        stepVelY = 0;
                        newVelY = 0;
                    } else
                    {
                        turnState = 0;
                    }
                } else
                if(turnState == 3)
                {
                    if(stepVelY > 0)
                    {
                        setFacing(4);
                        stepVelX = 0;
                        newVelX = 0;
                    } else
                    {
                        turnState = 0;
                    }
                } else
                if(turnState == 4)
                {
                    if(stepVelY < 0)
                    {
                        setFacing(0);
                        stepVelX = 0;
                        newVelX = 0;
                    } else
                    {
                        turnState = 0;
                    }
                }
                // Move along one axis at a time, starting with the longer one
                if(turnState == 0 || turnState == 5)
                {
                    boolean horizontal = distX > distY;
                    // turnState 5, set by updateBehavior() after a blocked tick, flips the choice
                    // once so that the sprite tries the other axis.
                    if(turnState == 5)
                    {
                        horizontal = !horizontal;
                        turnState = 0;
                    }
                    if(horizontal)
                    {
                        stepVelY = 0;
                        newVelY = 0;
                        if(stepVelX < 0)
                        {
                            setFacing(6);
                            turnState = 2;
                        } else
                        if(stepVelX > 0)
                        {
                            setFacing(2);
                            turnState = 1;
                        }
                    } else
                    {
                        stepVelX = 0;
                        newVelX = 0;
                        if(stepVelY < 0)
                        {
                            setFacing(0);
                            turnState = 4;
                        } else if(stepVelY > 0)
                        {
                            setFacing(4);
                            turnState = 3;
                        }
                    }
                }
            }
        }
        // The current velocity is overwritten directly, so an axis that the lock turned off is
        // zeroed at once and the sprite turns the corner without drifting.
        desiredVelX = stepVelX;
        desiredVelY = stepVelY;
        velX = newVelX;
        velY = newVelY;
        // On arrival, 0x100 is set, 0x80 is cleared through 0xff7f and the axis lock is freed.
        // Both velocities were just written as zero on this path.
        if(posX == targetX && posY == targetY)
        {
            flags |= 0x100;
            flags &= 0xff7f;
            turnState = 0;
            return;
        }
        if(altRouting)
        {
            faceToward(targetX, targetY);
            return;
        }
        // The vertical axis is applied last, so it decides the facing whenever both axes are
        // moving.
        if(stepVelX < 0)
            setFacing(6);
        else if(stepVelX > 0)
            setFacing(2);

        if(stepVelY < 0)
            setFacing(0);
        else if(stepVelY > 0)
            setFacing(4);
    }

    /**
     * Stores the current target once; further calls do nothing until restoreTarget(). Any travel
     * in progress (0x80) is cancelled and the desired velocity set to zero.
     */
    public final void saveTarget()
    {
        if(lockMarker.finished)
            return;
        lockMarker.finished = true;
        savedTargetX = targetX;
        savedTargetY = targetY;
        if((flags & 0x80) != 0)
        {
            flags &= 0xff7f;
            setSpeed(0);
        }
    }

    /**
     * Puts the saved target back only if one was saved. Bit 0x80 is not set here, so travel
     * resumes only once something sets it again, such as setTarget().
     */
    public final void restoreTarget()
    {
        if(lockMarker.finished)
        {
            lockMarker.finished = false;
            targetX = savedTargetX;
            targetY = savedTargetY;
        }
    }

    /**
     * Starts travel from rest: both velocities are zeroed, and 0x80 makes update() call planMove()
     * on each tick until arrival.
     */
    public final void setTarget(int x, int z)
    {
        desiredVelX = 0;
        desiredVelY = 0;
        velX = 0;
        velY = 0;
        targetX = x;
        targetY = z;
        flags |= 0x80;
    }

    /**
     * Returns how far the collision box can move the given amount in a direction
     * before it hits a solid or sloped tile. May record a side to slide along in
     * hitSide and hitDist.
     */
    private int probeObstacle(int direction, int amount)
    {
        // Returns before hitSide is reset, so slide data from an earlier probe is kept.
        if(direction == -1)
            return 0;
        hitSide = -1;
        hitDist = 0;
        int result = 0;
        switch(direction)
        {
        // Up: tests both top corners. Collision value 1 is solid, and 2 and 4 are slopes at the
        // left and right corner; other values do not block here.
        case 0:
        {
            int left = posX + boxLeft;
            int right = posX + boxRight;
            int top = posY + boxTop;
            int leftCell = left / GameData.tileSize;
            int rightCell = right / GameData.tileSize;
            int leftOffset = left - leftCell * GameData.tileSize;
            int rightOffset = right - rightCell * GameData.tileSize;
            int cellY = top / GameData.tileSize;
            int edge = (cellY + 1) * GameData.tileSize;
            int dest = top - amount;
            int destCell = dest / GameData.tileSize;
            // Integer division truncates toward zero, so a negative dest would map to cell 0;
            // returning 0 stops the sprite at the top edge of the map.
            if(dest < 0)
                return 0;
            int leftTile = TileMapScene.getCollision(terrainLayer, leftCell, cellY);
            int rightTile = TileMapScene.getCollision(terrainLayer, rightCell, cellY);
            result = amount;
            if(leftTile == 1)
                return 0;
            if(leftTile == 2)
            {
                // The slope surface is edge - leftOffset. With 16-pixel tiles, cell row 2 (edge
                // 48) and leftOffset 5, the surface is at y 43. A top already at or above it
                // blocks the move and records a slide up-right (1); otherwise the move stops at
                // the surface.
                int slope = edge - (GameData.tileSize - (GameData.tileSize - leftOffset));
                if(top <= slope)
                {
                    hitSide = 1;
                    return 0;
                }
                if(dest <= slope)
                    return top - slope;
            }
            if(rightTile == 1)
                return 0;
            if(rightTile == 4)
            {
                int slope = edge - (GameData.tileSize - rightOffset);
                if(top <= slope)
                {
                    hitSide = 7;
                    return 0;
                }
                if(dest <= slope)
                    return top - slope;
            }
            // Walks each further cell row the move enters, nearest first, so the first obstruction
            // sets the result.
            if(cellY != destCell)
            {
                while(--cellY >= destCell)
                {
                    int nextLeft = TileMapScene.getCollision(terrainLayer, leftCell, cellY);
                    int nextRight = TileMapScene.getCollision(terrainLayer, rightCell, cellY);
                    edge -= GameData.tileSize;
                    if(nextLeft == 1)
                    {
                        // This is the distance to the bottom edge of the solid row, and zero means
                        // the sprite already touches it. When only the left corner is blocked, the
                        // sprite slides right (hitSide 2) until its left edge clears the cell:
                        // (leftCell+1)*tileSize - left pixels, or unbounded if the cell to the
                        // right is solid too.
                        result = top - edge;
                        if(result == 0 && nextRight != 1)
                        {
                            hitSide = 2;
                            if(TileMapScene.getCollision(terrainLayer, leftCell + 1, cellY) != 1)
                                hitDist = (leftCell + 1) * GameData.tileSize - left;
                            else
                                hitDist = Integer.MAX_VALUE;
                        }
                        return result;
                    }
                    if(nextLeft == 2)
                    {
                        // rise is simply leftOffset. At offset 0 the slope fills the corner, so it
                        // blocks like a wall.
                        int rise = GameData.tileSize - (GameData.tileSize - leftOffset);
                        if(rise == 0)
                        {
                            result = top - edge;
                            if(result == 0)
                                hitSide = 1;
                            return result;
                        }
                        int slope = edge - rise;
                        if(dest <= slope)
                            return top - slope;
                    }
                    if(nextRight == 1)
                    {
                        result = top - edge;
                        if(result == 0 && nextLeft != 1)
                        {
                            // Mirror case: the sprite slides left (6) until its right edge leaves
                            // the blocking column, which is right - rightCell*tileSize + 1 pixels.
                            hitSide = 6;
                            if(TileMapScene.getCollision(terrainLayer, rightCell - 1, cellY) != 1)
                                hitDist = right - rightCell * GameData.tileSize + 1;
                            else
                                hitDist = Integer.MAX_VALUE;
                        }
                        return result;
                    }
                    if(nextRight == 4)
                    {
                        int rise = GameData.tileSize - rightOffset;
                        if(rise == 0)
                        {
                            result = top - edge;
                            if(result == 0)
                                hitSide = 7;
                            return result;
                        }
                        int slope = edge - rise;
                        if(dest <= slope)
                            return top - slope;
                    }
                }
                return result;
            }
            return result;
        }

        // Diagonal probes (1, 3, 5, 7) test only the destination cell of the leading corner. If
        // that cell is solid, the horizontal clamp is returned unless the cell in the start column
        // is also solid, in which case the vertical clamp is returned. A solid destination with
        // neither neighbour solid is not clamped.
        case 1:
        {
            int right = posX + boxRight;
            int top = posY + boxTop;
            int cellX = right / GameData.tileSize;
            int cellY = top / GameData.tileSize;
            int destX = right + amount;
            int destY = top - amount;
            int destCellX = destX / GameData.tileSize;
            int destCellY = destY / GameData.tileSize;
            int edgeX = destCellX * GameData.tileSize;
            int edgeY = (destCellY + 1) * GameData.tileSize;
            int tile = TileMapScene.getCollision(terrainLayer, destCellX, destCellY);
            result = amount;
            if(tile == 1)
            {
                if(TileMapScene.getCollision(terrainLayer, destCellX, cellY) == 1)
                    result = edgeX - right - 1;
                if(TileMapScene.getCollision(terrainLayer, cellX, destCellY) == 1)
                    return top - edgeY;
            }
            return result;
        }

        // Right: the same scheme as up, applied to the right edge with the top and bottom corners,
        // slope values 4 and 3, and the map's column count as the bound.
        case 2:
        {
            int top = posY + boxTop;
            int bottom = posY + boxBottom;
            int right = posX + boxRight;
            int topCell = top / GameData.tileSize;
            int bottomCell = bottom / GameData.tileSize;
            int topOffset = top - topCell * GameData.tileSize;
            int bottomOffset = bottom - bottomCell * GameData.tileSize;
            int cellX = right / GameData.tileSize;
            int edge = cellX * GameData.tileSize;
            int dest = right + amount;
            int destCell = dest / GameData.tileSize;
            if(destCell >= TileMapScene.mapCols)
                return 0;
            int topTile = TileMapScene.getCollision(terrainLayer, cellX, topCell);
            int bottomTile = TileMapScene.getCollision(terrainLayer, cellX, bottomCell);
            result = amount;
            if(topTile == 1)
                return 0;
            if(topTile == 4)
            {
                int slope = edge + (GameData.tileSize - (GameData.tileSize - topOffset));
                if(right >= slope)
                {
                    hitSide = 3;
                    return 0;
                }
                if(dest >= slope)
                    return slope - right;
            }
            if(bottomTile == 1)
                return 0;
            if(bottomTile == 3)
            {
                // A bottom-corner slope (3) uses tileSize - bottomOffset - 1, so with 16-pixel
                // tiles and bottomOffset 15 the surface lies on the cell edge itself.
                int rise = GameData.tileSize - bottomOffset;
                rise--;
                int slope = edge + rise;
                if(right >= slope)
                {
                    hitSide = 1;
                    return 0;
                }
                if(dest >= slope)
                    return slope - right;
            }
            if(cellX != destCell)
            {
                while(++cellX <= destCell)
                {
                    int nextTop = TileMapScene.getCollision(terrainLayer, cellX, topCell);
                    int nextBottom = TileMapScene.getCollision(terrainLayer, cellX, bottomCell);
                    edge += GameData.tileSize;
                    if(nextTop == 1)
                    {
                        // edge - right - 1 leaves the right edge on the last pixel before the
                        // solid column. For example, right 30 with the next edge at 32 gives 1.
                        result = edge - right - 1;
                        if(result == 0 && nextBottom != 1)
                        {
                            hitSide = 4;
                            if(TileMapScene.getCollision(terrainLayer, cellX, topCell + 1) != 1)
                                hitDist = (topCell + 1) * GameData.tileSize - top;
                            else
                                hitDist = Integer.MAX_VALUE;
                        }
                        return result;
                    }
                    if(nextTop == 4)
                    {
                        int rise = GameData.tileSize - (GameData.tileSize - topOffset);
                        if(rise == 0)
                        {
                            result = edge - right - 1;
                            if(result == 0)
                                hitSide = 3;
                            return result;
                        }
                        int slope = edge + rise;
                        if(dest >= slope)
                            return slope - right;
                    }
                    if(nextBottom == 1)
                    {
                        result = edge - right - 1;
                        if(result == 0 && nextTop != 1)
                        {
                            hitSide = 0;
                            if(TileMapScene.getCollision(terrainLayer, cellX, bottomCell - 1) != 1)
                                hitDist = bottom - bottomCell * GameData.tileSize + 1;
                            else
                                hitDist = Integer.MAX_VALUE;
                        }
                        return result;
                    }
                    if(nextBottom == 3)
                    {
                        int rise = GameData.tileSize - bottomOffset;
                        if(--rise == 0)
                        {
                            result = edge - right - 1;
                            if(result == 0)
                                hitSide = 1;
                            return result;
                        }
                        int slope = edge + rise;
                        if(dest >= slope)
                            return slope - right;
                    }
                }
                return result;
            }
            return result;
        }

        case 3:
        {
            int right = posX + boxRight;
            int bottom = posY + boxBottom;
            int cellX = right / GameData.tileSize;
            int cellY = bottom / GameData.tileSize;
            int destX = right + amount;
            int destY = bottom + amount;
            int destCellX = destX / GameData.tileSize;
            int destCellY = destY / GameData.tileSize;
            int edgeX = destCellX * GameData.tileSize;
            int edgeY = destCellY * GameData.tileSize;
            int tile = TileMapScene.getCollision(terrainLayer, destCellX, destCellY);
            result = amount;
            if(tile == 1)
            {
                if(TileMapScene.getCollision(terrainLayer, destCellX, cellY) == 1)
                    result = edgeX - right - 1;
                if(TileMapScene.getCollision(terrainLayer, cellX, destCellY) == 1)
                    return edgeY - bottom - 1;
            }
            return result;
        }

        // Down: the mirror of up on the bottom edge, bounded by the map's row count, with slope
        // values 5 and 3.
        case 4:
        {
            int left = posX + boxLeft;
            int right = posX + boxRight;
            int bottom = posY + boxBottom;
            int leftCell = left / GameData.tileSize;
            int rightCell = right / GameData.tileSize;
            int leftOffset = left - leftCell * GameData.tileSize;
            int rightOffset = right - rightCell * GameData.tileSize;
            int cellY = bottom / GameData.tileSize;
            int edge = cellY * GameData.tileSize;
            int dest = bottom + amount;
            int destCell = dest / GameData.tileSize;
            if(destCell >= TileMapScene.mapRows)
                return 0;
            int leftTile = TileMapScene.getCollision(terrainLayer, leftCell, cellY);
            int rightTile = TileMapScene.getCollision(terrainLayer, rightCell, cellY);
            result = amount;
            if(leftTile == 1)
                return 0;
            if(leftTile == 5)
            {
                int slope = edge + (GameData.tileSize - (GameData.tileSize - leftOffset));
                if(bottom >= slope)
                {
                    hitSide = 3;
                    return 0;
                }
                if(dest >= slope)
                    return slope - bottom;
            }
            if(rightTile == 1)
                return 0;
            if(rightTile == 3)
            {
                int rise = GameData.tileSize - rightOffset;
                rise--;
                int slope = edge + rise;
                if(bottom >= slope)
                {
                    hitSide = 5;
                    return 0;
                }
                if(dest >= slope)
                    return slope - bottom;
            }
            if(cellY != destCell)
            {
                while(++cellY <= destCell)
                {
                    int nextLeft = TileMapScene.getCollision(terrainLayer, leftCell, cellY);
                    int nextRight = TileMapScene.getCollision(terrainLayer, rightCell, cellY);
                    edge += GameData.tileSize;
                    if(nextLeft == 1)
                    {
                        result = edge - bottom - 1;
                        if(result == 0 && nextRight != 1)
                        {
                            hitSide = 2;
                            // The slide right is limited to the pixels the left edge needs to
                            // clear the blocking cell, as in the upward case.
                            if(TileMapScene.getCollision(terrainLayer, leftCell + 1, cellY) != 1)
                                hitDist = (leftCell + 1) * GameData.tileSize - left;
                            else
                                hitDist = Integer.MAX_VALUE;
                        }
                        return result;
                    }
                    if(nextLeft == 5)
                    {
                        int rise = GameData.tileSize - (GameData.tileSize - leftOffset);
                        if(rise == 0)
                        {
                            result = edge - bottom - 1;
                            if(result == 0)
                                hitSide = 3;
                            return result;
                        }
                        int slope = edge + rise;
                        if(dest >= slope)
                            return slope - bottom;
                    }
                    if(nextRight == 1)
                    {
                        result = edge - bottom - 1;
                        if(result == 0 && nextLeft != 1)
                        {
                            hitSide = 6;
                            if(TileMapScene.getCollision(terrainLayer, rightCell - 1, cellY) != 1)
                                hitDist = right - rightCell * GameData.tileSize + 1;
                            else
                                hitDist = Integer.MAX_VALUE;
                        }
                        return result;
                    }
                    if(nextRight == 3)
                    {
                        int rise = GameData.tileSize - rightOffset;
                        if(--rise == 0)
                        {
                            result = edge - bottom - 1;
                            if(result == 0)
                                hitSide = 5;
                            return result;
                        }
                        int slope = edge + rise;
                        if(dest >= slope)
                            return slope - bottom;
                    }
                }
                return result;
            }
            return result;
        }

        case 5:
        {
            int left = posX + boxLeft;
            int bottom = posY + boxBottom;
            int cellX = left / GameData.tileSize;
            int cellY = bottom / GameData.tileSize;
            int destX = left - amount;
            int destY = bottom + amount;
            int destCellX = destX / GameData.tileSize;
            int destCellY = destY / GameData.tileSize;
            int edgeX = (destCellX + 1) * GameData.tileSize;
            int edgeY = destCellY * GameData.tileSize;
            int tile = TileMapScene.getCollision(terrainLayer, destCellX, destCellY);
            result = amount;
            if(tile == 1)
            {
                if(TileMapScene.getCollision(terrainLayer, destCellX, cellY) == 1)
                    result = left - edgeX;
                if(TileMapScene.getCollision(terrainLayer, cellX, destCellY) == 1)
                    return edgeY - bottom - 1;
            }
            return result;
        }

        // Left: the mirror of right, stopping at x 0, with slope values 2 and 5.
        case 6:
        {
            int top = posY + boxTop;
            int bottom = posY + boxBottom;
            int left = posX + boxLeft;
            int topCell = top / GameData.tileSize;
            int bottomCell = bottom / GameData.tileSize;
            int topOffset = top - topCell * GameData.tileSize;
            int bottomOffset = bottom - bottomCell * GameData.tileSize;
            int cellX = left / GameData.tileSize;
            int edge = (cellX + 1) * GameData.tileSize;
            int dest = left - amount;
            int destCell = dest / GameData.tileSize;
            if(dest < 0)
                return 0;
            int topTile = TileMapScene.getCollision(terrainLayer, cellX, topCell);
            int bottomTile = TileMapScene.getCollision(terrainLayer, cellX, bottomCell);
            result = amount;
            if(topTile == 1)
                return 0;
            if(topTile == 2)
            {
                int slope = edge - (GameData.tileSize - (GameData.tileSize - topOffset));
                if(left <= slope)
                {
                    hitSide = 5;
                    return 0;
                }
                if(dest <= slope)
                    return left - slope;
            }
            if(bottomTile == 1)
                return 0;
            if(bottomTile == 5)
            {
                int slope = edge - (GameData.tileSize - bottomOffset);
                if(left <= slope)
                {
                    hitSide = 7;
                    return 0;
                }
                if(dest <= slope)
                    return left - slope;
            }
            if(cellX != destCell)
            {
                while(--cellX >= destCell)
                {
                    int nextTop = TileMapScene.getCollision(terrainLayer, cellX, topCell);
                    int nextBottom = TileMapScene.getCollision(terrainLayer, cellX, bottomCell);
                    edge -= GameData.tileSize;
                    if(nextTop == 1)
                    {
                        result = left - edge;
                        if(result == 0 && nextBottom != 1)
                        {
                            hitSide = 4;
                            if(TileMapScene.getCollision(terrainLayer, cellX, topCell + 1) != 1)
                                hitDist = (topCell + 1) * GameData.tileSize - top;
                            else
                                hitDist = Integer.MAX_VALUE;
                        }
                        return result;
                    }
                    if(nextTop == 2)
                    {
                        int rise = GameData.tileSize - (GameData.tileSize - topOffset);
                        if(rise == 0)
                        {
                            result = left - edge;
                            if(result == 0)
                                hitSide = 5;
                            return result;
                        }
                        int slope = edge - rise;
                        if(dest <= slope)
                            return left - slope;
                    }
                    if(nextBottom == 1)
                    {
                        result = left - edge;
                        if(result == 0 && nextTop != 1)
                        {
                            hitSide = 0;
                            if(TileMapScene.getCollision(terrainLayer, cellX, bottomCell - 1) != 1)
                                hitDist = bottom - bottomCell * GameData.tileSize + 1;
                            else
                                hitDist = Integer.MAX_VALUE;
                        }
                        return result;
                    }
                    if(nextBottom == 5)
                    {
                        int rise = GameData.tileSize - bottomOffset;
                        if(rise == 0)
                        {
                            result = left - edge;
                            if(result == 0)
                                hitSide = 7;
                            return result;
                        }
                        int slope = edge - rise;
                        if(dest <= slope)
                            return left - slope;
                    }
                }
                return result;
            }
            return result;
        }

        case 7:
        {
            int left = posX + boxLeft;
            int top = posY + boxTop;
            int cellX = left / GameData.tileSize;
            int cellY = top / GameData.tileSize;
            int destX = left - amount;
            int destY = top - amount;
            int destCellX = destX / GameData.tileSize;
            int destCellY = destY / GameData.tileSize;
            int edgeX = (destCellX + 1) * GameData.tileSize;
            int edgeY = (destCellY + 1) * GameData.tileSize;
            int tile = TileMapScene.getCollision(terrainLayer, destCellX, destCellY);
            result = amount;
            if(tile == 1)
            {
                if(TileMapScene.getCollision(terrainLayer, destCellX, cellY) == 1)
                    result = left - edgeX;
                if(TileMapScene.getCollision(terrainLayer, cellX, destCellY) == 1)
                    return top - edgeY;
            }
            return result;
        }

        // Any other direction allows no movement.
        default:
            return result;
        }
    }

    /**
     * Order matters here. The player link and push-out use positions from before any script runs;
     * the scripts may deactivate the sprite, which resets it; then come travel planning, easing,
     * collision and the commit.
     */
    public void update()
    {
        if(isSuspended())
            return;

        // Only an active, visible non-player sprite with bit 4 set links to and pushes the player.
        boolean riding = this != TileMapScene.player && active && visible && (flags & 4) != 0;
        if(riding)
        {
            linkIfOverlap(posX, posY, TileMapScene.player);
            if((flags & 0x200) != 0)
            {
                // Pushes the partner out to the side opposite its own motion: a partner moving
                // left ends with its left edge on this box's right edge. On an axis where the
                // partner is at rest, it is not moved.
                if(partner.contactVelX < 0)
                    partner.posX = posX + boxRight - partner.boxLeft;
                else
                if(partner.contactVelX > 0)
                    partner.posX = posX + boxLeft - partner.boxRight;
                if(partner.contactVelY < 0)
                    partner.posY = posY + boxBottom - partner.boxTop;
                else
                if(partner.contactVelY > 0)
                    partner.posY = posY + boxTop - partner.boxBottom;
                partner.fixedPosX = partner.posX << 8;
                partner.fixedPosY = partner.posY << 8;
            }
        }
        anchorMarker.execute(this);
        lockMarker.execute(this);
        // Checked after the scripts, because executing them can clear active.
        if(!active)
        {
            reset();
            return;
        }
        if((flags & 0x80) != 0)
            planMove();
        approachTarget();
        int nextFixedX = fixedPosX + velX;
        int nextFixedY = fixedPosY + velY;
        // The arithmetic shift rounds toward negative infinity. With velX 768, nextPosX is posX +
        // 3.
        int nextPosX = nextFixedX >> 8;
        int nextPosY = nextFixedY >> 8;
        int deltaX = nextPosX - posX;
        int deltaY = nextPosY - posY;
        int moveX = deltaX;
        int moveY = deltaY;
        int remainingMove = 0;
        // While linked, any move toward the partner is cancelled, since the partner was pushed out
        // opposite its motion and moving that way would re-enter it. With a resting partner, every
        // move is cancelled.
        if(riding && (flags & 4) != 0 && (flags & 0x200) != 0)
        {
            if(partner.contactVelX < 0 ? deltaX > 0 : partner.contactVelX > 0 && deltaX < 0)
            {
                deltaX = 0;
                moveX = 0;
            }
            if(partner.contactVelY < 0 ? deltaY > 0 : partner.contactVelY > 0 && deltaY < 0)
            {
                deltaY = 0;
                moveY = 0;
            }
            if(partner.contactVelX == 0 && partner.contactVelY == 0 && (deltaX != 0 || deltaY != 0))
            {
                deltaX = 0;
                deltaY = 0;
                moveX = 0;
                moveY = 0;
            }
        }
        // Tile collision probes Y before X. Each probe returns the allowed distance, and a zero
        // result sets the blocked bit 0x4000 and a hitFlags direction bit.
        if((flags & 8) != 0)
        {
            hitFlags &= 0xf0;
            flags &= 0xbfff;
            if(velY > 0)
            {
                remainingMove = deltaY;
                if((moveY = probeObstacle(4, remainingMove)) == 0)
                {
                    flags |= 0x4000;
                    hitFlags |= 4;
                }
            } else
            if(velY < 0)
            {
                remainingMove = -deltaY;
                // Upward and leftward probes return a positive distance, so the result is negated
                // to become a move.
                if((moveY = -probeObstacle(0, remainingMove)) == 0)
                {
                    flags |= 0x4000;
                    hitFlags |= 8;
                }
            }
            if(velX > 0)
            {
                remainingMove = deltaX;
                if((moveX = probeObstacle(2, remainingMove)) == 0)
                {
                    flags |= 0x4000;
                    hitFlags |= 1;
                }
            } else
            if(velX < 0)
            {
                remainingMove = -deltaX;
                if((moveX = -probeObstacle(6, remainingMove)) == 0)
                {
                    flags |= 0x4000;
                    hitFlags |= 2;
                }
            }
            // Slide along the side recorded by the probe at reduced speed
            if(hitSide != -1)
            {
                // slideDist is 3/4 of the last requested distance, (r << 8) * 3 >> 10, so r 4
                // gives 3. hitSide comes from the last probe made, which is the X probe whenever
                // velX is non-zero, because each probe clears it first.
                int slideDist = (remainingMove << 8) * 3 >> 10;
                if(hitSide == 0)
                {
                    // The slide never goes past hitDist, so the sprite stops just as the corner
                    // clears.
                    if(hitDist > slideDist)
                        moveY = -probeObstacle(0, slideDist);
                    else
                        moveY = -probeObstacle(0, hitDist);
                } else
                if(hitSide == 4)
                {
                    if(hitDist > slideDist)
                        moveY = probeObstacle(4, slideDist);
                    else
                        moveY = probeObstacle(4, hitDist);
                } else
                if(hitSide == 6)
                {
                    if(hitDist > slideDist)
                        moveX = -probeObstacle(6, slideDist);
                    else
                        moveX = -probeObstacle(6, hitDist);
                } else
                if(hitSide == 2)
                {
                    if(hitDist > slideDist)
                        moveX = probeObstacle(2, slideDist);
                    else
                        moveX = probeObstacle(2, hitDist);
                } else
                if(hitSide == 1)
                {
                    int slide = probeObstacle(1, slideDist);
                    moveX = slide;
                    moveY = -slide;
                } else
                if(hitSide == 7)
                {
                    int slide = probeObstacle(7, slideDist);
                    moveY = -slide;
                    moveX = -slide;
                } else
                if(hitSide == 3)
                {
                    moveY = moveX = probeObstacle(3, slideDist);
                } else
                if(hitSide == 5)
                {
                    int slide = probeObstacle(5, slideDist);
                    moveY = slide;
                    moveX = -slide;
                }
            }
        }
        // The move is committed in whole pixels and the fixed-point fraction is dropped.
        posX += moveX;
        posY += moveY;
        fixedPosX = posX << 8;
        fixedPosY = posY << 8;
        // Collision values 10 and 11 at the new position switch the sprite to terrain layer 0 or
        // 1.
        if(tileAt(terrainLayer, posX, posY) == 10)
            terrainLayer = 0;
        else
        if(tileAt(terrainLayer, posX, posY) == 11)
            terrainLayer = 1;
        // A sprite more than six tiles outside the camera's view area is handed back through
        // TileMapScene.releaseObject().
        if(posX < TileMapScene.getCameraX() - GameData.tileSize * 6 || posX > TileMapScene.getCameraX() + GameData.tileSize * (GameData.tilesAcross + 6) || posY < TileMapScene.getCameraY() - GameData.tileSize * 6 || posY > TileMapScene.getCameraY() + GameData.tileSize * (GameData.tilesDown + 6))
            TileMapScene.releaseObject(this);
    }

    public abstract boolean isSuspended();

    /**
     * Tests strict box overlap with this sprite placed at (x, y). On overlap, both sprites point
     * at each other, set 0x200 and snapshot their velocities. Without overlap, only this sprite's
     * link, bit and snapshot are cleared, and the other sprite keeps its own.
     */
    private boolean linkIfOverlap(int x, int y, Sprite s)
    {
        if(x + boxLeft < s.posX + s.boxRight &&
                x + boxRight > s.posX + s.boxLeft &&
                y + boxTop < s.posY + s.boxBottom &&
                y + boxBottom > s.posY + s.boxTop
        )
        {
            partner = s;
            s.partner = this;
            flags |= 0x200;
            s.flags |= 0x200;
            contactVelX = velX;
            contactVelY = velY;
            s.contactVelX = s.velX;
            s.contactVelY = s.velY;
            return true;
        }else{
            contactVelX = 0;
            contactVelY = 0;
            partner = null;
            flags &= 0xfdff;
            return false;
        }
    }

    private static int tileAt(int layer, int x, int y)
    {
        return TileMapScene.getCollision(layer, x / GameData.tileSize, y / GameData.tileSize);
    }

    public final boolean isNear(Sprite s, int range)
    {
        return isInRadius(s.posX, s.posY, range);
    }

    /**
     * range is in tiles. With 16-pixel tiles and range 7 the squared threshold is 12544, so offset
     * (100, 50), at 12500, is inside. The comparison is strict.
     */
    public final boolean isInRadius(int x, int z, int range)
    {
        int threshold = GameData.tileSize * GameData.tileSize * (range * range);
        int dx = x - posX;
        int dz = z - posY;
        distSq = dx * dx + dz * dz;
        if(distSq < threshold)
            return true;
        else
            return false;
    }

    public final boolean isInRange(Sprite s, int range)
    {
        return isInRange(s.posX, s.posY, range);
    }

    /**
     * Same test as isInRadius(), but with range in pixels.
     */
    public final boolean isInRange(int x, int z, int range)
    {
        int threshold = range * range;
        int dx = x - posX;
        int dz = z - posY;
        distSq = dx * dx + dz * dz;
        if(distSq < threshold)
            return true;
        else
            return false;
    }

    public final boolean canSee(Sprite s)
    {
        return hasLineOfSight(s.posX, s.posY);
    }

    /**
     * Walks from this sprite toward the point one pixel per step along the longer axis, advancing
     * the shorter axis by a fraction in 8.8 fixed point. Each time the walk enters a new cell, it
     * fails if that cell's collision value is 1. Slopes do not block, and the start cell is not
     * checked.
     */
    public final boolean hasLineOfSight(int x, int z)
    {
        lineDx = x - posX;
        lineDy = z - posY;
        // Zero deltas become 1, so the divisions below never divide by zero.
        if(lineDx == 0)
            lineDx = 1;
        if(lineDy == 0)
            lineDy = 1;

        lineFixedX = fixedPosX;
        lineFixedY = fixedPosY;

        // Offset inside the current cell in 8.8, compared against GameData.tileSizeScaled to
        // detect crossings.
        lineFracX = (posX % GameData.tileSize) << 8;
        lineFracY = (posY % GameData.tileSize) << 8;

        lineCellX = posX / GameData.tileSize;
        lineCellY = posY / GameData.tileSize;
        int crossed = 0;
        int steps = 0;
        if(Math.abs(lineDx) > Math.abs(lineDy))
        {
            lineSignX = lineDx >= 0 ? (byte)1 : (byte)-1;
            lineStepX = lineSignX << 8;
            // For offset (40, 10) the walk takes 40 steps of 256 in X, with (10 << 8) / 40 = 64 in
            // Y, a quarter pixel per step.
            lineStepY = (lineDy << 8) / Math.abs(lineDx);
            lineSignY = lineStepY >= 0 ? (byte)1 : (byte)-1;
            steps = lineDx;
        } else
        {
            lineSignY = lineDy >= 0 ? (byte)1 : (byte)-1;
            lineStepY = lineSignY << 8;
            lineStepX = (lineDx << 8) / Math.abs(lineDy);
            lineSignX = lineStepX >= 0 ? (byte)1 : (byte)-1;
            steps = lineDy;
        }
        lineLength = Math.abs(steps);
        for(int i = 0; i < lineLength; i++)
        {
            lineFixedX += lineStepX;
            lineFixedY += lineStepY;
            lineFracX += lineStepX;
            lineFracY += lineStepY;
            // When the fraction leaves 0..GameData.tileSizeScaled, lineSign is added to the cell
            // index and the fraction is wrapped back into range.
            if(lineFracX > GameData.tileSizeScaled || lineFracX < 0)
            {
                lineCellX += lineSignX;
                crossed = 1;
                if(lineFracX < 0)
                    lineFracX += GameData.tileSizeScaled;
                else
                    lineFracX -= GameData.tileSizeScaled;
            }
            if(lineFracY > GameData.tileSizeScaled || lineFracY < 0)
            {
                lineCellY += lineSignY;
                crossed = 1;
                if(lineFracY < 0)
                    lineFracY += GameData.tileSizeScaled;
                else
                    lineFracY -= GameData.tileSizeScaled;
            }
            if(crossed != 0)
            {
                if(TileMapScene.getCollision(terrainLayer, lineCellX, lineCellY) == 1)
                    return false;
                crossed = 0;
            }
        }
        return true;
    }

    public final boolean isInViewOf(Sprite s, int range)
    {
        return isInView(s.posX, s.posY, range);
    }

    /**
     * True inside range tiles, boundary included, and within the half plane of a cardinal facing
     * or the quadrant of a diagonal one. The sprite's own row or column counts as in view. Facings
     * outside 0..7 see nothing.
     */
    public final boolean isInView(int x, int z, int range)
    {
        int threshold = GameData.tileSize * GameData.tileSize * (range * range);
        int dx = x - posX;
        int dz = z - posY;
        distSq = dx * dx + dz * dz;
        if(distSq > threshold)
            return false;
        switch(facing)
        {
        default:
            break;

        case 4:
            if(dz >= 0)
                return true;
            break;

        case 0:
            if(dz <= 0)
                return true;
            break;

        case 2:
            if(dx >= 0)
                return true;
            break;

        case 6:
            if(dx <= 0)
                return true;
            break;

        case 5:
            if(dx <= 0 && dz >= 0)
                return true;
            break;

        case 3:
            if(dx >= 0 && dz >= 0)
                return true;
            break;

        case 1:
            if(dx >= 0 && dz <= 0)
                return true;
            break;

        case 7:
            if(dx <= 0 && dz <= 0)
                return true;
            break;
        }
        return false;
    }

    /**
     * Subclasses return true so that loadStats() reads monster data.
     */
    public boolean isEnemy()
    {
        return false;
    }

    /**
     * Each animSet owns 10 entries in GameData.monsterData, where entry 0 is max HP and entry 6 is
     * maxStep; animSet 3 reads entries 30 and 36. hp itself is not set here.
     */
    public void loadStats()
    {
        if(isEnemy())
        {
            int offset = animSet * 10;
            maxHp = GameData.monsterData[offset + 0];
            maxStep = GameData.monsterData[offset + 6];
        }
    }

    /**
     * Returns the sprite to its spawn defaults: inactive, facing down, maxStep 2, both scripts
     * stopped, animation and attached image dropped, and AI ranges of 7 tiles sense, 30 alert and
     * 20 wander. update() calls this when a script clears active.
     */
    public void reset()
    {
        active = false;
        screenFixed = false;
        visible = false;
        anchorMarker.stop();
        lockMarker.stop();
        flags = 0;
        spawnRow = -1;
        spawnEntry = -1;
        mode = 0;
        animSet = 0;
        facing = 4;
        partner = null;
        leader = null;
        maxStep = 2;
        desiredVelY = desiredVelX = 0;
        velX = velY = 0;
        targetX = targetY = 0;
        hp = maxHp = 0;
        hitFlags = 0;
        screenOffsetY = 0;
        objectIndex = 0;
        terrainLayer = 0;
        animGroup = 0;
        anim = null;
        actionId = 0;
        actionDone = false;
        actionFrame = 0;
        frameTick = 0;
        resetBounds();
        boundsBox[0] = boundsBox[1] = boundsBox[2] = boundsBox[3] = 0;
        turnState = 0;
        aiPhase = 0;
        aiTimer = 0;
        aiDir = 0;
        stateTicks = 0;
        actionCounter = 0;
        behaviorDelay = 0;
        stepY = 20 * 256;
        stepX = 20 * 256;
        image = null;
        hasShadow = false;
        senseRange = GameData.tileSize * 7;
        alertRange = 30;
        wanderMax = 20;
    }

    /**
     * A screen-fixed sprite is queued with TileMapScene, sorted by the screen y of its box bottom,
     * and counts as visible only if enqueueDraw() does not return -1. A world sprite is visible
     * when its frame bounds, mirrored when flipped, overlap the view from the shake offset to the
     * view size.
     */
    public final void updateVisibility()
    {
        if(screenFixed)
        {
            visible = false;
            // flags is a short, so after sign extension, masking with ~0x7fff tests bit 15 alone;
            // such sprites are visible without being queued.
            if((flags & ~0x7fff) != 0)
            {
                visible = true;
                return;
            }
            int screenY = posY - TileMapScene.getCameraY() + screenOffsetY;
            int priority = screenY + boxBottom;
            // Bit 0x10 adds 16 to the draw type byte.
            int overlay = (flags & 0x10) == 0 ? 0 : 16;
            int drawOffset = TileMapScene.enqueueDraw(objectIndex, (byte)-1, (short)priority, -1, (byte)(1 | overlay));
            if(drawOffset != -1)
                visible = true;
            return;
        }
        int originX = posX - TileMapScene.getCameraX();
        int originY = posY - TileMapScene.getCameraY();
        short[] bounds = getBounds();
        int left = bounds[0];
        short top = bounds[1];
        int right = bounds[2];
        short bottom = bounds[3];
        if(flipped)
        {
            left = -bounds[2];
            right = -bounds[0];
        }
        if(originX + right >= TileMapScene.shakeOffsetX && originX + left <= GameData.viewWidth && originY + bottom >= TileMapScene.shakeOffsetY && originY + top <= GameData.viewHeight)
            visible = true;
        else
            visible = false;
    }

    /**
     * paint() and paintOverlay() split sprites on bit 15 of flags, so each sprite is drawn in
     * exactly one of the two passes.
     */
    public void paint(Graphics g)
    {
        if((flags & ~0x7fff) == 0)
            paintAt(g, TileMapScene.getCameraX(), TileMapScene.getCameraY());
    }

    /**
     * bx/by is the camera origin. The shadow is drawn first so that the frame covers it.
     */
    private void paintAt(Graphics g, int bx, int by)
    {
        if(anim != null)
        {
            int x = posX - bx;
            int y = posY - by;
            if(hasShadow)
                paintShadow(g, x, y);
            anim.paintFrame(g, frameId, x, y, flipped, false);
        }
    }

    /**
     * With no image, this selects the generated shadow and sets the static colour used by every
     * sprite. With an image, that image is drawn centred instead and the colour argument is
     * ignored.
     */
    public final void setShadow(Image img, int shadow)
    {
        hasShadow = true;
        if(img == null)
            shadowColor = shadow;
        else
            image = img;
    }

    /**
     * Allocates a 32x48 scratch image for one frame and a 56x24 output: half the height, widened
     * to fit the slant.
     */
    public static void initBuffers()
    {
        shadowImage = Image.createImage(32, 48);
        shadowGraphics = shadowImage.getGraphics();
        shadowPixels = new int[32 * 48];
        maskPixels = new int[56 * 24];
    }

    /** Draws the attached image, or else a flattened, slanted shadow of the current frame */
    private void paintShadow(Graphics g, int x, int y)
    {
        if(image != null)
        {
            // Anchor 20 is Graphics.TOP | Graphics.LEFT, so subtracting half the size centres the
            // image on the sprite position.
            int drawX = x - (image.getWidth() >> 1);
            int drawY = y - (image.getHeight() >> 1);
            g.setClip(drawX, drawY, image.getWidth(), image.getHeight());
            g.drawImage(image, drawX, drawY, 20);
        } else
        {
            if(shadowImage == null)
                initBuffers();
            // The frame is drawn with its anchor at the bottom centre (16, 48) over a magenta
            // fill, which marks the empty pixels.
            shadowGraphics.setColor(0xff00ff);
            shadowGraphics.setClip(0, 0, 32, 48);
            shadowGraphics.fillRect(0, 0, 32, 48);
            anim.paintFrame(shadowGraphics, frameId, 16, 48, flipped, false);
            shadowImage.getRGB(shadowPixels, 0, 32, 0, 0, 32, 48);
            for(int i = 0; i < shadowPixels.length; i++)
            {
                int pixel = shadowPixels[i];
                int green = (pixel & 0xff00) >> 8;
                int red = (pixel & 0xff0000) >> 16;
                int blue = pixel & 0xff;
                // Magenta background becomes transparent, everything else the shadow color
                if(green <= 8 && red >= 248 && blue >= 248)
                    shadowPixels[i] = 0;
                else
                    shadowPixels[i] = shadowColor;
            }
            // Cleared on every call because only the slanted source pixels are written below, and
            // row 0 is never written.
            for(int i = 0; i < maskPixels.length; i++)
                maskPixels[i] = 0;
            int drop = 0;
            // Squashes to half height by taking every second source row (row*2), and shifts each
            // row one pixel further right per row upward: row 23 by 0, row 1 by 22, which slants
            // the shadow right. The largest column, 31 + 22 in row 1, stays inside the 56-wide
            // row.
            for(int row = 23; row > 0; row--)
            {
                for(int col = 0; col < 56; col++)
                {
                    int srcRow = row << 1;
                    int srcIndex = srcRow * 32 + col;
                    int dstIndex = row * 56 + col;
                    if(col >= 32)
                        continue;
                    maskPixels[dstIndex + drop] = shadowPixels[srcIndex];
                }
                drop++;
            }
            g.setClip(0, 0, GameData.screenWidth, GameData.screenHeight);
            // The output starts at (x - 15, y - 25), so its right edge is x + 41, which matches
            // the 41 used in getBounds(). processAlpha true keeps the zero pixels transparent.
            g.drawRGB(maskPixels, 0, 56, x - 16 + 1, y - 24 - 1, 56, 24, true);
        }
    }

    public void paintOverlay(Graphics g)
    {
        if((flags & ~0x7fff) != 0)
            paintAt(g, TileMapScene.getCameraX(), TileMapScene.getCameraY());
    }

    /**
     * True when s lies on the side this sprite faces (up or down is checked first, then left or
     * right) and is close enough. Along the facing axis the gap must be less than the touching
     * distance of the two boxes plus the extra amount, and across it less than the range. The
     * vertical check pairs extraY with rangeX. For example, facing up with boxTop -4, s.boxBottom
     * 3 and extraY 5 gives a limit of 12, so s 10 pixels above passes if it is within rangeX
     * sideways.
     */
    public final boolean isInFront(Sprite s, int extraX, int rangeY, int extraY, int rangeX)
    {
        int vertical = posY - s.posY;
        int horizontal = posX - s.posX;
        if(vertical > 0 && getFacing() == 0 || vertical < 0 && getFacing() == 4)
        {
            int range = rangeX;
            int reach;
            if(vertical < 0)
            {
                vertical = -vertical;
                reach = boxBottom - s.boxTop;
            } else
            {
                reach = -boxTop + s.boxBottom;
            }
            int limit = reach + extraY;
            if(horizontal < 0)
                horizontal = -horizontal;
            if(vertical < limit && horizontal < range)
                return true;
        } else
        if(horizontal > 0 && getFacing() == 6 || horizontal < 0 && getFacing() == 2)
        {
            int range = rangeY;
            int reach;
            if(horizontal < 0)
            {
                horizontal = -horizontal;
                reach = boxRight - s.boxLeft;
            } else
            {
                reach = -boxLeft + s.boxRight;
            }
            int limit = reach + extraX;
            if(vertical < 0)
                vertical = -vertical;
            if(horizontal < limit && vertical < range)
                return true;
        }
        return false;
    }

    /**
     * Hook that receives script event codes; their meaning is left to subclasses.
     */
    public abstract void onScriptEvent(byte event);

    /**
     * force reloads even an unchanged action, which setFacing() needs after a direction change.
     * Without force, an unchanged action keeps its current frame position.
     */
    public final void setAction(int action, boolean force)
    {
        if(anim == null)
        {
            actionDone = true;
            return;
        }
        if(action == actionId && !force)
        {
            return;
        } else
        {
            actionDone = false;
            actionId = action;
            actionFrame = 0;
            frameTick = 0;
            loadFrame();
            return;
        }
    }

    /**
     * frameTick counts advanceFrame() calls within the current frame; a negative value holds the
     * frame in place.
     */
    public int frameTick;
    private int frameId;
    private int frameLength;
    public int actionFrame;
    /** Whether the current animation action has completed */
    public boolean actionDone;
    /**
     * Shows each frame for frameLength calls: with frameLength 3 and frameTick 0, the third call
     * moves on. After the last frame of the direction-specific action it wraps to 0 and sets
     * actionDone, which the AI polls.
     */
    public final int advanceFrame()
    {
        if(isSuspended())
            return frameId;
        if(frameTick >= 0)
        {
            frameTick++;
        }
        if(frameTick < frameLength)
            return frameId;
        actionFrame++;
        if(actionFrame >= anim.m_actionFrameCount[actionId + actionForDirection(facing)])
        {
            actionFrame = 0;
            actionDone = true;
        }
        frameTick = 0;
        loadFrame();
        return frameId;
    }

    /**
     * Jumps to the final frame without touching actionDone. Mode 7 uses it to hold that pose after
     * the action has ended.
     */
    public final void seekLastFrame()
    {
        actionFrame = anim.m_actionFrameCount[actionId + actionForDirection(facing)] - 1;
        frameTick = 0;
        loadFrame();
    }

    /**
     * anim.m_actionData[id] holds a byte pair per frame: the frame id, read as unsigned 0..255,
     * then its duration in advanceFrame() calls.
     */
    private void loadFrame()
    {
        int id = actionId + actionForDirection(facing);
        if(id >= anim.m_actionData.length)
            System.out.println("Error:Animation Action total length is little than needed");
        byte actionData[] = anim.m_actionData[id];
        if(actionData.length == 0)
            System.out.println("Error:m_actionData[id] length is 0 ,check the Animation File,one Action is null");
        frameId = actionData[actionFrame << 1];
        if(frameId < 0)
            frameId += 256;
        frameLength = actionData[(actionFrame << 1) + 1];
        updateFrameBox();
    }

    /**
     * Without an image or a shadow, this returns the animation's own bounds array. Otherwise
     * boundsBox is widened to cover the centred image or, for the generated shadow, to reach 41
     * pixels to the right (to the left when flipped). With no animation, boundsBox is returned
     * unchanged.
     */
    public final short[] getBounds()
    {
        if(anim != null)
        {
            short[] bounds = anim.getFrameBounds(frameId);
            if(image != null)
            {
                boundsBox[0] = (short)Math.min(bounds[0], -(image.getWidth() >> 1));
                boundsBox[1] = (short)Math.min(bounds[1], -(image.getHeight() >> 1));
                boundsBox[2] = (short)Math.max(bounds[2], image.getWidth() >> 1);
                boundsBox[3] = (short)Math.max(bounds[3], image.getHeight() >> 1);
            } else
            if(hasShadow)
            {
                if(flipped)
                {
                    boundsBox[0] = (short)Math.min(bounds[0], -41);
                    boundsBox[2] = bounds[2];
                } else
                {
                    boundsBox[0] = bounds[0];
                    boundsBox[2] = (short)Math.max(bounds[2], 41);
                }
                boundsBox[1] = bounds[1];
                boundsBox[3] = bounds[3];
            } else
            {
                return bounds;
            }
        }
        return boundsBox;
    }

    /**
     * anim.frameBox stores 8 values per frame: two boxes of left, top, right, bottom. Flipping
     * negates and swaps left and right, so each box mirrors about the position.
     */
    private void updateFrameBox()
    {
        if(frameId >= 0 && anim.frameBox != null)
        {
            int idx = frameId << 3;
            frameBox[1] = anim.frameBox[idx + 1];
            frameBox[3] = anim.frameBox[idx + 3];
            frameBoxAlt[1] = anim.frameBox[idx + 1 + 4];
            frameBoxAlt[3] = anim.frameBox[idx + 3 + 4];
            if(flipped)
            {
                frameBox[0] = (byte)-anim.frameBox[idx + 2];
                frameBox[2] = (byte)-anim.frameBox[idx + 0];
                frameBoxAlt[0] = (byte)-anim.frameBox[idx + 2 + 4];
                frameBoxAlt[2] = (byte)-anim.frameBox[idx + 0 + 4];
            } else
            {
                frameBox[0] = anim.frameBox[idx + 0];
                frameBox[2] = anim.frameBox[idx + 2];
                frameBoxAlt[0] = anim.frameBox[idx + 0 + 4];
                frameBoxAlt[2] = anim.frameBox[idx + 2 + 4];
            }
        }
    }

    /**
     * Wander loop: pick a random point along one axis and walk to it, picking on the other axis if
     * blocked. On arrival (0x100) it pauses for a count from UiHelper.randomRange(0, 20), then
     * repeats.
     */
    public final void updateIdle()
    {
        if(aiPhase == 0)
        {
            pickWanderPoint(-1);
            aiPhase = 1;
            playAction(1);
        } else
        if(aiPhase == 1)
        {
            if((flags & 0x4000) != 0)
                pickWanderPoint(1 - aiDir);
            if((flags & 0x100) != 0)
            {
                aiPhase = 2;
                aiTimer = (byte)UiHelper.randomRange(0, 20);
                playAction(0);
            }
        } else
        if(aiPhase == 2)
            if(aiTimer > 0)
                aiTimer--;
            else
                aiPhase = 0;
    }

    /**
     * direction -1 picks an axis at random, 0 or 1 fixes it, and other values keep the previous
     * axis. The offset from randomRange(-50, 50) is pushed to at least 20 pixels either way (7
     * becomes 20, -3 becomes -20), and the target is kept 50 pixels inside the map. Sets 0x80 and
     * clears 0x100 so that update() travels there.
     */
    public final void pickWanderPoint(int direction)
    {
        if(direction == -1)
        {
            aiDir = (byte)(UiHelper.randomRange(0, 100) < 50 ? 0 : 1);
        } else
        if(direction == 0 || direction == 1)
            aiDir = (byte)direction;
        int targetOffset = UiHelper.randomRange(-50, 50);
        if(targetOffset < 0)
        {
            if(targetOffset > -20)
                targetOffset = -20;
        } else
        if(targetOffset < 20)
            targetOffset = 20;
        if(aiDir == 0)
        {
            targetX = posX + targetOffset;
            if(targetX > TileMapScene.pixelWidth - 50)
                targetX = TileMapScene.pixelWidth - 50;
            else
            if(targetX < 50)
                targetX = 50;
            targetY = posY;
        } else
        {
            targetY = posY + targetOffset;
            if(targetY > TileMapScene.pixelHeight - 50)
                targetY = TileMapScene.pixelHeight - 50;
            else
            if(targetY < 50)
                targetY = 50;
            targetX = posX;
        }
        flags |= 0x80;
        flags &= 0xfeff;
    }

    /**
     * Events 0..3 drive the mode machine and larger values are ignored. Mode 0 wanders, 1
     * approaches or faces the player, 2-4 wait out an attack animation, 5 and 6 back off, and 7 is
     * knockback. stateTicks rises on each handled call, so after setMode() within a call, the next
     * call sees 1 rather than 0.
     */
    public void updateBehavior(byte event)
    {
        if(event >= 4)
            return;
        int dx = posX - TileMapScene.player.posX;
        if(dx < 0)
            dx = -dx;
        int dz = posY - TileMapScene.player.posY;
        if(dz < 0)
            dz = -dz;
        // Manhattan distance; dx and dz are already non-negative here.
        int distance = Math.abs(dx) + Math.abs(dz);
        switch(mode)
        {
        case 0:
            // Event 2 skips wandering and event 0 skips detection, so a caller can run either half
            // alone.
            if(event != 2)
                updateIdle();
            if(event != 0)
                if(isInViewOf(TileMapScene.player, senseRange / GameData.tileSize))
                {
                    saveTarget();
                    setMode((byte)1);
                }
            break;

        case 1:
            if(distance < alertRange)
                if(event == 3)
                {
                    // Lines up on the axis with the smaller offset first. If the player is 4
                    // pixels across and 40 away, the sprite stops at once, faces the player and
                    // counts down actionCounter before attacking in mode 2. With a larger offset
                    // it first moves sideways to the player's column.
                    boolean nearEnough = false;
                    if(dx < dz)
                    {
                        if(dx < 6)
                        {
                            nearEnough = true;
                        } else
                        {
                            setTarget(TileMapScene.player.posX, posY);
                            playAction(1);
                        }
                    } else
                    if(dz < 6)
                    {
                        nearEnough = true;
                    } else
                    {
                        setTarget(posX, TileMapScene.player.posY);
                        playAction(1);
                    }
                    if(nearEnough)
                    {
                        flags &= 0xff7f;
                        setSpeed(0);
                        playAction(0);
                        faceSprite(TileMapScene.player);
                        // Post-decrement: an actionCounter of 2 gives two more waiting calls
                        // before the attack.
                        if(actionCounter-- > 0)
                            break;
                        setMode((byte)2);
                        playAction(3);
                    }
                } else
                {
                    flags &= 0xff7f;
                    setSpeed(0);
                    playAction(0);
                    faceSprite(TileMapScene.player);
                    if(actionCounter-- <= 0)
                    {
                        // Roughly 10% go to mode 4 (action 5), 20% to mode 3 (action 4), and the
                        // rest to mode 2 (action 3).
                        int rnd = UiHelper.randomRange(0, 100);
                        if(rnd > 90)
                        {
                            setMode((byte)4);
                            playAction(5);
                        } else
                        if(rnd > 70)
                        {
                            setMode((byte)3);
                            playAction(4);
                        } else
                        {
                            setMode((byte)2);
                            playAction(3);
                        }
                    }
                }
            else
            {
                // Out of alert range, the sprite chases the player. After a blocked tick,
                // turnState 5 makes planMove() try the other axis.
                setTarget(TileMapScene.player.posX, TileMapScene.player.posY);
                playAction(1);
                if((flags & 0x4000) != 0)
                    turnState = 5;
            }
            break;

        case 2:
        case 3:
        case 4:
            if(actionDone)
            {
                setMode((byte)1);
                playAction(0);
                // Draws a new random wait before the next attack choice.
                actionCounter = UiHelper.randomRange(2, wanderMax);
            }
            break;

        // Steps back at 768 (3 pixels per tick) only on the first call after setMode(), then
        // stands still until the animation ends.
        case 5:
            if(actionDone)
            {
                setMode((byte)1);
                playAction(0);
                setSpeed(0);
            } else
            if(stateTicks == 0)
                moveOpposite(768);
            else
                setSpeed(0);
            break;

        case 6:
            if(actionDone)
            {
                setMode((byte)1);
                playAction(0);
                setSpeed(0);
            } else
            if(stateTicks == 0)
                moveOpposite(768);
            else
                setSpeed(0);
            break;

        // Knockback: the backing speed falls from 2560 (10 pixels) to 1024, 512 and then 0 over
        // ticks 0-6. After 10 ticks with the animation done, the sprite goes to mode 8 (action 9)
        // at zero HP, or otherwise returns to mode 1.
        case 7:
            if(actionDone)
                seekLastFrame();
            if(actionDone && stateTicks >= 10)
            {
                if(hp == 0)
                {
                    setMode((byte)8);
                    playAction(9);
                } else
                {
                    setMode((byte)1);
                    playAction(0);
                }
                break;
            }
            if(stateTicks == 0 || stateTicks == 1 || stateTicks == 2)
                moveOpposite(2560);
            else
                if(stateTicks == 3 || stateTicks == 4)
                moveOpposite(1024);
            else
                if(stateTicks == 5 || stateTicks == 6)
                moveOpposite(512);
            else
                if(stateTicks >= 7)
                    moveOpposite(0);
            break;
        }
        stateTicks++;
    }

    /**
     * wanderMax is raised to at least 2, so randomRange(2, wanderMax) always gets a lower bound no
     * greater than its upper bound.
     */
    public final void setAiRanges(int sense, int alert, int maxMove)
    {
        senseRange = sense;
        alertRange = alert;
        wanderMax = maxMove;
        if(wanderMax < 2)
            wanderMax = 2;
        actionCounter = UiHelper.randomRange(2, wanderMax);
    }

    /**
     * Resets stateTicks so that per-mode timing starts over. Entering mode 1 plays action 2, and
     * callers often follow with another playAction().
     */
    public final void setMode(byte newMode)
    {
        stateTicks = 0;
        mode = newMode;
        switch(mode)
        {
        case 1:
            playAction(2);
            break;

        default:
            break;
        }
    }

    /**
     * Called by the AI with action codes 0..9; the subclass maps them to animations.
     */
    public abstract void playAction(int action);

    public abstract void standIdle();

}
