/*
 * Game view that wires the shared services into BaseScene's static fields and forwards drawing and
 * touch to a MainScreen. onGameStart must run before any scene draws. It stores the instance,
 * creates the record store, points BaseScene at the view's caches, sound and renderer, loads the
 * UI image, and finally calls manager.loadGame. Each touch callback gives GameView the first
 * chance and passes the event to the manager only if the base returns false. Static helpers give
 * shop item names and per-item delays and start a purchase through the message handler.
 */
package velnerel.game.td_r_google;

import android.content.Context;
import android.os.Message;
import android.util.AttributeSet;

import java.util.Random;

import velnerel.lib.GameCanvas;
import velnerel.lib.GameOptions;
import velnerel.lib.GameView;
import velnerel.lib.RecordStore;

public class TD extends GameView {

    /**
     * This is the shared random source; ToyDefender draws CipherUtil.scale from it.
     */
    public static Random random = new Random();

    public static TD instance;
    public static int score;

    static String[] resourceNames = new String[]{
            "td_r_google_001",
            "td_r_google_002",
            "td_r_google_003",
            "td_r_google_004",
            "td_r_google_005",
            "td_r_google_006",
            "td_r_google_007",
            "td_r_google_008",
            "td_r_google_009",
            "td_r_google_010",
            "td_r_google_011",
            "td_r_google_012",};

    /**
     * purchaseItem sets this to 0 when it sends a request and to 2 when the device is rooted.
     */
    public static int purchaseStatus = 0;

    /**
     * manager is created with the view, so it already exists when onGameStart hands it to
     * BaseScene.
     */
    public MainScreen manager = new MainScreen();

