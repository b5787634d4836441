/*
 * Runs a scripted sequence for one triggering object. The script is a flat Object array in which
 * each command id, stored as a numeric string, is usually followed by its argument table, either
 * byte[][] or String[][]; the fade and scene-state commands take no table. start runs the first
 * command. render, called each frame, draws what the running command needs and decides when it has
 * finished, then calls executeCommand to read the next one, so scripts pause on dialogs, moves,
 * fades and timers. runAll instead executes every remaining command at once. argIndex is one
 * cursor shared by executeCommand, nextArg and checkConditions.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class ScriptRunner
{
  private GameCanvas canvas;
  private GameScene map = null;

  /**
   * The script being run; argIndex is the position of the next element to read, and
   * checkConditions also resets and moves it.
   */
  private Object[] args;
  private int argIndex = 0;
  /**
   * Id of the command last read; render switches on it to know what the running command waits for.
   * It keeps its old value once the script is exhausted.
   */
  private int commandType = 0;

  /**
   * Object touched last by the running command; for commands 19 and 30, render waits on this one
   * alone.
   */
  private Unit currentActor = null;
  /**
   * One slot per row of the running move command; rows that were passed over stay null.
   */
  private Unit[] movingActors;
  /**
   * Owner of the script: its unitIndex is compared with GameCanvas.selectedIndex by every skip
   * test, and its committed flag is cleared when the script runs out.
   */
  private Unit triggerActor = null;
  /**
   * Rows of the running move command, kept so the skip path in render can place objects at their
   * destinations.
   */
  private byte[][] moveArgs = null;
  private byte[][] repeatArgs = null;

  private byte phase;
  /**
   * Camera pan speed in pixels per frame, signed for direction.
   */
  private byte stepX;
  private byte stepY;
  private byte portraitId = 0;

  private int waitFrames = 0;
  private int repeatCount = 0;

  private String[] dialogLines = null;
  /**
   * Remaining pan distance in pixels, kept non-negative.
   */
  private int deltaX;
  private int deltaY;

  /**
   * Destination tile of the pan, used to snap the camera there when the pan is skipped.
   */
  private int targetCol;
  private int targetRow;
  private int targetPixelX;
  private int targetPixelY;

  private boolean dialogActive;
  /**
   * Text shown by command 28; cleared when the tip is dismissed or skipped.
   */
  public static String pendingMessage = null;

  public ScriptRunner(GameCanvas canvas, Unit actor)
  {
    this.canvas = canvas;
    // The scene is taken once, here, so the runner stays bound to the stage active at
    // construction.
    map = GameCanvas.stage;
    triggerActor = actor;
    movingActors = new Unit[20];
  }

  /**
   * Resets the cursor and runs only the first command; later ones are pulled by render.
   * Exceptions, such as a malformed id, are printed, not rethrown.
   */
  public final void start(Object[] args)
  {
    try
    {
      argIndex = 0;
      this.args = args;
      executeCommand();
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }

  // Reads the next command id and its arguments from the script and applies it.
  private boolean executeCommand()
  {
    Object commandId;
    // Past the end, nextArg returns null and clears the trigger's committed flag; commandType then
    // stays unchanged. executeCommand returns false on every path.
    if ((commandId = nextArg(args)) == null) {
      return false;
    }
    // A non-numeric id throws NumberFormatException, caught by start, runAll or render.
    commandType = Byte.parseByte((String)commandId);
    currentActor = null;
    String[][] entries;
    byte[][] rows;

    switch (commandType)
    {
    case 0:
      // Each entry is {speaker object number, text index}; the index goes through
      // StringIds.textIds into GameCanvas.texts. Only the first line is stripped of its prefix and
      // shown; render then steps through the popup's pages.
      entries = (String[][])nextArg(args);
      String[] lines = new String[entries.length];

      for (int j = 0; j < entries.length; j++)
      {
        int textId = Integer.parseInt(entries[j][1]);
        lines[j] = entries[j][0] + ":" + GameCanvas.texts[StringIds.textIds[textId]];
      }

      phase = 0;
      dialogLines = lines;
      dialogActive = true;

      // each line starts with the speaker's object number, followed by ':'
      Unit speaker = GameScene.getUnit(Byte.parseByte(dialogLines[0].substring(0, dialogLines[0].indexOf(":"))) - 1);
      // The speaker's state picks the portrait that render draws beside the text.
      portraitId = (byte)speaker.state;
      map.centerOn(speaker.tileX, speaker.tileY, true);
      dialogLines[0] = dialogLines[0].substring(dialogLines[0].indexOf(":") + 1);
      GameCanvas.showPopup(dialogLines[0], 200, 40, GameCanvas.activeFont, true);
      break;
    case 22:
      // Rows are {object number, digit index}; the repeat count is read from the third column of
      // the first row only.
      repeatArgs = (byte[][])nextArg(args);
      repeatCount = repeatArgs[0][2];
      break;
    case 48:
      // Rows are {lock kind, flag}: kind 1, 2 and 3 set the fire, ice and normal locks, a non-zero
      // flag locking.
      rows = (byte[][])nextArg(args);

      for (int k = 0; k < rows.length; k++)
      {
        if (rows[k][0] == 1) {
          GameCanvas.player.fireLocked = (rows[k][1] != 0);
        }
        if (rows[k][0] == 2) {
          GameCanvas.player.iceLocked = (rows[k][1] != 0);
        }
        if (rows[k][0] == 3) {
          GameCanvas.player.normalLocked = (rows[k][1] != 0);
        }

      }

      // Later checks override earlier ones, so an unlocked mode 0 is chosen even if the others are
      // unlocked too.
      if (!GameCanvas.player.fireLocked) GameCanvas.player.mode = 1;
      if (!GameCanvas.player.iceLocked) GameCanvas.player.mode = 2;
      if (!GameCanvas.player.normalLocked) GameCanvas.player.mode = 0;
      break;
    case 23:
      GameCanvas.menuOpen = false;
      // No table is read; render's default branch advances on the next frame.
      map.setState(8);

      break;
    case 41:
      // A first byte of 0 turns menuOpen on; any other value turns it off.
      if ((rows = (byte[][])nextArg(args))[0][0] == 0)
        GameCanvas.menuOpen = true; else {
        GameCanvas.menuOpen = false;
      }
      // This makes the trigger's own index the selection that the skip tests look for.
      GameCanvas.selectedIndex = triggerActor.unitIndex;
      break;
    case 9:
      rows = (byte[][])nextArg(args);
      waitFrames = rows[0][0];
      break;
    case 10:
      rows = (byte[][])nextArg(args);
      for (int i = 0; i < rows.length; i++) {
        // Rows are {role index, col, row}; the role index picks both the .dat and the .png base
        // names under /res/.
        String dataPath = "/res/" + GameScene.roleDataNames[rows[i][0]];
        String imageBase = "/res/" + GameScene.roleImageNames[rows[i][0]];
        Unit spawned;
        (spawned = new Unit(map, GameScene.units.length, rows[i][0])).setSprite(new SpriteAnimator(dataPath + ".dat", GameScene.loadCachedImage(imageBase + ".png"), imageBase + ".png"));
        spawned.state = 5;
        spawned.delay = 0;
        spawned.moveTo(rows[i][1], rows[i][2]);
        // The new object's index is units.length before addUnit. The grid cell must be written
        // first so it points at the slot the object is about to fill. The byte cast limits valid
        // indices to 127.
        map.unitIndexGrid[spawned.tileY][spawned.tileX] = (byte)GameScene.units.length;
        GameScene.addUnit(spawned);
      }

      break;
    case 28:
      entries = (String[][])nextArg(args);
      pendingMessage = entries[0][0];
      GameCanvas.showTip(pendingMessage, false);
      break;
    case 27:
      rows = (byte[][])nextArg(args);

      for (int i = 0; i < rows.length; i++)
      {
        // Script object numbers start at 1, hence the - 1 on every getUnit lookup.
        currentActor = GameScene.getUnit(rows[i][0] - 1);
        currentActor.clearSlot();
      }

      // With a boss present each run flips Clock.active, so two runs restore it.
      if (GameScene.hasBoss) Clock.active = (!Clock.active);
      break;
    case 11:
      rows = (byte[][])nextArg(args);
      for (int i = 0; i < rows.length; i++)
      {
        currentActor = GameScene.getUnit(rows[i][0] - 1);
        // A missing object is passed over; otherwise its controller runs all its commands before
        // it is removed.
        if (currentActor != null)
        {
          currentActor.controller.runAll();
          currentActor.remove();
        }
      }
      break;
    default:
      // Ids not in the outer switch land here; an id in neither switch reads no table.
      switch (commandType)
      {
      case 18:
        rows = (byte[][])nextArg(args);
        for (int i = 0; i < rows.length; i++)
        {
          currentActor = GameScene.getUnit(rows[i][0] - 1);
          currentActor.setAction(rows[i][1]);
        }
        break;
      case 19:
      case 30:
        // While paused, 19 is run as 30, so toggle receives true.
        if (GameCanvas.paused) commandType = 30;
        rows = (byte[][])nextArg(args);

        for (int i = 0; i < rows.length; i++)
        {
          currentActor = GameScene.getUnit(rows[i][0] - 1);

          if (currentActor.state == 16)
          {
            if (currentActor.state == 8) {
              currentActor.toggled = (!currentActor.toggled);
            } else {
              currentActor.toggled = (!currentActor.toggled);
              if (currentActor.toggled) currentActor.sprite.setAnimation(1); else
                currentActor.sprite.setAnimation(0);
            }
          }
          else currentActor.toggle(commandType == 30);
        }
        break;
      case 44:
        (currentActor =
          GameScene.getUnit(((byte[][])nextArg(args))[0][0] - 1)).active = true;
        currentActor.focused = true;
        GameCanvas.player.partner = currentActor;
        GameCanvas.character += 1;
        break;
      case 46:
        // The table is read only to move the cursor past it.
        nextArg(args);
        if (GameCanvas.player.partner != null)
        {
          GameCanvas.player.partner.active = false;
          GameCanvas.player.partner.focused = false;
          GameCanvas.player.partner = null;
        }
        break;
      case 21:
        // Render waits until drawFade reports the fade done.
        GameCanvas.startFade(true, 0); break;
      case 20:
        GameCanvas.startFade(false, 0); break;
      case 8:
        int fromX;
        int fromY;
        // The row is {fromCol, fromRow, toCol, toRow}; a (0,0) pair stands for the player's tile,
        // and the replacement is written into the script table itself.
        if (((rows = (byte[][])nextArg(args))[0][0] == 0) && (rows[0][1] == 0))
        {
          rows[0][0] = (byte)GameCanvas.player.tileX;
          rows[0][1] = (byte)GameCanvas.player.tileY;
        }
        // The camera starts centred on the source tile; the screen-space difference to the target
        // then gives direction and distance.
        map.centerOn(rows[0][0], rows[0][1], true);
        fromX = map.tileToScreenX(rows[0][0], rows[0][1]);
        fromY = map.tileToScreenY(rows[0][0], rows[0][1]);
        if ((rows[0][2] == 0) && (rows[0][3] == 0))
        {
          rows[0][2] = (byte)GameCanvas.player.tileX;
          rows[0][3] = (byte)GameCanvas.player.tileY;
        }
        targetCol = rows[0][2];
        targetRow = rows[0][3];
        targetPixelX = map.tileToScreenX(rows[0][2], rows[0][3]);
        targetPixelY = map.tileToScreenY(rows[0][2], rows[0][3]);
        deltaX = fromX - targetPixelX;
        deltaY = fromY - targetPixelY;
        // Example: a source x of 200 and target x of 163 give deltaX 37 and stepX 4, so render
        // pans for 10 frames (37, 33, ..., 1, then clamped to 0).
        stepX = (byte)(deltaX > 0 ? 4 : -4);
        stepY = (byte)(deltaY > 0 ? 2 : -2);
        deltaX = Math.abs(deltaX);
        deltaY = Math.abs(deltaY);
        break;
      case 38:
        rows = (byte[][])nextArg(args);
        for (int i = 0; i < rows.length; i++) {
          // Each row recentres in turn, so the last row decides the final view.
          map.centerOn(rows[i][0], rows[i][1], true);
        }
        break;
      case 47:
        rows = (byte[][])nextArg(args);
        for (int i = 0; i < rows.length; i++) {
          // Rows are {delay, col, row}; the object is found by its tile, not its number.
          currentActor = map.getUnitAt(rows[i][1], rows[i][2]);
          currentActor.delay = rows[i][0];
        }
        break;
      case 43:
        rows = (byte[][])nextArg(args);
        for (int i = 0; i < rows.length; i++) {
          String dataPath = "/res/" + GameScene.roleDataNames[rows[i][0]];
          String imageBase = "/res/" + GameScene.roleImageNames[rows[i][0]];
          Unit spawned = new Unit(map, GameScene.units.length, rows[i][0]);
          spawned.setSprite(new SpriteAnimator(dataPath + ".dat", GameScene.loadCachedImage(imageBase + ".png"), imageBase + ".png"));
          // Rows are {role index, state}; each object appears on the trigger's tile with delay 5.
          spawned.state = rows[i][1];
          spawned.moveTo((byte)triggerActor.tileX, (byte)triggerActor.tileY);
          spawned.delay = 5;
          map.unitIndexGrid[spawned.tileY][spawned.tileX] = (byte)GameScene.units.length;
          spawned.markScene(4);
          GameScene.addUnit(spawned);
        }
        break;
      case 12:
      case 13:
        rows = (byte[][])nextArg(args);
        for (int i = 0; i < rows.length; i++) {
          currentActor = GameScene.getUnit(rows[i][0] - 1);
          // Command 12 sets dead, 13 clears it.
          currentActor.dead = (commandType == 12);
        }
        break;
      case 14:
        rows = (byte[][])nextArg(args);
        for (int i = 0; i < rows.length; i++) {
          currentActor = GameScene.getUnit(rows[i][0] - 1);
          currentActor.tryAssign(currentActor, Unit.ROLE_NONE);
        }
        break;
      case 16:
        rows = (byte[][])nextArg(args);
        for (int i = 0; i < rows.length; i++) {
          currentActor = GameScene.getUnit(rows[i][0] - 1);
          currentActor.moveTo(rows[i][1], rows[i][2]);
        }
        break;
      case 15:
        rows = (byte[][])nextArg(args);
        for (int i = 0; i < rows.length; i++) {
          currentActor = GameScene.getUnit(rows[i][0] - 1);
          currentActor.hide();
        }
        break;
      case 45:
        rows = (byte[][])nextArg(args);
        // Role 8 with fixed enemy resources, state 2, placed at the first row's tile.
        Unit enemy;
        (enemy = new Unit(map, GameScene.units.length, 8)).setSprite(
          new SpriteAnimator("/res/enemy.dat", GameScene.loadCachedImage("/res/enemy.png"), "/res/enemy.png"));
        enemy.state = 2;
        enemy.moveTo(rows[0][0], rows[0][1]);
        map.unitIndexGrid[enemy.tileY][enemy.tileX] = (byte)GameScene.units.length;
        GameScene.addUnit(enemy);
        break;
      case 6:
      case 7:
        rows = (byte[][])nextArg(args);
        for (int i = 0; i < rows.length; i++) {
          if (commandType == 6) {
            // Rows are {col, row, value}: 6 writes a tile id, 7 an object index; only 7 passes
            // true to centerOn.
            map.setTileId(rows[i][0], rows[i][1], rows[i][2]);
          }
          else {
            map.setObjectIndex(rows[i][0], rows[i][1], rows[i][2]);
          }
          map.centerOn(rows[i][0], rows[i][1], commandType == 7);
        }
        break;
      case 3:
        rows = (byte[][])nextArg(args);
        for (int i = 0; i < rows.length; i++) {
          currentActor = GameScene.getUnit(rows[i][0] - 1);
          currentActor.setDirection(rows[i][1]);
        }
        break;
      case 2:
      case 1:
        // Stored before the trigger check so render's skip path can read it; if the trigger's
        // subState is 6 nothing moves and movingActors keeps its previous contents.
        moveArgs = (byte[][])nextArg(args);

        if (triggerActor.subState == 6) return false;
        movingActors = new Unit[moveArgs.length];

        for (int i = 0; i < moveArgs.length; i++)
        {
          currentActor = null;
          byte[] row = moveArgs[i];
          currentActor = GameScene.getUnit(row[0] - 1);
          // Rows are {object number, col, row, focus flag}; missing objects, and state-2 objects
          // in subState 6 or 28, are left out.
          if ((currentActor == null) || ((currentActor.state == 2) && ((currentActor.subState == 6) || (currentActor.subState == 28)))) {
            continue;
          }
          if (row[3] == 0) currentActor.focused = true; else
            currentActor.focused = false;
          Vector path;
          // State 14 moves along a straight line; other states use the map's pathfinder.
          if (currentActor.state != 14)
            path = map.findPath(currentActor.tileX, currentActor.tileY, row[1], row[2]);
          else {
            path = GameScene.computeLine(currentActor.tileX, currentActor.tileY, row[1], row[2]);
          }
          currentActor.setAction(1);
          // Command 2 moves mirrored; render clears the mirror when the object arrives.
          currentActor.mirrored = (commandType == 2);
          currentActor.followPath(path);
          movingActors[i] = currentActor;
        }

        break;
      case 5:
        rows = (byte[][])nextArg(args);
        for (int i = 0; i < rows.length; i++) {
          currentActor = GameScene.getUnit(rows[i][0] - 1);
          // Rows are {object number, animation, delay}; cutscene stays set until the unit clears
          // it, and render waits on that.
          currentActor.sprite.setAnimation(rows[i][1]);
          currentActor.delay = rows[i][2];
          currentActor.setAction(5);
          currentActor.cutscene = true;
        }
        break;
      }

    }

    return false;
  }

  // Returns true only when every condition in the list holds.
  public final boolean checkConditions(Object[] conditions) {
    // A null list fails; an empty list passes. Each condition id is followed by its table, and the
    // first failing condition returns at once. Because argIndex is reset here, this moves the
    // cursor that executeCommand reads from.
    if (conditions != null) {
      for (argIndex = 0; argIndex < conditions.length; ) {
        int conditionType = Byte.parseByte((String)nextArg(conditions));
        byte[][] rows;
        Unit unit;

        switch (conditionType) {
        case 5:
          rows = (byte[][])nextArg(conditions);

          for (int j = 0; j < rows.length; j++) {
            // Passes when every listed tile holds an object with no delay left; with a boss
            // present an empty tile counts as the player.
            unit = map.getUnitAt(rows[j][0], rows[j][1]);

            if ((unit == null) && (GameScene.hasBoss)) unit = GameCanvas.player;

            if ((unit == null) || (unit.delay > 0)) return false;

          }

          break;
        case 2:
          rows = (byte[][])nextArg(conditions);

          for (int j = 0; j < rows.length; j++) {
            unit = GameScene.getUnit(rows[j][0] - 1);

            // Every listed object must be toggled.
            if (!unit.toggled) return false;
          }

          break;
        case 3:
          rows = (byte[][])nextArg(conditions);

          for (int j = 0; j < rows.length; j++) {
            unit = GameScene.getUnit(rows[j][0] - 1);

            // Passes only when none of the listed objects exists.
            if (unit != null) return false;

          }

          break;
        case 4:
          rows = (byte[][])nextArg(conditions);

          for (int j = 0; j < rows.length; j++) {
            unit = GameScene.getUnit(rows[j][0] - 1);

            // Each listed object must stand on its given tile, which is then stored as its target.
            if ((unit.tileX != rows[j][1]) || (unit.tileY != rows[j][2])) return false;

            if ((unit.tileX == rows[j][1]) && (unit.tileY == rows[j][2])) {
              unit.targetX = rows[j][1];
              unit.targetY = rows[j][2];
            }
          }

          break;
        case 6:
          rows = (byte[][])nextArg(conditions);
          unit = GameCanvas.player;
          // The row is an inclusive box {minCol, minRow, maxCol, maxRow}. Example: with {2, 3, 5,
          // 6}, a player at (5, 3) passes and one at (6, 3) fails.
          if ((unit == null) || (unit.tileX < rows[0][0]) || (unit.tileX > rows[0][2]) ||
            (unit.tileY < rows[0][1]) || (unit.tileY > rows[0][3])) {
            return false;
          }

          System.out.print("rule :" + unit.tileX + " " + unit.tileY);
          break;
        case 1:
          rows = (byte[][])nextArg(conditions);

          for (int j = 0; j < rows.length; j++) {
            unit = GameScene.getUnit(rows[j][0] - 1);

            // Passing consumes the unit by setting carryValue to 0. Units checked before a failing one
            // stay consumed even though the whole check returns false.
            if (unit.carryValue <= 0) {
              GameCanvas.showTip("80", true);
              return false;
            }
            unit.carryValue = 0;
          }
        }
      }

      return true;
    }
    return false;
  }

  private Object nextArg(Object[] source)
  {
    Object value = null;
    // Returns the next element and advances; for a null source or past the end it returns null
    // without moving and clears the trigger's committed flag, which is how the end of a script is
    // signalled.
    if ((source != null) && (argIndex < source.length))
    {
      value = source[argIndex];
      argIndex += 1;
    } else {
      triggerActor.committed = false;
    }

    return value;
  }

  public final void runAll()
  {
    // Executes all remaining commands in this call without waiting for render; each exception is
    // printed and the loop continues, and committed is cleared at the end.
    if (args != null)
    {
      while (argIndex < args.length) {
        try {
          executeCommand();
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
      triggerActor.committed = false;
    }
  }

  public final void render(Graphics g)
  {
    try
    {
      // This first switch handles input for the dialog and tip commands. If it advances the
      // script, the second switch already sees the new commandType in the same call.
      switch (commandType)
      {
      case 0:
        if (dialogActive) {
          // Only inputs 262144 or 2 advance the dialog. Input 1 turns back a page.
          if ((!Input.wasHeld(262144)) && (!Input.wasHeld(2))) {
            if (Input.wasHeld(1)) GameCanvas.popup.prevPage();
            break;
          }

          // A press on the last page ends the dialog and reads the next command.
          if (GameCanvas.popup.pageIndex + 1 == GameCanvas.popup.pageCount) executeCommand(); else {
            GameCanvas.popup.nextPage();
          }
        }
        break;
      case 28:
        if (((Input.wasHeld(262144)) || (Input.wasHeld(2))) &&
          (GameCanvas.popup.nextPage())) {
          pendingMessage = null;
          GameCanvas.hintText = null;
          executeCommand();
        }

        break;
      }

      switch (commandType)
      {
      case 0:
        // An open menu whose last selection matches this object's unitIndex skips the command. The
        // same test recurs below.
        if ((GameCanvas.paused) && (GameCanvas.selectedIndex == triggerActor.unitIndex)) {
          // Skipping also resets menuBottomGap, which is otherwise set to 10 while the dialog
          // panel shows.
          executeCommand();
          GameScene.menuBottomGap = 0;
          return;
        }
        int panelTop = 240 - GameScene.menuButtonImage.getHeight() + 10;
        // panelTop adds the image height back, so frameY is always 230 whatever the image size:
        // 240 - h + 10 + (h - 20) = 230.
        int frameY = panelTop + (GameScene.menuButtonImage.getHeight() - 20);

        // The panel spans the full 320-pixel width at the bottom of the 240-pixel screen.
        GameScene.drawPanel(g, 0, 240 - GameScene.defaultPanelHeight, 320, GameScene.defaultPanelHeight);

        GameScene.menuBottomGap = 10;
        canvas.drawPortrait(g, 0, frameY, portraitId, true);

        if (GameCanvas.popup != null) {
          GameCanvas.popup.draw(g, 100, 184, 20);
          GameScene.clipToScreen(g);
        }

        if (GameCanvas.popup.pageCount <= 1) break;
        // Anchor 3 centres the image on its point. Its y bobs between 227 and 229 with loopCount.
        g.drawImage(GameCanvas.nextPageImage, 160, 227 +
          (int)GameScene.loopCount % 3, 3);
        break;
      case 19:
      case 30:
        if ((GameCanvas.paused) && (GameCanvas.selectedIndex == triggerActor.unitIndex)) {
          executeCommand();
          return;
        }

        // Waits until this object's queue is empty (queueTop -1).
        if (currentActor.queueTop == -1) {
          executeCommand();
        }break;
      case 21:
      case 20:
        if ((GameCanvas.paused) && (GameCanvas.selectedIndex == triggerActor.unitIndex)) {
          executeCommand();
          return;
        }

        if (GameCanvas.drawFade(g, 0, 0, 320, 240)) {
          executeCommand();
        }break;

      case 41:
        if (GameCanvas.menuOpen) {
          // The letterbox is 30 pixels while the soft key is enabled, and removed otherwise.
          map.letterboxHeight = 30;
          executeCommand(); return;
        }
        map.letterboxHeight = 0;
        executeCommand();
        break;
      case 5:
        boolean inCutscene = false;
        // inCutscene ends true if any existing unit still has cutscene set.
        for (int i = 0; i < GameScene.units.length; i++) {
          if (GameScene.units[i] == null) continue;
          inCutscene = GameScene.units[i].cutscene;

          if (inCutscene) {
            break;
          }
        }

        if ((!inCutscene) || ((GameCanvas.paused) && (GameCanvas.selectedIndex == triggerActor.unitIndex))) {
          executeCommand();
          // Once the cutscene ends or is skipped, the player leaves cutscene mode and returns to
          // action 0.
          GameCanvas.player.cutscene = false;
          GameCanvas.player.setAction(0);
        }
        break;
      case 1:
      case 2:
        if ((GameCanvas.paused) && (GameCanvas.selectedIndex == triggerActor.unitIndex)) {
          // On a skip, every mover is placed straight at its destination. A listed object that
          // was skipped or never started has no mover slot and stays where it is.
          for (int i = 0; i < moveArgs.length; i++) {
            currentActor = GameScene.getUnit(moveArgs[i][0] - 1);
            if ((currentActor == null) || (movingActors == null) || (i >= movingActors.length) || (movingActors[i] == null)) continue;
            currentActor.moveTo(moveArgs[i][1], moveArgs[i][2]);
            movingActors[i].clearQueue();
            movingActors[i].setAction(0);
            movingActors[i].mirrored = false;
          }
          movingActors = null;
          executeCommand(); return;
        }

        // The move ends only when every mover's queue is empty; each mover is reset as soon as its
        // own queue empties.
        boolean finished = true;
        if (movingActors != null) {
          for (int i = 0; i < movingActors.length; i++) {
            if (movingActors[i] == null)
              continue;
            if (movingActors[i].queueTop > -1) {
              finished = false;
            } else if (commandType == 2) {
              movingActors[i].clearQueue();
              movingActors[i].setAction(0);
              movingActors[i].mirrored = false;
              if (movingActors[i].state != 0)
                movingActors[i].focused = false;
            } else if (movingActors[i].state != 0) {
              movingActors[i].clearQueue();
              movingActors[i].setAction(0);
              movingActors[i].focused = false;
            } else if (movingActors[i].state == 0) {
              movingActors[i].setAction(0);
            }

          }

        }

        if (!finished)
          break;
        // Cleared so the next move command builds fresh slots.
        movingActors = null;
        executeCommand();
        break;
      case 8:
        if (GameCanvas.paused) {
          // A skipped pan snaps straight to the target tile.
          map.centerOn(targetCol, targetRow, true);
          GameCanvas.lateralMoveEnabled = true;
          executeCommand(); return;
        }
        GameCanvas.lateralMoveEnabled = false;

        GameCanvas.fastStep = 4;
        GameCanvas.slowStep = 2;
        if (deltaX != 0) {
          // The direction code passed to moveAvatar is chosen from the sign of each step.
          canvas.moveAvatar(stepX < 0 ? 5 : 2);

          deltaX -= Math.abs(stepX);

          if (deltaX <= 0) deltaX = 0;

        }

        if (deltaY != 0) {
          canvas.moveAvatar(stepY < 0 ? 6 : 1);

          deltaY -= Math.abs(stepY);

          if (deltaY <= 0) deltaY = 0;

        }

        GameCanvas.fastStep = 4;
        GameCanvas.slowStep = 2;
        // The pan ends when both axes reach zero, so the longer axis sets its length: with deltaX
        // 37 and deltaY 10 the vertical part stops after 5 frames, the horizontal after 10.
        if ((deltaX == 0) && (deltaY == 0)) {
          GameCanvas.lateralMoveEnabled = true;
          executeCommand();
        }break;

      case 22:
        // key codes of the digits '0'..'9'
        int[] keyCodes = { 48, 49, 50, 51, 52, 53, 54, 55, 56, 57 };

        // Each frame presses and releases one digit key per row and updates that object. Example:
        // a count of 3 gives three frames of input, and the fourth advances.
        if (repeatCount > 0) {
          // menuOpen is forced off while keys are simulated, then restored.
          boolean savedSoftKey = GameCanvas.menuOpen;
          GameCanvas.menuOpen = false;

          for (int i = 0; i < repeatArgs.length; i++) {
            currentActor = GameScene.getUnit(repeatArgs[i][0] - 1);
            Input.press(keyCodes[repeatArgs[i][1]]);
            Input.release(keyCodes[repeatArgs[i][1]]);
            if (currentActor != null) currentActor.update();
          }

          repeatCount -= 1;

          GameCanvas.menuOpen = savedSoftKey;
          return;
        }

        repeatArgs = null;
        // Input is reset before advancing so the simulated keys are not seen afterwards.
        Input.reset();
        executeCommand();
        break;
      case 28:
        if ((GameCanvas.paused) && (GameCanvas.selectedIndex == triggerActor.unitIndex)) {
          pendingMessage = null;
          GameCanvas.hintText = null;
          executeCommand();
        } break;
      case 9:
        if ((GameCanvas.paused) && (GameCanvas.selectedIndex == triggerActor.unitIndex)) {
          executeCommand();
          return;
        }

        // The post-decrement makes the wait one frame longer than the count: 3 breaks at 3, 2 and
        // 1, and advances on the fourth call.
        if (waitFrames-- > 0) break; executeCommand();
        break;
      default:
        // Commands that complete at once advance on the next render call.
        executeCommand();
      }

    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }
}
