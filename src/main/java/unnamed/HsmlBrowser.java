package unnamed;

import com.wellebex.me.midlet.Parser;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.TimeZone;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

public final class HsmlBrowser implements EventListener, KeyFilter, CommandListener, ItemListener {
    private Parser parser;
    private Command backCommand = new Command("返回", Command.BACK, 1);
    private Command exitCommand = new Command("退出", Command.BACK, 1);
    private Command cancelCommand = new Command("取消", Command.BACK, 1);
    public Page currentPage;
    /**
     * Back-navigation stack of Page objects, oldest first. showPage trims it once it holds more
     * than six entries by dropping index 1, so the first page stays as the home entry for gohome.
     */
    private ObjectList pageHistory = new ObjectList(6);
    public static boolean ready = true;
    private HttpWorker loader;
    /**
     * QueueEntry records for requests handed to loader. A "new" request removes queued "refresh"
     * entries from it, and a stop-loading event (type 7) empties it.
     */
    private ObjectList pendingQueue = new ObjectList();
    private static HsmlBrowser instance;
    /**
     * Six-digit number drawn once per start in init, published as sys-random and written back
     * after resetapp wipes the store.
     */
    public String sessionRandom = null;
    private PageCanvas splashScreen = null;
    private boolean startupPending = false;
    private java.util.Hashtable skinVars;
    public static String charsetName = "UTF-8";
    private String[] proxyHostParts = null;
    private String pendingUrl = null;
    private Command switchCommand = new Command("切换", Command.ITEM, 9);
    /**
     * Value of cli-rmsfilename as read from config.j2me. It names the record store whenever that
     * variable is not in savedVars, which is the case during init.
     */
    private String rmsFileNamePrefix = "";
    /**
     * Set to true when a confirm dialog is shown from runScript. formPending is set when
     * openQuickInput opens its dialog.
     */
    public boolean confirmPending = false;
    public boolean formPending = false;
    /**
     * Table and key column remembered by deleteAllStocks so that localDelStock can later remove
     * the chosen rows from that same table.
     */
    private TableItem stockTable = null;
    private String stockListKey = null;
    /**
     * savedVars and allVars map a variable name to Object[4], with the name at index 0 and the
     * value at index 1. setVar puts every entry in allVars but only trusted ones in savedVars.
     * Lookups read savedVars only, while saveVars writes allVars, so an untrusted value is
     * persisted yet invisible until init reloads it into both maps.
     */
    private java.util.Hashtable savedVars = new java.util.Hashtable();
    private java.util.Hashtable allVars = new java.util.Hashtable();
    /**
     * Copy of var-random, passed to Crypto as key material by encrypt. It must be set before
     * encrypt is called.
     */
    private static String randomKey;
    public static String encryptedSn;
    public static String encryptedSn2;
    public static String encryptedSn3;
    /**
     * Stays -1 until sys-enmethod is parsed. Only the values 0 and 1 make setVar encrypt the
     * serial variables.
     */
    private int encryptMethod = -1;
    /**
     * Session byte counters. sendRequest adds the url length plus body length to sentBytes. exit
     * adds both counters to the stored totals, and getStoredVar folds them into the reported KB
     * figures.
     */
    public static int sentBytes = 0;
    public static int receivedBytes = 0;
    /**
     * Group name mapped to a comma-terminated list of codes. Both maps are parsed from, and
     * serialised back to, sys-stockcode and sys-fundcode.
     */
    private java.util.Hashtable stockCodes = new java.util.Hashtable();
    private java.util.Hashtable fundCodes = new java.util.Hashtable();
    /**
     * Group key used for every stock and fund lookup; stocksubmit and setGroup change it.
     */
    public String currentGroup = "defaul";
    /**
     * Last Set-Cookie value per "host:port" key, filled by storeCookie. loadHsml appends it to
     * request paths as ";value".
     */
    private java.util.Hashtable cookieJar = new java.util.Hashtable();
    public static String buildDate = "20081229";
    public static String versionTag;
    public static String encryptSn = null;
    /**
     * Selects the decodeBody framing: 2 means the 10-byte binary header form; any other value
     * means the content type decides.
     */
    public static int transferMode = 0;

    /**
     * Registers the singleton and starts the worker thread before init, which restores variables
     * and settings. Every later navigation depends on init having finished.
     */
    private HsmlBrowser(PageCanvas splash) {
        parser = Parser.instance;
        instance = this;
        splashScreen = splash;

        loader = new HttpWorker();
        loader.start();

        init();
    }

    /**
     * Lazily creates the one instance. Once it exists, later calls return it unchanged and ignore
     * their splash argument.
     */
    public static HsmlBrowser create(PageCanvas splash) {
        if (instance == null) {
            instance = new HsmlBrowser(splash);
        }

        return instance;
    }

    public static HsmlBrowser getInstance() {
        return instance;
    }

    private void init() {
        AppState.display = Parser.display;
        AppState.parser = parser;

        // 读基本参数
        String[] initData = loadConfig();

        // 读保存的参数
        RecordStoreWrapper store = new RecordStoreWrapper();
        // savedVars is still empty at this point, because init runs only from the constructor. So
        // this lookup returns null and the store name comes from rmsFileNamePrefix, or from ""
        // when config.j2me has no such line.
        String name = this.getVarValue("cli-rmsfilename", true);

        if (name == null) {
            name = rmsFileNamePrefix;
        }

        store.open(name + "param");

        try {
            // Record 1 holds an int count followed by that many name/value UTF pairs. Any read
            // error is swallowed, keeping the pairs read so far and leaving defaults to fill the
            // rest.
            if (store.getRecordCount() > 0) {
                byte[] record = store.readRecord(1);
                ByteArrayInputStream bais = new ByteArrayInputStream(record);
                DataInputStream dis = new DataInputStream(bais);
                int count = dis.readInt();

                for (int cnt = 0; cnt < count; cnt++) {
                    // 每项为Object[4]：第0个元素为参数名，第1个元素为参数值
                    Object[] value = new Object[4];

                    value[0] = dis.readUTF();
                    value[1] = dis.readUTF();

                    savedVars.put(value[0], value);
                    allVars.put(value[0], value);
                }
            }
        } catch (Exception e) {
        }

        store.close();

        // Must follow the store restore, because it parses the stored sys-stockcode and
        // sys-fundcode values into the group maps.
        loadStockFunds();

        // 首次运行时写入配置文件中的参数和默认参数
        if (this.getVarValue("browse-tag@rms", true) == null) {
            setVar("browse-tag@rms", "init", true);

            // Pairs sit at indexes 2i and 2i+1. Blank config lines leave both slots null, and
            // applyConfig skips those.
            for (int i = 0; i < initData.length / 2; i++) {
                applyConfig(initData[i << 1], initData[(i << 1) + 1]);
            }

            initDefaults();
        }

        sessionRandom = (new StringBuffer()).append("").append(StringUtil.randomInt(100000, 999999)).toString();
        setVar("sys-random", sessionRandom, true);

        // Run counter: the stored count plus one. A missing or unparsable value counts as 0, so
        // the first run stores "1".
        int execCount = StringUtil.parseIntOr(this.getVarValue("sys-execcount", true), 0);
        execCount++;
        setVar("sys-execcount", (new StringBuffer()).append(execCount).append("").toString(), true);

        // Runs after the variables are restored because loadSkin picks its section by sys-skin.
        loadSkin();
        // randomKey is assigned before the encrypt call two lines below, since encrypt feeds it to
        // Crypto. Unlike setVar, this call does not check encryptMethod.
        randomKey = this.getVarValue("var-random", true);
        encryptMethod = StringUtil.parseIntOr(this.getVarValue("sys-enmethod", true), -1);
        encryptedSn = encrypt(this.getVarValue("var-sn1-encrypted", true));
        encryptSn = this.getVarValue("sys-encrypt-sn", true);

        String klineFlag = this.getVarValue("cli-kline", true);

        // The value "out" for cli-kline switches off both DebugFlag switches.
        if (klineFlag != null && klineFlag.equals("out")) {
            DebugFlag.enabled = false;
            DebugFlagAlt.enabled = false;
        }

        // Shows "V" plus sys-version on the splash when a non-empty version is stored.
        if (this.getVarValue("sys-version", true) != null && this.getVarValue("sys-version", true).length() > 0) {
            if (splashScreen != null) {
                splashScreen.hintText = "V" + this.getVarValue("sys-version", true);
            }
        }
    }

    /**
     * Drops references and stops the worker thread. After this the instance field is null, so
     * create would build a fresh browser.
     */
    public final void destroy() {
        parser = null;
        currentPage = null;
        stockTable = null;
        instance = null;
        splashScreen = null;

        if (loader != null) {
            loader.shutdown();
            loader = null;
        }

        pendingQueue = null;
    }

    /**
     * Returns the current host entry split on ':'. resolveUrl uses section 0 as host, 1 as port
     * and 4 as path prefix, and loadStartPage shows section 3. With no sys-curhost, it tries the
     * three operator lists in order and takes a random element of the first one that splits. The
     * pick is stored as sys-last-choice, which setVar also copies into sys-curhost.
     */
    private String[] selectHost() {
        // 没选择过IP时，从各运营商的IP列表中随机选一个
        String ip = this.getVarValue("sys-curhost", true);

        if (ip == null || ip.length() <= 0) {
            String[] ips = null;

            // 尝试移动
            if ((ips = StringUtil.split(",", this.getVarValue("sys-cm-iplist", true))) != null) {
                // Once a host has been picked from one list, the later lists are skipped because
                // ip is no longer null.
                ip = ips[StringUtil.randomInt(0, ips.length - 1)];
            }

            // 尝试电信
            if (ip == null && (ips = StringUtil.split(",", this.getVarValue("sys-ct-iplist", true))) != null) {
                ip = ips[StringUtil.randomInt(0, ips.length - 1)];
            }

            // 尝试联通
            if (ip == null && (ips = StringUtil.split(",", this.getVarValue("sys-uni-iplist", true))) != null) {
                ip = ips[StringUtil.randomInt(0, ips.length - 1)];
            }

            if (ip != null) {
                this.setVar("sys-last-choice", ip, true);
            }
        }

        String[] ret = null;

        if ((ret = StringUtil.split(":", ip)) != null) {
            return ret;
        }

        return null;
    }

    public final void loadStartPage() {
        startupPending = true;

        String initPath = this.getVarValue("sys-initpath", true);

        if (initPath != null && !initPath.equals("")) {
            String[] connectParams = selectHost();

            if (splashScreen != null) {
                if (this.getVarValue("sys-connecttype", true).equals("net")) {
                    // Section 3 of the host entry is shown in the splash status next to the
                    // connection type.
                    if (connectParams[3] != null && connectParams[3].length() > 0) {
                        splashScreen.statusText = "net尝试(" + connectParams[3] + ")...";
                    } else {
                        splashScreen.statusText = "net尝试...";
                    }
                } else if (this.getVarValue("sys-connecttype", true).equals("wap")) {
                    if (connectParams[3] != null && connectParams[3].length() > 0) {
                        splashScreen.statusText = "wap尝试(" + connectParams[3] + ")...";
                    } else {
                        splashScreen.statusText = "wap尝试...";
                    }
                }
            }

            navigate(initPath);
        } else {
            navigate(this.getVarValue("sys-index", true));
        }
    }

    /**
     * Reads skin.ini and collects the key=value lines of the section whose header text before '{'
     * equals sys-skin. It stops at the first later line containing '}'. For example, a line
     * "skin-1 {" followed by "bg=1" and "}" yields skinVars {bg=1} when sys-skin is "skin-1".
     * skinVars stays null when the file cannot be read, and expandVars then substitutes "" for
     * every name.
     */
    private void loadSkin() {
        String url = "file://skin.ini";
        byte[] skinData = null;

        try {
            skinData = readResource(url);
        } catch (Exception e) {
        }

        if (skinData == null) {
            return;
        }

        skinVars = new java.util.Hashtable();

        if (skinData != null && skinData.length > 0) {
            try {
                // The url variable is reused to hold the decoded file text.
                url = new String(skinData, "UTF-8");
            } catch (Exception e) {
            }
        }

        String[] lineData;

        if ((lineData = StringUtil.split("\n", url)) == null) {
            return;
        }

        // fromRms=false still returns the stored value: getStoredVar assigns ret before it tests
        // trusted, and the flag only controls the traffic-counter adjustment.
        String skin = getVarValue("sys-skin", false);
        boolean skinFound = false;

        for (int i = 0; i < lineData.length; i++) {
            // 跳过空行
            if (lineData[i] == null || lineData[i].trim().length() <= 0) {
                continue;
            }

            // 寻找与当前配置相同的段
            if (lineData[i].indexOf('{') != -1) {
                String skinName = lineData[i].substring(0, lineData[i].indexOf('{')).trim();

                // Only the matching header sets skinFound. Lines of earlier sections are skipped
                // because skinFound is still false.
                if (skinName.equals(skin)) {
                    skinFound = true;
                }

                continue;
            } else if (skinFound) {
                if (lineData[i].indexOf('}') != -1) {
                    break;
                }

                // Splits at the first '=', so "a=b=c" gives key "a" and value "b=c".
                String key = lineData[i].substring(0, lineData[i].indexOf("=")).trim();
                String val = lineData[i].substring(lineData[i].indexOf("=") + 1).trim();

                skinVars.put(key, val);
            }
        }
    }

