package velnerel.game.td_r_google;

/**
 * 遊戲內部時鐘：只在計時狀態下累計經過的時間。
 *
 * Usage:
 *   GameClock.elapsedTime()             — 取得目前遊戲時間 (毫秒)
 *   GameClock.start()/stop()            — 開始計時/停止計時
 */
public final class GameClock {
    /** true 時 elapsedTime() 會隨系統時間前進 */
    public static boolean running = false;

    /** 時間倍率 */
    static int speedFactor = 1;
    /** 大於 0 時，經過的時間會除以此值 */
    static int slowMotionDivisor = 0;
    /** 累計的遊戲時間 (毫秒) */
    static long elapsedMs = 0;
    /** 上次取樣的系統時間 */
    static long lastTickMs = 0;
    /** 停止計時時的系統時間 */
    static long pausedAtMs = 0;

    /** 重置時鐘 */
    public static void reset() {
        // reset leaves the running flag unchanged.
        slowMotionDivisor = 0;
        lastTickMs = System.currentTimeMillis();
        pausedAtMs = 0;
        elapsedMs = 0;
    }

    /** 開始計時；停止期間的時間不計入 */
    public static void start() {
        // Setting running true is what makes elapsedTime advance. lastTickMs is moved forward by
        // the stopped span, so a 3000 ms stop adds nothing.
        running = true;
        if (pausedAtMs > 0) {
            lastTickMs = System.currentTimeMillis() - pausedAtMs + lastTickMs;
            pausedAtMs = 0;
        }
    }

    /** 停止計時並記錄停止時間 */
    public static void stop() {
        // Only the first call records the stop time; repeated calls keep the earlier stamp.
        if (running) {
            running = false;
            pausedAtMs = System.currentTimeMillis();
        }
    }

    /** 取得目前的遊戲時間 (毫秒) */
    public static long elapsedTime() {
        if (running) {
            // 計時中：累計自上次取樣後經過的時間
            long now = System.currentTimeMillis();
            // Time accumulates only when elapsedTime is called. 100 ms at speedFactor 2 gives 200,
            // and a slowMotionDivisor of 4 turns that into 50.
            long sample = (now - lastTickMs) * speedFactor;

            if (slowMotionDivisor > 0) {
                elapsedMs += sample / slowMotionDivisor;
            } else {
                elapsedMs += sample;
            }
            lastTickMs = now;
            return elapsedMs;
        } else {
            return elapsedMs;
        }
    }
}
