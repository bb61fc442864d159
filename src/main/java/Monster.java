/*
 * Moves one sprite across the stage in one of four modes, each with its own image, speed and frame
 * layout. spawn places it and picks the mode, setCommand starts it moving with command 1 for
 * leftward or 2 for rightward, and update, called once per tick, moves it, advances its frame and
 * recomputes an inset hit rectangle in the aux fields. In mode 1 it steers through eight headings
 * toward an entry of GameScreen.world.enemies. It stops itself, by setting command to 0, when it
 * leaves the screen or when GameScreen.screenId is 7.
 */
import java.io.IOException;

import javax.microedition.lcdui.Image;

public final class Monster {
    short x;
    short y;
    short width;
    short height;
    short auxX;
    short auxY;
    short auxWidth;
    short auxHeight;
    byte frame;
    private byte targetDirection;
    private byte turnState;
    byte command;
    byte mode;
    private int tick;
    private byte speed = 0;
    private int targetIndex;
    byte imageIndex;
    Image[] images;

    public Monster() {
        try {
            // If any image fails to load, the stack trace is printed and images stays null.
            this.images = new Image[]{Image.createImage("/arrow_1.png"), Image.createImage("/arrow_2.png"), Image.createImage("/arrow_3.png")};
        } catch (IOException e) {
            e.printStackTrace();
        }
        this.command = (byte) 0;
        this.frame = (byte) 0;
        this.tick = 0;
        updateRects();
    }

    private void updateRects() {
        // The aux rectangle is the sprite box trimmed per mode: mode 0 loses 5 pixels top and
        // bottom, mode 2 loses 3 left and right, mode 3 loses 3 on every side, and mode 1 keeps
        // the full box. For a 20 by 30 sprite in mode 3 it becomes 14 by 24 at x + 3, y + 3.
        if (this.mode == (byte) 0) {
            this.auxX = this.x;
            this.auxY = (short) (this.y + 5);
            this.auxWidth = this.width;
            this.auxHeight = (short) (this.height - 10);
            return;
        }
        if (this.mode == (byte) 1) {
            this.auxX = this.x;
            this.auxY = this.y;
            this.auxWidth = this.width;
            this.auxHeight = this.height;
            return;
        }
        if (this.mode == (byte) 2) {
            this.auxX = (short) (this.x + 3);
            this.auxY = this.y;
            this.auxWidth = (short) (this.width - 6);
            this.auxHeight = this.height;
            return;
        }
        if (this.mode == (byte) 3) {
            this.auxX = (short) (this.x + 3);
            this.auxY = (short) (this.y + 3);
            this.auxWidth = (short) (this.width - 6);
            this.auxHeight = (short) (this.height - 6);
        }
    }

    /**
     * spawn does not set command, so the sprite stays still until setCommand gives a nonzero
     * command.
     */
    public final void spawn(short x, short y, byte mode, int targetIndex) {
        this.mode = mode;
        this.targetIndex = targetIndex;
        this.tick = 0;
        if (this.mode == (byte) 0 || this.mode == (byte) 1) {
            this.imageIndex = (byte) 0;
            this.frame = (byte) 0;
            this.x = x;
            this.y = (short) (y - 1);
            // targetDirection -1 means no turn is pending, so the first update in mode 1 picks a
            // heading; with a negative targetIndex the old value is kept.
            if (this.targetIndex >= 0) {
                this.targetDirection = (byte) -1;
            }
            if (this.mode == (byte) 0) {
                this.speed = (byte) 26;
            } else {
                this.speed = (byte) 20;
            }
            this.width = (short) this.images[this.imageIndex].getWidth();
            // Modes 0 and 1 use an eight-frame vertical sheet, one frame per heading, so each
            // frame is an eighth of the image height; modes 2 and 3 use two frames.
            this.height = (short) (this.images[this.imageIndex].getHeight() / 8);
            return;
        }
        if (this.mode == (byte) 2) {
            this.imageIndex = (byte) 1;
            this.frame = (byte) 0;
            this.x = x;
            this.y = (short) (y + 15);
            this.speed = (byte) 20;
            this.width = (short) this.images[this.imageIndex].getWidth();
            this.height = (short) (this.images[this.imageIndex].getHeight() / 2);
            return;
        }
        if (this.mode == (byte) 3) {
            this.imageIndex = (byte) 2;
            this.frame = (byte) 0;
            this.x = x;
            this.y = (short) (y + 8);
            this.speed = (byte) 20;
            this.width = (short) this.images[this.imageIndex].getWidth();
            this.height = (short) (this.images[this.imageIndex].getHeight() / 2);
        }
    }