    public TD(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * index must be 0..11; any other value throws ArrayIndexOutOfBoundsException.
     */
    public static String getResourceName(int index) {
        return resourceNames[index];
    }

    /**
     * Indexes 1, 4 and 7 give 3000, indexes 2, 5 and 8 give 5000, and index 9 gives 10000. Every
     * other index, including negatives, gives 1000.
     */
    public static int getDelay(int index) {
        switch (index) {
            case 1:
                return 3000;
            case 2:
                return 5000;
            case 4:
                return 3000;
            case 5:
                return 5000;
            case 7:
                return 3000;
            case 8:
                return 5000;
            case 9:
                return 10000;
        }
        return 1000;
    }

    /**
     * On a rooted device this shows a toast and sets status 2. Otherwise it shows the loading
     * indicator, sets status 0 and posts message 1 carrying a GameOptions named after the item, so
     * index must fit resourceNames.
     */
    public static void purchaseItem(int index) {
        if (GameView.isRooted()) {
            GameView.showToast("루팅한 폰은 상점이용을 하실 수 없습니다.");
            purchaseStatus = 2;
        } else {
            GameView.setLoadingVisible(true);
            purchaseStatus = 0;
            GameOptions op = new GameOptions();
            op.displayName = TD.getResourceName(index);
            GameView.messageHandler.sendMessage(Message.obtain(GameView.messageHandler, 1, op));
        }
    }

    @Override
    public final void onGameStart() {
        super.onGameStart();
        instance = this;
        // recordStore must be created before BaseScene.recordStore copies the reference two steps
        // below.
        recordStore = new RecordStore();
        BaseScene.mainScreen = manager;
        BaseScene.painter = textureCache;
        // gameData is the manager's stageScreen, so BaseScene.gameData and mainScreen.stageScreen
        // are the same object for every scene.
        BaseScene.gameData = manager.stageScreen;
        BaseScene.sound = sound;
        BaseScene.textRenderer = textRenderer;
        BaseScene.animationCache = animationCache;
        BaseScene.resources = resources;
        BaseScene.recordStore = recordStore;
        // Both caches load through resourceReader. The renderer borrows the same reader, opening
        // imgUI only to read image 12 and closing it right after.
        animationCache.setLoader(resourceReader);
        textureCache.setLoader(resourceReader);
        TextRenderer renderer = textRenderer;
        renderer.uiReader = resourceReader;
        renderer.iconSet = textureCache;
        renderer.owner = manager;
        renderer.uiReader.open("imgUI");
        // If the read fails, the exception is dropped and renderer.image keeps its previous value,
        // which is null unless it was set earlier.
        try {
            renderer.image = renderer.uiReader.loadImage(12);
        } catch (Exception ignored) {
        }
        renderer.uiReader.close();
        // loadGame comes last, so every BaseScene field is set before any scene can use it.
        sound.setListener(manager);
        manager.loadGame();
    }

    @Override
    public final void onCanvasReady(GameCanvas canvas) {
        manager.render(canvas);
    }

    @Override
    public final boolean beginTouch(int x, int y) {
        // The base class gets the touch first, and manager.onPress runs only when the base returns
        // false.
        return super.beginTouch(x, y) ? true : manager.onPress(x, y);
    }

    @Override
    public final void onGamePause() {
        // In state 11 the manager is not paused; in every other state it pauses before the base
        // class pause runs.
        if (manager.stageScreen.stateId != 11) {
            manager.pause();
        }
        super.onGamePause();
    }

    @Override
    public final boolean moveTouch(int x, int y) {
        // A move that the base does not handle goes to manager.onRelease.
        return super.moveTouch(x, y) ? true : manager.onRelease(x, y);
    }

    @Override
    public final boolean endTouch(int x, int y) {
        // An end touch that the base does not handle goes to manager.onDrag.
        return super.endTouch(x, y) ? true : manager.onDrag(x, y);
    }

    // CRC-32 lookup table
    static int[] crcTable = {0, 1996959894, -301047508, -1727442502,
            124634137, 1886057615, -379345611, -1637575261, 249268274,
            2044508324, -522852066, -1747789432, 162941995, 2125561021,
            -407360249, -1866523247, 498536548, 1789927666, -205950648,
            -2067906082, 450548861, 1843258603, -187386543, -2083289657,
            325883990, 1684777152, -43845254, -1973040660, 335633487,
            1661365465, -99664541, -1928851979, 997073096, 1281953886,
            -715111964, -1570279054, 1006888145, 1258607687, -770865667,
            -1526024853, 901097722, 1119000684, -608450090, -1396901568,
            853044451, 1172266101, -589951537, -1412350631, 651767980,
            1373503546, -925412992, -1076862698, 565507253, 1454621731,
            -809855591, -1195530993, 671266974, 1594198024, -972236366,
            -1324619484, 795835527, 1483230225, -1050600021, -1234817731,
            1994146192, 31158534, -1731059524, -271249366, 1907459465,
            112637215, -1614814043, -390540237, 2013776290, 251722036,
            -1777751922, -519137256, 2137656763, 141376813, -1855689577,
            -429695999, 1802195444, 476864866, -2056965928, -228458418,
            1812370925, 453092731, -2113342271, -183516073, 1706088902,
            314042704, -1950435094, -54949764, 1658658271, 366619977,
            -1932296973, -69972891, 1303535960, 984961486, -1547960204,
            -725929758, 1256170817, 1037604311, -1529756563, -740887301,
            1131014506, 879679996, -1385723834, -631195440, 1141124467,
            855842277, -1442165665, -586318647, 1342533948, 654459306,
            -1106571248, -921952122, 1466479909, 544179635, -1184443383,
            -832445281, 1591671054, 702138776, -1328506846, -942167884,
            1504918807, 783551873, -1212326853, -1061524307, -306674912,
            -1698712650, 62317068, 1957810842, -355121351, -1647151185,
            81470997, 1943803523, -480048366, -1805370492, 225274430,
            2053790376, -468791541, -1828061283, 167816743, 2097651377,
            -267414716, -2029476910, 503444072, 1762050814, -144550051,
            -2140837941, 426522225, 1852507879, -19653770, -1982649376,
            282753626, 1742555852, -105259153, -1900089351, 397917763,
            1622183637, -690576408, -1580100738, 953729732, 1340076626,
            -776247311, -1497606297, 1068828381, 1219638859, -670225446,
            -1358292148, 906185462, 1090812512, -547295293, -1469587627,
            829329135, 1181335161, -882789492, -1134132454, 628085408,
            1382605366, -871598187, -1156888829, 570562233, 1426400815,
            -977650754, -1296233688, 733239954, 1555261956, -1026031705,
            -1244606671, 752459403, 1541320221, -1687895376, -328994266,
            1969922972, 40735498, -1677130071, -351390145, 1913087877,
            83908371, -1782625662, -491226604, 2075208622, 213261112,
            -1831694693, -438977011, 2094854071, 198958881, -2032938284,
            -237706686, 1759359992, 534414190, -2118248755, -155638181,
            1873836001, 414664567, -2012718362, -15766928, 1711684554,
            285281116, -1889165569, -127750551, 1634467795, 376229701,
            -1609899400, -686959890, 1308918612, 956543938, -1486412191,
            -799009033, 1231636301, 1047427035, -1362007478, -640263460,
            1088359270, 936918000, -1447252397, -558129467, 1202900863,
            817233897, -1111625188, -893730166, 1404277552, 615818150,
            -1160759803, -841546093, 1423857449, 601450431, -1285129682,
            -1000256840, 1567103746, 711928724, -1274298825, -1022587231,
            1510334235, 755167117};

    public static String brandTag = "88Light";

}