    /**
     * Reads config.j2me as "key: value" lines split at the first ':'. For example, "sys-cm-iplist:
     * h:80:a:Main:/p" gives key "sys-cm-iplist" with the value "h:80:a:Main:/p" intact. It returns
     * a flat array twice the line count, holding the key at 2i and the value at 2i+1.
     */
    private String[] loadConfig() {
        String url = "file://config.j2me";
        byte[] confData = null;

        // readResource runs before any variables are restored, so cli-buffersize is unknown here
        // and the 10000-byte read limit applies.
        try {
            confData = readResource(url);
        } catch (Exception e) {
        }

        if (confData != null && confData.length > 0) {
            try {
                url = new String(confData, "UTF-8");
            } catch (Exception e) {
            }
        }

        String[] initData;
        String[] lineData;

        if ((lineData = StringUtil.split("\n", url)) == null) {
            return null;
        }

        initData = new String[lineData.length << 1];

        for (int i = 0; i < lineData.length; i++) {
            if (lineData[i] == null || lineData[i].trim().length() <= 0) {
                continue;
            }

            String key = lineData[i].substring(0, lineData[i].indexOf(":")).trim();
            String val = lineData[i].substring(lineData[i].indexOf(":") + 1).trim();
            lineData[i] = null;

            initData[i << 1] = key;
            initData[(i << 1) + 1] = val;

            // 一个比较特殊的参数，需要特别处理
            if (key.equals("cli-rmsfilename")) {
                rmsFileNamePrefix = val.trim();
            }
        }

        return initData;
    }

    /**
     * Fills each setting only when it is missing, so stored or config values are kept. IMEI and
     * IMSI are looked up under several system property names in turn. A missing or non-numeric
     * result is replaced by a fixed placeholder, and any exception is swallowed so the later
     * defaults still get set.
     */
    private void initDefaults() {
        try {
            if (this.getVarValue("var-imei", true) == null) {
                String imei;

                if ((imei = System.getProperty("imei")) == null) {
                    imei = System.getProperty("IMEI");
                }

                if (imei == null) {
                    imei = System.getProperty("phone.imei");
                }

                if (imei == null) {
                    imei = System.getProperty("com.nokia.mid.imei");
                }

                if (imei == null) {
                    imei = System.getProperty("microedition.imei");
                }

                if (imei == null) {
                    imei = "0000";
                } else if (!StringUtil.isNumeric(imei)) {
                    imei = "0000";
                }

                setVar("var-imei", imei, true);
            }
        } catch (Exception e) {
        }

        try {
            if (this.getVarValue("var-imsi", true) == null) {
                String imsi;

                if ((imsi = System.getProperty("imsi")) == null) {
                    imsi = System.getProperty("IMSI");
                }

                if (imsi == null) {
                    imsi = System.getProperty("phone.imsi");
                }

                if (imsi == null) {
                    imsi = System.getProperty("microedition.imsi");
                }

                if (imsi == null) {
                    imsi = "1111";
                } else if (!StringUtil.isNumeric(imsi)) {
                    imsi = "1111";
                }

                setVar("var-imsi", imsi, true);
            }
        } catch (Exception e) {
        }

        if (this.getVarValue("cli-buffersize", true) == null) {
            setVar("cli-buffersize", "30000", true);
        }

        if (this.getVarValue("sys-index", true) == null) {
            setVar("sys-index", "file://index.hsml", true);
        }

        // The session counters restart here. The stored totals are only created, never
        // overwritten, by this method.
        sentBytes = 0;

        if (this.getVarValue("sys-sentcounth", true) == null) {
            setVar("sys-sentcounth", "0", true);
        }

        receivedBytes = 0;

        if (this.getVarValue("sys-recvcounth", true) == null) {
            setVar("sys-recvcounth", "0", true);
        }

        if (this.getVarValue("sys-connecttype", true) == null) {
            setVar("sys-connecttype", "net", true);
        }

        if (this.getVarValue("cli-rmsfilename", true) == null) {
            setVar("cli-rmsfilename", "defrms", true);
        }
        if (this.getVarValue("sys-client", true) == null) {
            setVar("sys-client", "k128", true);
        }
        if (this.getVarValue("sys-encrypt-sn", true) == null) {
            setVar("sys-encrypt-sn", "20081229", true);
        }
        if (this.getVarValue("sys-flux-rsttime", true) == null) {
            setVar("sys-flux-rsttime", "0", true); // 表示从未执行过复位
        }

        if (this.getVarValue("sys-skin", true) == null) {
            setVar("sys-skin", "skin-1", true);
        }

        if (this.getVarValue("sys-execcount", true) == null) {
            setVar("sys-execcount", "0", true);
        }

        // Eight-digit random key created once and kept across runs; init copies it into randomKey
        // for encrypt.
        if (this.getVarValue("var-random", true) == null) {
            setVar("var-random", (new StringBuffer()).append("").append(StringUtil.randomInt(10000000, 99999999)).toString(), true);
        }
    }

    /**
     * Applies one config pair as a trusted variable. sys-connecttype is normalised, so any value
     * containing "wap" in any case, such as "CMWAP", becomes "wap" and anything else becomes
     * "net". Code lists are re-parsed at once so the group maps match the new value.
     */
    private void applyConfig(String key, String val) {
        if (key == null || val == null) {
            return;
        }

        if (key.equals("sys-connecttype")) {
            if (val.toLowerCase().indexOf("wap") >= 0) {
                setVar("sys-connecttype", "wap", true);
            } else {
                setVar("sys-connecttype", "net", true);
            }
        } else if (key.equals("sys-stockcode")) {
            setVar("sys-stockcode", val, true);
            loadStockFunds();
        } else if (key.equals("sys-fundcode")) {
            setVar("sys-fundcode", val, true);
            loadStockFunds();
        } else {
            setVar(key, val, true);
        }
    }

    /**
     * For an ItemWithValue, its target script is run with the item's key replaced by its
     * url-encoded value, and on_change is not consulted. Other items run their on_change script,
     * if any.
     */
    public final void onItemChange(FormItem item) {
        if (item instanceof ItemWithValue) {
            ItemWithValue iwv = (ItemWithValue)item;

            if (iwv.target != null) {
                substituteArgs(iwv.target, iwv.getKey(), iwv.getValue());
            }

            return;
        }

        String script = null;

        if ((script = (String)item.getProperty("on_change")) != null) {
            runScript(script);
        }
    }

    /**
     * Dispatches a page event by its type code: 1 runs the selected script, 2 click, 3 focus, 4
     * focus loss, 5 and 6 the screen's load and unload scripts, 7 stop loading, 8 and 9 paging, 10
     * table cell, 23 tab change. Type 0 and unknown codes do nothing.
     */
    public final void handleAction(Event action) {
        if (action == null || action.source == null) {
            return;
        }

        if (action.type != 0) {
            if (action.type == 1) {
                // 选择事件
                if (action.source instanceof ArrayHolder) {
                    ArrayHolder selectItem = (ArrayHolder)action.source;

                    // The index is only checked against the upper bound before the chosen entry's
                    // script is run.
                    if (selectItem.items != null && selectItem.index < selectItem.items.length) {
                        runScript(selectItem.items[selectItem.index]);
                    }
                }
            } else if (action.type == 2) {
                // 点击事件
                runScript(((FormItem)action.source).getProperty("on_click"));

                // The click script has already run at this point. State 1 additionally follows the
                // item's link, so one click can do both.
                if (action.state == 1) {
                    navigate((String)(((FormItem)action.source).getProperty("link")));
                }
            } else if (action.type == 3) {
                // 获得焦点
                Object scripts = ((FormItem)action.source).getProperty("on_focus");

                // Editable items get their key replaced by their current value in navigation
                // scripts before running, through substituteArgs; other items run the script as
                // written.
                if (action.source instanceof Editable) {
                    Editable editItem = (Editable)action.source;

                    try {
                        substituteArgs(scripts, editItem.getKey(), editItem.getValue());
                    } catch (Exception e) {
                    }
                } else {
                    runScript(scripts);
                }
            } else if (action.type == 4) {
                // 失去焦点
                Object scripts = ((FormItem)action.source).getProperty("on_lose_focus");

                if (action.source instanceof Editable) {
                    Editable editItem = (Editable)action.source;

                    try {
                        substituteArgs(scripts, editItem.getKey(), editItem.getValue());
                    } catch (Exception e) {
                    }
                } else if (action.source instanceof FormItem) {
                    runScript(scripts);
                }
            } else if (action.type == 5) {
                if (action.source instanceof BaseCanvas) {
                    runScript(((BaseCanvas)action.source).onLoadScript);
                }
            } else if (action.type == 6) {
                if (action.source instanceof BaseCanvas) {
                    runScript(((BaseCanvas)action.source).onUnloadScript);
                }
            } else if (action.type == 7) {
                // 停止加载
                if (currentPage != null && currentPage.screen != null) {
                    ((Displayable)currentPage.screen).removeCommand(cancelCommand);
                }

                // Emptying the queue drops the bookkeeping for all outstanding requests. The
                // cancel command is removed from the current screen just before this.
                if (this.pendingQueue != null) {
                    this.pendingQueue.clear();
                }
            } else if (action.type == 8) {
                if (action.source instanceof TableItem) {
                    runScript(((FormItem)action.source).getProperty("up_page"));
                }
            } else if (action.type == 9) {
                runScript(((FormItem)action.source).getProperty("down_page"));
            } else if (action.type == 10) {
                if (action.source instanceof TableItem) {
                    TableItem ti = (TableItem)action.source;
                    int column = ti.getSelectedColumn();
                    int row = ti.getSelectedRow();

                    Object cellAction = null;

                    // Cell scripts are stored under "table<row>,<column>" and row-wide scripts
                    // under "table<row>,-1". For row 2, column 1, "table2,1" runs first and then
                    // "table2,-1".
                    if ((cellAction = ti.getValue((Object)("table" + row + "," + column))) != null) {
                        runScript(cellAction);
                    }

                    Object rowAction = null;

                    if ((rowAction = ti.getValue((Object)("table" + row + ",-1"))) != null) {
                        runScript(rowAction);
                    }
                }
            } else if (action.type == 23) {
                int index;

                // Runs the action bound to the newly active tab. A negative index or a missing
                // action array does nothing.
                if (action.source instanceof TabbedPanel && (index = ((TabbedPanel)action.source).getActiveIndex()) >= 0
                        && ((TabbedPanel)action.source).pageActions != null) {
                    runScript(((TabbedPanel)action.source).pageActions[index]);
                }
            }
        }
    }

    /**
     * Every script-driven navigation uses mode "new", which puts the page into history, and
     * backable true, which shows the cancel command while loading.
     */
    private void navigate(String url) {
        loadUrl(url, null, "new");
    }

    /**
     * Delegates to loadPage with backable true and no record-store bytes.
     */
    private void loadUrl(String url, byte[] data, String mode) {
        loadPage(url, null, true, mode);
    }

    public final void loadPage(String url, byte[] localRms, boolean backable, String mode) {
        if (url == null || url.trim().length() <= 0) {
            return;
        }

        if (currentPage != null) {
            currentPage.refreshing = false;
        }

        // 转义%后转为绝对地址
        url = resolveUrl(expandVars(url));

        // 加载期间显示取消命令
        if (backable) {
            if (currentPage != null && currentPage.screen != null) {
                // The transition and the cancel command stay on the current screen until a new
                // page is displayed or the user cancels.
                currentPage.screen.startTransition(this);
                ((Displayable)currentPage.screen).addCommand(cancelCommand);
            }
        }

        // 如果是文件协议, 直接读取
        if (url.startsWith("file://")) {
            try {
                PageParser parser = new PageParser();
                Page page;

                if ((page = buildPage(parser, StringUtil.openStream(url), url, null)) != null) {
                    if (parser.pageBase != null) {
                        page.pageBase = parser.pageBase;
                    } else if (proxyHostParts != null && proxyHostParts.length > 0) {
                        page.pageBase = proxyHostParts[0] + ":" + proxyHostParts[1] + ":" + proxyHostParts[2] + ":" + proxyHostParts[3] + ":" + proxyHostParts[4] + ":" + proxyHostParts[5];

                        proxyHostParts = null; // 以免延续到下一次file操作
                    } else if (currentPage != null && currentPage.pageBase != null && currentPage.pageBase.length() > 0) {
                        page.pageBase = currentPage.pageBase;
                    } else {
                        page.pageBase = this.getVarValue("sys-curhost", true);
                    }
                }

                // 页面只含<script>时page为null
                if (page != null) {
                    // Mode "new" pushes the page onto history; any other mode replaces the top
                    // entry.
                    showPage(page, mode.equals("new"));
                }

                // release is skipped when parsing throws, because the catch returns at once.
                parser.release();
            } catch (Exception e) {
                return;
            }
        } else if (url.startsWith("http://")) {
            handleUrl(url, localRms, backable, mode);
        // hsml://地址由冒号分隔的6段组成：第0段为主机，第1段为端口，第5段为路径
        } else if (url.startsWith("hsml://")) {
            String[] sectionData;

            if ((sectionData = StringUtil.split(":", url.substring(7))) == null || sectionData.length != 6) {
                return;
            }

            proxyHostParts = sectionData;

            handleUrl("http://" + sectionData[0] + ":" + sectionData[1] + sectionData[5], localRms, backable, mode);
        }
    }

    private byte[] readResource(String url) {
        if (url == null || url.trim().length() <= 0) {
            return null;
        }

        byte[] readData = null;

        // 转义%
        url = resolveUrl(expandVars(url));

        if (url.startsWith("file://")) {
            if (this.getVarValue("cli-buffersize", true) == null) {
                readData = StringUtil.readStream(StringUtil.openStream(url), 10000);
            } else {
                readData = StringUtil.readStream(StringUtil.openStream(url), Integer.parseInt(this.getVarValue("cli-buffersize", true)));
            }
        }

        return readData;
    }

