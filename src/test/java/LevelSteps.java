/** Steps shared by the level tests: get into a level, walk, wait for a scene state. Runs inside the emulator. */
final class LevelSteps {
    private LevelSteps() {}

    /** Waits up to ten seconds for the level (phase 1, screen 13) and its player. */
    static void waitForLevel() throws Exception {
        for (int i = 0; i < 100 && !(GameCanvas.phase == 1 && GameCanvas.screenState == 13 && !GameCanvas.loading); i++) {
            Thread.sleep(100);
        }
        Thread.sleep(300);
    }

    /** Waits up to ten seconds for GameScene.state to become the value. */
    static void waitForScene(int state) throws Exception {
        for (int i = 0; i < 100 && GameScene.state != state; i++) {
            Thread.sleep(100);
        }
    }

    /** From the level select: moves the cursor down to the level and starts it with OK. */
    static void startLevel(int level) throws Exception {
        for (int i = 0; i < level; i++) {
            Emulator.tap(-2);
        }
        Emulator.tap(-6);
        waitForLevel();
    }

    /**
     * Holds the arrow key until the player's tile column (left/right) or row (up/down) is the
     * target, for at most ten seconds, then lets go.
     */
    static void walk(int key, int target) throws Exception {
        boolean column = key == -3 || key == -4;
        Emulator.press(key);
        for (int i = 0; i < 500 && (column ? GameCanvas.player.tileX : GameCanvas.player.tileY) != target; i++) {
            Thread.sleep(20);
        }
        Emulator.release(key);
        Thread.sleep(300);
    }
}