    public final void setCommand(byte command) {
        this.command = command;
        // Only mode 1 changes its heading here: in update, frame 0 moves left and frame 4 moves
        // right.
        if (this.mode == (byte) 1) {
            if (this.command == (byte) 1) {
                this.frame = (byte) 0;
            } else if (this.command == (byte) 2) {
                this.frame = (byte) 4;
            }
        }
    }

    /**
     * Picks the shorter way around the 8-direction ring. For example, frame 1 to target 7 gives a
     * difference of -6, below -5, so turnState becomes 2 (decrement) and wraps 1 to 0 to 7. A
     * difference of exactly 5 or -5 turns three steps across the wrap, and 0 means no turn.
     */
    private void chooseTurn(byte direction) {
        this.targetDirection = direction;
        if (this.frame - this.targetDirection < 5 && this.frame - this.targetDirection > 0) {
            this.turnState = (byte) 2;
        } else if (this.frame - this.targetDirection >= 5) {
            this.turnState = (byte) 1;
        } else if (this.frame - this.targetDirection > -5 && this.frame - this.targetDirection < 0) {
            this.turnState = (byte) 1;
        } else if (this.frame - this.targetDirection <= -5) {
            this.turnState = (byte) 2;
        } else {
            this.turnState = (byte) 0;
        }
    }