    private void handleUrl(String url, byte[] localRms, boolean backable, String mode) {
        // 支持弹出确认窗的功能
        if (url.indexOf("#") > 0) {
            String leftUrl = null;
            String paramsUrl = null;

            // When the address has a query, any '?' or '&' parameters after the directive are
            // re-attached to the part before '#'.
            if (url.indexOf("?") > 0) {
                leftUrl = url.substring(0, url.indexOf("#"));

                paramsUrl = url.substring(url.indexOf("#"));

                if (paramsUrl.indexOf("?") > 0) {
                    paramsUrl = paramsUrl.substring(paramsUrl.indexOf("?"));
                } else if (paramsUrl.indexOf("&") > 0) {
                    paramsUrl = paramsUrl.substring(paramsUrl.indexOf("&"));
                } else {
                    paramsUrl = "";
                }

                leftUrl += paramsUrl;
            } else {
                leftUrl = url.substring(0, url.indexOf("#"));
            }

            String key = "";

            // The message runs from "confirm=" up to the next '?' or '&'.
            if (url.indexOf("confirm", url.indexOf("#")) > 0) {
                key = url.substring(url.indexOf("confirm=") + 8);

                if (key.indexOf("?") > 0) {
                    key = key.substring(0, key.indexOf("?"));
                } else if (key.indexOf("&") > 0) {
                    key = key.substring(0, key.indexOf("&"));
                }

                AlertDialog alert = new ConfirmDialog(this, "确认提示", key, null, leftUrl, localRms, backable, mode, url);
                alert.addCommand(new Command("确定", Command.OK, 1));
                alert.addCommand(new Command("返回", Command.BACK, 1));

                AlertDialog.show(Parser.display, alert, currentPage.screen);
            } else if (url.indexOf("system", url.indexOf("#")) > 0) {
                String params;

                params = url.substring(url.indexOf("system."));

                if (params.indexOf("?") > 0) {
                    params = params.substring(0, params.indexOf("?"));
                } else if (params.indexOf("&") > 0) {
                    params = params.substring(0, params.indexOf("&"));
                }

                String[] split = StringUtil.split(";", params);
                String strParams = leftUrl;

                for (int i = 0; i < split.length; i++) {
                    if (split[i] != null && split[i].indexOf("system.") >= 0) {
                        key = split[i].substring(7);

                        // 用参数值替换URL中的参数名
                        strParams = StringUtil.replace(strParams, key, StringUtil.urlEncode(this.getVarValue(key, true), "UTF-8"));
                    }
                }

                loadHsml(strParams, localRms, backable, mode, url);
            }
        } else {
            loadHsml(url, localRms, backable, mode, url);
        }
    }

    private void loadHsml(String url, byte[] localRms, boolean backable, String mode, String oldUrl) {
        UrlParts urlParts = new UrlParts(url);
        String mgRoute = (String) cookieJar.get((new StringBuffer()).append(urlParts.host).append(":").append(urlParts.port).toString());
        String newUrl = url;
        if (mgRoute != null) {
            String query = null;
            if (url.indexOf("?") < 0) {
                newUrl = url;
            } else {
                query = newUrl.substring(newUrl.indexOf("?"));
                newUrl = url.substring(0, url.indexOf("?"));
            }

            if (newUrl.indexOf("=") < 0) {
                newUrl = (new StringBuffer()).append(newUrl).append(";").append(mgRoute).toString();
            }
            if (query != null) {
                newUrl += query;
            }
        }
        if (currentPage != null && currentPage.params != null && currentPage.params.size() > 0) {
            Enumeration paramKeys = currentPage.params.keys();
            while (paramKeys.hasMoreElements()) {
                String key;
                String value;
                key = (String) paramKeys.nextElement();
                value = (String) currentPage.params.get(key);
                newUrl = StringUtil.replace(newUrl, key, StringUtil.urlEncode(value, "UTF-8"));
            }
        }

        //取消刷新状态
        if (currentPage != null) {
            currentPage.refreshing = false;
        }
        // A trailing '?' left when every query parameter was empty is trimmed before sending.
        if (newUrl.endsWith("?")) {
            newUrl = newUrl.substring(0, newUrl.length() - 1);
        }
        sendRequest(mode, newUrl, localRms, backable, new RequestCallback(this), oldUrl);
    }

    /**
     * Builds an HttpRequest with fixed headers and a per-request lock object. It queues and
     * submits the request only for the modes "new", "update", "refresh" and "file". For "net" no
     * proxy is set. For "wap" one of two gateway addresses is used, chosen by whether sys-curhost
     * appears in sys-ct-iplist. A null mode builds the request without sending it.
     */
    public final void sendRequest(String type, String url, byte[] body, boolean backable, ResponseCallback callback, String refer) {
        Object lock = new Object();
        Hashtable headers = new Hashtable();

        headers.put("Connection", "keep-alive");
        headers.put("Accept", "*/*");
        headers.put("X-hs-type", "2");
        headers.put("Accept-Charset", "*");

        // net方式不用代理，wap方式按所选站点使用对应网关
        String server = null;

        if (this.getVarValue("sys-connecttype", true).equals("net")) {
            server = null;
        } else if (this.getVarValue("sys-connecttype", true).equals("wap")) {
            String ctIpList = this.getVarValue("sys-ct-iplist", true);
            String curHost = this.getVarValue("sys-curhost", true);

            if (ctIpList != null && ctIpList.indexOf(curHost) >= 0) {
                server = "http://10.0.0.200:80";
            } else {
                server = "http://10.0.0.172:80";
            }
        }

        HttpRequest request = new HttpRequest(new UrlParts(url), headers, body, server, callback, lock, refer);

        if (type != null) {
            if (type.equals("new")) {
                int len = pendingQueue.getSize();

                // Removing an entry shifts the later ones down, so len and i are stepped back to
                // examine the same slot again.
                for (int i = 0; i < len; i++) {
                    QueueEntry entry = (QueueEntry)pendingQueue.get(i);

                    // 新请求取消排队中的刷新请求
                    if (entry.type.equals("refresh")) {
                        pendingQueue.removeAt(i);
                        loader.remove(entry.request);

                        len--;
                        i--;
                    }
                }

                pendingQueue.add(new QueueEntry(this, type, request, backable));
                loader.submit(request);
            } else {
                if (type.equals("update") || type.equals("refresh") || type.equals("file")) {
                    pendingQueue.add(new QueueEntry(this, type, request, backable));
                    loader.submit(request);
                } else {
                    // 不是这几种类型，不计发送字节数
                    return;
                }
            }

            // Only the url length and the body length are counted, not the headers. For example,
            // 100 bytes so far plus a 40-character url and a 20-byte body gives 160.
            int sentSize = 0;
            sentSize += sentBytes;
            sentSize += url.length();

            if (body != null) {
                sentSize += body.length;
            }

            sentBytes = sentSize;
        }
    }

    private String expandVars(String url) {
        if (url == null) {
            return null;
        }

        if (url.indexOf('%') == -1) {
            return url;
        }

        String query = "";
        String path = url;

        if (url.indexOf('?') != -1) {
            query = url.substring(url.indexOf('?'));
            path = url.substring(0, url.indexOf('?'));
        }

        boolean endsWithPercent = false;

        if (path.lastIndexOf('%') == path.length() - 1) {
            endsWithPercent = true;
        }

        String[] parts = StringUtil.split("%", path);

        if ((endsWithPercent && parts.length % 2 == 0) || (!endsWithPercent && parts.length % 2 != 0)) {
            String buf = "";

            for (int i = 0; i < parts.length; i++) {
                if (i % 2 != 0) {
                    // 夹在两%之间的是皮肤参数名，找不到时替换为空串
                    String val = "";

                    if (skinVars == null) {
                        val = "";
                    } else {
                        if ((val = (String)skinVars.get(parts[i])) == null) {
                            val = "";
                        }
                    }

                    buf += val;
                } else {
                    buf += parts[i];
                }
            }

            return buf + query;
        }

        return url;
    }

    private String resolveUrl(String url) { // 返回一个绝对URL，但不一定是个合法URL
        if (url == null) {
            return null;
        }

        String[] connectParams = null;

        if (currentPage != null && currentPage.pageBase != null) {
            connectParams = StringUtil.split(":", currentPage.pageBase);
        } else {
            connectParams = selectHost();
        }

        if (url.startsWith("/")) {
            url = "http://" + connectParams[0] + ":" + connectParams[1] + url;
        } else if (url.startsWith("./")) {
            // "./x" keeps the current page URL up to its last '/' and appends "/x".
            url = new StringBuffer(currentPage.url.substring(0, currentPage.url.lastIndexOf('/'))).append(url.substring(1)).toString();
        } else if (url.startsWith("../")) {
            String origUrl = currentPage.url;
            int x = StringUtil.indexOfChar(origUrl, '/', StringUtil.indexOf(url, "../") + 1);

            url = new StringBuffer(origUrl.substring(0, x)).append(url.substring(url.lastIndexOf('/'))).toString();
        } else if (url.indexOf(':') < 0) {
            // 没有协议的相对地址，加上当前页面目录或站点根目录
            if (currentPage == null || currentPage.url == null || currentPage.url.startsWith("file://")) {
                url = "http://" + connectParams[0] + ":" + connectParams[1] + connectParams[4] + "/" + url;
            } else if (currentPage.url.startsWith("http://")) {
                UrlParts pageUrl = new UrlParts(currentPage.url);

                if (pageUrl.host.equals(connectParams[0])) {
                    if (currentPage.url.indexOf('?') > 0) {
                        // 有?: 取到?之前最后一个/
                        url = currentPage.url.substring(0, currentPage.url.lastIndexOf('/', currentPage.url.indexOf('?')) + 1) + url;
                    } else {
                        // 没?: 取到最后一个/
                        url = currentPage.url.substring(0, currentPage.url.lastIndexOf('/') + 1) + url;
                    }
                } else {
                    url = "http://" + connectParams[0] + ":" + connectParams[1] + connectParams[4] + "/" + url;
                }
            }
        }

        return url;
    }

    /**
     * Records the cookie under the host and port of pendingUrl, the address buildPage last parsed,
     * and overwrites any earlier value for that key. A null pendingUrl or header is ignored.
     */
    public final void storeCookie(String setCookie) {
        if (pendingUrl == null || setCookie == null) {
            return;
        }

        if (cookieJar == null) {
            cookieJar = new java.util.Hashtable();
        }

        // 按主机和端口记录
        UrlParts urlParts = new UrlParts(pendingUrl);
        cookieJar.put((new StringBuffer()).append(urlParts.host).append(":").append(urlParts.port).toString(), setCookie);
    }

    /**
     * Parses the stream into a Page with a buffer of cli-buffersize bytes, or 31200 when unset. It
     * returns null when the markup carries a load script, after running it. It returns a populated
     * page on success. Otherwise it returns a placeholder with an empty info panel that is kept
     * out of history but still carries the parser's redirectUrl. Parse exceptions are swallowed,
     * and the outcome is read from the parser's fields.
     */
    private Page buildPage(PageParser parser, InputStream ins, String url, byte[] localRms) {
        try {
            // 页面数据缓存大小
            int bufferSize = 31200;
            String size;

            if ((size = this.getVarValue("cli-buffersize", true)) != null) {
                bufferSize = Integer.parseInt(size);
            }

            // Set before parsing so that storeCookie, which reads pendingUrl, files cookies under
            // this page's host and port.
            pendingUrl = url;

            parser.parse(ins, this, bufferSize, localRms);

            if (ins != null) {
                ins.close();
            }
        } catch (Exception e) {
        }

        // 执行<script>脚本
        if (parser != null && parser.onLoadScript != null && parser.onLoadScript.trim().length() > 0) {
            runScript(parser.onLoadScript);

            return null;
        }

        if (parser != null && parser.errorMessage == null && parser.page != null) {
            Page page = new Page(this);

            // A redirect flag from the markup replaces the requested address, resolved against the
            // current page.
            if (parser.redirectFlag != null && parser.redirectFlag.trim().length() > 0) {
                page.url = resolveUrl(parser.redirectFlag);
            } else {
                page.url = url;
            }

            page.cacheId = parser.cacheId;
            page.screen = parser.page;
            page.formList = parser.formList;
            page.cacheFlag = parser.cacheFlag;
            page.params = parser.params;
            page.fileSegment = parser.fileSegment;
            page.klineSegment = parser.klineSegment;
            page.singleUse = false;
            page.redirectUrl = parser.redirectUrl;
            page.keyCodes = parser.keyCodes;
            page.keyActions = parser.keyActions;

            return page;
        }

        Page page = new Page(this);

        page.url = null;
        page.screen = new Panel("信息提示");

        page.formList = null;
        page.cacheFlag = "false"; // 不会在浏览记录中
        page.params = null;
        page.fileSegment = false;
        page.klineSegment = false;
        page.singleUse = false;

        if (parser != null) {
            page.redirectUrl = parser.redirectUrl;
        }

        page.keyCodes = null;
        page.keyActions = null;

        return page;
    }

    /**
     * The back command pops the history top when it is the current page and shows the entry below.
     * Pages flagged "update" are re-requested instead of being shown from memory. Exit goes
     * through a confirm script so the user can decline. Switch moves to the next tab. Cancel stops
     * the loading transition.
     */
    public final void commandAction(Command command, Displayable screen) {
        if (command.equals(backCommand)) {
            currentPage.refreshing = false; // 准备改变页面，立即关闭刷新

            // The page is never changed with an empty history; refreshing was already switched off
            // just above.
            if (pageHistory == null || pageHistory.getSize() <= 0 || pageHistory.getSize() == 0) {
                return;
            }

            Page last = (Page)pageHistory.getLast();

            // 最后一条就是当前页时，返回再上一页
            if (last.equals(currentPage) && pageHistory.getSize() > 1) {
                pageHistory.removeAt(pageHistory.getSize() - 1);

                last = (Page)pageHistory.getLast();
            }

            if (last != null) {
                if (last.cacheFlag.equals("update")) {
                    loadUrl(last.url, null, "update");
                } else {
                    displayPage(last);
                }
            }
        } else if (command.equals(exitCommand)) {
            runScript("confirm(是否退出应用程序？, exitapp(), )");
        } else if (command == switchCommand) {
            if (currentPage.screen instanceof TabbedPanel) {
                ((TabbedPanel)currentPage.screen).nextPage();
            }
        } else if (command == cancelCommand) {
            if (currentPage != null && currentPage.screen != null) {
                currentPage.screen.stopTransition();
            }
        }
    }

