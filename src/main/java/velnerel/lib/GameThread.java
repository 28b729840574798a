/*
 * Render loop on its own thread: about every 30 ms it copies view.buffer to the surface through a
 * dirty-rect lock, then lets BaseScene.gameData draw on top. GameView.ready turns true after each
 * posted frame, and while GameView.enabled is off the next pass resets GameView.canvas and calls
 * view.onCanvasReady once before clearing it. Clearing running stops the loop at the top of the
 * next pass; any exception, an interrupt during sleep included, ends the thread with a stack
 * trace.
 */
package velnerel.lib;

import android.graphics.Canvas;
import android.os.SystemClock;

import velnerel.game.td_r_google.BaseScene;

final class GameThread extends Thread {
    public volatile boolean running;
    final GameView view;

    {
        running = true;
    }

    public GameThread(GameView view) {
        this.view = view;
    }

    public final void requestRedraw() {
        view.resetDirtyRect();
    }

    public final void run() {
        GameView.ready = false;

        try {
            do {
                if(!running) {
                    break;
                }

                // Sleep only for what is left of a 30 ms frame: lastTick 1000 and now 1012 give 30
                // + (1000 - 1012) = 18 ms, while 30 ms or more elapsed gives zero or less and no
                // sleep.
                long sleepMillis = Math.min(30L, 30L + (view.lastTick - SystemClock
                                .uptimeMillis()));
                if (sleepMillis > 0L) {
                    sleep(sleepMillis);
                }

                view.lastTick = SystemClock.uptimeMillis();
                synchronized (GameView.holder) {
                    if (GameView.ready && !GameView.enabled) {
                        GameView.canvas.reset();
                        view.onCanvasReady(GameView.canvas);
                        GameView.ready = false;
                    }

                    Canvas canvas = null;
                    try {
                        canvas = GameView.holder.lockCanvas(view.dirtyRect);
                        if (canvas != null) {
                            GameView.ready = true;
                            canvas.drawBitmap(view.buffer, 0.0F, 0.0F, null);
                            BaseScene.gameData.draw(canvas);
                            // continue still runs the finally block, so the canvas is unlocked and
                            // posted before the next pass.
                            continue;
                        }
                        // No surface is available yet, so give up the CPU and retry on the next
                        // pass.
                        Thread.yield();
                    } finally {
                        if (canvas != null) {
                            GameView.holder.unlockCanvasAndPost(canvas);
                        }
                    }
                }
            } while (true);
            return;
        }
        catch (Exception exception) {
            exception.printStackTrace();
        }
    }
}
