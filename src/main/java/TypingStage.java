/*
 * Shows a 130 by 130 overlay that presents one stageTable entry as pages of text revealed a few
 * characters at a time, then closes and returns control to Rocky.scene. A 125 ms callback is
 * registered with bhCanvas, and scroll steps through the phases in order: wait, slide dark bars
 * in, show a page, reveal it, wait for a key, slide the bars out and close. handleEvent advances
 * pages or finishes early. paintSelf rebuilds the input box's text on every paint from the speaker
 * label and the revealed prefix. Stage 23 does not close after its last page; instead it switches
 * to a locked help screen, which a later FIRE key or finish event ends.
 */
import javax.microedition.lcdui.Graphics;

public final class TypingStage extends win
{
    // per stage: {pages}, then each page's {text, speaker label} string ids; stages 0 to 11 open
    // a training bout of that world, 12 to 17 a story bout, 18 to 23 follow a story win
    private static final short[][][] stageTable = {
        {{1}, {700, 690}},
        {{1}, {701, 690}},
        {{1}, {702, 690}},
        {{1}, {703, 690}},
        {{1}, {704, 690}},
        {{1}, {705, 690}},
        {{1}, {706, 690}},
        {{1}, {707, 690}},
        {{1}, {708, 690}},
        {{1}, {709, 690}},
        {{1}, {710, 690}},
        {{1}, {711, 690}},
        {{1}, {712, 691}},
        {{1}, {713, 691}},
        {{1}, {714, 691}},
        {{1}, {715, 691}},
        {{1}, {716, 691}},
        {{1}, {717, 691}},
        {{1}, {718, 691}},
        {{1}, {719, 691}},
        {{1}, {720, 691}},
        {{1}, {721, 691}},
        {{1}, {722, 691}},
        {{2}, {723, 691}, {724, 690}}
    };
    public int stageIndex;
    /**
     * Height of each dark bar, from 0 to 66; two bars of 66 cover the 130-pixel screen.
     */
    public int slideOffset;
    public int lastPage;
    public int currentPage;
    public String promptText;
    public String displayText;
    public int promptLength;
    public int revealedChars;
    public int phase;
    public int phaseTimer;
    /**
     * isFinalStage stays true until stage 23 finishes its pages; isLocked then marks the help
     * screen, where most keys are ignored.
     */
    public boolean isFinalStage;
    public boolean isLocked;
    public win inputBox;

    public TypingStage(int stageIndex, win parent)
    {
        attachToParent(parent, 0, 0, 0, 130, 130, 0);
        this.stageIndex = stageIndex;
        lastPage = stageTable[this.stageIndex][0][0];
        currentPage = 1;
        phase = 0;
        phaseTimer = 0;
        slideOffset = 0;
        isFinalStage = false;
        if(stageIndex == 23)
        {
            isFinalStage = true;
        }
        bhCanvas.addCallback(this, 125);
        rootWindows.addElement(this);
        activate();
    }

    public final int handleEvent(int action, int modifiers, int keyCode)
    {
        switch(action)
        {
        default:
            return 1;

        // On a finish request, stage 23 restarts at phase 1 in locked mode, which leads to the
        // help text; any other stage goes to phase 5 and closes.
        case 265:
            switch(modifiers)
            {
            default:
                return 1;

            case 101:
                if(isFinalStage)
                {
                    isFinalStage = false;
                    isLocked = true;
                    phase = 1;
                    phaseTimer = 0;
                    if(inputBox != null)
                    {
                        inputBox.setText("");
                    }
                    if(Rocky.soundFx)
                    {
                        enableSound();
                    }
                } else
                {
                    if(inputBox != null)
                    {
                        inputBox.setText("");
                    }
                    phase = 5;
                }
                return 1;
            }

        case 273:
        case 517:
            return handleEvent(265, 101, 0);

        case 275:
            // Music is marked as stopped, and it is restarted only while locked with sound effects
            // on.
            Rocky.musicPlaying = false;
            if(isLocked && Rocky.soundFx)
            {
                enableSound();
            }
            return 1;

        case 513:
            // Values 1, 2, 5, 6 and 8 match MIDP game actions, 35 and 42 are '#' and '*', and 48
            // to 57 are the digits. While locked, only FIRE (8) reaches the page logic below.
            switch(modifiers)
            {
            default:
                return 1;

            case 1: // '\001'
            case 2: // '\002'
            case 5: // '\005'
            case 6: // '\006'
            case 35: // '#'
            case 42: // '*'
            case 48: // '0'
            case 49: // '1'
            case 50: // '2'
            case 51: // '3'
            case 52: // '4'
            case 53: // '5'
            case 54: // '6'
            case 55: // '7'
            case 56: // '8'
            case 57: // '9'
                if(isLocked)
                {
                    return 1;
                }
                break;

            case 8: // '\b'
                break;
            }
            // A key pressed during the reveal shows the whole page at once.
            if(phase == 3 && !isLocked)
            {
                revealedChars = promptLength;
                phase = 4;
                phaseTimer = 0;
                parent.requestRepaint();
                return 1;
            }
            // After a full page, a key turns to the next page, or finishes like the finish request
            // when no page is left; in locked mode this is how FIRE closes the help screen.
            if(phase == 4)
            {
                currentPage++;
                if(currentPage <= lastPage)
                {
                    displayText = "";
                    phase = 3;
                    showPrompt();
                    phaseTimer = 0;
                    return 1;
                }
                if(isFinalStage)
                {
                    isFinalStage = false;
                    isLocked = true;
                    phase = 1;
                    phaseTimer = 0;
                    inputBox.setText("");
                    if(Rocky.soundFx)
                    {
                        enableSound();
                    }
                } else
                {
                    if(inputBox != null)
                    {
                        inputBox.setText("");
                    }
                    phase = 5;
                }
                return 1;
            }
            return 1;
        }
    }