    /**
     * Adds this session's traffic to the stored totals, stops the worker, writes every variable to
     * the record store and quits. Reading with fromRms=false returns the raw stored byte count,
     * not the KB figure getStoredVar reports for trusted reads. For example, a stored "2048" plus
     * 1000 sent bytes is saved as "3048".
     */
    public final void exit() {
        // 累计流量信息
        int sentTotal = 0;
        int receivedTotal = 0;
        String count = this.getVarValue("sys-sentcounth", false);

        if (count != null && StringUtil.isNumeric(count)) {
            sentTotal += Integer.parseInt(count);
        }

        sentTotal += sentBytes;
        setVar("sys-sentcounth", (new StringBuffer()).append("").append(sentTotal).toString(), true);

        count = this.getVarValue("sys-recvcounth", false);

        if (count != null && StringUtil.isNumeric(count)) {
            receivedTotal += Integer.parseInt(count);
        }

        receivedTotal += receivedBytes;
        setVar("sys-recvcounth", (new StringBuffer()).append("").append(receivedTotal).toString(), true);

        if (loader != null) {
            loader.shutdown();
            loader = null;
        }

        saveVars();

        parser.quit();
    }

    /**
     * Puts a page into history and displays it. A page with no items and no redirect is ignored.
     * With addToHistory, an earlier page of the same kind is removed first: file segment, kline
     * segment, single-use or the same cacheId. The page is then appended when its cacheFlag is
     * "true" or "update". Otherwise it replaces the top entry, so refreshes keep the history
     * depth. The screen then gets back when there is an entry to return to, exit otherwise, and
     * switch for multi-tab panels.
     */
    private void showPage(Page page, boolean addToHistory) {
        if (page == null) {
            return;
        }

        if ((page.screen == null || page.screen.root.getChildCount() <= 0) && (page.redirectUrl == null || page.redirectUrl.length() <= 0)) {
            return;
        }

        // The trim runs before the new entry is added and removes index 1, so the first entry
        // survives as home.
        if (pageHistory.getSize() > 6) {
            pageHistory.removeAt(1);
        }

        // 删除历史中同类的第一个页面
        if (addToHistory) {
            if (page.fileSegment) {
                for (int i = 0; i < pageHistory.getSize(); i++) {
                    Page h = (Page)pageHistory.get(i);

                    if (h.fileSegment) {
                        pageHistory.removeAt(i);

                        break;
                    }
                }
            }

            if (page.klineSegment) {
                for (int i = 0; i < pageHistory.getSize(); i++) {
                    Page h = (Page)pageHistory.get(i);

                    if (h.klineSegment) {
                        pageHistory.removeAt(i);

                        break;
                    }
                }
            }

            if (page.singleUse) {
                for (int i = 0; i < pageHistory.getSize(); i++) {
                    Page h = (Page)pageHistory.get(i);

                    if (h.singleUse) {
                        pageHistory.removeAt(i);

                        break;
                    }
                }
            }

            if (page.cacheId != null) {
                for (int i = 0; i < pageHistory.getSize(); i++) {
                    Page h = (Page)pageHistory.get(i);

                    if (h.cacheId != null && h.cacheId.equals(page.cacheId)) {
                        pageHistory.removeAt(i);

                        break;
                    }
                }
            }

            // 加入历史(在displayPage之前)
            if (page.cacheFlag.equals("true") || page.cacheFlag.equals("update")) {
                pageHistory.add(page);
            } else if (page.cacheFlag.equals("false")) {
                ;
            }
        } else {
            if (page.cacheId != null) {
                // The last slot is excluded because the top entry is about to be replaced by this
                // page anyway.
                for (int i = 0; i < pageHistory.getSize() - 1; i++) {
                    Page h = (Page)pageHistory.get(i);

                    if (h.cacheId != null && h.cacheId.equals(page.cacheId)) {
                        pageHistory.removeAt(i);

                        break;
                    }
                }
            }

            if (page.cacheFlag.equals("true") || page.cacheFlag.equals("update")) {
                if (pageHistory.getSize() > 0) {
                    pageHistory.set(pageHistory.getSize() - 1, page);
                } else {
                    pageHistory.add(page);
                }
            }
        }

        // 有可返回的页面时加返回命令，否则加退出命令
        if (pageHistory.getSize() > 1) {
            ((Displayable)page.screen).addCommand(backCommand);
        } else if (pageHistory.getSize() == 1 && !pageHistory.get(0).equals(page)) {
            ((Displayable)page.screen).addCommand(backCommand);
        } else {
            ((Displayable)page.screen).addCommand(exitCommand);
        }

        if (page.screen instanceof TabbedPanel && ((TabbedPanel)page.screen).getPageCount() > 1) {
            ((Displayable)page.screen).addCommand(switchCommand);
        }

        // If showing fails, the page is taken back out of history so back never lands on it.
        try {
            displayPage(page);
        } catch (Exception e) {
            // 本页面不加入历史
            pageHistory.remove(page);
        }

        // Only the first page shown after loadStartPage closes the splash. startupPending is
        // cleared so later pages skip this.
        if (splashScreen != null && startupPending) {
            startupPending = false;

            splashScreen.stop();
            splashScreen.dispose();
            splashScreen = null;

            this.showCurrent();
        }
    }

    /**
     * Shows the entry interval steps below the top, then pops the entries above it; an interval
     * larger than the history is clamped to its bottom. For example, with 5 entries and interval
     * 2, index 2 is shown and indexes 4 and 3 are removed, leaving it on top.
     */
    private void goBack(int interval) {
        if (interval >= pageHistory.getSize()) {
            interval = pageHistory.getSize() - 1;
        }

        Page page = (Page)pageHistory.get(pageHistory.getSize() - 1 - interval);

        displayPage(page);

        for (int i = 0; i < interval; i++) {
            pageHistory.removeAt(pageHistory.getSize() - 1);
        }
    }

    /**
     * Makes the page current. The old page's transition and refresh are stopped first, and a page
     * carrying redirectUrl triggers a new navigation instead. Only BaseCanvas screens are put on
     * the display, and they then fire their load script as a type 5 event.
     */
    private void displayPage(Page page) {
        if (this.currentPage != null && this.currentPage.screen != null) {
            this.currentPage.screen.stopTransition();
            this.currentPage.refreshing = false; // 改变页面，则关闭刷新
        }

        if (page == null) {
            return;
        }

        if (page.redirectUrl != null && page.redirectUrl.length() > 0) {
            navigate(page.redirectUrl);

            return;
        }

        if (page.screen != null) {
            this.currentPage = page;

            if (page.screen instanceof BaseCanvas) {
                Parser.display.setCurrent(page.screen);

                // 触发onLoadScript事件
                if (page.screen.onLoadScript != null) {
                    handleAction(new Event(page.screen.eventState, (byte) 5, page.screen));
                }
            }
        }
    }

    public final void showCurrent() {
        if (currentPage != null && currentPage.screen != null) {
            Parser.display.setCurrent(currentPage.screen);
        }
    }

    /**
     * Stops any loading transition and shows msg over the current screen, or over nothing when
     * there is none.
     */
    private void showAlert(String title, String msg) {
        if (currentPage != null && currentPage.screen != null) {
            currentPage.screen.stopTransition();
        }

        AlertDialog alert = new AlertDialog(msg, null);

        if (currentPage != null && currentPage.screen != null) {
            AlertDialog.show(Parser.display, alert, currentPage.screen);
        } else {
            AlertDialog.show(Parser.display, alert, null);
        }
    }

