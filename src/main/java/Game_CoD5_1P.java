import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet. It starts the game on its canvas, pauses and resumes it, answers the JAD's
 * properties, and runs the worker jobs that GameEngine.startWorker hands it.
 */
public final class Game_CoD5_1P extends MIDlet implements Runnable {
    protected void startApp() {
        // MIDP calls startApp again after each pauseApp, so the canvas is created only on the
        // first call and later calls only restart the thread.
        if (GameEngine.midlet == null) {
            GameEngine.midlet = this;
            GameCanvas canvas = GameEngine.createCanvas();
            GameEngine.display.setCurrent(canvas);
        }
        GameEngine.startGameThread();
    }

    protected void pauseApp() {
        GameEngine.handlePause(true);
    }

    protected void destroyApp(boolean unconditional) {
        // This only pauses the game; it never calls notifyDestroyed.
        GameEngine.handlePause(true);
    }

    public String getProperty(String key, String defaultValue) {
        String value = getAppProperty(key);
        // getAppProperty gives null for a key the JAD and manifest lack.
        return value == null ? defaultValue : value;
    }

    /**
     * Worker 6 loads the chosen mission, and state 101 waits until levelLoading is cleared. The
     * others load the queued sprite sets: start-up waits for worker 0 through workerThreads[0],
     * and the splash for worker 5 through preloadRunning.
     */
    public void run() {
        // Read once, so the finally block clears the slot this job ran in even if currentWorker is
        // changed while it runs.
        int worker = GameEngine.currentWorker;
        try {
            if (worker == 6) {
                GameEngine.loadLevel(GameEngine.currentLevel);
                GameEngine.startLevel();
            } else {
                GameEngine.preloadSprites();
            }
        } finally {
            // Under the game monitor, which the tick that started this worker holds, so these
            // land after that tick's own changes.
            synchronized (this) {
                // The flags are cleared even when the job throws, so the states waiting on them
                // never wait forever.
                if (worker == 6) {
                    GameEngine.levelLoading = false;
                } else {
                    GameEngine.preloadRunning = false;
                }
                GameEngine.workerThreads[worker] = null;
            }
        }
    }
}