    public final void paintSelf(Graphics g)
    {
        g.setClip(0, 0, 130, 130);
        if(isLocked && phase == 4)
        {
            g.setColor(0x1f1f1f);
            g.fillRect(0, 0, 130, 130);
            return;
        }
        if(Rocky.scene == null)
        {
            g.setColor(255);
            g.fillRect(0, 0, 130, 130);
        }
        g.setColor(0x1f1f1f);
        g.fillRect(0, 0, 130, slideOffset);
        g.fillRect(0, 130 - slideOffset, 130, slideOffset);
        if(inputBox != null && !isLocked)
        {
            // Rebuilds the text from the label id in column 1 and the first revealedChars
            // characters of the prompt.
            String promptLabel = Rocky.resourceWidget.getString(stageTable[stageIndex][currentPage][1]);
            displayText = promptLabel + promptText.substring(0, revealedChars);
            inputBox.setText(displayText);
        }
        // phaseTimer cycles from 0 to 1000 in phase 4, so the arrow blinks, showing for the first
        // half of each cycle.
        if(phase == 4 && phaseTimer <= 500)
        {
            // small "continue" arrow at the bottom
            g.setColor(0xffffff);
            g.fillRect(62, 126, 5, 1);
            g.fillRect(63, 127, 3, 1);
            g.fillRect(64, 128, 1, 1);
        }
    }

    public final void scroll(int elapsed, int arg)
    {
        switch(phase)
        {
        default:
            return;

        case 0: // '\0'
            phaseTimer += elapsed;
            if(phaseTimer > 1000)
            {
                phase++;
                phaseTimer = 0;
            }
            break;

        case 1: // '\001'
            // The bars grow by 24 per tick and clamp at 66, giving 24, 48 and then 66 over three
            // ticks.
            if(slideOffset < 66)
            {
                slideOffset += 24;
            }
            if(slideOffset >= 66)
            {
                slideOffset = 66;
                phase++;
            }
            break;

        case 2: // '\002'
            phaseTimer += elapsed;
            // After half a second, either the first page is shown or, when locked, the help text,
            // which skips the reveal and goes straight to phase 4.
            if(phaseTimer > 500)
            {
                if(!isLocked)
                {
                    showPrompt();
                    phase++;
                } else
                {
                    showHelp();
                    phase = 4;
                }
                phaseTimer = 0;
            }
            return;

        case 3: // '\003'
            // Reveals six characters per tick, so a 20-character page shows 6, 12, 18 and then 20
            // before moving to phase 4.
            revealedChars += 6;
            if(revealedChars >= promptLength)
            {
                revealedChars = promptLength;
            }
            if(revealedChars == promptLength)
            {
                phase++;
                phaseTimer = 0;
            }
            break;

        case 4: // '\004'
            if(isLocked)
            {
                return;
            }
            phaseTimer += elapsed;
            if(phaseTimer >= 1000)
            {
                phaseTimer = 0;
            }
            break;

        case 5: // '\005'
            // The bars shrink by 24 per tick (66, 42, 18, -6) and the overlay closes once they are
            // gone; when locked it closes at once.
            if(slideOffset > 0 && !isLocked)
            {
                slideOffset -= 24;
            }
            if(slideOffset > 0 && !isLocked)
            {
                break;
            }
            // With a scene present, outcome 0, 1 or 2 becomes 4 and the round ends; any other
            // outcome just unpauses the scene.
            close();
            Rocky.overlay = null;
            System.gc();
            if(Rocky.scene != null)
            {
                if(Rocky.outcome == 1 || Rocky.outcome == 0 || Rocky.outcome == 2)
                {
                    Rocky.outcome = 4;
                    Rocky.scene.endRound(true);
                } else
                {
                    Rocky.scene.setPaused(false);
                }
            }
            return;
        }
        parent.requestRepaint();
    }

    private void showPrompt()
    {
        promptText = Rocky.resourceWidget.getString(stageTable[stageIndex][currentPage][0]);
        promptLength = promptText.length();
        revealedChars = 0;
        // inputBox is created on the first page and only cleared on later pages.
        if(inputBox == null)
        {
            inputBox = new win(this, 100, 0, 47, 126, 66, 18, 0xffffff, 0xff00ff, "");
        } else
        {
            inputBox.setText("");
        }
    }

    private void showHelp()
    {
        // Builds a new win with this window and string 599; no reference to it is kept.
        new win(this, 100, 2, 2, 126, 126, 4, 0xffffff, 0xff00ff, Rocky.resourceWidget.getString(599));
    }

    /**
     * Calls Rocky.Play(0, 0) only while musicPlaying is false, then sets the flag; it always
     * returns true.
     */
    private static boolean enableSound()
    {
        if(Rocky.musicPlaying)
        {
            return true;
        } else
        {
            Rocky.Play(0, 0);
            Rocky.musicPlaying = true;
            return true;
        }
    }
}