    /**
     * Runs one call-style script command, name(args), matched by prefix with many short aliases
     * such as fw for forward. '|' joins several commands, which run in order; each piece gets a
     * closing ')' if it has none and loses a leading ','. For example,
     * "save(file)|alert(ok,2,3000)" runs "save(file)" and then "alert(ok,2,3000)". A single
     * command not ending in ')' and any non-String or blank input are ignored.
     */
    public final void runScript(Object scriptObject) {
        if (scriptObject == null || !(scriptObject instanceof String)) {
            return;
        }

        String script;

        if ((script = (String)scriptObject).trim().length() <= 0) {
            return;
        }

        String[] scripts;

        // 以|分隔的多条脚本逐条执行
        if ((scripts = StringUtil.split("|", script)) != null && scripts.length > 1) {
            for (int i = 0; i < scripts.length; i++) {
                String act = scripts[i];

                if (scripts[i].indexOf(")") <= 0) {
                    act = act + ")";
                }

                if (scripts[i].startsWith(",")) {
                    act = act.substring(1);
                }

                runScript(act);
            }
        } else {
            if (!script.endsWith(")")) {
                return;
            }

            if (script.startsWith("hide(")) {
                hideItems(script);
            } else if (script.startsWith("fw(") || script.startsWith("forward(")) {
                forward(script);
            } else if (script.startsWith("gh(") || script.startsWith("gohome(")) {
                // gohome passes history size minus one, which goBack turns into index 0.
                this.goBack(this.pageHistory.getSize() - 1);
            } else if (script.startsWith("st(") || script.startsWith("submit(")) {
                String id = "";

                if (script.startsWith("submit(")) {
                    id = script.substring(7, script.length() - 1);
                } else if (script.startsWith("st(")) {
                    id = script.substring(3, script.length() - 1);
                } else {
                    return;
                }

                FormField field;

                // The submit form's value is run as a script when it ends with ')' and is
                // navigated to as an address otherwise.
                if (currentPage != null && (field = this.currentPage.findField(id)) != null) {
                    try {
                        String val = field.getValue();

                        // 以)结尾的是脚本，否则是地址
                        if (val.trim().endsWith(")")) {
                            runScript(val);
                        } else {
                            navigate(val);
                        }
                    } catch (Exception e) {
                    }
                }
            } else if (script.startsWith("rs(") || script.startsWith("reset(") || script.startsWith("clear(")) {
                String id = "";

                if (script.startsWith("reset(")) {
                    id = script.substring(6, script.length() - 1);
                } else if (script.startsWith("rs(")) {
                    id = script.substring(3, script.length() - 1);
                } else if (script.startsWith("clear(")) {
                    id = script.substring(6, script.length() - 1);
                } else {
                    return;
                }

                FormField field;

                if (currentPage != null) {
                    (field = currentPage.findField(id)).reset();
                }
            } else if (script.startsWith("bk(") || script.startsWith("back(")) {
                String ref = "";

                if (script.startsWith("back(")) {
                    ref = script.substring(5, script.length() - 1);
                } else if (script.startsWith("bk(")) {
                    ref = script.substring(3, script.length() - 1);
                } else {
                    return;
                }

                // back takes a numeric step count; any other argument, including an empty one,
                // does nothing.
                if (StringUtil.isNumeric(ref)) {
                    goBack(Integer.parseInt(ref));
                }
            } else if (script.startsWith("rf(") || script.startsWith("refresh(")) {
                String interval;

                if (script.startsWith("refresh(")) {
                    interval = script.substring(8, script.length() - 1).trim();
                } else if (script.startsWith("rf(")) {
                    interval = script.substring(3, script.length() - 1).trim(); // 秒数、空串或#system.
                } else {
                    return;
                }

                if (interval != null && interval.length() > 0) {
                    // "#system.name" reads the interval from a variable and maps labels to seconds
                    // by substring: one containing "5" but not "15" gives 5, then "10", "15" and
                    // "30" are checked. The manual-refresh label stops here, and other text falls
                    // through to the numeric check.
                    if (interval.indexOf("#system") >= 0) {
                        // 从参数中取刷新间隔
                        interval = interval.substring(interval.indexOf("system.") + 7);
                        interval = this.getVarValue(interval, true);

                        if (interval == null) {
                            return;
                        }

                        if (interval.indexOf("5") >= 0 && interval.indexOf("15") < 0) {
                            interval = "5";
                        } else if (interval.indexOf("10") >= 0) {
                            interval = "10";
                        } else if (interval.indexOf("15") >= 0) {
                            interval = "15";
                        } else if (interval.indexOf("30") >= 0) {
                            interval = "30";
                        } else if (interval.equals("手动刷新")) {
                            return;
                        }
                    }

                    // The interval is in seconds; LoadThread gets milliseconds, so "10" starts a
                    // 10000 ms timer on the current page.
                    if (StringUtil.isNumeric(interval)) {
                        if (!currentPage.refreshing) {
                            currentPage.refreshing = true;
                        }

                        startLoad(Integer.parseInt(interval) * 1000, currentPage);
                    }
                } else {
                    // 无参数时刷新当前页
                    if (currentPage != null && currentPage.url != null) {
                        // An empty argument reloads the current page at once in "refresh" mode,
                        // which replaces the history top instead of adding an entry.
                        loadPage(currentPage.url, null, false, "refresh");
                    }
                }
            } else if (script.startsWith("ud(") || script.startsWith("update(")) {
                String url = "";

                if (script.startsWith("update(")) {
                    url = script.substring(7, script.length() - 1);
                } else if (script.startsWith("ud(")) {
                    url = script.substring(3, script.length() - 1);
                } else {
                    return;
                }

                // "update" loads are queued like "new" ones, but they do not cancel queued refresh
                // requests.
                loadUrl(url, null, "update");
            } else if (script.startsWith("show(")) {
                showItems(script);
            } else if (script.startsWith("al(") || script.startsWith("alert(")) {
                String msgInfo;

                if (script.startsWith("alert(")) {
                    msgInfo = script.substring(6, script.length() - 1);
                } else if (script.startsWith("al(")) {
                    msgInfo = script.substring(3, script.length() - 1);
                } else {
                    return;
                }

                String[] arg = StringUtil.split(",", msgInfo);

                // Needs exactly three comma-separated pieces, with the second and third numeric or
                // null. Only the first piece is shown; for example "alert(Saved,2,3000)" shows
                // "Saved".
                if (arg.length == 3 && (arg[1] == null || StringUtil.isNumeric(arg[1])) && (arg[2] == null || StringUtil.isNumeric(arg[2]))) {
                    showAlert("警告", arg[0]);
                }
            } else if (script.startsWith("cf(") || script.startsWith("confirm(")) {
                String paramsStr = "";

                if (script.startsWith("confirm(")) {
                    paramsStr = script.substring(8, script.length() - 1);
                } else if (script.startsWith("cf(")) {
                    paramsStr = script.substring(3, script.length() - 1);
                } else {
                    return;
                }

                // Arguments come from StringUtil.splitBetween with ',' and the '(' ')' pair. The
                // first piece is the message, the second the OK script and the third the back
                // script, and missing pieces stay null for ConfirmDialogAlt.
                String[] args = StringUtil.splitBetween(",", "(", ")", paramsStr);

                if (args != null) {
                    String msg = null;
                    String okScript = null;
                    String backScript = null;

                    if (args.length > 0) {
                        msg = args[0];
                    }

                    if (args.length >= 2) {
                        okScript = args[1];
                    }

                    if (args.length >= 3) {
                        backScript = args[2];
                    }

                    AlertDialog alert = new ConfirmDialogAlt(this, "确认提示", msg, null, okScript, backScript);
                    alert.addCommand(new Command("确定", Command.OK, 1));
                    alert.addCommand(new Command("返回", Command.BACK, 1));

                    if (currentPage != null && currentPage.screen != null) {
                        AlertDialog.show(Parser.display, alert, currentPage.screen);
                    } else {
                        AlertDialog.show(Parser.display, alert, null);
                    }

                    confirmPending = true;
                }
            } else if (script.startsWith("gw(") || script.startsWith("gettablerow(")) {
                String id = "";

                if (script.startsWith("gettablerow(")) {
                    id = script.substring(12, script.length() - 1);
                } else if (script.startsWith("gw(")) {
                    id = script.substring(3, script.length() - 1);
                } else {
                    return;
                }

                // 焦点不在表格上时按forward处理
                if (currentPage.screen == null || !((currentPage.screen.getFocusedItem()) instanceof TableItem)) {
                    this.forward("forward(" + id + ")");
                    return;
                }

                try {
                    if (!(currentPage.screen.getFocusedItem() instanceof TableItem)) {
                        return;
                    }

                    // The literal "row" in the address is replaced by the url-encoded serialised
                    // row plus "num:<row>;". For row 3 that suffix is "num:3;".
                    String keys = "num:" + ((TableItem)currentPage.screen.getFocusedItem()).getSelectedRow() + ";";

                    id = StringUtil.replace(id, "row", StringUtil.urlEncode(((TableItem)currentPage.screen.getFocusedItem()).serialize() + keys, "UTF-8"));
                } catch (Exception e) {
                }

                this.navigate(id);
            } else if (script.startsWith("cr(") || script.startsWith("clearapp(")) {
                new RecordStoreWrapper();

                // clearapp deletes the stored variables and empties both maps but does not reseed
                // defaults. Lookups then return null until variables are set again or the next
                // start seeds them.
                String name = this.getVarValue("cli-rmsfilename", true);

                if (name == null) {
                    name = rmsFileNamePrefix;
                }

                RecordStoreWrapper.delete(name + "param");

                savedVars.clear();
                savedVars = new java.util.Hashtable();

                allVars.clear();
                allVars = new java.util.Hashtable();
            } else if (script.startsWith("ra(") || script.startsWith("resetapp(")) {
                new RecordStoreWrapper();

                StringBuffer rmsNameBuf = new StringBuffer();
                RecordStoreWrapper.delete(rmsNameBuf.append(this.getVarValue("cli-rmsfilename", true)).append("param").toString());

                // These three values are captured before the wipe and written back after reload.
                // setVar ignores null values, so any that were missing keep their reloaded
                // defaults.
                String connectType = this.getVarValue("sys-connecttype", true);
                String host = this.getVarValue("sys-last-choice", true);
                String execCount = this.getVarValue("sys-execcount", true);

                savedVars.clear();
                savedVars = new java.util.Hashtable();

                allVars.clear();
                allVars = new java.util.Hashtable();

                reload();

                // 复位后保留连接方式、站点选择和运行次数
                setVar("sys-connecttype", connectType, true);
                setVar("sys-last-choice", host, true);
                setVar("sys-execcount", execCount, true);

                setVar("sys-random", sessionRandom, true);
            } else if (script.startsWith("sr(") || script.startsWith("saverms(")) {
                this.saveVars();
            } else if (script.startsWith("fc(") || script.startsWith("focus(")) {
                String id = "";

                if (script.startsWith("focus(")) {
                    id = script.substring(6, script.length() - 1);
                } else if (script.startsWith("fc(")) {
                    id = script.substring(3, script.length() - 1);
                } else {
                    return;
                }

                FormItem item;

                // Items are found by name through nested containers; the match is scrolled into
                // view and the screen repainted.
                if ((item = this.findItem(id, currentPage.screen.root.getChildren())) != null) {
                    currentPage.screen.showItem(item);
                    ((Canvas)currentPage.screen).repaint();
                }
            } else if (script.startsWith("kp(") || script.startsWith("keyboardinput(")) {
                String action;

                if (script.startsWith("keyboardinput(")) {
                    action = script.substring(14, script.length() - 1);
                } else {
                    action = script.substring(3, script.length() - 1);
                }

                // The argument becomes the action of a one-field quick input form whose button
                // submits it.
                showPage(buildQuickInput(action), true);
            } else if (script.startsWith("exitapp(")) {
                exit();
            } else if (script.startsWith("sa(") || script.startsWith("save(")) {
                String id = "";

                if (script.startsWith("save(") || script.startsWith("sa(")) {
                    // 取得括号之间的参数
                    id = script.substring(script.indexOf("(") + 1, script.length() - 1);
                } else {
                    return;
                }

                // An empty argument means "all"; only "file" changes behaviour.
                if (id == null || id.length() <= 0) {
                    id = "all";
                }

                if (currentPage.screen == null || !(currentPage.screen.getFocusedItem() instanceof Editable)) {
                    return;
                }

                Editable edit = (Editable)currentPage.screen.getFocusedItem();
                String key = edit.getKey();
                String value = edit.getValue();

                if (key != null && value != null) {
                    // "file" stores the value untrusted, so it goes to allVars and is persisted
                    // but is not returned by lookups until the next start. Any other argument
                    // stores it trusted, visible at once.
                    if (id.equals("file")) {
                        setVar(key, value, false);
                    } else {
                        setVar(key, value, true);
                    }
                }
            } else if (script.startsWith("sm(") || script.startsWith("specialsubmit(")) {
                String action = "";

                if (script.startsWith("specialsubmit(")) {
                    action = script.substring(14, script.length() - 1);
                } else if (script.startsWith("sm(")) {
                    action = script.substring(3, script.length() - 1);
                } else {
                    return;
                }

                FormField field;

                // Expects the first form to hold three EditFields. Nothing is sent unless the
                // first field's text is exactly 6 characters long and either it or the second
                // field differs from its initial value.
                if (currentPage != null && (field = (FormField)(currentPage.formList.get(0))) != null) {
                    EditField editText = (EditField)field.items.get(0);
                    EditField codeEdit = (EditField)field.items.get(1);
                    EditField keyEdit = (EditField)field.items.get(2);

                    if (editText == null || codeEdit == null || keyEdit == null) {
                        return;
                    }

                    boolean changed = false;
                    boolean modify = false;

                    if (editText.getValue().length() == 6) {
                        // 与初始值比较，判断是否有改动
                        if (!editText.value.equals(editText.getValue())) {
                            changed = true;
                            modify = true;
                        } else if (!codeEdit.value.equals(codeEdit.getValue())) {
                            changed = true;
                        }

                        if (changed) {
                            // Each field's key in the action is replaced by its url-encoded value,
                            // and "id" by the focused item's name. "codechange" becomes 1 only
                            // when the first field changed; a change only in the second field
                            // gives 0.
                            action = StringUtil.replace(action, editText.getKey(), StringUtil.urlEncode(editText.getValue(), "UTF-8"));
                            action = StringUtil.replace(action, codeEdit.getKey(), StringUtil.urlEncode(codeEdit.getValue(), "UTF-8"));
                            action = StringUtil.replace(action, keyEdit.getKey(), StringUtil.urlEncode(keyEdit.getValue(), "UTF-8"));
                            action = StringUtil.replace(action, "id", StringUtil.urlEncode(currentPage.screen.getFocusedItem().name, "UTF-8"));

                            if (modify) {
                                action = StringUtil.replace(action, "codechange", "1");
                            } else {
                                action = StringUtil.replace(action, "codechange", "0");
                            }

                            navigate(action);
                        }
                    }
                }
            } else if (script.startsWith("ds(") || script.startsWith("delmystock(")) {
                String param = "";

                if (script.startsWith("delmystock(")) {
                    param = script.substring(11, script.length() - 1);
                } else if (script.startsWith("ds(")) {
                    param = script.substring(3, script.length() - 1);
                } else {
                    return;
                }

                String[] params = StringUtil.split(",", param);

                // The first argument selects the list, "stock" or "fund"; the second is the code,
                // removed from currentGroup's list.
                if (!params[0].trim().equals("stock")) {
                    if (params[0].trim().equals("fund")) {
                        deleteStockCode(currentGroup, params[1], "fund");
                    }
                } else {
                    deleteStockCode(currentGroup, params[1], "stock");
                }
            } else if (script.startsWith("dl(") || script.startsWith("delmystocklist(")) {
                String param = "";

                if (script.startsWith("delmystocklist(")) {
                    param = script.substring(15, script.length() - 1);
                } else if (script.startsWith("dl(")) {
                    param = script.substring(3, script.length() - 1);
                } else {
                    return;
                }

                String[] params = StringUtil.split(",", param);

                if (params[0] != null && params[1] != null && currentPage.screen != null && currentPage.screen.getFocusedItem() instanceof TableItem) {
                    String value = null;

                    try {
                        if (currentPage.screen.getFocusedItem() instanceof TableItem) {
                            // The code comes from the selected row's column named by the second
                            // argument, read before the row is removed from the table.
                            value = ((TableItem)currentPage.screen.getFocusedItem()).getSelectedValue(params[1]);
                            ((TableItem)currentPage.screen.getFocusedItem()).removeRow(((TableItem)currentPage.screen.getFocusedItem()).getSelectedRow());
                        }

                        if (!params[0].trim().equals("stock")) {
                            if (params[0].trim().equals("fund")) {
                                deleteStockCode(currentGroup, value, "fund");
                            }
                        } else {
                            deleteStockCode(currentGroup, value, "stock");
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } else if (script.startsWith("da(") || script.startsWith("delmystockAll(") || script.startsWith("delmystockall(")) {
                deleteAllStocks(script);
            } else if (script.startsWith("localdelstock(")) {
                localDelStock(script);
            } else if (script.startsWith("ss(") || script.startsWith("stocksubmit")) {
                String param = "";

                if (script.startsWith("stocksubmit(")) {
                    param = script.substring(12, script.length() - 1);
                } else if (script.startsWith("ss(")) {
                    param = script.substring(3, script.length() - 1);
                } else {
                    return;
                }

                String[] params;
                FormItem item;

                // Requires exactly two arguments and an editable item named by the second; that
                // item's text becomes currentGroup.
                if ((params = StringUtil.split(",", param)) != null && params.length == 2 && (item = this.findItem(params[1], currentPage.screen.root.getChildren())) != null && item instanceof Editable) {
                    String content = ((Editable)item).getValue();

                    currentGroup = content;
                }
            } else if (script.startsWith("opensetpage") || script.startsWith("osp(")) {
                if (script.startsWith("opensetpage(") || script.startsWith("osp(")) {
                    Page page = buildSiteChooser(false);

                    showPage(page, true);
                }
            } else if (script.startsWith("resetnetdata(") || script.startsWith("rnd(")) {
                // Zeroes both session and stored traffic counters and records the reset moment in
                // GMT+8 as "yyyy-MM-dd HH:mm". Each field is zero-padded to two digits, so month 3
                // is written "03".
                if (script.startsWith("resetnetdata(") || script.startsWith("rnd(")) {
                    sentBytes = 0;
                    setVar("sys-sentcounth", "0", true);

                    receivedBytes = 0;
                    setVar("sys-recvcounth", "0", true);

                    // 记录流量复位时间
                    long systime = System.currentTimeMillis();
                    Date date = new Date(systime);
                    Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT+8"));

                    cal.setTime(date);

                    int hour = cal.get(Calendar.HOUR_OF_DAY);
                    int min = cal.get(Calendar.MINUTE);
                    int month = cal.get(Calendar.MONTH) + 1;
                    int day = cal.get(Calendar.DATE);

                    String resetTime = (new StringBuffer()).append(cal.get(Calendar.YEAR)).append("-").append(month > 9 ? (new StringBuffer()).append("").append(month).toString() : (new StringBuffer()).append("0").append(month).toString()).
                            append("-").append(day > 9 ? (new StringBuffer()).append("").append(day).toString() : (new StringBuffer()).append("0").append(day).toString()).
                            append(" ").append(hour > 9 ? (new StringBuffer()).append("").append(hour).toString() : (new StringBuffer()).append("0").append(hour).toString()).
                            append(":").append(min > 9 ? (new StringBuffer()).append("").append(min).toString() : (new StringBuffer()).append("0").append(min).toString()).
                            toString();

                    setVar("sys-flux-rsttime", resetTime, true);
                }
            } else if (script.startsWith("splashnext(")) {
                // Returns to the splash screen, which is still held until the first page is shown,
                // and moves it to state 2.
                if (script.startsWith("splashnext(") && splashScreen != null) {
                    Parser.display.setCurrent(splashScreen);

                    splashScreen.setState(2);
                }
            }
        }
    }

    public final void showSiteChooser() {
        Page page = buildSiteChooser(true);

        showPage(page, true);
    }

    /**
     * Generates HSML for the site chooser and parses it in memory. The home variant saves choices
     * trusted and adds a "next" button back to the splash. The other variant saves with
     * save(file), so the choice only takes effect after restart, and shows an alert instead.
     * Options come from the three operator lists, or from sys-iplist when none of them exist. Any
     * failure returns null.
     */
    private Page buildSiteChooser(boolean home) {
        try {
            String markup = "<hsml cache=\"false\">"
                    + " <head title=\"站点选择\" class=\"titlebc,titlefc\"> <style href=\"file://%sys-css%/styles.css\" cache=\"true\"/> </head>"
                    + " <body class=\"bi,mbc,mfc,mfs\"> <text class=\"textfcs\">下次启动是否隐藏该界面？</text> ";

            if (home) {
                markup = markup + "<choicegroup name=\"sys-hostset-show\" mode=\"exclusive\" value=\"#system.sys-hostset-show\" onchange=\"save()\"> ";
            } else {
                markup = markup + "<choicegroup name=\"sys-hostset-show\" mode=\"exclusive\" value=\"#system.sys-hostset-show\" onchange=\"save(file)|alert(设置成功，重启后生效,2,3000)\"> ";
            }

            markup = markup + "<radiobox caption=\"显示\" value=\"true\"/> <radiobox caption=\"隐藏\" value=\"false\"/> ";
            markup = markup + "</choicegroup> <br/> <text class=\"textfcs\">站点列表:</text>";

            if (home) {
                markup = markup + "<choicegroup name=\"sys-last-choice\" mode=\"exclusive\" value=\"#system.sys-last-choice\" onchange=\"save()\">";
            } else {
                markup = markup + "<choicegroup name=\"sys-last-choice\" mode=\"exclusive\" value=\"#system.sys-last-choice\" onchange=\"save(file)|alert(站点选择成功，重启后生效,2,3000)\">";
            }

            String cmList = this.getVarValue("sys-cm-iplist", true);
            String ctList = this.getVarValue("sys-ct-iplist", true);
            String uniList = this.getVarValue("sys-uni-iplist", true);

            // 没有分运营商的列表时使用sys-iplist
            if (cmList == null && ctList == null && uniList == null) {
                markup = markup + buildRadios(this.getVarValue("sys-iplist", true));
            } else {
                markup = markup + buildRadios(cmList);
                markup = markup + buildRadios(ctList);
                markup = markup + buildRadios(uniList);
            }

            markup = markup + "</choicegroup> ";

            if (home) {
                markup = markup + "<br/><button caption=\"下一步\" onclick=\"splashnext()\"/>";
            }

            markup = markup + "</body></hsml>";

            PageParser parser = new PageParser();
            Page page = buildPage(parser, new ByteArrayInputStream(markup.getBytes("UTF-8")), null, null);

            parser.release();

            return page;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Turns a comma list of host entries into radio boxes, captioned by section 3 and valued by
     * the whole entry. For example, "h:80:a:Main:/p" gives caption "Main" with value
     * "h:80:a:Main:/p". Choosing it stores sys-last-choice, which setVar copies into sys-curhost.
     */
    private static String buildRadios(String ipList) {
        String radios = "";

        if (ipList != null && ipList.length() > 0) {
            String[] hosts = StringUtil.split(",", ipList);
            String[] entry;
            int count = hosts.length;

            for (int i = 0; i < count; i++) {
                if (hosts[i] != null) {
                    // 第3段为站点名
                    entry = StringUtil.split(":", hosts[i]);
                    radios += new StringBuffer().append("<radiobox caption=\"").append(entry[3]).append("\" value=\"").append(hosts[i]).append("\"/> ").toString();
                }
            }
        }

        return radios;
    }

    public final void showProxySettings() {
        Page page = buildProxySettings();

        showPage(page, true);
    }

    /**
     * Generates the connection-type page from cli-connecttype-list, or offers wap and net when
     * that variable is unset. Choices are saved with save(file) and so take effect after restart.
     * The page inherits the current base so its relative links resolve as before.
     */
    private Page buildProxySettings() {
        try {
            String markup = "<hsml cache=\"false\">"
                    + " <head title=\"代理设置\" class=\"titlebc,titlefc\"> <style href=\"file://%sys-css%/styles.css\" cache=\"true\"/> </head>"
                    + " <body class=\"bi,mbc,mfc,mfs\"> <text class=\"textfcs\">代理设置:</text> "
                    + "<choicegroup name=\"sys-connecttype\" mode=\"exclusive\" value=\"#system.sys-connecttype\" onchange=\"save(file)|alert(代理设置成功，重启后生效,2,0)\"> ";
            String typeList;

            if ((typeList = this.getVarValue("cli-connecttype-list", true)) == null) {
                markup += "<radiobox caption=\"wap\" value=\"wap\"/> <radiobox caption=\"net\" value=\"net\"/> ";
            } else {
                String[] types = StringUtil.split(",", typeList);

                int item_count = types.length;

                for (int i = 0; i < item_count; i++) {
                    markup += "<radiobox caption=\"" + types[i] + "\" value=\"" + types[i] + "\"/> ";
                }
            }

            markup += "</choicegroup> <a onclick=\"opensetpage()\">站点设置</a>"
                    + "<text>提示:如果您是首次使用本软件的用户，无法连接网络，请修改此页面的设置并重启软件进行再次尝试。"
                    + "如果问题仍无法解决，请您检查手机的数据接入设置。(非首次使用本软件的用户，可以尝试进入站点设置中切换站点)</text>"
                    + "</body></hsml>";

            PageParser parser = new PageParser();
            Page page = buildPage(parser, new ByteArrayInputStream(markup.getBytes("UTF-8")), null, null);

            if (currentPage != null && currentPage.pageBase != null) {
                page.pageBase = currentPage.pageBase;
            } else {
                page.pageBase = this.getVarValue("sys-curhost", true);
            }

            parser.release();

            return page;
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Builds a one-field form whose action is the given address; its button runs submit(quick),
     * which navigates to the form's value.
     */
    private Page buildQuickInput(String action) {
        String markup = "<hsml cache=\"false\">"
                + " <head title=\"快捷输入\" class=\"titlebc,titlefc\"> <style href=\"file://%sys-css%/styles.css\" cache=\"true\"/> </head>"
                + " <body class=\"bi,mbc,mfc,mfs\"> <text class=\"textfcs\">快捷输入:</text>"
                + "<form id=\"quick\" action=\"" + action + "\">"
                + "<edit defmode=\"abc\" name=\"code\" />"
                + "<button caption=\"确定\" onclick=\"submit(quick)\"/>"
                + "</form>"
                + "</body></hsml>";

        try {
            PageParser parser = new PageParser();
            Page page = buildPage(parser, new ByteArrayInputStream(markup.getBytes("UTF-8")), null, null);

            if (currentPage != null && currentPage.pageBase != null) {
                page.pageBase = currentPage.pageBase;
            } else {
                page.pageBase = this.getVarValue("sys-curhost", true);
            }

            parser.release();

            return page;
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Repeats init's first-run path: re-marks the store, reapplies config.j2me and fills missing
     * defaults.
     */
    private void reload() {
        String[] params = loadConfig();

        setVar("browse-tag@rms", "init", true);

        for (int i = 0; i < params.length / 2; i++) {
            applyConfig(params[i << 1], params[(i << 1) + 1]);
        }

        initDefaults();
    }

    /**
     * Writes allVars, not savedVars, as an int count followed by name/value UTF pairs into record
     * 1, updating it if present and adding it otherwise. Errors are swallowed and the store is
     * closed either way.
     */
    private void saveVars() {
        RecordStoreWrapper store = new RecordStoreWrapper();
        String name = this.getVarValue("cli-rmsfilename", true);

        if (name == null) {
            name = rmsFileNamePrefix;
        }

        store.open(name + "param");

        try {
            int size = allVars.size();
            Enumeration keys = allVars.keys();
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);

            dos.writeInt(size);

            for (int cnt = 0; cnt < size; cnt++) {
                String s = (String)keys.nextElement();
                Object[] value = (Object[])allVars.get(s);

                dos.writeUTF((String)(value[0]));
                dos.writeUTF((String)(value[1]));
            }

            if (store.getRecordCount() > 0) {
                store.updateRecord(baos.toByteArray(), 1);
            } else {
                store.addRecord(baos.toByteArray());
            }

            dos.close();
            baos.close();
        } catch (Exception e) {
        }

        store.close();
    }

    /**
     * Stores one variable, mapping '_' to '-' so "sys_skin" and "sys-skin" are the same name; null
     * keys or values are ignored. trusted puts the entry in savedVars as well as allVars, which
     * makes it visible to lookups. Some names have side effects: serial values are encrypted when
     * encryptMethod is 0 or 1, sys-enmethod is normalised to its parsed number, and a non-empty
     * sys-last-choice also becomes sys-curhost.
     */
    public final void setVar(String key, String val, boolean trusted) {
        if (key == null || val == null) {
            return;
        }

        if (key.indexOf('_') >= 0) {
            key = key.replace('_', '-');
        }

        if (key.equals("var-sn2-encrypted")) {
            if (encryptMethod == 0 || encryptMethod == 1) {
                encryptedSn2 = encrypt(val);
            }
        } else if (key.equals("var-sn3-encrypted")) {
            if (encryptMethod == 0 || encryptMethod == 1) {
                encryptedSn3 = encrypt(val);
            }
        } else if (key.equals("sys-enmethod")) {
            encryptMethod = StringUtil.parseIntOr(val, -1);
            // The stored text is the parsed number, so "abc" is saved as "-1". var-random is then
            // re-stored from randomKey, which does nothing when randomKey is null.
            val = (new StringBuffer()).append("").append(encryptMethod).toString();
            this.setVar("var-random", randomKey, true);
        }

        Object[] valArray = new Object[4];
        valArray[0] = key;
        valArray[1] = val;

        if (trusted) {
            savedVars.put(key, valArray);
        }

        allVars.put(key, valArray);

        if (key.equals("sys-last-choice") && val.length() > 0) {
            // 选择的站点同时作为当前主机
            setVar("sys-curhost", val, trusted);
        } else if (key.equals("var-sn1-encrypted")) {
            // sn1 is encrypted after storing, while sn2 and sn3 are handled before the entry is
            // stored.
            if (encryptMethod == 0 || encryptMethod == 1) {
                encryptedSn = encrypt(val);
            }
        }
    }

    /**
     * Returns null or empty input unchanged, the Crypto encoding keyed with randomKey otherwise,
     * and "" if encoding throws.
     */
    private static String encrypt(String src) {
        if (src == null || src.length() <= 0) {
            return src;
        }

        String retVal = "";

        try {
            retVal = (new Crypto("20100726", "20100727", randomKey, src)).encode();
        } catch (Exception e) {
        }

        return retVal;
    }

    public final String getVar(String key) {
        return this.getVarValue(key, true);
    }

    /**
     * Resolves computed names before stored ones. Stock and fund codes come from currentGroup's
     * entry, the client version is a constant, and screen sizes are read from the current canvas.
     * Row count is used as stored, else estimated from the screen. All other names, and computed
     * ones that come out null, fall back to getStoredVar.
     */
    private String getVarValue(String key, boolean fromRms) {
        if (key == null) {
            return null;
        }

        if (key.indexOf('_') >= 0) {
            key = key.replace('_', '-');
        }

        String value = null;

        if (key.equals("sys-stockcode")) {
            value = (String)stockCodes.get(currentGroup);
        } else if (key.equals("sys-fundcode")) {
            value = (String)fundCodes.get(currentGroup);
        } else if (key.equals("sys-clientver")) {
            value = "2.3.1.11";
        } else if (key.equals("sys-rowscount")) {
            String stored;

            if ((stored = this.getStoredVar(key, fromRms)) == null) {
                // 按屏幕高度和字体高度估算行数
                if (currentPage != null) {
                    // Rows are estimated as (screen height - 5) / (font height + 2). For example,
                    // height 300 with a 16-pixel font gives 295 / 18 = 16.
                    value = "" + ((currentPage.screen.currentHeight() - 5) / (StringUtil.fontHeight(Styles.defaultFont) + 2));
                } else {
                    value = "10";
                }
            } else {
                value = stored;
            }
        } else if (key.equals("sys-screenw")) {
            if (currentPage != null && currentPage.screen != null) {
                value = "" + ((Canvas)currentPage.screen).getWidth();
            }
        } else if (key.equals("sys-screenh")) {
            if (currentPage != null && currentPage.screen != null) {
                value = "" + ((Canvas)currentPage.screen).getHeight();
            }
        }

        if (value != null) {
            return value;
        }

        return this.getStoredVar(key, fromRms);
    }

    /**
     * Reads savedVars only. For trusted reads, the two traffic counters come back as (stored bytes
     * + session bytes) / 1024 with integer truncation; for example 3072 stored plus 1024 sent
     * gives "4". Untrusted reads return the raw stored text.
     */
    private String getStoredVar(String key, boolean trusted) {
        Object[] valArray = (Object[])savedVars.get(key);

        String ret = null;

        if (valArray != null && (ret = (String)(valArray[1])) != null && trusted) {
            // 流量参数返回累计值，单位为KB
            if (key.equals("sys-sentcounth") || key.equals("sys-recvcounth")) {
                String sessionBytes = "";

                if (key.equals("sys-sentcounth")) {
                    sessionBytes = "" + sentBytes;
                } else if (key.equals("sys-recvcounth")) {
                    sessionBytes = "" + receivedBytes;
                }

                if (StringUtil.isNumeric(sessionBytes) && StringUtil.isNumeric(ret)) {
                    ret = "" + ((Integer.valueOf(ret).intValue() + Integer.valueOf(sessionBytes).intValue()) / 1024);
                } else if (StringUtil.isNumeric(ret)) {
                    ret = "" + (Integer.valueOf(ret).intValue() / 1024);
                }
            }
        }

        return ret;
    }

    public final void setGroup(String group) {
        currentGroup = group;
    }

    /**
     * Parses "group:codes;" entries into the group maps; each entry needs a ':'. For example,
     * "a:600000,000001,;b:00700,;" gives a→"600000,000001," and b→"00700,".
     */
    private void loadStockFunds() {
        // 按分组解析股票、基金代码，格式为 分组:代码;分组:代码;
        stockCodes.clear();

        String codes[] = null;
        String code = null;
        String group = null;

        if ((codes = StringUtil.split(";", getStoredVar("sys-stockcode", true))) != null) {
            for (int cnt = 0; cnt < codes.length; cnt++) {
                code = codes[cnt];
                group = code.substring(0, code.indexOf(':'));
                code = code.substring(code.indexOf(':') + 1);

                stockCodes.put(group, code);
            }
        }

        fundCodes.clear();

        if ((codes = StringUtil.split(";", getStoredVar("sys-fundcode", true))) != null) {
            for (int cnt = 0; cnt < codes.length; cnt++) {
                code = codes[cnt];
                group = code.substring(0, code.indexOf(':'));
                code = code.substring(code.indexOf(':') + 1);

                fundCodes.put(group, code);
            }
        }
    }

    /**
     * Serialises every group back into "group:codes;" form and stores it trusted. The group order
     * follows Hashtable enumeration, which is unspecified.
     */
    private void saveStocks() {
        String buff = "";
        Enumeration codeKeys = stockCodes.keys();

        while (codeKeys.hasMoreElements()) {
            String codeKey = (String)codeKeys.nextElement();
            String codeVal = (String)stockCodes.get(codeKey);

            buff += codeKey + ":" + codeVal + ";";
        }

        setVar("sys-stockcode", buff, true);
    }

    private void saveFunds() {
        String buff = "";
        Enumeration codeKeys = fundCodes.keys();

        while (codeKeys.hasMoreElements()) {
            String codeKey = (String)codeKeys.nextElement();
            String codeVal = (String)fundCodes.get(codeKey);

            buff += codeKey + ":" + codeVal + ";";
        }

        setVar("sys-fundcode", buff, true);
    }

    /**
     * Replaces a group's whole list and saves it. A non-empty list gets a trailing comma, so "1,2"
     * is stored as "1,2,", and null is stored as "".
     */
    public final void setCodes(String group, String type, String values) {
        if (group == null || type == null) {
            return;
        }

        if (values == null) {
            values = "";
        }

        if (!values.endsWith(",") && values.length() > 0) {
            values = values + ",";
        }

        if (type.equals("stock")) {
            stockCodes.put(group, values);
            this.saveStocks();
        } else if (type.equals("fund")) {
            fundCodes.put(group, values);
            this.saveFunds();
        }
    }

    /**
     * Splits the group's list on ',' and compares each code exactly; an unknown type or group
     * returns false.
     */
    public final boolean containsCode(String group, String code, String type) {
        if (group == null || code == null || type == null) {
            return false;
        }

        String[] values = null;

        if (type.equals("stock")) {
            values = StringUtil.split(",", (String)stockCodes.get(group));
        } else if (type.equals("fund")) {
            values = StringUtil.split(",", (String)fundCodes.get(group));
        }

        if (values == null) {
            return false;
        }

        for (int i = 0; i < values.length; i++) {
            if (values[i] != null && values[i].equals(code)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Adds a code to a group's list unless an exact match is already there, then re-serialises the
     * whole map into its variable. An unknown type or an empty code does nothing.
     */
    public final void addCode(String group, String code, String type) {
        if (group == null || code == null || code.length() <= 0 || type == null) {
            return;
        }

        boolean stock = true;
        String codes[] = null;

        if (type.equals("stock")) {
            codes = StringUtil.split(",", (String)stockCodes.get(group));
        } else if (type.equals("fund")) {
            stock = false;
            codes = StringUtil.split(",", (String)fundCodes.get(group));
        } else {
            return;
        }

        if (codes == null) {
            codes = new String[0];
        }

        for (int i = 0; i < codes.length; i++) {
            if (codes[i].equals(code)) {
                return;
            }
        }

        if (stock) {
            stockCodes.put(group, StringUtil.join(",", codes) + code + ",");
            saveStocks();
        } else {
            fundCodes.put(group, StringUtil.join(",", codes) + code + ",");
            saveFunds();
        }
    }

    /**
     * The existing list is read through getVarValue, which returns currentGroup's codes; every
     * caller here passes currentGroup as group. Only the first exact match is removed. For
     * example, [a,b,c] without b becomes [a,c], which is joined and saved.
     */
    private void deleteStockCode(String group, String code, String type) {
        if (group == null || code == null || code.length() <= 0 || type == null) {
            return;
        }

        String values[] = null;

        if (type.equals("stock")) {
            values = StringUtil.split(",", this.getVarValue("sys-stockcode", true));
        } else if (type.equals("fund")) {
            values = StringUtil.split(",", this.getVarValue("sys-fundcode", true));
        } else {
            return;
        }

        if (values == null || values.length <= 0) {
            return;
        }

        int index;
        String[] vals;

        for (index = 0; index < values.length; index++) {
            if (values[index].equals(code)) {
                vals = new String[values.length - 1];
                System.arraycopy(values, 0, vals, 0, index);
                System.arraycopy(values, index + 1, vals, index, values.length - index - 1);

                if (type.equals("stock")) {
                    stockCodes.put(group, StringUtil.join(",", vals));
                    saveStocks();

                    return;
                } else if (type.equals("fund")) {
                    fundCodes.put(group, StringUtil.join(",", vals));
                    saveFunds();

                    return;
                }

                break;
            }
        }
    }

    /**
     * Key hook: returning true consumes the key. '*' re-requests the current remote page in
     * "update" mode; local file pages and pages without an address are left alone. Other keys go
     * to the page's own key bindings.
     */
    public final boolean accepts(int keyCode) {
        if (keyCode == '*') {
            if (currentPage != null) {
                if (currentPage.url == null) {
                    return false;
                } else {
                    // 本地页面不刷新
                    if (currentPage.url.indexOf("file://") >= 0) {
                        return false;
                    }

                    runScript("update(" + currentPage.url + ")");

                    return true;
                }
            } else {
                return false;
            }
        } else {
            if (currentPage != null) {
                if (currentPage.keyCodes != null && currentPage.keyCodes.getSize() > 0) {
                    return matchKey(keyCode, ((Canvas)currentPage.screen).getGameAction(keyCode), currentPage.keyCodes, currentPage.keyActions);
                }
            }

            return false;
        }
    }

    /**
     * Returns on the first binding that matches, in the page's order. Digits, '*' and '#' match by
     * character. Direction and fire bindings match by game action, but not when the key is the
     * digit mapped to that action, so a digit binding is not also read as a direction. "all"
     * matches any key.
     */
    private boolean matchKey(int keyCode, int gameAction, ObjectList keys, ObjectList actions) {
        if (keys == null || actions == null) {
            return false;
        }

        for (int i = 0; i < keys.getSize(); i++) {
            String key = (String)keys.get(i);
            String scripts = (String)actions.get(i);

            if (key == null || scripts == null) {
                continue;
            }

            if (key.equals("1") && keyCode == '1') {
                this.openQuickInput(scripts, keyCode, gameAction);

                return true;
            } else if (key.equals("2") && keyCode == '2') {
                this.openQuickInput(scripts, keyCode, gameAction);

                return true;
            } else if (key.equals("3") && keyCode == '3') {
                this.openQuickInput(scripts, keyCode, gameAction);

                return true;
            } else if (key.equals("4") && keyCode == '4') {
                this.openQuickInput(scripts, keyCode, gameAction);

                return true;
            } else if (key.equals("5") && keyCode == '5') {
                this.openQuickInput(scripts, keyCode, gameAction);

                return true;
            } else if (key.equals("6") && keyCode == '6') {
                this.openQuickInput(scripts, keyCode, gameAction);

                return true;
            } else if (key.equals("7") && keyCode == '7') {
                this.openQuickInput(scripts, keyCode, gameAction);

                return true;
            } else if (key.equals("8") && keyCode == '8') {
                this.openQuickInput(scripts, keyCode, gameAction);

                return true;
            } else if (key.equals("9") && keyCode == '9') {
                this.openQuickInput(scripts, keyCode, gameAction);

                return true;
            } else if (key.equals("0") && keyCode == '0') {
                this.openQuickInput(scripts, keyCode, gameAction);

                return true;
            } else if (key.equals("*") && keyCode == '*') {
                this.openQuickInput(scripts, keyCode, gameAction);

                return true;
            } else if (key.equals("#") && keyCode == '#') {
                this.openQuickInput(scripts, keyCode, gameAction);

                return true;
            } else if (key.equals("up") && (gameAction == Canvas.UP && keyCode != '2')) {
                this.openQuickInput(scripts, keyCode, gameAction);

                return true;
            } else if (key.equals("down") && (gameAction == Canvas.DOWN && keyCode != '8')) {
                this.openQuickInput(scripts, keyCode, gameAction);

                return true;
            } else if (key.equals("left") && (gameAction == Canvas.LEFT && keyCode != '4')) {
                this.openQuickInput(scripts, keyCode, gameAction);

                return true;
            } else if (key.equals("right") && (gameAction == Canvas.RIGHT && keyCode != '6')) {
                this.openQuickInput(scripts, keyCode, gameAction);

                return true;
            } else if (key.equals("fire") && (gameAction == Canvas.FIRE && keyCode != '5')) {
                this.openQuickInput(scripts, keyCode, gameAction);

                return true;
            } else if (key.equals("all")) {
                this.openQuickInput(scripts, keyCode, gameAction);

                return true;
            }
        }

        return false;
    }

    /**
     * Splits a response into page bytes in data[0] and extra header bytes in data[1], either of
     * which may be null. Unless transferMode is 2, the content type picks whole-body
     * decompression, length-prefixed header plus compressed body, or a segment list. Mode 2 reads
     * a 10-byte binary header and decompresses the rest. Exceptions are swallowed and whatever was
     * assigned so far is still written out.
     */
    public final void decodeBody(String type, byte[] buff, Object[] data) {
        byte[] body = null;
        byte[] header = null;

        if (type != null && buff != null && buff.length > 0) {
            try {
                if (transferMode != 2) {
                    if (type.trim().indexOf("x-zip-hsml") >= 0 && buff != null) {
                        body = StringUtil.decompress(buff);
                    } else if (type.trim().indexOf("x-kl_hsml") >= 0 || type.trim().indexOf("x-fs_hsml") >= 0) {
                        // 4字节长度 + 附加数据 + 压缩的页面数据
                        byte[] tmp = new byte[4];

                        // Example: a 100-byte buffer whose first four bytes read as 10 gives
                        // header bytes 4 to 13 and 86 compressed body bytes from offset 14.
                        System.arraycopy(buff, 0, tmp, 0, 4);

                        header = new byte[StringUtil.readInt(tmp, true)];

                        System.arraycopy(buff, tmp.length, header, 0, header.length);

                        body = new byte[buff.length - (tmp.length + header.length)];

                        System.arraycopy(buff, tmp.length + header.length, body, 0, body.length);

                        body = StringUtil.decompress(body);
                    } else if (type.trim().indexOf("x-combine") >= 0) {
                        // 多段数据：每段为4字节长度 + 1字节类型 + 内容
                        int pos = 0;
                        int len = buff.length;
                        byte[] tmp;
                        byte hsType;
                        int length;

                        while (pos < len) {
                            tmp = new byte[4];
                            System.arraycopy(buff, pos, tmp, 0, 4);
                            pos += 4;

                            // Each segment's length counts its type byte, so the payload copied
                            // for these types is length - 1 bytes.
                            length = StringUtil.readInt(tmp, false);

                            hsType = buff[pos++];

                            if (hsType == 0x10 || hsType == 0x11) {
                                pos += length;
                            } else if (hsType == 0x01) {
                                body = new byte[length - 1];
                                System.arraycopy(buff, pos, body, 0, body.length);
                                pos += body.length;
                            } else if (hsType == 0x02) {
                                body = new byte[length - 1];

                                System.arraycopy(buff, pos, body, 0, body.length);

                                pos += body.length;

                                body = StringUtil.decompress(body);
                            } else if (hsType == 0x0D) {
                                header = new byte[length - 1];

                                System.arraycopy(buff, pos, header, 0, header.length);

                                pos += header.length;
                            } else if (hsType == 0x0E) {
                                header = new byte[length - 1];

                                System.arraycopy(buff, pos, header, 0, header.length);

                                pos += header.length;
                            }
                        }
                    } else {
                        body = buff;
                    }
                } else {
                    // 10字节头：1字节类型、2字节、2字节、1字节模式、4字节，之后为压缩数据
                    int size = buff.length;
                    byte compress = buff[0];
                    byte[] size_bytes = new byte[2];

                    System.arraycopy(buff, 1, size_bytes, 0, 2);
                    StringUtil.getinteger(size_bytes, 0);

                    byte[] size_bytes2 = new byte[2];
                    System.arraycopy(buff, 3, size_bytes2, 0, 2);
                    StringUtil.getinteger(size_bytes2, 0);

                    byte mtype = buff[5];
                    byte[] ttype = new byte[4];

                    System.arraycopy(buff, 6, ttype, 0, 4);

                    byte[] content = new byte[size - 10];

                    System.arraycopy(buff, 10, content, 0, content.length);

                    byte[] unzipped = StringUtil.decompress(content);
                    byte data_type;

                    // When the first byte is 'd', the data type is the last byte of the 4-byte
                    // field at offsets 6 to 9; otherwise it is the first byte itself.
                    if (compress == 'd') {
                        data_type = ttype[3];
                    } else {
                        data_type = compress;
                    }

                    // These types hold a 4-byte length followed by that many body bytes inside the
                    // decompressed data.
                    if (data_type == 1 || data_type == 2 || data_type == 6) {
                        byte int_bytes[] = new byte[4];

                        System.arraycopy(unzipped, 0, int_bytes, 0, 4);
                        int kline_length = StringUtil.readInt(int_bytes, false);

                        body = new byte[kline_length];
                        System.arraycopy(unzipped, 4, body, 0, body.length);
                    } else if (data_type == 'P') {
                        int pos = 0;
                        int len = unzipped.length;
                        byte[] tmp;
                        int length;
                        byte hsType;

                        while (pos < len) {
                            tmp = new byte[4];
                            System.arraycopy(unzipped, pos, tmp, 0, 4);
                            pos += 4;

                            length = StringUtil.readInt(tmp, false);

                            hsType = unzipped[pos++];

                            // Same segment layout as the combined content type, except that type
                            // 0x02 payloads are not decompressed again, since the whole buffer
                            // already was.
                            if (hsType == 0x10 || hsType == 0x11) {
                                pos += length;
                            } else if (hsType == 0x01) {
                                body = new byte[length - 1];
                                System.arraycopy(unzipped, pos, body, 0, body.length);
                                pos += body.length;
                            } else if (hsType == 0x02) {
                                body = new byte[length - 1];

                                System.arraycopy(unzipped, pos, body, 0, body.length);

                                pos += body.length;
                            } else if (hsType == 0x0D) {
                                header = new byte[length - 1];

                                System.arraycopy(unzipped, pos, header, 0, header.length);

                                pos += header.length;
                            } else if (hsType == 0x0E) {
                                header = new byte[length - 1];

                                System.arraycopy(unzipped, pos, header, 0, header.length);

                                pos += header.length;
                            }
                        }
                    } else {
                        // Type 0x12 only stops the loading transition and returns before data is
                        // written, so the caller's array keeps its previous contents.
                        if (data_type == 0x12) {
                            byte[] kline_copy = new byte[unzipped.length];

                            System.arraycopy(unzipped, 0, kline_copy, 0, kline_copy.length);

                            if (currentPage != null && currentPage.screen != null) {
                                currentPage.screen.stopTransition();
                            }

                            return;
                        }

                        int start_loc = 0;
                        byte[] int_bytes = new byte[4];
                        System.arraycopy(unzipped, 0, int_bytes, 0, 4);
                        int headerLength = StringUtil.readInt(int_bytes, false);

                        start_loc += 4;

                        if (headerLength > 0) {
                            header = new byte[headerLength];
                            System.arraycopy(unzipped, 4, header, 0, header.length);
                            start_loc = 4 + header.length;
                        }

                        // Only message types 2 and 3 carry a body, as a 4-byte length plus bytes
                        // after the header; other types return only the header.
                        if (mtype == 2 || mtype == 3) {
                            byte[] data_length_bytes = new byte[4];
                            System.arraycopy(unzipped, start_loc, data_length_bytes, 0, 4);
                            int data_length = StringUtil.readInt(data_length_bytes, false);

                            start_loc += 4;
                            body = new byte[data_length];
                            System.arraycopy(unzipped, start_loc, body, 0, body.length);
                        }
                    }
                }
            } catch (Exception e) {
            }
        }

        data[0] = body;
        data[1] = header;
    }

    /**
     * Starts a LoadThread for the page with the interval in milliseconds.
     */
    private void startLoad(int interval, Page curPage) {
        LoadThread clock = new LoadThread(this, interval, curPage);
        clock.start();
    }

    /**
     * A quickinput or qp binding opens a QuickInputDialog over the current screen with a field
     * named "code", passing the argument along and setting formPending. Any other binding script
     * is run directly.
     */
    private void openQuickInput(String action, int keyCode, int gameCode) {
        if (action.startsWith("qp(") || action.startsWith("quickinput")) {
            String arg;

            if (action.startsWith("quickinput(")) {
                arg = action.substring(11, action.length() - 1);
            } else if (action.startsWith("qp(")) {
                arg = action.substring(3, action.length() - 1);
            } else {
                return;
            }

            EditField field = new EditField(null, null, 6, 4);
            field.fieldName = "code";
            field.setItemListener(this);

            QuickInputDialog dialog = new QuickInputForm(this, null, null, field, arg);
            QuickInputDialog.show(Parser.display, dialog, currentPage.screen);
            dialog.setInputField(field);

            Parser.display.setCurrent(dialog);
            field.setScreen(dialog);
            formPending = true;

            return;
        }

        runScript(action);
    }

    /**
     * Only navigation-style scripts get every occurrence of tag replaced by the url-encoded
     * content; others run unchanged. The closing ')' is cut off before replacing and put back
     * after. For example, "forward(/q.hsml?c=code)" with tag "code" and content "600000" runs
     * "forward(/q.hsml?c=600000)".
     */
    private void substituteArgs(Object script, String tag, String content) {
        if (script == null) {
            return;
        } else if (!(script instanceof String)) {
            return;
        }

        String action = (String)script;

        // 跳转类脚本中的参数名替换为编码后的值
        if ((action.startsWith("forward(") || action.startsWith("fw(") || action.startsWith("update(") || action.startsWith("ud(")
                || action.startsWith("gettablerow(") || action.startsWith("gw("))
                && (!(tag == null || content == null))) {
            action = action.substring(0, action.length() - 1);
            action = StringUtil.replace(action, tag, StringUtil.urlEncode(content, "UTF-8"));
            action = action + ")";
        }

        runScript(action);
    }

    /**
     * The argument after "hide(" is a comma list of item names, each searched through nested
     * containers and hidden when found. showItems does the same after "show(".
     */
    private void hideItems(String action) {
        String[] entries = StringUtil.split(",", action.substring(5, action.length() - 1));

        for (int cnt = 0; cnt < entries.length; cnt++) {
            FormItem item;

            if ((item = this.findItem(entries[cnt], currentPage.screen.root.getChildren())) != null) {
                item.setVisible(false);
            }
        }
    }

    private void showItems(String action) {
        String[] entries = StringUtil.split(",", action.substring(5, action.length() - 1));

        for (int cnt = 0; cnt < entries.length; cnt++) {
            FormItem item;

            if ((item = this.findItem(entries[cnt], currentPage.screen.root.getChildren())) != null) {
                item.setVisible(true);
            }
        }
    }

    /**
     * Strips the forward( or fw( wrapper and navigates to the rest as a new page.
     */
    private void forward(String arg) {
        String args = arg;

        if (args.startsWith("forward(")) {
            args = args.substring(8, args.length() - 1);
        } else if (args.startsWith("fw(")) {
            args = args.substring(3, args.length() - 1);
        } else {
            return;
        }

        this.navigate(args);
    }

    /**
     * Deletes the codes ticked on the page from deleteAllStocks. They arrive as a comma list in
     * the last item of the first form. For each code, every row of the remembered table whose
     * stockListKey column matches is removed, and the code is deleted from currentGroup's stored
     * list. The type after "localdelstock(" picks stock or fund. It does nothing unless
     * deleteAllStocks has set stockTable.
     */
    private void localDelStock(String arg) {
        String type = arg.substring(14, arg.length() - 1);
        String codes[] = null;

        if (stockTable != null) {
            try {
                FormField form = null;

                // 选中的代码在表单最后一项中，以逗号分隔
                if ((form = (FormField)currentPage.formList.get(0)) == null) {
                    return;
                }

                if ((codes = StringUtil.split(",", ((Editable)form.items.getLast()).getValue())) == null) {
                    return;
                }

                for (int cnt = 0; cnt < codes.length; cnt++) {
                    // Row values are re-read for every code because removing rows shifts the
                    // indexes.
                    String values[] = stockTable.getRowValues(stockListKey);

                    for (int i = 0; i < values.length; i++) {
                        if (values[i].equals(codes[cnt])) {
                            stockTable.removeRow(i);
                        }
                    }

                    if (type.trim().equals("stock")) {
                        deleteStockCode(currentGroup, codes[cnt], "stock");
                    } else if (type.trim().equals("fund")) {
                        deleteStockCode(currentGroup, codes[cnt], "fund");
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Arguments are the list type, the name column and the code column of the focused table. It
     * builds a multi-select page with one checkbox per row, valued by code and captioned by name.
     * Its delete button confirms and then runs localdelstock with the type, so the table and code
     * column are remembered here first.
     */
    private void deleteAllStocks(String arg) {
        String paramText = null;
        String[] params = null;

        if (arg.startsWith("delmystockAll(") || arg.startsWith("delmystockall(")) {
            paramText = arg.substring(14, arg.length() - 1);
        } else if (arg.startsWith("da(")) {
            paramText = arg.substring(3, arg.length() - 1);
        } else {
            return;
        }

        params = StringUtil.split(",", paramText);

        if (currentPage.screen == null || !(currentPage.screen.getFocusedItem() instanceof TableItem)) {
            return;
        }

        try {
            String[] codeValues = null;
            String[] codeNames = null;

            if (currentPage.screen.getFocusedItem() instanceof TableItem) {
                // 取表格中的名称列和代码列
                codeNames = ((TableItem)currentPage.screen.getFocusedItem()).getRowValues(params[1]);
                codeValues = ((TableItem)currentPage.screen.getFocusedItem()).getRowValues(params[2]);
                this.stockTable = (TableItem)currentPage.screen.getFocusedItem();
                stockListKey = params[2];
            }

            if (codeNames == null || codeValues == null) {
                return;
            }

            String markup = "<hsml> <head title=\"删除自选\" class=\"titlebc,titlefc\"><style href=\"file://%sys-css%/styles.css\" cache=\"true\"/></head><body class=\"bi,mbc,mfc,mfs\"><form id=\"aaa\" action=\"null\"><choicegroup name=\"row\" mode=\"multiple\">";

            for (int cnt = 0; cnt < codeNames.length; cnt++) {
                markup += "<checkbox class=\"fc\" value=\"" + codeValues[cnt] + "\" caption=\"" + codeNames[cnt] + "\" />";
            }

            markup += "</choicegroup></form><button caption=\"删除\" onclick=\"confirm(是否删除?,localdelstock(" + params[0] + "),back())\"/>"
                    + "<command>"
                    + "<commanditem caption=\"删除\" action=\"confirm(是否删除?,localdelstock(" + params[0] + "),back())\"/>"
                    + "</command>"
                    + "</body>"
                    + "</hsml>";

            PageParser parser = new PageParser();
            Page page = buildPage(parser, new ByteArrayInputStream(markup.getBytes("UTF-8")), null, null);

            if (currentPage != null && currentPage.pageBase != null) {
                page.pageBase = this.currentPage.pageBase;
            } else {
                page.pageBase = this.getVarValue("sys-curhost", true);
            }

            if (page != null) {
                showPage(page, true);
            }

            parser.release();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Depth-first search by name. Containers are searched through but are never returned
     * themselves, and the first match in document order wins.
     */
    private FormItem findItem(String id, FormItem[] items) {
        if (id == null || items == null) {
            return null;
        }

        for (int cnt = 0; cnt < items.length; cnt++) {
            // 容器则递归查找
            if (items[cnt] instanceof ItemContainer) {
                FormItem item;

                if ((item = this.findItem(id, ((ItemContainer)items[cnt]).getChildren())) != null) {
                    return item;
                }
            } else if (items[cnt].name != null && items[cnt].name.equals(id)) {
                return items[cnt];
            }
        }

        return null;
    }

    /**
     * Static pass-throughs that let other classes reach this browser's private members and
     * methods.
     */
    static void loadHsmlOf(HsmlBrowser browser, String url, byte[] localRms, boolean backable, String mode, String oldUrl) {
        browser.loadHsml(url, localRms, backable, mode, oldUrl);
    }

    static ObjectList getPendingQueueOf(HsmlBrowser browser) {
        return browser.pendingQueue;
    }

    static void showAlertOf(HsmlBrowser browser, String title, String msg) {
        browser.showAlert(title, msg);
    }

    static Page buildPageOf(HsmlBrowser browser, PageParser parser, InputStream ins, String url, byte[] localRms) {
        return browser.buildPage(parser, ins, url, localRms);
    }

    static String[] getProxyHostPartsOf(HsmlBrowser browser) {
        return browser.proxyHostParts;
    }

    static String[] clearProxyHostPartsOf(HsmlBrowser browser, String[] parts) {
        browser.proxyHostParts = null;
        return null;
    }

    static void showPageOf(HsmlBrowser browser, Page page, boolean addToHistory) {
        browser.showPage(page, addToHistory);
    }

    static void substituteArgsOf(HsmlBrowser browser, Object script, String tag, String content) {
        browser.substituteArgs(script, tag, content);
    }

    static void startLoadOf(HsmlBrowser browser, int interval, Page page) {
        browser.startLoad(interval, page);
    }
}