    public final void update() {
        if (this.command == (byte) 0) {
            return;
        }
        // While screenId is 7 any command is cleared on the next update.
        if (GameScreen.screenId == 7) {
            this.command = (byte) 0;
            return;
        }
        this.tick++;
        // Mode 0 flies straight, left for command 1 and right for command 2, at 26 pixels per
        // tick.
        if (this.mode == (byte) 0) {
            if (this.command == (byte) 1) {
                this.x -= this.speed;
            } else if (this.command == (byte) 2) {
                this.x += this.speed;
            }
        } else if (this.mode == (byte) 1) {
            // Effects whose state value is 20 or 21 are not steered toward. The effect's fields
            // give the target's box: boxX is its left edge, boxWidth its width, boxY its top
            // edge and boxHeight its height, as used in the tests below.
            if (this.targetIndex >= 0 && GameScreen.world.enemies[this.targetIndex].state != 20 && GameScreen.world.enemies[this.targetIndex].state != 21) {
                // A new heading is chosen only when no turn is pending. Headings run 0 left, 2 up,
                // 4 right, 6 down, with odd values diagonal, as the switch below moves them. With
                // the enemy more than 10 pixels to the left, overlapping rows give 0, being above
                // it gives 7 and below it 1; to the right, 4, 5 and 3; otherwise 2 when below or 6
                // when above. If no case matches, the current heading stays.
                if (this.targetDirection == (byte) -1) {
                    if (GameScreen.world.enemies[this.targetIndex].boxX + GameScreen.world.enemies[this.targetIndex].boxWidth < this.x - 10) {
                        if (this.y + this.height > GameScreen.world.enemies[this.targetIndex].boxY + 10 && this.y < (GameScreen.world.enemies[this.targetIndex].boxHeight + GameScreen.world.enemies[this.targetIndex].boxY) - 10) {
                            chooseTurn((byte) 0);
                        } else if (this.y + this.height < GameScreen.world.enemies[this.targetIndex].boxY + 10) {
                            chooseTurn((byte) 7);
                        } else if (this.y > (GameScreen.world.enemies[this.targetIndex].boxY + GameScreen.world.enemies[this.targetIndex].boxHeight) - 10) {
                            chooseTurn((byte) 1);
                        }
                    } else if (this.x + this.width < GameScreen.world.enemies[this.targetIndex].boxX + 10) {
                        if (this.y - GameScreen.world.enemies[this.targetIndex].boxY > -this.height && this.y - GameScreen.world.enemies[this.targetIndex].boxY < GameScreen.world.enemies[this.targetIndex].boxHeight) {
                            chooseTurn((byte) 4);
                        } else if (this.y + this.height < GameScreen.world.enemies[this.targetIndex].boxY) {
                            chooseTurn((byte) 5);
                        } else if (this.y > GameScreen.world.enemies[this.targetIndex].boxY + GameScreen.world.enemies[this.targetIndex].boxHeight) {
                            chooseTurn((byte) 3);
                        }
                    } else if (this.y > (GameScreen.world.enemies[this.targetIndex].boxY + GameScreen.world.enemies[this.targetIndex].boxHeight) - 10) {
                        chooseTurn((byte) 2);
                    } else if (this.y + this.height < GameScreen.world.enemies[this.targetIndex].boxY + 10) {
                        chooseTurn((byte) 6);
                    }
                } else if (this.targetDirection > (byte) -1 && this.tick % 3 == 2) {
                    // Rotate one step every third tick until the target direction is reached
                    if (this.turnState == (byte) 2) {
                        this.frame--;
                    } else if (this.turnState == (byte) 1) {
                        this.frame++;
                    }
                    // The heading wraps around the ring: -1 becomes 7 and 8 becomes 0.
                    if (this.frame < (byte) 0) {
                        this.frame = (byte) 7;
                    } else if (this.frame > (byte) 7) {
                        this.frame = (byte) 0;
                    }
                    // A turn with turnState 0, chosen when the frame already equals the target,
                    // changes nothing and is cleared on this step.
                    if (this.frame == this.targetDirection) {
                        this.targetDirection = (byte) -1;
                    }
                }
            }
            // Movement follows the heading even with no live target. Diagonals move speed / 3 on
            // each axis with integer division, so at speed 20 a diagonal step is 6 pixels on each
            // axis, against 20 for a straight step.
            switch (this.frame) {
                case 0:
                    this.x -= this.speed;
                    break;
                case 1:
                    this.x -= this.speed / 3;
                    this.y -= this.speed / 3;
                    break;
                case 2:
                    this.y -= this.speed;
                    break;
                case 3:
                    this.x += this.speed / 3;
                    this.y -= this.speed / 3;
                    break;
                case 4:
                    this.x += this.speed;
                    break;
                case 5:
                    this.x += this.speed / 3;
                    this.y += this.speed / 3;
                    break;
                case 6:
                    this.y += this.speed;
                    break;
                case 7:
                    this.x -= this.speed / 3;
                    this.y += this.speed / 3;
                    break;
            }
        } else if (this.mode == (byte) 2) {
            // Modes 2 and 3 alternate frames 0 and 1 on every update while moving horizontally at
            // 20 pixels per tick.
            this.frame = (byte) (this.frame + 1);
            if (this.frame > (byte) 1) {
                this.frame = (byte) 0;
            }
            if (this.command == (byte) 1) {
                this.x -= this.speed;
            } else if (this.command == (byte) 2) {
                this.x += this.speed;
            }
        } else if (this.mode == (byte) 3) {
            this.frame = (byte) (this.frame + 1);
            if (this.frame > (byte) 1) {
                this.frame = (byte) 0;
            }
            if (this.command == (byte) 1) {
                this.x -= this.speed;
            } else if (this.command == (byte) 2) {
                this.x += this.speed;
            }
        }
        // The aux rectangle is recomputed from the new position on every moving update.
        updateRects();
        // Stops once the sprite lies wholly outside the screen after scrolling; for example, a
        // 20-pixel-wide sprite whose x plus Stage.scrollX is -21 is stopped, while -20 is not.
        if (this.x + Stage.scrollX < -this.width || this.x + Stage.scrollX > GameScreen.screenWidth || this.y + Stage.scrollY < -this.height || this.y + Stage.scrollY > GameScreen.screenHeight) {
            this.command = (byte) 0;
        }
    }
}
